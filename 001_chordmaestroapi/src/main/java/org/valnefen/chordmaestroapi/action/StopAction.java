/*
 * Swing action that stops the event queue of the document it was last given, whether that queue is
 * playing or recording.
 */
package org.valnefen.chordmaestroapi.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.valnefen.chordmaestroapi.DocumentViewState;
import org.openide.util.ImageUtilities;

public final class StopAction extends AbstractAction {
    public static final String ICON = "org/valnefen/chordmaestroapi/icons/stop.png";
    public static final String ICON24 = "org/valnefen/chordmaestroapi/icons/stop24.png";
    public static Icon icon = new ImageIcon(ImageUtilities.loadImage(StopAction.ICON));
    public static Icon icon24 = new ImageIcon(ImageUtilities.loadImage(StopAction.ICON24));
    private DocumentViewState context;
    
    public StopAction() {
        super(null, icon);
        this.putValue(SHORT_DESCRIPTION, Bundle.LBL_StopAction());
    }
    
    /**
     * Only replaces the reference; with null the action does nothing.
     */
    public void setContext(DocumentViewState docViewState) {
        this.context = docViewState;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        try{
            if(this.context!=null){
                this.context.getEventQueue().stop();
            }
        }
        catch(Exception e){
            // Failures are logged at debug level and swallowed.
            Logger.getLogger(this.getClass()).debug(e);
        }
    }
}
