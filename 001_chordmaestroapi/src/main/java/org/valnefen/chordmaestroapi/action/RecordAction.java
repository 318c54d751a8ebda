/*
 * Records what the user does to a PDF view, such as zoom, fit mode, view type and scroll position,
 * as MIDI events in the current document's event queue. When the action fires and nothing is
 * playing, it may wire a sync port's transmitter into the MTC processor, registers itself on the
 * queue and processor, turns recording on and records a starting scroll position. While recording,
 * view property changes are recorded at once, and scroll events are cached and recorded once after
 * a delay on a single-threaded executor, then posted to the Swing event thread. A change of the
 * queue's record property to false detaches the receiver and listeners. setContext moves the view
 * listeners between documents, and a sync-source preference change marks the transmitter for
 * replacement.
 */
package org.valnefen.chordmaestroapi.action;

import java.awt.Adjustable;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;
import org.icepdf.ri.common.SwingController;
import org.valnefen.chordmaestroapi.DocumentViewState;
import org.valnefen.chordmaestroapi.GuiInteraction;
import org.valnefen.chordmaestroapi.ListenableDocumentViewController;
import org.valnefen.chordmaestroapi.MTCMessageProcessor;
import org.valnefen.chordmaestroapi.option.MidiConfigurationPanel;
import org.valnefen.chordmaestroapi.MidiEventQueue;
import org.valnefen.chordmaestroapi.option.MidiConfigurationProperties;
import org.openide.util.ImageUtilities;

public final class RecordAction extends AbstractAction implements MTCMessageProcessor.MTCMessageListener, PropertyChangeListener, PreferenceChangeListener {

    /**
     * DELAY TIME (s) between recording multiple 'Scroll' events
     */
    public static long SCROLL_SMOOTH_DELAY = 2;
    public static final String ICON = "org/valnefen/chordmaestroapi/icons/record.png";
    public static final String ICON24 = "org/valnefen/chordmaestroapi/icons/record24.png";
    public static Icon icon = new ImageIcon(ImageUtilities.loadImage(RecordAction.ICON));
    public static Icon icon24 = new ImageIcon(ImageUtilities.loadImage(RecordAction.ICON24));
    private DocumentViewState context;
    /**
     * Names of the view controller properties that ViewControllerListener records; it ignores
     * every other property.
     */
    private HashSet<String> listenProps = new HashSet<String>();
    /**
     * Taken from the sync port and kept across recordings; actionPerformed replaces it only when
     * it is null or syncPortChanged is set.
     */
    private Transmitter transmitter;
    /**
     * One thread, so delayed scroll recordings run one at a time in the order they were scheduled.
     */
    private ScheduledExecutorService executor;
    /**
     * Guarded by lock; true from scheduling until the task starts running, so a burst of scroll
     * events schedules a single task.
     */
    private boolean scrollRecordTaskScheduled = false;
    private final Object lock = new Object();
    /**
     * Latest scroll message per key, overwritten by each scroll event and read when the delayed
     * task records it.
     */
    private HashMap<String, GuiInteraction> scrollCommandCache = new HashMap<String, GuiInteraction>();
    /**
     * Set by preferenceChange and cleared when actionPerformed fetches a transmitter from the
     * newly chosen port.
     */
    private boolean syncPortChanged = false;
    private ViewControllerListener viewControllerListener = new ViewControllerListener();
    private ScrollBarListener scrollBarListener = new ScrollBarListener();

    /**
     * The executor is created once per action and reused for every recording.
     */
    public RecordAction() {
        super(null, icon);
        putValue(SHORT_DESCRIPTION, Bundle.LBL_RecordAction());
        executor = Executors.newSingleThreadScheduledExecutor();

        // tools we listen for and record
        this.listenProps.addAll(Arrays.asList(GuiInteraction.PROP_FIT_MODE, GuiInteraction.PROP_VIEW_TYPE, GuiInteraction.PROP_ZOOM_IN, GuiInteraction.PROP_ZOOM_OUT));
        // Same preference node that findSyncPort reads, so a change of sync source reaches
        // preferenceChange.
        Preferences.userNodeForPackage(MidiConfigurationPanel.class).addPreferenceChangeListener(this);
    }

