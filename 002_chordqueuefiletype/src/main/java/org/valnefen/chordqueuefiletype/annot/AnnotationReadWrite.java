/*
 * Converts annotation entry maps to and from attributes on a DOM element, one attribute per entry,
 * so that annotations can round-trip through XML. writeElement copies each entry that is present
 * from an annotation onto the element, and readElement rebuilds a map keyed by Name from those
 * attributes. Number lists travel as comma-joined strings, and a border style is flattened onto
 * the same element. Subclasses choose the elements and annotations they handle through canRead and
 * canWrite, and extend both directions with subtype keys after calling the base versions.
 */
package org.valnefen.chordqueuefiletype.annot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.icepdf.core.pobjects.Dictionary;
import org.icepdf.core.pobjects.Name;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.core.pobjects.annotations.BorderStyle;
import org.icepdf.core.pobjects.annotations.MarkupAnnotation;
import org.icepdf.core.pobjects.annotations.SquareAnnotation;
import org.w3c.dom.Element;

public abstract class AnnotationReadWrite {
	/**
	 * Serves as both the attribute name and the entry key for the page index; readElement stores
	 * it as an Integer and falls back to 0 when the element lacks it.
	 */
	public static final Name PAGE_NUMBER_KEY = new Name("PageIndex");
	
	/**
	 * The subclasses shown answer by the annotation's class for writing and by the element's
	 * subtype attribute for reading.
	 */
	public abstract boolean canWrite(Annotation annot);
	public abstract boolean canRead(Element elem);

	/**
	 * The type and rectangle keys are always set, the rectangle to an empty list when the element
	 * has none; every other key is set only when its attribute exists. Numeric attributes go
	 * through parseInt or parseFloat, so a malformed value throws NumberFormatException.
	 */
	@SuppressWarnings("unchecked")
	public void readElement(Element annotNode, HashMap<Name, Object> entries) {
		entries.put(Dictionary.TYPE_KEY, Annotation.TYPE_VALUE);
		
		entries.put(Annotation.RECTANGLE_KEY, readRectAttribute(annotNode));
		if (annotNode.hasAttribute(PAGE_NUMBER_KEY.toString())){
			entries.put(PAGE_NUMBER_KEY, Integer.parseInt(annotNode.getAttribute(PAGE_NUMBER_KEY.toString())));
		}else{
			entries.put(PAGE_NUMBER_KEY, 0);
		}
		if (annotNode.hasAttribute(Annotation.SUBTYPE_KEY.toString())){
			entries.put(Annotation.SUBTYPE_KEY, new Name(annotNode.getAttribute(Annotation.SUBTYPE_KEY.toString())));
		}
		if (annotNode.hasAttribute(Annotation.CONTENTS_KEY.toString())){
			entries.put(Annotation.CONTENTS_KEY, annotNode.getAttribute(Annotation.CONTENTS_KEY.toString()));
		}
		
		// The border attribute only marks that border entries follow; its own value is never read.
		if (annotNode.hasAttribute(Annotation.BORDER_STYLE_KEY.toString())){
			readBorderStyle(annotNode, entries);
		}
		if (annotNode.hasAttribute(Annotation.COLOR_KEY.toString())){
			// Colors come back as float lists, so "1,0.5,0" gives [1.0, 0.5, 0.0].
			entries.put(Annotation.COLOR_KEY, readFloatValues(Annotation.COLOR_KEY, annotNode));
		}
		
		if (annotNode.hasAttribute(MarkupAnnotation.T_KEY.toString())){
			entries.put(MarkupAnnotation.T_KEY, annotNode.getAttribute(MarkupAnnotation.T_KEY.toString()));
		}
		if (annotNode.hasAttribute(MarkupAnnotation.CA_KEY.toString())){
			entries.put(MarkupAnnotation.CA_KEY, Float.parseFloat(annotNode.getAttribute(MarkupAnnotation.CA_KEY.toString())));
		}
		if (annotNode.hasAttribute(MarkupAnnotation.SUBJ_KEY.toString())){
			entries.put(MarkupAnnotation.SUBJ_KEY, annotNode.getAttribute(MarkupAnnotation.SUBJ_KEY.toString()));
		}
		if (annotNode.hasAttribute(SquareAnnotation.IC_KEY.toString())){
			entries.put(SquareAnnotation.IC_KEY, readFloatValues(SquareAnnotation.IC_KEY, annotNode));
		}

	}
	
	/**
	 * Uses toString for scalars and writeNumberList for lists; keys absent from the annotation's
	 * map leave no attribute, so readElement later skips them.
	 */
	@SuppressWarnings("unchecked")
	public void writeElement(Annotation annot, Element elem) {
		HashMap<Object, Object> entries = annot.getEntries();
		
		if (entries.containsKey(Dictionary.TYPE_KEY)){
			elem.setAttribute(Dictionary.TYPE_KEY.toString(), entries.get(Dictionary.TYPE_KEY).toString());
		}
		
		if (entries.containsKey(Annotation.RECTANGLE_KEY)){
			writeNumberList(elem, Annotation.RECTANGLE_KEY, entries);
		}
		if (entries.containsKey(Annotation.SUBTYPE_KEY)){
			elem.setAttribute(Annotation.SUBTYPE_KEY.toString(), entries.get(Annotation.SUBTYPE_KEY).toString());
		}
		if (entries.containsKey(Annotation.CONTENTS_KEY)){
			elem.setAttribute(Annotation.CONTENTS_KEY.toString(), entries.get(Annotation.CONTENTS_KEY).toString());
		}
		
		if (entries.containsKey(Annotation.BORDER_STYLE_KEY)){
			writeBorderStyle(elem, entries);
		}
		if (entries.containsKey(Annotation.COLOR_KEY)){
			writeNumberList(elem, Annotation.COLOR_KEY, entries);
		}
		
		if (entries.containsKey(MarkupAnnotation.T_KEY)){
			elem.setAttribute(MarkupAnnotation.T_KEY.toString(), entries.get(MarkupAnnotation.T_KEY).toString());
		}
		if (entries.containsKey(MarkupAnnotation.CA_KEY)){
			elem.setAttribute(MarkupAnnotation.CA_KEY.toString(), entries.get(MarkupAnnotation.CA_KEY).toString());
		}
		if (entries.containsKey(MarkupAnnotation.SUBJ_KEY)){
			elem.setAttribute(MarkupAnnotation.SUBJ_KEY.toString(), entries.get(MarkupAnnotation.SUBJ_KEY).toString());
		}
		if (entries.containsKey(SquareAnnotation.IC_KEY)){
			writeNumberList(elem, SquareAnnotation.IC_KEY, entries);
		}
	}
	


