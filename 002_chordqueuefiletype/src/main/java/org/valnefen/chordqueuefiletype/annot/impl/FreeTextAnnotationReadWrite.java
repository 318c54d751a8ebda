/*
 * Handles free-text annotations by claiming FreeTextAnnotation instances for writing and elements
 * whose subtype attribute names the free-text subtype for reading. Both directions run the base
 * conversion first and then add the free-text keys, so the shared attributes and the extra ones
 * end up on one element.
 */
package org.valnefen.chordqueuefiletype.annot.impl;

import java.util.HashMap;

import org.icepdf.core.pobjects.Dictionary;
import org.icepdf.core.pobjects.Name;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.core.pobjects.annotations.FreeTextAnnotation;
import org.icepdf.core.pobjects.annotations.MarkupAnnotation;
import org.valnefen.chordqueuefiletype.annot.AnnotationReadWrite;
import org.w3c.dom.Element;

public class FreeTextAnnotationReadWrite extends AnnotationReadWrite {

	@Override
	public boolean canWrite(Annotation annot) {
		return annot instanceof FreeTextAnnotation;
	}

	@Override
	public boolean canRead(Element elem) {
		// An element with no subtype attribute is rejected before any comparison is made.
		return  elem.hasAttribute(Dictionary.SUBTYPE_KEY.toString()) 
				&& elem.getAttribute(Dictionary.SUBTYPE_KEY.toString()).equals(Annotation.SUBTYPE_FREE_TEXT.toString());
	}

	/**
	 * Appearance and style strings are copied as they are, quadding is parsed as an Integer, and
	 * intent and creation date are wrapped as Name objects; each key is set only when its
	 * attribute exists.
	 */
	public void readElement(Element annotNode, HashMap<Name, Object> entries) {
		super.readElement(annotNode, entries);
		
		if (annotNode.hasAttribute(FreeTextAnnotation.DA_KEY.toString())){
			entries.put(FreeTextAnnotation.DA_KEY, annotNode.getAttribute(FreeTextAnnotation.DA_KEY.toString()));
		}
		if (annotNode.hasAttribute(FreeTextAnnotation.Q_KEY.toString())){
			entries.put(FreeTextAnnotation.Q_KEY, Integer.parseInt(annotNode.getAttribute(FreeTextAnnotation.Q_KEY.toString())));
		}
		if (annotNode.hasAttribute(FreeTextAnnotation.DS_KEY.toString())){
			entries.put(FreeTextAnnotation.DS_KEY, annotNode.getAttribute(FreeTextAnnotation.DS_KEY.toString()));
		}
		if (annotNode.hasAttribute(FreeTextAnnotation.IT_KEY.toString())){
			entries.put(FreeTextAnnotation.IT_KEY, new Name(annotNode.getAttribute(FreeTextAnnotation.IT_KEY.toString())));
		}
		if (annotNode.hasAttribute(MarkupAnnotation.CREATION_DATE_KEY.toString())){
			entries.put(MarkupAnnotation.CREATION_DATE_KEY, new Name(annotNode.getAttribute(MarkupAnnotation.CREATION_DATE_KEY.toString())));
		}
	}

	/**
	 * Writes each free-text entry that is present with toString, the counterpart of readElement's
	 * parsing; a quadding of 1, for example, becomes the attribute "1".
	 */
	public void writeElement(Annotation annot, Element elem) {
		super.writeElement(annot, elem);
		HashMap<Object, Object> entries = annot.getEntries();
		
		if (entries.containsKey(FreeTextAnnotation.DA_KEY)){
			elem.setAttribute(FreeTextAnnotation.DA_KEY.toString(), entries.get(FreeTextAnnotation.DA_KEY).toString());
		}
		if (entries.containsKey(FreeTextAnnotation.Q_KEY)){
			elem.setAttribute(FreeTextAnnotation.Q_KEY.toString(), entries.get(FreeTextAnnotation.Q_KEY).toString());
		}
		if (entries.containsKey(FreeTextAnnotation.DS_KEY)){
			elem.setAttribute(FreeTextAnnotation.DS_KEY.toString(), entries.get(FreeTextAnnotation.DS_KEY).toString());
		}
		if (entries.containsKey(FreeTextAnnotation.IT_KEY)){
			elem.setAttribute(FreeTextAnnotation.IT_KEY.toString(), entries.get(FreeTextAnnotation.IT_KEY).toString());
		}
		if (entries.containsKey(MarkupAnnotation.CREATION_DATE_KEY)){
			elem.setAttribute(MarkupAnnotation.CREATION_DATE_KEY.toString(), entries.get(MarkupAnnotation.CREATION_DATE_KEY).toString());
		}
	}
}
