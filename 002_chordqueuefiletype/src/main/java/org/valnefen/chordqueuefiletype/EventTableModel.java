/*
 * Shows a MidiEventQueue as a three-column Swing table of time, event type and parameters, keeping
 * a list of EventRow wrappers in step with the queue. Loading rebuilds the rows from the queue,
 * while inserting and removing change both the row list and the queue and fire table events so
 * that views repaint. Times are shown and edited as HH:MM:SS:FF, converted to and from
 * milliseconds with the MTC frame-rate factor, and only the time column is editable.
 */
package org.valnefen.chordqueuefiletype;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Objects;

import javax.sound.midi.MidiEvent;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;
import org.valnefen.chordmaestroapi.GuiInteraction;
import org.valnefen.chordmaestroapi.MTCMessageProcessor;
import org.valnefen.chordmaestroapi.MidiEventQueue;

public class EventTableModel extends AbstractTableModel {

    private final String[] columns = new String[] {"Time", "Event Type", "Parameters"};
    private final MidiEventQueue eventQueue;
    /**
     * Holds rows in the order getMidiEvents returned the events, and getEvents hands this same
     * list out directly.
     */
    private final ArrayList<EventRow> events;

    public EventTableModel(MidiEventQueue eventQueue) {
        this.eventQueue = eventQueue;
        this.events = new ArrayList<>();
        // loadData is final because it runs from the constructor, where an override would see a
        // subclass that is not yet initialised.
        loadData();
    }

    public void insertEvent(EventRow event, int index) {
        // An index equal to the size appends; a larger index is ignored, and then neither the row
        // list nor the queue changes.
        if (index <= getEvents().size()) {
            getEvents().add(index, event);
            fireTableRowsInserted(index, index);
            eventQueue.addEvent(event.getMidiEvent());
        }
    }

    public void removeEvents(int[] eventIndexes) {
        if (eventIndexes.length > 0) {
            // Rows are collected first and removed afterwards because removing them one at a time
            // would shift later indexes; for example, removing {1,3} from five rows drops the
            // second and fourth.
            ArrayList<EventRow> rows = new ArrayList<>();
            for (int index : eventIndexes) {
                EventRow row = getEvents().get(index);
                rows.add(row);
                eventQueue.removeEvent(row.getMidiEvent());
            }
            getEvents().removeAll(rows);
            // A full data-changed event is fired because the removed indexes need not be
            // contiguous.
            fireTableDataChanged();
        }
    }

    public ArrayList<EventRow> getEvents() {
        return events;
    }

    /**
     * Load the rows from the event queue
     */
    public final void loadData() {
        events.clear();

        for (MidiEvent event : eventQueue.getMidiEvents()) {
            try {
                // Events that EventRow rejects are logged and skipped, so the table can hold fewer
                // rows than the queue has events.
                events.add(new EventRow(event, eventQueue));
            } catch(GuiInteraction.InvalidMessageException e) {
                Logger.getLogger(getClass()).error("Error occurred while adding EventRow", e);
            }
        }
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return events.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    /**
     * Example: 3,723,500 ms gives 3723 whole seconds, which is 01:02:03, and the 0.5 s remainder
     * times the frame-rate factor gives the frame field. Hours are not wrapped at 24.
     */
    private String millisecondsToTime(long millisecTime) {
        /* Frames are counted at the MTC frame rate */
        final long secsTot = millisecTime / 1000;
        final long hr = ((secsTot / 3600));
        final long min = (secsTot / 60) % 60;
        final long secs = (secsTot) % 60;
        final double frameTime = Long.valueOf(millisecTime).doubleValue() / 1000.0 - secsTot;
        // The frame count is truncated, not rounded.
        final long frames = Double.valueOf(frameTime * MTCMessageProcessor.FRAME_RATE.getFactor()).longValue();
        return String.format("%1$02d:%2$02d:%3$02d:%4$02d",
                        hr, min, secs, frames);
    }

    /**
     * Converts back from millisecondsToTime's format. It needs exactly four colon-separated whole
     * numbers, and a non-numeric field throws NumberFormatException. Fields are not range-checked,
     * so 00:90:00:00 is read as 5,400,000 ms.
     */
    private long timeToMilliseconds(String time) throws ParseException, NumberFormatException {
        String[] tokens = time.split(":");
        if (tokens.length != 4) {
            throw new ParseException(String.format("Could not convert time string '%1$s' to a time value", time), 0);
        }
        final long hr = Long.parseLong(tokens[0]);
        final long min = Long.parseLong(tokens[1]);
        final long sec = Long.parseLong(tokens[2]);
        final long frame = Long.parseLong(tokens[3]);
        final double currSec = hr*3600l + min*60l + sec + frame/MTCMessageProcessor.FRAME_RATE.getFactor();
        return Double.valueOf(currSec * 1000.0).longValue();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // A row outside the list or an unknown column yields null instead of throwing.
        if (rowIndex >= 0 && rowIndex < events.size()) {
            EventRow event = events.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    //format time to HH:MM:SS:FF
                    return millisecondsToTime(event.getEventTime());
                case 1:
                    return event.getCommand();
                case 2:
                    return event.getParameters();
            }
        }
        return null;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column];
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 0;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (rowIndex < events.size()) {
            EventRow event = events.get(rowIndex);
            boolean valueChanged = false;
            try {
                switch (columnIndex) {
                    case 0:
                        // Each EventRow setter reports whether its value changed, and a row update
                        // is fired only in that case.
                        valueChanged = event.setEventTime(timeToMilliseconds(aValue.toString()));
                        break;
                    case 1:
                        valueChanged = event.setCommand(aValue.toString());
                        break;
                    case 2:
                        // Parameters are typed as one string separated by '|', so "a|b" becomes
                        // the array ["a","b"].
                        valueChanged = event.setParameters(aValue.toString().split("\\|"));
                        break;
                }
                if (valueChanged) {
                    fireTableRowsUpdated(rowIndex, rowIndex);
                }
            } catch (ParseException|NumberFormatException e) {
                Logger.getLogger(getClass()).error(
                        String.format("Could not set value %1$s at row %2$d, column %3$d",
                                Objects.toString(aValue), rowIndex, columnIndex), e);
            }
        }
    }
}
