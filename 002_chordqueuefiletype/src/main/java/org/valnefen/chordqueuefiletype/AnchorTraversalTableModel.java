/*
 * Presents an anchor library's traversal list as a read-only three-column table. It reads every
 * row straight from the library and keeps no row state of its own. propertyChange turns the
 * library's reference events, whose values are row indices, into insert, delete and update
 * notifications. It also refreshes each row that refers to an anchor whose name, page or location
 * changed.
 */
package org.valnefen.chordqueuefiletype;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

import org.valnefen.chordmaestroapi.AnchorLibrary;
import org.valnefen.chordmaestroapi.NavigationAnchor;
import org.valnefen.chordmaestroapi.NavigationAnchorReference;

public class AnchorTraversalTableModel extends AbstractTableModel implements PropertyChangeListener {
    private final String[] columns = {"Name", "Page", "Location"};
    private AnchorLibrary anchorLibrary;

    public AnchorTraversalTableModel(AnchorLibrary anchorLibrary) {
        this.anchorLibrary = anchorLibrary;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        switch (evt.getPropertyName()) {
            case AnchorLibrary.PROP_ANCHOR_REFERENCE_ADDED:
                // The event's value is a boxed integer naming the affected row; the cast unboxes
                // it.
                fireTableRowsInserted((int) evt.getNewValue(), (int) evt.getNewValue());

                break;

            case AnchorLibrary.PROP_ANCHOR_REFERENCE_REMOVED:
                fireTableRowsDeleted((int) evt.getOldValue(), (int) evt.getOldValue());

                break;

            case AnchorLibrary.PROP_ANCHOR_REFERENCE_POSITION_CHANGED:

                int oldValue = (int) evt.getOldValue();
                int newValue = (int) evt.getNewValue();

                // The target index is clamped to the last row, so with 5 rows a move to 7 is
                // reported at row 4.
                if (newValue >= getRowCount()) {
                    newValue = getRowCount() - 1;
                }

                // A move is reported as a delete at the old row followed by an insert at the new
                // one.
                fireTableRowsDeleted(oldValue, oldValue);
                fireTableRowsInserted(newValue, newValue);

                break;

            case AnchorLibrary.PROP_ANCHOR_REFERENCES_SWAPPED:
                // The rows between the two swapped ones are refreshed too; the event carries the
                // two indices in either order.
                fireTableRowsUpdated(Math.min((int) evt.getOldValue(), (int) evt.getNewValue()),
                        Math.max((int) evt.getOldValue(), (int) evt.getNewValue()));

                break;

            case "org.valnefen.chordmaestroapi.AnchorDisplayName":
            case "org.valnefen.chordmaestroapi.AnchorPageIndex":
            case "org.valnefen.chordmaestroapi.AnchorYValue":
                NavigationAnchor anchor = (NavigationAnchor) evt.getPropagationId();

                // One anchor can appear at several traversal positions, so each referencing row is
                // refreshed, located by its index in the traversal list.
                for (NavigationAnchorReference ref : anchorLibrary.getReferencesForAnchor(anchor)) {
                    int refIndex = anchorLibrary.getTraversalList().indexOf(ref);

                    fireTableRowsUpdated(refIndex, refIndex);
                }

                break;
        }
    }

    @Override
    public int getRowCount() {
        return anchorLibrary.getTraversalList().size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // rowIndex must lie within the traversal list, since no range check is made here.
        NavigationAnchorReference reference = anchorLibrary.getTraversalList().get(rowIndex);

        switch (columnIndex) {
            case 0:
                return reference.getAnchor().getDisplayName();
            case 1:
                // Shown one-based, so a stored page index of 0 displays as 1.
                return reference.getAnchor().getPageIndex() + 1;
            case 2:
                return reference.getAnchor().getyValue();
        }

        return null;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column];
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

}
