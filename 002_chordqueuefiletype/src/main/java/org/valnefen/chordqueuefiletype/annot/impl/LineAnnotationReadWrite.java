/*
 * Handles line annotations, adding the line's coordinate list and its list of line-ending names to
 * the base conversion in both directions.
 */
package org.valnefen.chordqueuefiletype.annot.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.icepdf.core.pobjects.Dictionary;
import org.icepdf.core.pobjects.Name;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.core.pobjects.annotations.LineAnnotation;
import org.valnefen.chordqueuefiletype.annot.AnnotationReadWrite;
import org.w3c.dom.Element;

public class LineAnnotationReadWrite extends AnnotationReadWrite {

	@Override
	public boolean canWrite(Annotation annot) {
		return annot instanceof LineAnnotation;
	}

	@Override
	public boolean canRead(Element elem) {
		// Matches only when the subtype attribute exists and equals the string form of the line
		// subtype.
		return  elem.hasAttribute(Dictionary.SUBTYPE_KEY.toString()) 
				&& elem.getAttribute(Dictionary.SUBTYPE_KEY.toString()).equals(Annotation.SUBTYPE_LINE.toString());
	}

	/**
	 * Reads the coordinates as floats through readFloatValues and the endings as Name objects
	 * split on commas.
	 */
	public void readElement(Element annotNode, HashMap<Name, Object> entries) {
		super.readElement(annotNode, entries);

		if (annotNode.hasAttribute(LineAnnotation.L_KEY.toString())){
			entries.put(LineAnnotation.L_KEY, readFloatValues(LineAnnotation.L_KEY, annotNode));
		}
		if (annotNode.hasAttribute(LineAnnotation.LE_KEY.toString())){
			List<Name> lineEnds = new ArrayList<Name>();
			String[] tokens =  annotNode.getAttribute(LineAnnotation.LE_KEY.toString()).split(",");
			for(String token: tokens){
				lineEnds.add(new Name(token));
			}
			entries.put(LineAnnotation.LE_KEY, lineEnds);
		}
	}

	/**
	 * Writes the coordinates through writeNumberList and joins each ending's toString with commas,
	 * the format readElement splits. The ending list must be non-empty because its trailing comma
	 * is removed through lastIndexOf.
	 */
	@SuppressWarnings("unchecked")
	public void writeElement(Annotation annot, Element elem) {
		super.writeElement(annot, elem);
		HashMap<Object, Object> entries = annot.getEntries();

		if (entries.containsKey(LineAnnotation.L_KEY)){
			writeNumberList(elem, LineAnnotation.L_KEY, entries);
		}
		if (entries.containsKey(LineAnnotation.LE_KEY)){
			List<Name> lineEnds = (List<Name>) entries.get(LineAnnotation.LE_KEY);
			StringBuilder sb = new StringBuilder();
			for (Name name:lineEnds){
				sb.append(name.toString());
				sb.append(",");
			}
			sb.deleteCharAt(sb.lastIndexOf(","));
			elem.setAttribute(LineAnnotation.LE_KEY.toString(), sb.toString());
		}
	}

}
