/*
 * Provides a composite reader and writer of annotation XML elements that hands each request to one
 * of a fixed, ordered list of per-type handlers. canRead and canWrite report true if any handler
 * accepts. readElement and writeElement pass the work to the first handler that accepts and do
 * nothing when none does. A shared instance comes from getInstance, although the public
 * constructor allows more.
 */
package org.valnefen.chordqueuefiletype.annot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.icepdf.core.pobjects.Name;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.valnefen.chordqueuefiletype.annot.impl.CircleAnnotationReadWrite;
import org.valnefen.chordqueuefiletype.annot.impl.FreeTextAnnotationReadWrite;
import org.valnefen.chordqueuefiletype.annot.impl.InkAnnotationReadWrite;
import org.valnefen.chordqueuefiletype.annot.impl.LineAnnotationReadWrite;
import org.valnefen.chordqueuefiletype.annot.impl.SquareAnnotationReadWrite;
import org.w3c.dom.Element;

/**
 * Delegates to other annotation read/write impls
 *
 */
public class AnnotationIO extends AnnotationReadWrite {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static AnnotationIO instance = new AnnotationIO();
    private List<AnnotationReadWrite> handlers = new ArrayList<>();

    public static AnnotationIO getInstance() {
        return instance;
    }

    /**
     * The order of registration sets priority: the earliest handler that accepts an element or
     * annotation does the work.
     */
    public AnnotationIO() {
        handlers.add(new CircleAnnotationReadWrite());
        handlers.add(new SquareAnnotationReadWrite());
        handlers.add(new InkAnnotationReadWrite());
        handlers.add(new LineAnnotationReadWrite());
        handlers.add(new FreeTextAnnotationReadWrite());
    }

    @Override
    public boolean canWrite(Annotation annot) {
        // Returns true as soon as one handler accepts; it returns false for an empty list or when
        // none accepts.
        for (AnnotationReadWrite arw : handlers) {
            if (arw.canWrite(annot)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canRead(Element elem) {
        for (AnnotationReadWrite arw : handlers) {
            if (arw.canRead(elem)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void readElement(Element annotNode, HashMap<Name, Object> entries) {
        for (AnnotationReadWrite arw : handlers) {
            if (arw.canRead(annotNode)) {
                arw.readElement(annotNode, entries);
                // break stops after the first accepting handler, so at most one handler fills
                // entries even if several accept.
                break;
            }
        }
    }

    @Override
    public void writeElement(Annotation annot, Element elem) {
        for (AnnotationReadWrite arw : handlers) {
            if (arw.canWrite(annot)) {
                arw.writeElement(annot, elem);
                // Likewise, only the first accepting handler writes into elem.
                break;
            }
        }
    }
    
    
}
