package org.valnefen.chordmaestroapi;

import java.awt.Point;
import java.util.Locale;

import org.icepdf.core.pobjects.Document;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.views.DocumentViewControllerImpl;

/**
 * DocumentViewController which sends events when the main chord DocumentViewController functions are called.
 *
 * @see org.icepdf.ri.common.views.DocumentViewControllerImpl#setViewType(int)
 * @see org.icepdf.ri.common.views.DocumentViewControllerImpl#setFitMode(int)
 * @see org.icepdf.ri.common.views.DocumentViewControllerImpl#setZoomIn(java.awt.Point)
 * @see org.icepdf.ri.common.views.DocumentViewControllerImpl#setZoomOut(java.awt.Point)
 * @see org.icepdf.ri.common.views.DocumentViewControllerImpl#setDocument(org.icepdf.core.pobjects.Document)
 */
public class ListenableDocumentViewController extends DocumentViewControllerImpl {
    /**
     * True only while one of the overridden setters runs, including while its property change
     * fires. setDocument does not set it.
     */
    private boolean inFunctionCall = false;

    public ListenableDocumentViewController(SwingController viewController) {
        super(viewController);
    }

    public boolean isInFunctionCall() {
        return inFunctionCall;
    }

    @Override
    public void setViewType(int documentViewType) {
        inFunctionCall = true;
        int oldVT = getViewMode();
        super.setViewType(documentViewType);
        // Fired after the super call, so listeners observe the view type already applied. The old
        // value is read before the change.
        firePropertyChange(GuiInteraction.PROP_VIEW_TYPE, oldVT, documentViewType);
        inFunctionCall = false;
    }

    @Override
    public boolean setFitMode(int fitMode) {
        inFunctionCall = true;
        int oldFit = getFitMode();
        boolean retVal = super.setFitMode(fitMode);
        firePropertyChange(GuiInteraction.PROP_FIT_MODE, oldFit, fitMode);
        inFunctionCall = false;
        return retVal;
    }

    @Override
    public boolean setZoomIn(Point p) {
        inFunctionCall = true;
        // The zoom is captured before and after the super call, so the event carries both values.
        // With a point the text is "zoom,x,y", for example "1.500000,10,20"; without one it is
        // just "1.500000". Locale.ROOT keeps "." as the decimal separator in every locale.
        String oldZoom = p == null ? String.format(Locale.ROOT, "%1$f", getZoom()) : String.format(Locale.ROOT, "%1$f,%2$d,%3$d", getZoom(), p.x, p
                .y);
        boolean retVal = super.setZoomIn(p);
        String newZoom = p == null ? String.format(Locale.ROOT, "%1$f", getZoom()) : String.format(Locale.ROOT, "%1$f,%2$d,%3$d", getZoom(), p.x, p
                .y);
        firePropertyChange(GuiInteraction.PROP_ZOOM_IN, oldZoom, newZoom);
        inFunctionCall = false;
        return retVal;
    }

    @Override
    public boolean setZoomOut(Point p) {
        inFunctionCall = true;
        String oldZoom = p == null ? String.format(Locale.ROOT, "%1$f", getZoom()) : String.format(Locale.ROOT, "%1$f,%2$d,%3$d", getZoom(), p.x, p
                .y);
        boolean retVal = super.setZoomOut(p);
        String newZoom = p == null ? String.format(Locale.ROOT, "%1$f", getZoom()) : String.format(Locale.ROOT, "%1$f,%2$d,%3$d", getZoom(), p.x, p
                .y);
        firePropertyChange(GuiInteraction.PROP_ZOOM_OUT, oldZoom, newZoom);
        inFunctionCall = false;
        return retVal;
    }

    @Override
    public void setDocument(Document newDocument) {
        Document oldDoc = getDocument();
        super.setDocument(newDocument);
        firePropertyChange(PROP_DOCUMENT_CHANGED, oldDoc, newDocument);
    }

    /**
     * The document has changed.
     */
    public static final String PROP_DOCUMENT_CHANGED = "Document Changed";
}
