/*
 * Handles ink annotations, adding the ink list to the base conversion in both directions; the ink
 * list is a list of strokes, and each stroke is a list of numbers.
 */
package org.valnefen.chordqueuefiletype.annot.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.icepdf.core.pobjects.Dictionary;
import org.icepdf.core.pobjects.Name;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.core.pobjects.annotations.InkAnnotation;
import org.valnefen.chordqueuefiletype.annot.AnnotationReadWrite;
import org.w3c.dom.Element;

public class InkAnnotationReadWrite extends AnnotationReadWrite {

	@Override
	public boolean canWrite(Annotation annot) {
		return annot instanceof InkAnnotation;
	}

	@Override
	public boolean canRead(Element elem) {
		return  elem.hasAttribute(Dictionary.SUBTYPE_KEY.toString()) 
				&& elem.getAttribute(Dictionary.SUBTYPE_KEY.toString()).equals(Annotation.SUBTYPE_INK.toString());
	}

	/**
	 * Colons separate strokes and commas separate values, so "1,2,3,4:5,6" yields the float
	 * strokes [[1.0, 2.0, 3.0, 4.0], [5.0, 6.0]].
	 */
	public void readElement(Element annotNode, HashMap<Name, Object> entries) {
		super.readElement(annotNode, entries);
		if (annotNode.hasAttribute(InkAnnotation.INK_LIST_KEY.toString())){
			List<List<Number>> inkLists = new ArrayList<List<Number>>();
			String[] lists =  annotNode.getAttribute(InkAnnotation.INK_LIST_KEY.toString()).split(":");
			for(String list: lists){
				List<Number> numList = new ArrayList<Number>();
				String[] vals = list.split(",");
				for(String val: vals){
					numList.add(Float.parseFloat(val));
				}
				inkLists.add(numList);
			}
			entries.put(InkAnnotation.INK_LIST_KEY, inkLists);
		}
	}

	/**
	 * Encodes strokes in the form readElement reads. Each stroke's trailing comma is dropped
	 * before its colon is added, and the last colon is dropped at the end, so every stroke and the
	 * list itself must be non-empty.
	 */
	@SuppressWarnings("unchecked")
	public void writeElement(Annotation annot, Element elem) {
		super.writeElement(annot, elem);
		HashMap<Object, Object> entries = annot.getEntries();
		if (entries.containsKey(InkAnnotation.INK_LIST_KEY)){
			List<List<Number>> inkLists = (List<List<Number>>) entries.get(InkAnnotation.INK_LIST_KEY);
			StringBuilder sb = new StringBuilder();
			for(List<Number> numList: inkLists){
				for(Number num: numList){
					sb.append(num.toString());
					sb.append(",");
				}
				sb.deleteCharAt(sb.lastIndexOf(","));
				sb.append(":");
			}
			sb.deleteCharAt(sb.lastIndexOf(":"));
			elem.setAttribute(InkAnnotation.INK_LIST_KEY.toString(), sb.toString());
		}
	}
}
