package org.valnefen.chordqueuefiletype;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A JTable that can select the whole text of a cell when its editing starts, so typing replaces
 * the value.
 */
public class RXTable extends JTable {

    private boolean selectAllForEdit;

    public void setSelectAllForEdit(boolean selectAllForEdit) {
        this.selectAllForEdit = selectAllForEdit;
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        boolean editing = super.editCellAt(row, column, e);
        if (editing && selectAllForEdit) {
            Component editor = getEditorComponent();
            if (editor instanceof JTextComponent) {
                JTextComponent text = (JTextComponent) editor;
                // a typed key reaches the editor after this returns and replaces the selection; a
                // mouse click is handled by the editor later, so select after it
                if (e instanceof KeyEvent) {
                    text.selectAll();
                } else {
                    SwingUtilities.invokeLater(text::selectAll);
                }
            }
        }
        return editing;
    }
}
