/*
 * Swing action that asks the user to confirm, naming the anchor, and on a Yes answer removes one
 * navigation anchor from its library. The removal is queued with SwingUtilities.invokeLater, so it
 * runs after actionPerformed has returned rather than inside it.
 */
package org.valnefen.chordqueuefiletype.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.valnefen.chordmaestroapi.AnchorLibrary;
import org.valnefen.chordmaestroapi.NavigationAnchor;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;

public class DeleteNavigationAnchorAction extends AbstractAction {
    private NavigationAnchor anchor;
    private AnchorLibrary library;

    public DeleteNavigationAnchorAction(NavigationAnchor anchor, AnchorLibrary library){
        super(Bundle.LBL_DeleteNavigationAnchorAction());
        this.anchor = anchor;
        this.library = library;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The message uses the anchor's display name as it is when the action runs, not when the
        // action was built.
        DialogDescriptor desc = new DialogDescriptor(Bundle.LBL_DeleteNavigationAnchor(anchor.getDisplayName()),
            Bundle.LBL_DeleteNavigationAnchorTitle());
        desc.setOptions(new Object[]{DialogDescriptor.YES_OPTION, DialogDescriptor.NO_OPTION});
        // A No answer, or closing the dialog, leaves the library unchanged.
        if(DialogDisplayer.getDefault().notify(desc) == DialogDescriptor.YES_OPTION){
            // Remove the anchor later on the event dispatch thread.
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                    library.removeAnchor(anchor);
                }
            });
        }
    }
}
