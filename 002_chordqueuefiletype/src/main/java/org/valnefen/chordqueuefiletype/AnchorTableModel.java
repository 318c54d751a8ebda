/*
 * Shows an anchor library's anchors as a three-column Swing table (name, one-based page,
 * location), keeping the rows in its own list. The list is filled from the library once, at
 * construction. After that, propertyChange appends added anchors, removes deleted ones and
 * refreshes rows whose fields changed, firing the matching table events. Only the name column is
 * editable, and an edit is announced back through the library.
 */
package org.valnefen.chordqueuefiletype;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;
import org.valnefen.chordmaestroapi.AnchorLibrary;
import org.valnefen.chordmaestroapi.NavigationAnchor;

public class AnchorTableModel extends AbstractTableModel implements PropertyChangeListener {
    private final String[] columns = {"Name", "Page", "Location"};
    private ArrayList<NavigationAnchor> anchors;
    private AnchorLibrary anchorLibrary;

    public AnchorTableModel(AnchorLibrary anchorLibrary) {
        this.anchorLibrary = anchorLibrary;
        anchors = new ArrayList<>();
        loadData();
    }

    /**
     * Appends the library's current anchors without clearing the list first; the constructor calls
     * it while the list is empty.
     */
    public final void loadData() {
        anchors.addAll(anchorLibrary.getAnchors());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        switch (evt.getPropertyName()) {
            case AnchorLibrary.PROP_ANCHOR_ADDED:
                NavigationAnchor anchorAdded = (NavigationAnchor) evt.getNewValue();

                anchors.add(anchorAdded);

                // The new anchor sits at the end, so 3 anchors before the add gives inserted row
                // 3.
                fireTableRowsInserted(anchors.size() - 1, anchors.size() - 1);

                break;

            case AnchorLibrary.PROP_ANCHOR_REMOVED:
                NavigationAnchor anchorRemoved = (NavigationAnchor) evt.getOldValue();

                // The index is taken before removal because the deleted-rows event must name the
                // position the anchor occupied.
                int deletedIndex = anchors.indexOf(anchorRemoved);

                anchors.remove(deletedIndex);
                
                fireTableRowsDeleted(deletedIndex, deletedIndex);

                break;

            case "org.valnefen.chordmaestroapi.AnchorDisplayName":
            case "org.valnefen.chordmaestroapi.AnchorPageIndex":
            case "org.valnefen.chordmaestroapi.AnchorYValue":
                // For field-change events the changed anchor arrives as the propagation id, not as
                // the old or new value.
                NavigationAnchor anchor = (NavigationAnchor) evt.getPropagationId();

                int anchorIndex = anchors.indexOf(anchor);

                fireTableRowsUpdated(anchorIndex, anchorIndex);

                break;
        }
    }

    @Override
    public int getRowCount() {
        return anchors.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex < anchors.size()) {
            NavigationAnchor anchor = anchors.get(rowIndex);

            switch (columnIndex) {
                case 0:
                    return anchor.getDisplayName();
                case 1:
                    // Page indices are zero-based in the anchor, so index 0 displays as 1.
                    return anchor.getPageIndex() + 1;
                case 2:
                    return anchor.getyValue();
            }
        }

        // Reached for rows past the list end and for any column other than 0 to 2.
        return null;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column];
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return rowIndex < anchors.size() && columnIndex == 0;
    }

    public NavigationAnchor getAnchorForRow(int rowIndex) {
        return anchors.get(rowIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (rowIndex < anchors.size()) {
            NavigationAnchor anchor = anchors.get(rowIndex);
            
            try {
                switch (columnIndex) {
                    case 0:
                        String oldName = anchor.getDisplayName();

                        // A null value throws on toString here; the catch logs it with row and
                        // column instead of passing it on.
                        anchor.setDisplayName(aValue.toString());
                        
                        // The old name is captured before the setter so the event carries both
                        // values.
                        anchorLibrary.fireAnchorPropertyChanged(anchor, 
                                "org.valnefen.chordmaestroapi.AnchorDisplayName", oldName, anchor.getDisplayName());

                        break;
                }
            }
            catch (Exception e) {
            Logger.getLogger(AnchorTableModel.class).error(String.format("Could not set value %1$s at row %2$d, column %3$d", 
                                             Objects.toString(aValue), rowIndex, columnIndex), e);
            }
        }
    }

}
