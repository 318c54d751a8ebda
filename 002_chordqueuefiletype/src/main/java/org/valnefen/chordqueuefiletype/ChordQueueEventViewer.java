/*
 * Shows and edits a ChordQueue file's anchor library, anchor traversal order, MIDI event queue and
 * record and playback tempos as one tab of a multi-view editor. The constructor takes the library
 * and queue from the data object, wraps them in three table models, and wires the selection,
 * tempo-field and drag-and-drop listeners. The button handlers and the drop handler change the
 * library or queue directly, and the table models hear of it through the library listeners
 * attached in componentOpened and detached in componentClosed. Notifications from the data object
 * and queue reach propertyChange, which updates the tab title, the tempo fields and the event
 * table, and defers the table reload to componentActivated while the tab is not showing. The
 * shared eventsEnabled flag is cleared around each edit the view makes itself, so its own
 * notifications are not written back into the fields.
 */
package org.valnefen.chordqueuefiletype;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;
import org.valnefen.chordmaestroapi.AnchorLibrary;
import org.valnefen.chordmaestroapi.DocumentViewState;
import org.valnefen.chordmaestroapi.GuiInteraction;
import org.valnefen.chordmaestroapi.MTCMessageProcessor;
import org.valnefen.chordmaestroapi.MidiEventQueue;
import org.valnefen.chordmaestroapi.NavigationAnchor;
import org.valnefen.chordmaestroapi.NavigationAnchorReference;
import org.netbeans.core.spi.multiview.CloseOperationState;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.netbeans.core.spi.multiview.MultiViewElementCallback;
import org.netbeans.core.spi.multiview.MultiViewFactory;
import org.openide.awt.UndoRedo;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;

/**
 * Registers this panel as a view of the ChordQueue MIME type at position 2 among that file's tabs;
 * it is persisted only while opened, and its label comes from the LBL_ChordQueue_EVENT bundle key.
 */
@MultiViewElement.Registration(displayName = "#LBL_ChordQueue_EVENT",
        iconBase = "org/valnefen/chordqueuefiletype/icons/table.png",
        persistenceType = TopComponent.PERSISTENCE_ONLY_OPENED,
        mimeType = ChordQueueDataObject.CHORDQUEUE_MIME_TYPE,
        preferredID = "ChordQueueEvent",
        position = 2)
public class ChordQueueEventViewer extends javax.swing.JPanel implements MultiViewElement, PropertyChangeListener {
    /** Data flavor for transferring AnchorReference row indexes in the anchor traversal table */
    private static final DataFlavor ANCHOR_REFERENCE_DATA_FLAVOR = new DataFlavor(int[].class, "Navigation Anchor Indexes");
    
    /** Resource path to the table icon (used in building button icons) */
    private static final String IMG_TABLE_PATH = "org/valnefen/chordqueuefiletype/icons/table.png";
    /** Resource path to the anchor icon (used in building button icons) */
    private static final String IMG_ANCHOR_PATH = "org/valnefen/chordqueuefiletype/icons/anchor.png";
    /** Resource path to the delete icon (used in building button icons) */
    private static final String IMG_DELETE_PATH = "org/valnefen/chordqueuefiletype/icons/delete10.png";
    /** Table Image (used in building button icons) */
    private static final Image IMG_TABLE = ImageUtilities.loadImage(IMG_TABLE_PATH);
    /** Delete Image (used in building button icons) */
    private static final Image IMG_DELETE = ImageUtilities.loadImage(IMG_DELETE_PATH);
    /** Anchor Image (used in building button icons) */
    private static final Image IMG_ANCHOR = ImageUtilities.loadImage(IMG_ANCHOR_PATH);

    /** The ChordQueue file being displayed */
    private ChordQueueDataObject dataObject;
    
    /** An empty toolbar */
    private final JToolBar toolbar = new JToolBar();
    
    /** Callback with access to other MultiView elements (including this one)
     * belonging to this chordQueue file */
    private transient MultiViewElementCallback callback;
    
    /** Lookup combining the given lookup with this element's own content
     * (the MIDI event queue and the chord document view state). */
    private final Lookup lookup;
    
    /** Table model of the Navigation Anchors contained in the file */
    private final AnchorTableModel anchorTableModel;
    /** The traversal list of Navigation Anchor References used to control pane scroll order */
    private AnchorTraversalTableModel anchorTraversalModel;
    /** Events contained in MIDI Event Queue and relating to scrolling and/or
     *  MIDI messages */
    private final EventTableModel eventTableModel;
    /** Flag to indicate whether MIDI Events have been refreshed since last
     * tab selection */
    private boolean refreshNeeded = false;
    /** Element Actions separate from toolbar actions*/
    private Action[] actions;
    