	/**
	 * Accepts either a BorderStyle object or the plain map that readBorderStyle builds, and writes
	 * width, style and dash pattern as flat attributes beside the annotation's own.
	 */
	@SuppressWarnings("unchecked")
	public void writeBorderStyle(Element annotNode, HashMap<Object, Object> entries) {
		HashMap<Object, Object> borderStyleEntries;
		if (entries.get(Annotation.BORDER_STYLE_KEY) instanceof BorderStyle){
			 borderStyleEntries = ((BorderStyle) entries.get(Annotation.BORDER_STYLE_KEY)).getEntries();
		}else{
			 borderStyleEntries = (HashMap<Object, Object>) entries.get(Annotation.BORDER_STYLE_KEY);
		}
		// Writes "true" as a presence marker so that readElement knows to call readBorderStyle.
		annotNode.setAttribute(Annotation.BORDER_STYLE_KEY.toString(), "true");
		if (borderStyleEntries.containsKey(BorderStyle.BORDER_WIDTH_KEY)){
			annotNode.setAttribute(BorderStyle.BORDER_WIDTH_KEY.toString(), borderStyleEntries.get(BorderStyle.BORDER_WIDTH_KEY).toString());
		}
		if (borderStyleEntries.containsKey(BorderStyle.BORDER_STYLE_KEY)){
			annotNode.setAttribute(BorderStyle.BORDER_STYLE_KEY.toString(), borderStyleEntries.get(BorderStyle.BORDER_STYLE_KEY).toString());
		}
		if (borderStyleEntries.containsKey(BorderStyle.BORDER_STYLE_DASHED)){
			writeNumberList(annotNode, BorderStyle.BORDER_STYLE_DASHED, borderStyleEntries);
		}
	}
	

	/**
	 * Collects the width as a float, the style as a Name and the dash pattern as a float list into
	 * a new map stored under the border key; missing attributes leave their keys out.
	 */
	public void readBorderStyle(Element annotNode, HashMap<Name, Object> entries) {
		HashMap<Name, Object> borderStyle = new HashMap<Name, Object>();
		if (annotNode.hasAttribute(BorderStyle.BORDER_WIDTH_KEY.toString())){
			borderStyle.put(BorderStyle.BORDER_WIDTH_KEY, Float.parseFloat(annotNode.getAttribute(BorderStyle.BORDER_WIDTH_KEY.toString())));
		}
		if (annotNode.hasAttribute(BorderStyle.BORDER_STYLE_KEY.toString())){
			borderStyle.put(BorderStyle.BORDER_STYLE_KEY, new Name(annotNode.getAttribute(BorderStyle.BORDER_STYLE_KEY.toString())));
		}
		if (annotNode.hasAttribute(BorderStyle.BORDER_STYLE_DASHED.toString())){
			borderStyle.put(BorderStyle.BORDER_STYLE_DASHED, readFloatValues(BorderStyle.BORDER_STYLE_DASHED, annotNode));
		}
		entries.put(Annotation.BORDER_STYLE_KEY, borderStyle);
	}
	


	/**
	 * Joins the list with commas, so [0, 0, 100, 50] becomes "0,0,100,50"; the value must be a
	 * List with at least one element, because the trailing comma is removed through lastIndexOf.
	 */
	@SuppressWarnings("unchecked")
	public void writeNumberList(Element annotNode, Name key, HashMap<Object, Object> entries){
		if (entries.containsKey(key)){
			StringBuilder sb = new StringBuilder();
			List<Number> vals = (List<Number>) entries.get(key);
			for(Object obj: vals){
				sb.append(obj.toString());
				sb.append(",");
			}
			sb.deleteCharAt(sb.lastIndexOf(","));
			annotNode.setAttribute(key.toString(), sb.toString());
		}
	}

	
	/**
	 * Parses the comma-separated rectangle into doubles.
	 */
	public List<Double> readRectAttribute(Element annotNode){
		List<Double> retVal = new ArrayList<Double>(4);
		if (annotNode.hasAttribute(Annotation.RECTANGLE_KEY.toString())){
			String[] coords = annotNode.getAttribute(Annotation.RECTANGLE_KEY.toString()).split(",");
			for(String val: coords){
				retVal.add(Double.parseDouble(val));
			}
		}
		return retVal;
	}
	
	/**
	 * Callers check that the attribute exists first; a blank or malformed part throws
	 * NumberFormatException.
	 */
	public List<Float> readFloatValues(Name key, Element elem){
		String[] comps = elem.getAttribute(key.toString()).split(",");
		List<Float> retVal = new ArrayList<Float>(comps.length);
		for(String val: comps){
			retVal.add(Float.parseFloat(val));
		}
		return retVal;
	}
}
