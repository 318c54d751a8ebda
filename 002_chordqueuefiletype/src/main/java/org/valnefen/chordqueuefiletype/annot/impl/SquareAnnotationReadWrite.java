/*
 * Matches ICEpdf square annotations to their XML element form. canWrite accepts any
 * SquareAnnotation, and canRead accepts an element whose subtype attribute names the square
 * subtype.
 */
package org.valnefen.chordqueuefiletype.annot.impl;

import org.icepdf.core.pobjects.Dictionary;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.core.pobjects.annotations.SquareAnnotation;
import org.valnefen.chordqueuefiletype.annot.AnnotationReadWrite;
import org.w3c.dom.Element;

public class SquareAnnotationReadWrite extends AnnotationReadWrite {

    @Override
    public boolean canWrite(Annotation annot) {
        return annot instanceof SquareAnnotation;
    }

    @Override
    public boolean canRead(Element elem) {
        // The hasAttribute check runs first, so an element with no subtype attribute is rejected
        // before any comparison.
        return elem.hasAttribute(Dictionary.SUBTYPE_KEY.toString()) && elem.getAttribute(Dictionary.SUBTYPE_KEY.toString()).equals(Annotation.SUBTYPE_SQUARE.toString());
    }
    
}