    /** Anchor Library including Navigation Anchors and Anchor References
     * (in file and displayed in GUI) */
    private final AnchorLibrary anchorLibrary;
    /** Queue of MIDI Events (in file and being edited in GUI) */
    private final MidiEventQueue eventQueue;
    /** Items to provide in lookup associated with this component */
    private final InstanceContent content;
    /** Provides access to Chord document being displayed in adjacent tab */
    private DocumentViewState chordViewState; 
    /** Flag to indicate if events are enabled to prevent event storms/loops */
    private boolean eventsEnabled = true;
    /** Button to create a navigation anchor reference */
    private JButton btnCreateAnchorReference;
    /** Button to delete navigation anchors from the anchor library */
    private JButton btnDeleteAnchor;
    /** Button to delete an event(s) from the Midi Queue */
    private JButton btnDeleteEvent;
    /** Button to remove an anchor reference from the traversal list */
    private JButton btnRemoveAnchorReference;
    /** Button to shift an anchor reference down the traversal list */
    private JButton btnShiftAnchorDown;
    /** Button to shift an anchor reference up the traversal list */
    private JButton btnShiftAnchorUp;
    /** Label for the record tempo field */
    private JLabel jLabel1;
    /** Label following the record tempo field */
    private JLabel jLabel2;
    /** Label following the playback tempo field */
    private JLabel jLabel3;
    /** Label for the playback tempo field */
    private JLabel jLabel4;
    /** Label for the playback scaling factor field */
    private JLabel jLabel5;
    /** Label following the playback scaling factor field */
    private JLabel jLabel6;
    /** Scroll Pane for MIDI Events Table */
    private JScrollPane jScrollPane1;
    /** Scroll Pane for Anchor Table */
    private JScrollPane jScrollPane2;
    /** Scroll Pane for Anchor Traversal Order Table List */
    private JScrollPane jScrollPane3;
    /** Panel around Anchor List */
    private JPanel pnlAnchorList;
    /** Panel around Anchor Traversal Order */
    private JPanel pnlAnchorOrdering;
    /** Panel around Anchor Stuff */
    private JPanel pnlAnchors;
    /** Panel around MIDI Event and Recording Tempo Stuff */
    private JPanel pnlBottom;
    /** Panel around MIDI Event stuff */
    private JPanel pnlEvents;
    /** Panel around the anchor reference transfer button */
    private JPanel pnlTransferAnchors;
    /** Panel for Tempo Recording / Playback Stuff*/
    private JPanel pnlTempo;
    /** Table of Navigation Anchors */
    private JTable tblAnchors;
    /** Table of Navigation Anchor Reference Traversal Order */
    private JTable tblAnchorOrdering;
    /** Table of MIDI Events in Queue */
    private JTable tblEvents;
    /** Text field showing the MIDI Event Queue playback tempo */
    private JTextField txtPlaybackTempo;
    /** Text field showing MIDI Event Queue recording tempo */
    private JTextField txtRecordTempo;
    /** Text field showing the track playback speed scaling factor */
    private JTextField txtScaleFactor;
    /** Layout panel around Anchor Reference Traversal pane buttons */
    private JPanel jPanel3;
    /** Layout panel around Anchor Table buttons */
    private JPanel jPanel2;
    /** Layout panel around MIDI Event pane buttons */
    private JPanel jPanel1;
    
