/*
 * Swing action that shows a dialog with a text field holding the anchor's name and, on OK, renames
 * the anchor and reports the change to its library. The panel and field are built once in the
 * constructor and reused on every run, so the field is filled only then and keeps whatever text
 * was last typed.
 */
package org.valnefen.chordqueuefiletype.action;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.valnefen.chordmaestroapi.AnchorLibrary;
import org.valnefen.chordmaestroapi.NavigationAnchor;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;

public class RenameNavigationAnchorAction extends AbstractAction {
    private JPanel pnlInput = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
    private JTextField txtName;
    private NavigationAnchor anchor;
    private AnchorLibrary library;

    public RenameNavigationAnchorAction(NavigationAnchor anchor, AnchorLibrary library){
        super(Bundle.LBL_RenameNavigationAnchorAction());
        txtName = new JTextField(anchor.getDisplayName(), 20);
        pnlInput.add(new JLabel(Bundle.LBL_RenameNavigationAnchorLabel()));
        pnlInput.add(txtName);
        this.anchor = anchor;
        this.library = library;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DialogDescriptor dd = new DialogDescriptor(pnlInput, Bundle.LBL_RenameNavigationAnchorDialogTitle());
        if(DialogDisplayer.getDefault().notify(dd) == DialogDescriptor.OK_OPTION){
            // Only a changed name is applied, so an unchanged name fires no notice. The old name
            // is saved before the setter runs, so the library's notice carries both the old and
            // the new value.
            if(!txtName.getText().equals(anchor.getDisplayName())){
                String oldName = anchor.getDisplayName();
                anchor.setDisplayName(txtName.getText());
                library.fireAnchorPropertyChanged(anchor, "org.valnefen.chordmaestroapi.AnchorDisplayName",
                    oldName, anchor.getDisplayName());
            }
        }
    }
}
