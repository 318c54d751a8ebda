/*
 * Static helpers that move an ICEpdf SwingController's document view. Two of them step the
 * vertical scroll bar by a fixed 200 units, and one sets the view's destination to a navigation
 * anchor.
 */
package org.valnefen.chordqueuefiletype;

import java.awt.Adjustable;

import org.icepdf.ri.common.SwingController;
import org.valnefen.chordmaestroapi.NavigationAnchorReference;

public abstract class DocumentNavigationUtils {

    public static void scrollDown(SwingController swingController) {
        Adjustable adjustable = swingController.getDocumentViewController().getVerticalScrollBar();
        // The scroll bar moves only while its value is below the maximum; for example, a value of
        // 0 becomes 200.
        if (adjustable.getValue() < adjustable.getMaximum()) {
            adjustable.setValue(adjustable.getValue() + 200);
        }
    }

    public static void scrollUp(SwingController swingController) {
        Adjustable adjustable = swingController.getDocumentViewController().getVerticalScrollBar();
        if (adjustable.getValue() > adjustable.getMinimum()) {
            adjustable.setValue(adjustable.getValue() - 200);
        }
    }

    public static void jumpToAnchor(NavigationAnchorReference anchorRef,
            SwingController swingController) {
        // A null anchor reference leaves the view unchanged.
        if (anchorRef != null) {
            swingController.getDocumentViewController().setDestinationTarget(
                    anchorRef.getAnchor().toDestination(swingController));
        }
    }
}
