/*
 * Swing action that asks the user to confirm, and only on a Yes answer deletes one annotation
 * component through the document view controller of the given ICEpdf controller.
 */
package org.valnefen.chordqueuefiletype.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.views.AnnotationComponent;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;

public class DeleteAnnotationAction extends AbstractAction {
    private AnnotationComponent annotComp;
    private SwingController swingController;

    public DeleteAnnotationAction(AnnotationComponent annotComp, SwingController swingController){
        super(Bundle.LBL_DeleteAnnotationAction());
        this.annotComp = annotComp;
        this.swingController = swingController;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DialogDescriptor desc = new DialogDescriptor(Bundle.LBL_DeleteAnnotation(), Bundle.LBL_DeleteAnnotationTitle());
        desc.setOptions(new Object[]{DialogDescriptor.YES_OPTION, DialogDescriptor.NO_OPTION});
        // Any result other than YES_OPTION, including closing the dialog, leaves the annotation in
        // place.
        if(DialogDisplayer.getDefault().notify(desc)==DialogDescriptor.YES_OPTION){
            swingController.getDocumentViewController().deleteAnnotation(annotComp);
        }
    }

}
