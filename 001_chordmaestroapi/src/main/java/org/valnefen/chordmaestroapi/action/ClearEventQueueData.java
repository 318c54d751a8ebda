/*
 * An action that, once handed a document view state, empties that state's event queue each time it
 * is performed; with no context set it does nothing.
 */
package org.valnefen.chordmaestroapi.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.valnefen.chordmaestroapi.DocumentViewState;
import org.openide.util.ImageUtilities;

/**
 * Clears the recorded events of the current document's event queue.
 */
public final class ClearEventQueueData extends AbstractAction {
    public static final String ICON = "org/valnefen/chordmaestroapi/icons/clear.png";
    public static final String ICON24 = "org/valnefen/chordmaestroapi/icons/clear24.png";
    /**
     * Both icons are loaded once, when the class is initialised, from the resource paths above;
     * the constructor uses the small one and leaves the name null.
     */
    public static Icon icon = new ImageIcon(ImageUtilities.loadImage(ClearEventQueueData.ICON));
    public static Icon icon24 = new ImageIcon(ImageUtilities.loadImage(ClearEventQueueData.ICON24));
    private DocumentViewState context;

    public ClearEventQueueData() {
        super(null, icon);
        putValue(SHORT_DESCRIPTION, Bundle.LBL_ClearEventQueueAction());
    }

    /**
     * The context can be replaced or set to null at any time, and actionPerformed reads it afresh
     * on each call.
     */
    public void setContext(DocumentViewState docViewState) {
        this.context = docViewState;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        if (context != null) {
            context.getEventQueue().clear();
        }
    }
}