    /**
     * Creates the events view for the ChordQueue file found in the given
     * lookup, loads its tempo data and wires up the table selection,
     * tempo field and drag and drop listeners.
     * @param lkp lookup containing the ChordQueueDataObject
     */
    public ChordQueueEventViewer(Lookup lkp) {
        // Everything this view edits comes from the data object in the given lookup, so it is
        // fetched before any model is built.
        dataObject = lkp.lookup(ChordQueueDataObject.class);
        // The assert only runs when assertions are enabled; without them a missing data object
        // fails at the next line's call.
        assert dataObject != null;
        
        // prepare main data elements
        anchorLibrary = dataObject.getAnchorLibrary();
        // The library and queue are held as final fields because the table models, button handlers
        // and listeners all act on these same instances for the view's whole life.
        eventQueue = dataObject.getMidiEventQueue();
        // Each table model is given the library or queue at construction; initComponents, called
        // next, installs these models on the tables, so they must exist before it runs.
        anchorTableModel = new AnchorTableModel(anchorLibrary);
        anchorTraversalModel = new AnchorTraversalTableModel(anchorLibrary);
        eventTableModel = new EventTableModel(eventQueue);
        // Starts empty; componentOpened adds the event queue and setMultiViewCallback adds the
        // chord document view state, and both then become visible through the proxy lookup built
        // below.
        content = new InstanceContent();
        
        // Setup the components
        initComponents();
        
        // Load tempo data
        ((JFormattedTextField)txtRecordTempo).setValue(dataObject.getRecordTempo());
        // The record tempo can be edited only while the queue holds no MIDI events; refreshEvents,
        // the delete-event handler and the queue-cleared notification reapply this same rule.
        txtRecordTempo.setEnabled(!eventQueue.hasMidiEvents());
        ((JFormattedTextField)txtPlaybackTempo).setValue(dataObject.getPlaybackTempo());
        
        // Needs txtScaleFactor from initComponents and the tempos just loaded, so it has to come
        // after both.
        updatePlaybackScaleFactor();
        
        // Lookup includes passed in lookup plus our internal content
        lookup = new ProxyLookup(lkp, new AbstractLookup(content));
        
        // listens for selections in event queue table
        tblEvents.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            // Only once the selection settles does this enable the delete button and, when a chord
            // document is linked, move the queue and document to the first selected event.
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // only react when mouse pressed event is complete
                if (!e.getValueIsAdjusting()) {
                    // The delete button stays enabled for any selection of one or more rows, so
                    // several events can be removed together.
                    btnDeleteEvent.setEnabled(tblEvents.getSelectedRowCount() > 0);
                    // move the queue and the chord document to the selected event
                    if (chordViewState != null && tblEvents.getSelectedRow() >= 0) {
                        // Columns 0, 1 and 2 of the event model hold the time, the command and its
                        // parameters as text. The view row index is used as a model index, which
                        // holds because the event table's row sorter is switched off in
                        // initComponents.
                        updateEventQueueTime(tblEvents.getModel().getValueAt(tblEvents.getSelectedRow(), 0).toString(),
                                tblEvents.getModel().getValueAt(tblEvents.getSelectedRow(), 1).toString(),
                                tblEvents.getModel().getValueAt(tblEvents.getSelectedRow(), 2).toString());
                    }
                }
            }
        });
        
        // listen to selections in anchor library table
        tblAnchors.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            // Both anchor-library buttons act on the selected anchors, so each is enabled exactly
            // when at least one row is selected.
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    btnDeleteAnchor.setEnabled(tblAnchors.getSelectedRowCount() > 0);
                    btnCreateAnchorReference.setEnabled(tblAnchors.getSelectedRowCount() > 0);
                }
            }
        });
        
        // listen to selection in anchor reference table
        tblAnchorOrdering.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            // The shift buttons look only at the first selected row: up is disabled on the top row
            // and down on the bottom row, so the row index never moves past either end of the
            // list.
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    btnRemoveAnchorReference.setEnabled(tblAnchorOrdering.getSelectedRowCount() > 0);
                    btnShiftAnchorUp.setEnabled(tblAnchorOrdering.getSelectedRowCount() > 0 && tblAnchorOrdering.getSelectedRow() > 0);
                    // With five references, a selection at row 4 gives 4 < 4, which is false, so
                    // down is disabled; at row 3 it is enabled.
                    btnShiftAnchorDown.setEnabled(tblAnchorOrdering.getSelectedRowCount() > 0 && tblAnchorOrdering.getSelectedRow() < anchorTraversalModel.getRowCount() - 1);
                }
            }
        });
        
        // commit the typed playback tempo when the user hits 'enter' and
        // move focus to the events table
        txtPlaybackTempo.addActionListener(new ActionListener(){

            // Pressing Enter commits the typed text. A committed change updates the field's value
            // property, which the property listener below turns into a data object update.
            @Override
            public void actionPerformed(ActionEvent e) {
                // If the text does not parse, commitEdit throws ParseException. The error is
                // logged, focus stays in the field and the stored tempo is unchanged.
                try {
                    ((JFormattedTextField)txtPlaybackTempo).commitEdit();
                    tblEvents.requestFocusInWindow();
                } catch (ParseException ex) {
                    Logger.getLogger(ChordQueueEventViewer.class).error(ex);
                }
            }    
            
        });
        // push playback tempo changes to the data object and update the scaling factor
        txtPlaybackTempo.addPropertyChangeListener(new PropertyChangeListener() {
            
            // Writes the committed playback tempo to the data object and refreshes the scale
            // factor. The guard skips the write when the field's value was set by this view rather
            // than typed, as in propertyChange.
            private void updateDataObject() {
                try {
                    // prevent feedback loops
                    if (isEventsEnabled()) {
                        setEventsEnabled(false);
                        // The value is cast to Number because the field was built with a
                        // NumberFormat formatter; a formatted field's value can also be null, and
                        // that cast result is unboxed here.
                        double playbackTempo = ((Number)((JFormattedTextField)txtPlaybackTempo).getValue()).doubleValue();
                        dataObject.setPlaybackTempo(playbackTempo);
                        updatePlaybackScaleFactor();
                    }
                } finally {
                    // The finally block turns the flag back on even when the guard skipped the
                    // body, so every path leaves notifications enabled.
                    setEventsEnabled(true);
                }
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // JFormattedTextField fires property changes under several names; only "value"
                // means a committed number, so the other names are ignored.
                if (evt.getPropertyName().equals("value")) {
                    updateDataObject();
                }
            }
        });
        // commit the typed record tempo when the user hits 'enter' and
        // move focus to the events table
        txtRecordTempo.addActionListener(new ActionListener(){

            // Same Enter-to-commit handling as the playback field, applied to the record tempo.
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    ((JFormattedTextField)txtRecordTempo).commitEdit();
                    tblEvents.requestFocusInWindow();
                } catch (ParseException ex) {
                   Logger.getLogger(ChordQueueEventViewer.class).error(ex);
                }
            }
        });
        // push record tempo changes to the data object and update the scaling factor
        txtRecordTempo.addPropertyChangeListener(new PropertyChangeListener() {
            
            // Mirrors the playback handler: the record tempo goes to the data object, and the
            // scale factor, which depends on both tempos, is redrawn.
            private void updateDataObject() {
                try {
                    // prevent feedback loops
                    if (isEventsEnabled()) {
                        setEventsEnabled(false);
                        double recordTempo = ((Number)((JFormattedTextField)txtRecordTempo).getValue()).doubleValue();
                        dataObject.setRecordTempo(recordTempo);
                        updatePlaybackScaleFactor();
                    }
                } finally {
                    setEventsEnabled(true);
                }
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("value")) {
                    updateDataObject();
                }
            }
        });
        
        // add drop/drag functionality to anchor traversal table to support
        // order changes (the listener registers itself on construction)
        new AnchorReferenceDragListener();
        // Drag-and-drop reorders references: the drag listener built above starts the drags, and
        // with INSERT mode the drop location is a gap between rows, which
        // AnchorReferenceTableDropHandler turns into position moves in the library.
        tblAnchorOrdering.setDragEnabled(true);
        tblAnchorOrdering.setDropMode(DropMode.INSERT);
        tblAnchorOrdering.setTransferHandler(new AnchorReferenceTableDropHandler());
    }

    /**
     * Parses an "hh:mm:ss:ff" event time into a millisecond queue time and hands the same four
     * parts to the chord document's MTC processor. For Scroll events it also replays the scroll on
     * the document and highlights the matching traversal row. A time that does not split into
     * exactly four parts does nothing.
     */
    private void updateEventQueueTime(String eventTime, String command, String parameters) {
        String[] timeTokens = eventTime.split(":");
        if (timeTokens.length == 4) {
            int hr = Integer.parseInt(timeTokens[0]);
            int min = Integer.parseInt(timeTokens[1]);
            int sec = Integer.parseInt(timeTokens[2]);
            int frame = Integer.parseInt(timeTokens[3]);
            // For "01:02:03:00" this gives 3600 + 120 + 3 + 0 = 3723 seconds; the frame part is
            // scaled by the frame-rate factor taken from MTCMessageProcessor.
            double currSec = hr*60*60 + min*60 + sec + (frame / MTCMessageProcessor.FRAME_RATE.getFactor());
            // Continuing the example, 3723 seconds becomes 3723000 milliseconds; longValue drops
            // any fractional millisecond left by the frame term.
            long millisecondTime = Double.valueOf(currSec * 1000.0).longValue();
            eventQueue.setCurrentTime(millisecondTime);
            // The document receives the unconverted hour, minute, second and frame values, while
            // the queue receives milliseconds.
            chordViewState.getMtcMessageProcessor().processTimeUpdate(hr, min, sec, frame);
            if (command.equals("Scroll")) {
                String[] paramArray = parameters.split(",");
                // The whole comma-separated parameter string is passed to the scroll helper; only
                // the split copy is used locally, to read the reference index.
                GuiInteraction.executeScrollEvent(chordViewState, parameters);
                
                // the fourth scroll parameter is the anchor reference index
                int anchorNavIndex = Integer.parseInt(paramArray[3]);
                // Rows are selected only when the index lies within the traversal table, so a
                // scroll that names a reference beyond the current list leaves the selection
                // unchanged.
                if (tblAnchorOrdering.getModel().getRowCount() > anchorNavIndex) {
                    // move the highlight on this document to match
                    tblAnchorOrdering.getSelectionModel().setSelectionInterval(anchorNavIndex, anchorNavIndex);
                }
            }
        }
    }

    /**
     * Shows the queue's playback speed scaling factor to two decimal places; for example, a factor
     * of 1.5 is displayed as 1.50.
     */
    private void updatePlaybackScaleFactor() {
        txtScaleFactor.setText(String.format("%1$.2f", eventQueue.getPlaybackSpeedScalingFactor()));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The three tables are created as RXTable, which is why the anchor and event tables can be
        // cast to RXTable further down.
        pnlAnchors = new javax.swing.JPanel();
        pnlAnchorList = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        tblAnchors = new RXTable();
        jPanel2 = new javax.swing.JPanel();
        btnDeleteAnchor = new javax.swing.JButton();
        pnlTransferAnchors = new javax.swing.JPanel();
        btnCreateAnchorReference = new javax.swing.JButton();
        pnlAnchorOrdering = new javax.swing.JPanel();
        jScrollPane3 = new javax.swing.JScrollPane();
        tblAnchorOrdering = new RXTable();
        jPanel3 = new javax.swing.JPanel();
        btnShiftAnchorUp = new javax.swing.JButton();
        btnShiftAnchorDown = new javax.swing.JButton();
        btnRemoveAnchorReference = new javax.swing.JButton();
        pnlBottom = new javax.swing.JPanel();
        pnlEvents = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        tblEvents = new RXTable();
        jPanel1 = new javax.swing.JPanel();
        btnDeleteEvent = new javax.swing.JButton();
        pnlTempo = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        // Both tempo fields use NumberFormat formatters, which is what lets the listeners cast
        // their values to Number.
        txtRecordTempo = new javax.swing.JFormattedTextField(java.text.NumberFormat.getNumberInstance());
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        txtPlaybackTempo = new javax.swing.JFormattedTextField(java.text.NumberFormat.getNumberInstance());
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        txtScaleFactor = new javax.swing.JTextField();
        jLabel6 = new javax.swing.JLabel();

        // Two equal rows separated by a 5-pixel vertical gap: the anchor list and traversal panels
        // on top, then the tempo and event panels.
        setLayout(new java.awt.GridLayout(2, 1, 0, 5));

        pnlAnchors.setLayout(new javax.swing.BoxLayout(pnlAnchors, javax.swing.BoxLayout.LINE_AXIS));

        pnlAnchorList.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.pnlAnchorList.border.title"))); // NOI18N
        pnlAnchorList.setLayout(new java.awt.BorderLayout());

        // Keeping row sorting off makes view rows equal to model rows, which the selection
        // handlers and button actions rely on when they pass table row indexes straight to the
        // models and the library.
        tblAnchors.setAutoCreateRowSorter(false);
        tblAnchors.setModel(anchorTableModel);
        tblAnchors.setToolTipText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.tblAnchors.toolTipText")); // NOI18N
        tblAnchors.setFillsViewportHeight(true);
        ((RXTable)tblAnchors).setSelectAllForEdit(true);
        jScrollPane2.setViewportView(tblAnchors);

        pnlAnchorList.add(jScrollPane2, java.awt.BorderLayout.CENTER);

        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        // The delete icon is overlaid on the anchor icon at offset (6, 6) to make a single merged
        // button image; the event delete button below is built the same way from the table icon.
        btnDeleteAnchor.setIcon(ImageUtilities.image2Icon(ImageUtilities.mergeImages(IMG_ANCHOR, IMG_DELETE, 6, 6)));
        org.openide.awt.Mnemonics.setLocalizedText(btnDeleteAnchor, org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.btnDeleteAnchor.text")); // NOI18N
        btnDeleteAnchor.setToolTipText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.btnDeleteAnchor.toolTipText")); // NOI18N
        btnDeleteAnchor.setEnabled(false);
        btnDeleteAnchor.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteAnchorActionPerformed(evt);
            }
        });
        jPanel2.add(btnDeleteAnchor);

        pnlAnchorList.add(jPanel2, java.awt.BorderLayout.SOUTH);

        pnlAnchors.add(pnlAnchorList);

        pnlTransferAnchors.setLayout(new javax.swing.BoxLayout(pnlTransferAnchors, javax.swing.BoxLayout.PAGE_AXIS));

        btnCreateAnchorReference.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/valnefen/chordqueuefiletype/icons/rightarrow.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCreateAnchorReference, org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.btnCreateAnchorReference.text")); // NOI18N
        btnCreateAnchorReference.setToolTipText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.btnCreateAnchorReference.toolTipText")); // NOI18N
        btnCreateAnchorReference.setEnabled(false);
        btnCreateAnchorReference.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCreateAnchorReferenceActionPerformed(evt);
            }
        });
        pnlTransferAnchors.add(btnCreateAnchorReference);

        pnlAnchors.add(pnlTransferAnchors);

        pnlAnchorOrdering.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.pnlAnchorOrdering.border.title"))); // NOI18N
        pnlAnchorOrdering.setLayout(new java.awt.BorderLayout());

        // The traversal table also has no sorter, so a row index is the reference's position in
        // the library's traversal list, which the shift, remove and drop code index directly.
        tblAnchorOrdering.setAutoCreateRowSorter(false);
        tblAnchorOrdering.setModel(anchorTraversalModel);
        tblAnchorOrdering.setToolTipText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.tblAnchorOrdering.toolTipText")); // NOI18N
        tblAnchorOrdering.setFillsViewportHeight(true);
        jScrollPane3.setViewportView(tblAnchorOrdering);

        pnlAnchorOrdering.add(jScrollPane3, java.awt.BorderLayout.CENTER);

        jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        btnShiftAnchorUp.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/valnefen/chordqueuefiletype/icons/uparrow.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnShiftAnchorUp, org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.btnShiftAnchorUp.text")); // NOI18N
        btnShiftAnchorUp.setToolTipText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.btnShiftAnchorUp.toolTipText")); // NOI18N
        btnShiftAnchorUp.setEnabled(false);
        btnShiftAnchorUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShiftAnchorUpActionPerformed(evt);
            }
        });
        jPanel3.add(btnShiftAnchorUp);

        btnShiftAnchorDown.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/valnefen/chordqueuefiletype/icons/downarrow.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnShiftAnchorDown, org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.btnShiftAnchorDown.text")); // NOI18N
        btnShiftAnchorDown.setToolTipText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.btnShiftAnchorDown.toolTipText")); // NOI18N
        btnShiftAnchorDown.setEnabled(false);
        btnShiftAnchorDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShiftAnchorDownActionPerformed(evt);
            }
        });
        jPanel3.add(btnShiftAnchorDown);

        btnRemoveAnchorReference.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/valnefen/chordqueuefiletype/icons/delete.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemoveAnchorReference, org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.btnRemoveAnchorReference.text")); // NOI18N
        btnRemoveAnchorReference.setToolTipText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.btnRemoveAnchorReference.toolTipText")); // NOI18N
        btnRemoveAnchorReference.setEnabled(false);
        btnRemoveAnchorReference.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveAnchorReferenceActionPerformed(evt);
            }
        });
        jPanel3.add(btnRemoveAnchorReference);

        pnlAnchorOrdering.add(jPanel3, java.awt.BorderLayout.SOUTH);

        pnlAnchors.add(pnlAnchorOrdering);

        add(pnlAnchors);

        pnlEvents.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.pnlEvents.border.title"))); // NOI18N
        pnlEvents.setLayout(new java.awt.BorderLayout());

        tblEvents.setAutoCreateRowSorter(false);
        tblEvents.setModel(eventTableModel);
        tblEvents.setToolTipText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.tblEvents.toolTipText")); // NOI18N
        tblEvents.setFillsViewportHeight(true);
        ((RXTable)tblEvents).setSelectAllForEdit(true);
        jScrollPane1.setViewportView(tblEvents);

        pnlEvents.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        btnDeleteEvent.setIcon(ImageUtilities.image2Icon(ImageUtilities.mergeImages(IMG_TABLE, IMG_DELETE, 6, 6)));
        org.openide.awt.Mnemonics.setLocalizedText(btnDeleteEvent, org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.btnDeleteEvent.text")); // NOI18N
        btnDeleteEvent.setToolTipText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.btnDeleteEvent.toolTipText")); // NOI18N
        btnDeleteEvent.setEnabled(false);
        btnDeleteEvent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteEventActionPerformed(evt);
            }
        });
        jPanel1.add(btnDeleteEvent);

        pnlEvents.add(jPanel1, java.awt.BorderLayout.SOUTH);

        pnlTempo.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.pnlTempo.border.title"))); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.jLabel1.text")); // NOI18N
        jLabel1.setToolTipText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.jLabel1.toolTipText")); // NOI18N

        // This initial bundle text is replaced in the constructor, which sets the field's value
        // from the data object.
        txtRecordTempo.setText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.txtRecordTempo.text")); // NOI18N
        txtRecordTempo.setToolTipText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.txtRecordTempo.toolTipText")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.jLabel2.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.jLabel3.text")); // NOI18N

        txtPlaybackTempo.setText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.txtPlaybackTempo.text")); // NOI18N
        txtPlaybackTempo.setToolTipText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.txtPlaybackTempo.toolTipText")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.jLabel4.text")); // NOI18N
        jLabel4.setToolTipText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.jLabel4.toolTipText")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.jLabel5.text")); // NOI18N
        jLabel5.setToolTipText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.jLabel5.toolTipText")); // NOI18N

        txtScaleFactor.setText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.txtScaleFactor.text")); // NOI18N
        txtScaleFactor.setToolTipText(org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.txtScaleFactor.toolTipText")); // NOI18N
        // The scale factor is display-only; the code writes it only through
        // updatePlaybackScaleFactor, which recomputes it from the queue.
        txtScaleFactor.setEnabled(false);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(ChordQueueEventViewer.class, "ChordQueueEventViewer.jLabel6.text")); // NOI18N

        // Lays the tempo panel out as a column of labels beside a column of fields, with each
        // field followed by its trailing label; the record and scale fields have a preferred width
        // of 42 pixels.
        javax.swing.GroupLayout pnlTempoLayout = new javax.swing.GroupLayout(pnlTempo);
        pnlTempo.setLayout(pnlTempoLayout);
        pnlTempoLayout.setHorizontalGroup(
            pnlTempoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlTempoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlTempoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jLabel4)
                    .addComponent(jLabel5))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                .addGroup(pnlTempoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(pnlTempoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlTempoLayout.createSequentialGroup()
                            .addComponent(txtRecordTempo, javax.swing.GroupLayout.PREFERRED_SIZE, 42, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jLabel2))
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlTempoLayout.createSequentialGroup()
                            .addComponent(txtPlaybackTempo)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jLabel3)))
                    .addGroup(pnlTempoLayout.createSequentialGroup()
                        .addComponent(txtScaleFactor, javax.swing.GroupLayout.PREFERRED_SIZE, 42, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel6)))
                .addContainerGap())
        );
        pnlTempoLayout.setVerticalGroup(
            pnlTempoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlTempoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlTempoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(txtRecordTempo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(pnlTempoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtPlaybackTempo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3)
                    .addComponent(jLabel4))
                .addGap(18, 18, 18)
                .addGroup(pnlTempoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(txtScaleFactor, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel6))
                .addContainerGap(48, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout pnlBottomLayout = new javax.swing.GroupLayout(pnlBottom);
        pnlBottom.setLayout(pnlBottomLayout);
        pnlBottomLayout.setHorizontalGroup(
            pnlBottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlBottomLayout.createSequentialGroup()
                .addComponent(pnlTempo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlEvents, javax.swing.GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE))
        );
        // The event panel's minimum height is 0, so it can shrink while the tempo panel keeps its
        // full height.
        pnlBottomLayout.setVerticalGroup(
            pnlBottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlBottomLayout.createSequentialGroup()
                .addGroup(pnlBottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pnlEvents, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(pnlTempo, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        add(pnlBottom);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Removes all selected event rows through the table model with notifications disabled, so this
     * view does not also react to its own removal through propertyChange.
     */
    private void btnDeleteEventActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeleteEventActionPerformed
        try {
            setEventsEnabled(false);
            eventTableModel.removeEvents(tblEvents.getSelectedRows());
        } finally {
            setEventsEnabled(true);
            // Runs in the finally block so the record tempo field is re-enabled once the queue is
            // empty, even if the removal throws.
            txtRecordTempo.setEnabled(!eventQueue.hasMidiEvents());
        }
    }//GEN-LAST:event_btnDeleteEventActionPerformed

    /**
     * Removes every selected anchor from the library. The anchors are resolved from their rows
     * before any removal, because each removal notifies the anchor table model and can shift the
     * remaining rows.
     */
    private void btnDeleteAnchorActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeleteAnchorActionPerformed
        try {
            setEventsEnabled(false);
            ArrayList<NavigationAnchor> anchorsToRemove = new ArrayList<>();
            for (int i : tblAnchors.getSelectedRows()) {
                anchorsToRemove.add(anchorTableModel.getAnchorForRow(i));
            }
            for (NavigationAnchor anchor : anchorsToRemove) {
                anchorLibrary.removeAnchor(anchor);
            }
        } finally {
        setEventsEnabled(true);
        }
    }//GEN-LAST:event_btnDeleteAnchorActionPerformed

    /**
     * Moves the first selected reference one place up, passing selectedIndex - 1 as its new
     * position, then moves the selection to that row so repeated presses keep moving the same
     * reference.
     */
    private void btnShiftAnchorUpActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnShiftAnchorUpActionPerformed
        try {
            setEventsEnabled(false);
            int selectedIndex = tblAnchorOrdering.getSelectedRow();
            if (selectedIndex > 0) {
                NavigationAnchorReference ref = anchorLibrary.getTraversalList().get(selectedIndex);
                anchorLibrary.moveReferenceToPosition(ref, selectedIndex - 1);
            }

            tblAnchorOrdering.getSelectionModel().setSelectionInterval(selectedIndex - 1, selectedIndex - 1);
        } finally {
            setEventsEnabled(true);
        }
        
    }//GEN-LAST:event_btnShiftAnchorUpActionPerformed

    /**
     * Moves the first selected reference one place down, then selects the row below the old one.
     */
    private void btnShiftAnchorDownActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnShiftAnchorDownActionPerformed
        try {
            setEventsEnabled(false);
            int selectedIndex = tblAnchorOrdering.getSelectedRow();
            if (selectedIndex < tblAnchorOrdering.getRowCount() - 1) {
                NavigationAnchorReference ref = anchorLibrary.getTraversalList().get(selectedIndex);
                // The position passed is two past the current row while the up button passes one
                // before it; for example, row 3 is passed as 5 and row 4 is then selected.
                anchorLibrary.moveReferenceToPosition(ref, selectedIndex + 2);
            }
            tblAnchorOrdering.getSelectionModel().setSelectionInterval(selectedIndex + 1, selectedIndex + 1);
        } finally {
            setEventsEnabled(true);
        }
    }//GEN-LAST:event_btnShiftAnchorDownActionPerformed

    /**
     * Adds a new reference for each selected anchor to the traversal list, at the selected
     * traversal row or, when none is selected, after the last row.
     */
    private void btnCreateAnchorReferenceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCreateAnchorReferenceActionPerformed
        try {
            setEventsEnabled(false);
            int insertIndex = tblAnchorOrdering.getRowCount();
            if (tblAnchorOrdering.getSelectedRow() >= 0) {
                insertIndex = tblAnchorOrdering.getSelectedRow();
            }
            for (int i : tblAnchors.getSelectedRows()) {
                NavigationAnchor anchor = anchorTableModel.getAnchorForRow(i);
                // The index is incremented after each insert so the new references stay in the
                // anchor table's order; with anchors 2 and 5 selected and traversal row 1
                // selected, they go to positions 1 and 2.
                anchorLibrary.addAnchorReference(new NavigationAnchorReference(anchor), insertIndex++);
            }
        } finally {
            setEventsEnabled(true);
        }
    }//GEN-LAST:event_btnCreateAnchorReferenceActionPerformed

    /**
     * Removes every selected traversal row. The references are looked up first, so the later
     * indexes still point at the intended entries after earlier removals have shortened the list.
     */
    private void btnRemoveAnchorReferenceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveAnchorReferenceActionPerformed
        try {
            setEventsEnabled(false);
            ArrayList<NavigationAnchorReference> refsToRemove = new ArrayList<>();
            for (int i : tblAnchorOrdering.getSelectedRows()) {
                refsToRemove.add(anchorLibrary.getTraversalList().get(i));
            }
            for (NavigationAnchorReference ref : refsToRemove) {
                anchorLibrary.removeAnchorReference(ref);
            }
        } finally {
            setEventsEnabled(true);
    }//GEN-LAST:event_btnRemoveAnchorReferenceActionPerformed
                                                     
    }
    /**
     * The panel itself is the visible component of this multi-view tab.
     */
    @Override
    public JComponent getVisualRepresentation() {
        return this;
    }

    @Override
    public JComponent getToolbarRepresentation() {
        return toolbar;
    }

    /**
     * Stays null until setMultiViewCallback fills it with the callback's default actions.
     */
    @Override
    public Action[] getActions() {
        return actions;
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    /**
     * The queue is published in the lookup, and this view and the two anchor models start
     * listening. Each model subscribes only to its own library property names plus the three
     * shared anchor attribute names, so display-name, page or Y-value edits reach both tables.
     */
    @Override
    public void componentOpened() {
        content.add(dataObject.getMidiEventQueue());
        dataObject.addPropertyChangeListener(this);
        eventQueue.addPropertyChangeListener(this);

        // The property-name arrays here must match those passed in componentClosed, or the removal
        // there would not find the same registrations.
        anchorLibrary.addPropertyChangeListener(anchorTableModel, new String[]{AnchorLibrary.PROP_ANCHOR_ADDED, AnchorLibrary.PROP_ANCHOR_REMOVED, "org.valnefen.chordmaestroapi.AnchorDisplayName", "org.valnefen.chordmaestroapi.AnchorPageIndex", "org.valnefen.chordmaestroapi.AnchorYValue"});
        anchorLibrary.addPropertyChangeListener(anchorTraversalModel, new String[]{AnchorLibrary.PROP_ANCHOR_REFERENCE_ADDED, AnchorLibrary.PROP_ANCHOR_REFERENCE_POSITION_CHANGED, AnchorLibrary.PROP_ANCHOR_REFERENCES_SWAPPED, AnchorLibrary.PROP_ANCHOR_REFERENCE_REMOVED,
        "org.valnefen.chordmaestroapi.AnchorDisplayName", "org.valnefen.chordmaestroapi.AnchorPageIndex", "org.valnefen.chordmaestroapi.AnchorYValue"});
    }

    /**
     * Detaches the listeners added in componentOpened, using the same property-name arrays.
     */
    @Override
    public void componentClosed() {
        dataObject.removePropertyChangeListener(this);
        eventQueue.removePropertyChangeListener(this);

        anchorLibrary.removePropertyChangeListener(anchorTableModel, new String[]{AnchorLibrary.PROP_ANCHOR_ADDED, AnchorLibrary.PROP_ANCHOR_REMOVED, "org.valnefen.chordmaestroapi.AnchorDisplayName", "org.valnefen.chordmaestroapi.AnchorPageIndex", "org.valnefen.chordmaestroapi.AnchorYValue"});
        anchorLibrary.removePropertyChangeListener(anchorTraversalModel, new String[]{AnchorLibrary.PROP_ANCHOR_REFERENCE_ADDED, AnchorLibrary.PROP_ANCHOR_REFERENCE_POSITION_CHANGED, AnchorLibrary.PROP_ANCHOR_REFERENCES_SWAPPED, AnchorLibrary.PROP_ANCHOR_REFERENCE_REMOVED,
                "org.valnefen.chordmaestroapi.AnchorDisplayName", "org.valnefen.chordmaestroapi.AnchorPageIndex", "org.valnefen.chordmaestroapi.AnchorYValue"});
    }

    @Override
    public void componentShowing() {

    }

    @Override
    public void componentHidden() {
    }

    /**
     * Queue changes that arrive while the tab is not showing only set refreshNeeded in
     * propertyChange, so the event table is reloaded here once the tab is activated again.
     */
    @Override
    public void componentActivated() {
        // refresh if notifications arrive while tab not active and
        // a refresh is needed
        if (refreshNeeded) {
            refreshNeeded = false;
            refreshEvents();
        }

    }

    @Override
    public void componentDeactivated() {
    }

    @Override
    public UndoRedo getUndoRedo() {
        // This view has no undo support; UndoRedo.NONE is the platform's no-op undo manager.
        return UndoRedo.NONE;
    }

    /**
     * Refreshes event table contents by reloading the data from the
     * model and enabling the record tempo field only while there are
     * no MIDI events in the queue.
     */
    private void refreshEvents() {
        eventTableModel.loadData();
        txtRecordTempo.setEnabled(!eventQueue.hasMidiEvents());
    }

    @Override
    public void setMultiViewCallback(MultiViewElementCallback mvec) {
        // Takes the callback, sets the tab title to the primary file's name, builds the default
        // actions, and links the first sibling sub-component whose lookup offers a
        // DocumentViewState. Until such a document is found, event selection does not move any
        // document.
        callback = mvec;
        callback.updateTitle(dataObject.getPrimaryFile().getNameExt());
        actions = callback.createDefaultActions();
        for (TopComponent.SubComponent comp : mvec.getTopComponent().getSubComponents()) {
            chordViewState = comp.getLookup().lookup(DocumentViewState.class);
            if (chordViewState != null) {
                // Publishing the view state in this element's lookup lets anything reading this
                // element's lookup find the linked chord document.
                content.add(chordViewState);
                break;
            }
        }
    }
    
    /**
     * Tab may be closed freely if a savable does not exist in the lookup...otherwise
     * the user is asked whether to save or discard the changes.
     * @return STATE_OK if the lookup does not contain a savable, otherwise an
     * unsafe close state offering to save or discard the changes
     */
    @Override
    public CloseOperationState canCloseElement() {
        
        // A ChordQueueSavable in the lookup marks unsaved changes; only then does closing ask the
        // user, offering the save and discard actions below.
        if (getLookup().lookup(ChordQueueSavable.class) != null) {
         return MultiViewFactory.createUnsafeCloseState(
                String.format("Close file '%1$s' without saving?", dataObject.getPrimaryFile().getNameExt()),
                // save operation
                new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            // Saves through the savable found in the lookup; an IOException is
                            // logged and reported through notifySaveFailed rather than thrown.
                            getLookup().lookup(ChordQueueSavable.class).handleSave();
                        } catch (IOException ex) {
                            Logger.getLogger(this.getClass()).error(String.format("Failed to save file: %1$s", dataObject.getPrimaryFile().getNameExt()), ex);
                            ChordQueueSavable.notifySaveFailed(dataObject, ex);
                        }
                    }
                },
                // discard operation: cancel the save and mark the data object unmodified
                new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Discarding cancels the pending save and clears the modified flag, so the
                        // file reads as unchanged after closing.
                        getLookup().lookup(ChordQueueSavable.class).cancelSave();
                        dataObject.setModified(false);
                    }
                });
        }
        
        return CloseOperationState.STATE_OK;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Reacts to data object and queue notifications by name. Any name not matched here is
        // ignored.
        switch (evt.getPropertyName()) {
            case ChordQueueDataObject.PROP_MODIFIED:
                // A modified file's tab title is shown in bold HTML and an unmodified one in plain
                // HTML, both using the primary file's name.
                if (((Boolean) evt.getNewValue()).equals(Boolean.TRUE)) {
                    callback.getTopComponent().setHtmlDisplayName(
                            String.format("<html><b>%1$s</b></html>", dataObject.getPrimaryFile().getNameExt()));
                } else {
                    callback.getTopComponent().setHtmlDisplayName(
                            String.format("<html>%1$s</html>", dataObject.getPrimaryFile().getNameExt()));
                }
                break;

            case MidiEventQueue.PROP_QUEUE_CLEARED:
                // After the queue is cleared, the record tempo is made equal to the playback tempo
                // when their texts differ. Notifications are disabled around the copy so the
                // record field's value listener does not write it back to the data object.
                if (!Objects.equals(txtRecordTempo.getText(), txtPlaybackTempo.getText())) {
                    setEventsEnabled(false);
                    ((JFormattedTextField)txtRecordTempo).setValue(((JFormattedTextField)txtPlaybackTempo).getValue());
                    setEventsEnabled(true);
                }
                // falls through to refresh the events
            case MidiEventQueue.PROP_MESSAGE_ADDED:
            case MidiEventQueue.PROP_MESSAGE_REMOVED:
                // With notifications enabled, the event table is reloaded now if the tab is
                // showing, or marked for reload in componentActivated if not. Changes this view
                // makes itself happen with the flag off and skip this.
                if (isEventsEnabled()) {
                    if (!isShowing()) {
                        refreshNeeded = true;
                    } else {
                        refreshEvents();
                    }
                }
                break;
            // Copies a new playback tempo into its field, and into the record field as well while
            // the queue is empty, keeping the two tempos equal until events are recorded.
            case MidiEventQueue.PROP_PLAYBACK_TEMPO:
                if (isEventsEnabled()) {
                    ((JFormattedTextField) txtPlaybackTempo).setValue(evt.getNewValue());
                    if (!eventQueue.hasMidiEvents()) {
                        ((JFormattedTextField)txtRecordTempo).setValue(evt.getNewValue());
                    }
                }
                
                break;
        }
    }

    /**
     * Returns true only if table bindings (GUI to data model) are active
     * @return true if data-> GUI binds are active; false otherwise.
     */
    public boolean isEventsEnabled() {
        return eventsEnabled;
    }

    /**
     * Sets the data - > GUI binds active until further notice
     * @param eventsEnabled the eventsEnabled to set
     */
    public void setEventsEnabled(boolean eventsEnabled) {
        this.eventsEnabled = eventsEnabled;
    }
    
    /** Transfer handler that reorders the anchor references dropped on the
     * traversal table, using the row indexes carried by the transferable.
     */
    private class AnchorReferenceTableDropHandler extends TransferHandler {

        /**
         * Accepts only drops that carry the row-index flavor onto a row position in the traversal
         * table; the handler is installed on that table alone, which is why the drop location can
         * be cast to JTable.DropLocation.
         */
        public AnchorReferenceTableDropHandler() {
            
        }

        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {
            if (!support.isDataFlavorSupported(ANCHOR_REFERENCE_DATA_FLAVOR)) {
                return false;
            }
            JTable.DropLocation dl = (JTable.DropLocation) support.getDropLocation();
            // A row of -1 means no valid insert position, so the drop is refused.
            if (dl.getRow() == -1) {
                return false;
            }

            return true;
        }

        @Override
        public boolean importData(TransferHandler.TransferSupport support) {
            if (!canImport(support)) {
                return false;
            }

            try {
                Transferable transferable = support.getTransferable();
                // The transferable carries the view row indexes that were selected when the drag
                // began; they are turned into reference objects before any move, so the later
                // moves do not change which references are picked up.
                int[] rows = (int[]) transferable.getTransferData(ANCHOR_REFERENCE_DATA_FLAVOR);
                
                ArrayList<NavigationAnchorReference> anchorRefs = new ArrayList<>();
                for (int row : rows) {
                    anchorRefs.add(anchorLibrary.getTraversalList().get(row));
                }
                
                JTable.DropLocation dl = (JTable.DropLocation) support.getDropLocation();
                // In INSERT mode this is the gap index: 0 is above the first row, and the row
                // count is below the last row.
                int insertRow = dl.getRow();
                 
                // direction of move
                if (insertRow >= rows[0]) {
                    for (NavigationAnchorReference anchorRef : anchorRefs) {
                        anchorLibrary.moveReferenceToPosition(anchorRef, insertRow);
                    }
                } else {
                    for (int i = anchorRefs.size()-1; i >= 0; i--) {
                        anchorLibrary.moveReferenceToPosition(anchorRefs.get(i), insertRow);
                    }
                }

                return true;
            } catch (UnsupportedFlavorException | IOException e) {
                // A transferable that cannot supply the flavor, or that fails with IOException,
                // leaves the list unchanged and reports the drop as not done.
                return false;
            }
        }
    }
    
    /** Returns a simple transferable for anchor reference table row 
     * indexes to support drag and drop operations on the traversal table
     */
    private class AnchorReferenceRowsTransferable implements Transferable {
        
        /**
         * Row indexes captured at drag start; the array is kept as given, not copied.
         */
        private final int[] selectedIndexes;
        
        public AnchorReferenceRowsTransferable(int[] selectedIndexes) {
            this.selectedIndexes = selectedIndexes;
        }
        
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{
                        ANCHOR_REFERENCE_DATA_FLAVOR
                    };
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.equals(ANCHOR_REFERENCE_DATA_FLAVOR);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            // Returns the row array for any requested flavor; callers check isDataFlavorSupported
            // first, as the drop handler does through canImport.
            return selectedIndexes;
        }
        
    }

    /** Starts move drags of the selected rows of the anchor traversal table;
     * the drop itself is handled by AnchorReferenceTableDropHandler.
     */
    private class AnchorReferenceDragListener implements DragSourceListener, DragGestureListener {

        /**
         * Each listener owns its own DragSource, which both recognizes gestures on the traversal
         * table and starts the drags.
         */
        DragSource ds = new DragSource();

        /**
         * Registering in the constructor is what hooks the listener up, which is why the viewer
         * constructor creates it without keeping a reference.
         */
        public AnchorReferenceDragListener() {
            ds.createDefaultDragGestureRecognizer(tblAnchorOrdering, DnDConstants.ACTION_MOVE, this);
        }

        @Override
        public void dragGestureRecognized(DragGestureEvent dge) {
            // Starts a move drag with the default move cursor, carrying the currently selected
            // traversal rows; this listener also receives the drag source events.
            ds.startDrag(dge, DragSource.DefaultMoveDrop, new AnchorReferenceRowsTransferable(tblAnchorOrdering.getSelectedRows()), this);
        }

        /**
         * The drag source callbacks are left empty because the drop handler performs all the
         * reordering.
         */
        @Override
        public void dragEnter(DragSourceDragEvent dsde) {
        }

        @Override
        public void dragExit(DragSourceEvent dse) {
        }

        @Override
        public void dragOver(DragSourceDragEvent dsde) {
        }

        @Override
        public void dragDropEnd(DragSourceDropEvent dsde) {
        }

        @Override
        public void dropActionChanged(DragSourceDragEvent dsde) {
        }
    }
}