    /**
     * Passing the current context does nothing; passing null detaches the listeners from the old
     * document and attaches none. A playing queue on the old document is stopped before the
     * switch.
     */
    public void setContext(DocumentViewState docViewState) {
        if (docViewState != this.context) {
            if (this.context != null) {
                removeViewListeners();
                if (this.context.getEventQueue() != null) {
                    if (this.context.getEventQueue().isPlay()) {
                        this.context.getEventQueue().stop();
                    }
                }
            }
            this.context = docViewState;
            if (this.context != null) {
                addViewListeners();
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // listen for stop command
        if (evt.getPropertyName().equals(MidiEventQueue.PROP_RECORD)) {
            // Only the end of recording matters here; turning record on is ignored.
            if (evt.getNewValue().equals(Boolean.FALSE)) {
                if (this.transmitter != null) {
                    // Without a receiver, MTC from the sync port no longer moves the queue's time.
                    this.transmitter.setReceiver(null);
                }
                context.getMtcMessageProcessor().removeListener(this);
                // Removing itself means a later recording must register again, which
                // actionPerformed does.
                context.getEventQueue().removePropertyChangeListener(this);
            }
        }
    }

    @Override
    public void preferenceChange(PreferenceChangeEvent evt) {
        // Other keys are ignored.
        if (evt.getKey().equals(MidiConfigurationProperties.PROP_SYNC_SOURCE)) {
            // Makes the next start close the old transmitter and open one on the new port.
            this.syncPortChanged = true;
            if (this.context != null) {
                // A recording still in progress is stopped on the old port's timing.
                if (context.getEventQueue().isRecord()) {
                    context.getEventQueue().stop();
                }
            }
        }
    }

    /**
     * Zoom events store the new zoom: old 1.0 and new 1.5 give "1.5", and so does a zoom at a
     * point, new "1.5,10,20". Other properties split the new value on commas. A null new value
     * gives no parameters.
     */
    private GuiInteraction createMessage(PropertyChangeEvent evt) {
        String command = evt.getPropertyName();
        String[] params = new String[0];
        if (evt.getNewValue() != null) {
            switch (command) {
                case GuiInteraction.PROP_ZOOM_OUT:
                case GuiInteraction.PROP_ZOOM_IN:
                    // Only the first comma field is kept and reparsed, so "1.50,10,20" gives
                    // "1.5". Text that is not a number throws here, and ViewControllerListener
                    // catches and logs it.
                    float newZoom = Float.valueOf(evt.getNewValue().toString().split(",")[0]);
                    params = new String[]{Float.valueOf(newZoom).toString()};
                    break;
                default:
                    params = evt.getNewValue().toString().split(",");
                    break;
            }
        }
        return new GuiInteraction(command, params);
    }

    /**
     * MTC listener callback; the millisecond value sets the queue time used to stamp recorded
     * events, and the other fields are not read.
     */
    @Override
    public void midiTimeChanged(int hr, int min, int sec, int frame, long milliseconds) {
        this.context.getEventQueue().setCurrentTime(milliseconds);
    }

    /**
     * Position comes from the viewport, not from evt, so actionPerformed can pass null. Returns
     * null when the view container is not a JScrollPane.
     */
    private GuiInteraction createScrollMessage(String command, AdjustmentEvent evt) {
        GuiInteraction msg = null;
        if (this.context.getViewController().getDocumentViewController().getViewContainer() instanceof JScrollPane) {
            SwingController swingController = this.context.getViewController();
            Rectangle currPageBounds = swingController.getDocumentViewController().getDocumentViewModel().getPageBounds(swingController.getCurrentPageNumber());
            JScrollPane scrollPane = (JScrollPane) swingController.getDocumentViewController().getViewContainer();

            Rectangle viewRect = scrollPane.getViewport().getViewRect();
            int page = swingController.getCurrentPageNumber();
            int traversalIndex = context.getAnchorTraversalIterator().getCurrentTraversalIndex();

            /*
             * The document scrolls as one continuous stream, but we break the stream into discrete
             * pages. If the top of the viewport lies above the current page, the previous page is
             * used. Here the viewable area of the doc is converted to the unscrolled values of that page.
             */
            if (viewRect.y < currPageBounds.y) {
                // Example: a viewport top at y=900 with the current page starting at y=1000 means
                // the visible top belongs to the page before.
                page--;
                currPageBounds = swingController.getDocumentViewController().getDocumentViewModel().getPageBounds(page);
            }

            // Horizontal offset into the page without zoom; viewport x=150, page x=50 and zoom 2
            // give 50.
            float pageX = (float) (viewRect.x - currPageBounds.x) / swingController.getUserZoom();
            // Distance from the viewport top to the page bottom without zoom; page y=1000, height
            // 800, viewport y=1200 and zoom 2 give 300.
            float pageY = (float) (currPageBounds.y + currPageBounds.height - viewRect.y) / swingController.getUserZoom();
            // Locale.ROOT keeps '.' as the decimal mark, so commas only separate the four fields,
            // as in "3,50.0000,300.0000,0", which is one parameter.
            String[] params = new String[]{String.format(Locale.ROOT, "%1$d,%2$.4f,%3$.4f,%4$d",
                        page, pageX,
                        pageY, traversalIndex)};
            msg = new GuiInteraction(command, params);
        }
        return msg;
    }

    /**
     * Any failure, including a null msg from createScrollMessage, is logged and not thrown, so
     * callers on the event thread or the executor continue.
     */
    private void recordMessage(GuiInteraction msg, long time) {
        try {
            MidiEvent midiEvent = new MidiEvent(msg.getMessage(), time);
            this.context.getEventQueue().receiveEvent(midiEvent);
        } catch (Exception e) {
            Logger.getLogger(this.getClass()).error(String.format("Failed to record message: %1$s", msg), e);
        }
    }

    private void removeViewListeners() {
        // The cast assumes the view uses a ListenableDocumentViewController and throws
        // ClassCastException otherwise; this must stay the mirror of addViewListeners.
        ListenableDocumentViewController docViewController = (ListenableDocumentViewController) this.context.getViewController().getDocumentViewController();
        docViewController.removePropertyChangeListener(this.viewControllerListener);

        Adjustable verticalScrollBar = docViewController.getVerticalScrollBar();
        verticalScrollBar.removeAdjustmentListener(this.scrollBarListener);

        Adjustable horizontalScrollBar = docViewController.getHorizontalScrollBar();
        horizontalScrollBar.removeAdjustmentListener(this.scrollBarListener);
    }

    private void addViewListeners() {
        // Both scroll bars share one listener, so scrolls in either direction go to the same cache
        // key.
        ListenableDocumentViewController docViewController = (ListenableDocumentViewController) this.context.getViewController().getDocumentViewController();
        docViewController.addPropertyChangeListener(this.viewControllerListener);

        Adjustable verticalScrollBar = docViewController.getVerticalScrollBar();
        verticalScrollBar.addAdjustmentListener(this.scrollBarListener);

        Adjustable horizontalScrollBar = docViewController.getHorizontalScrollBar();
        horizontalScrollBar.addAdjustmentListener(this.scrollBarListener);
    }

    // caches the latest scroll position and records it once after SCROLL_SMOOTH_DELAY
    private void processScrollCommand(AdjustmentEvent e, String key) {
        synchronized (lock) {
            // Each event overwrites the cache, and only the first event after an idle spell
            // schedules a task.
            this.scrollCommandCache.put(key, this.createScrollMessage(key, e));
            if (!scrollRecordTaskScheduled) {
                this.scrollRecordTaskScheduled = true;
                // The time is the queue time of the first scroll in the burst, while the position
                // recorded is the last. For scrolls at 10, 10.5 and 11 s, one task runs about 2 s
                // after the first and records the 11 s position with the 10 s time.
                executor.schedule(new MessageRecordRunnable(key, this.context.getEventQueue().getCurrentTime()), RecordAction.SCROLL_SMOOTH_DELAY, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * The sync-source preference holds a device name; the first port whose name matches is
     * returned. Returns null if the preference is unset, no port matches, or the lookup throws,
     * which is logged.
     */
    private MidiDevice findSyncPort() {
        String syncSourceID = Preferences.userNodeForPackage(MidiConfigurationPanel.class).get(MidiConfigurationProperties.PROP_SYNC_SOURCE, null);
        if (syncSourceID != null) {
            try {
                for (MidiDevice device : context.getMidiProviderService().getMidiPorts()) {
                    if (device.getDeviceInfo().getName().equals(syncSourceID)) {
                        return device;
                    }
                }
            } catch (Exception e) {
                Logger.getLogger(getClass()).error(String.format("Could not locate midi device: %1$s", syncSourceID), e);
            }
        }
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        if (this.context != null) {
            if (this.context.getMidiProviderService() != null && this.context.getViewController() != null) {
                try {
                    if (!context.getEventQueue().isPlay()) {
                        // check if we are syncing
                        MidiDevice syncPort = this.findSyncPort();
                        if (syncPort != null) {
                            // An already open port is left as it is.
                            if (!syncPort.isOpen()) {
                                syncPort.open();
                            }

                            // Reused across recordings unless the sync source changed.
                            if (this.transmitter == null || this.syncPortChanged) {
                                // changing port so set to false
                                if (this.transmitter != null) {
                                    this.transmitter.close();
                                }

                                this.transmitter = syncPort.getTransmitter();
                                this.syncPortChanged = false;
                            }

                            // Each start installs a fresh receiver that passes every incoming
                            // message to the MTC processor, which reports time back through
                            // midiTimeChanged.
                            this.transmitter.setReceiver(new Receiver() {
                                @Override
                                public void send(MidiMessage message, long timeStamp) {
                                    context.getMtcMessageProcessor().processMessage(message);
                                }

                                @Override
                                public void close() {
                                }
                            });
                        }

                        // register listeners and start recording
                        context.getEventQueue().addPropertyChangeListener(this);
                        // Registering on the queue before recording starts lets propertyChange see
                        // the later switch of the record property to false that ends this
                        // recording.
                        context.getMtcMessageProcessor().addListener(this);
                        context.getEventQueue().setRecord(true);

                        // start off with a scroll
                        recordMessage(createScrollMessage(GuiInteraction.PROP_SCROLL, null), context.getEventQueue().getCurrentTime());
                    }
                } catch (Exception e) {
                    Logger.getLogger(getClass()).error("Error occurred while starting record operation", e);
                }
            }
        }
    }

    private class ScrollBarListener implements AdjustmentListener {

        @Override
        public void adjustmentValueChanged(AdjustmentEvent e) {
            // Context is read on each event because setContext may have swapped it.
            DocumentViewState docState = RecordAction.this.context;
            if (docState != null) {
                ListenableDocumentViewController docViewController = (ListenableDocumentViewController) docState.getViewController().getDocumentViewController();
                if (docState.getEventQueue().isRecord()) {
                    if (!docViewController.isInFunctionCall()) {
                        // only handle the SCROLL event if not driven by view type recording
                        if (!e.getValueIsAdjusting()) {
                            // Runs only once a drag has finished, so dragging a thumb yields one
                            // scroll event, not one per step.
                            RecordAction.this.processScrollCommand(e, GuiInteraction.PROP_SCROLL);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records matching view property changes at once, at the queue's current time, but only while
     * recording; any exception is logged so the view controller's event dispatch goes on.
     */
    private class ViewControllerListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            DocumentViewState docState = RecordAction.this.context;
            if (docState != null) {
                try {
                    if (docState.getEventQueue().isRecord()) {
                        if (RecordAction.this.listenProps.contains(evt.getPropertyName())) {
                            recordMessage(createMessage(evt), docState.getEventQueue().getCurrentTime());
                        }
                    }
                } catch (Exception e) {
                    Logger.getLogger(getClass()).error(String.format("Failed to handle view controller event: %1$s",
                            evt.getPropertyName()), e);
                }
            }
        }
    }

    /**
     * Runs on the executor thread. It clears the flag under lock first, so scrolls after that
     * point schedule a new task, then posts the recording of the cached message to the Swing event
     * thread.
     */
    private class MessageRecordRunnable implements Runnable {

        private String key;
        private long eventTime;

        public MessageRecordRunnable(String key, long time) {
            this.key = key;
            this.eventTime = time;
        }

        @Override
        public void run() {
            synchronized (lock) {
                RecordAction.this.scrollRecordTaskScheduled = false;
            }
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    recordMessage(scrollCommandCache.get(key), eventTime);
                }
            });
        }
    }
}
