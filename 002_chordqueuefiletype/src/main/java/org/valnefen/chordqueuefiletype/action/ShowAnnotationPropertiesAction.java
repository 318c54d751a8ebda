/*
 * Shows a dialog with the ICEpdf property panel for a single annotation component. The constructor
 * stores the component and the controller. actionPerformed builds a panel that matches the
 * annotation's type, wraps it in a NetBeans DialogDescriptor that has only an OK button, and
 * queues the dialog for display; if no panel fits, nothing is shown.
 */
package org.valnefen.chordqueuefiletype.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.core.pobjects.annotations.CircleAnnotation;
import org.icepdf.core.pobjects.annotations.FreeTextAnnotation;
import org.icepdf.core.pobjects.annotations.InkAnnotation;
import org.icepdf.core.pobjects.annotations.LineAnnotation;
import org.icepdf.core.pobjects.annotations.LinkAnnotation;
import org.icepdf.core.pobjects.annotations.SquareAnnotation;
import org.icepdf.core.pobjects.annotations.TextAnnotation;
import org.icepdf.core.pobjects.annotations.TextMarkupAnnotation;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.utility.annotation.AnnotationPanelAdapter;
import org.icepdf.ri.common.utility.annotation.CircleAnnotationPanel;
import org.icepdf.ri.common.utility.annotation.FreeTextAnnotationPanel;
import org.icepdf.ri.common.utility.annotation.InkAnnotationPanel;
import org.icepdf.ri.common.utility.annotation.LineAnnotationPanel;
import org.icepdf.ri.common.utility.annotation.LinkAnnotationPanel;
import org.icepdf.ri.common.utility.annotation.SquareAnnotationPanel;
import org.icepdf.ri.common.utility.annotation.TextAnnotationPanel;
import org.icepdf.ri.common.utility.annotation.TextMarkupAnnotationPanel;
import org.icepdf.ri.common.views.AnnotationComponent;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;

public class ShowAnnotationPropertiesAction extends AbstractAction {

    /**
     * The annotation whose properties the dialog shows; it is fixed at construction, so each
     * action instance serves one component.
     */
    private AnnotationComponent annotComp;
    /**
     * Passed to each panel constructor in buildAnnotationPropertyPanel.
     */
    private SwingController swingController;

    public ShowAnnotationPropertiesAction(AnnotationComponent annotComp, SwingController swingController) {
        // The action's name comes from the Bundle resource, so menus show the localized label.
        super(Bundle.LBL_ShowAnnotationPropertiesAction());
        this.annotComp = annotComp;
        this.swingController = swingController;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new panel is built on every invocation, so each dialog reflects the component as it is
        // at that moment.
        AnnotationPanelAdapter panel = buildAnnotationPropertyPanel(annotComp);
        // An annotation type with no property panel has no properties to show.
        if (panel == null) {
            return;
        }
        DialogDescriptor annotationDialogDescriptor = new DialogDescriptor(panel, Bundle.LBL_AnnotationPanel());
        // The default options are replaced with a single OK button, so the dialog offers no
        // separate cancel choice.
        annotationDialogDescriptor.setOptions(new Object[]{DialogDescriptor.OK_OPTION});
        // notifyLater queues the dialog instead of blocking, so actionPerformed returns before the
        // user closes it.
        DialogDisplayer.getDefault().notifyLater(annotationDialogDescriptor);
    }

    /**
     * Picks the property panel by the annotation's runtime type, and the first matching check
     * wins. It returns null when the component or its annotation is null, or when the type has
     * none of these panels; no dialog is then shown.
     */
    private AnnotationPanelAdapter buildAnnotationPropertyPanel(AnnotationComponent annotationComp) {
        // Stays null when annotationComp is null or when no type check below matches, and the
        // caller treats that as nothing to show.
        AnnotationPanelAdapter panel = null;
        if (annotationComp != null) {
            Annotation annotation = annotationComp.getAnnotation();
            if (annotation != null && annotation instanceof LinkAnnotation) {
                panel = new LinkAnnotationPanel(swingController);
            } else if (annotation != null && annotation instanceof TextMarkupAnnotation) {
                panel = new TextMarkupAnnotationPanel(swingController);
            } else if (annotation != null && annotation instanceof LineAnnotation) {
                panel = new LineAnnotationPanel(swingController);
            } else if (annotation != null && annotation instanceof SquareAnnotation) {
                panel = new SquareAnnotationPanel(swingController);
            } else if (annotation != null && annotation instanceof CircleAnnotation) {
                panel = new CircleAnnotationPanel(swingController);
            } else if (annotation != null && annotation instanceof InkAnnotation) {
                panel = new InkAnnotationPanel(swingController);
            } else if (annotation != null && annotation instanceof TextAnnotation) {
                panel = new TextAnnotationPanel(swingController);
            } else if (annotation != null && annotation instanceof FreeTextAnnotation) {
                panel = new FreeTextAnnotationPanel(swingController);
            }
            if (panel != null) {
                // A panel is bound to this component and enabled before it is returned; when no
                // panel was created, this step is skipped.
                panel.setAnnotationComponent(annotationComp);
                panel.setEnabled(true);
            }
        }
        return panel;
    }
    
    

}
