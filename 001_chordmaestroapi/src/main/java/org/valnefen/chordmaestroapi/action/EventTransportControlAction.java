/*
 * Builds one toolbar with a MIDI timecode display and Clear, Record, Play and Stop buttons, and
 * keeps them bound to whichever DocumentViewState the lookup currently holds. On each change of
 * that lookup result, the old state is stopped and the display's timecode registration moves to
 * the new state. The new state is then handed to all four button actions, and the buttons are
 * enabled only while a state exists. The toolbar and its actions are created lazily, once, by
 * getTransportToolbar, which both the presenter call and the lookup listener go through.
 */
package org.valnefen.chordmaestroapi.action;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.valnefen.chordmaestroapi.DocumentViewState;
import org.valnefen.chordmaestroapi.view.MidiTimeCodeDisplay;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.Utilities;
import org.openide.util.actions.Presenter;

/**
 * This action handles the transport controls for the current event queue. The Event Queue as well
 * as the Midi Timecode Processor will be pulled from the context, allowing the transport of
 * multiple queues, or a record transport while playing as the {@link DocumentViewState} (context)
 * is switched between various instances.
 */
public final class EventTransportControlAction extends AbstractAction implements ContextAwareAction,
        Presenter.Toolbar, LookupListener {

    /**
     * The state the buttons act on; null leaves every button disabled.
     */
    private DocumentViewState context;
    /**
     * Registered in the constructor, set to null when the last property listener detaches, and
     * recreated by the next first listener.
     */
    private Lookup.Result<DocumentViewState> res;
    private final Lookup lookup;
    private JToolBar toolbar;
    private ClearEventQueueData actClear;
    private RecordAction actRecord;
    private PlayAction actPlay;
    private StopAction actStop;
    private MidiTimeCodeDisplay midiTimecodeDisplay;
    private JToggleButton btnRecord;
    private JToggleButton btnPlay;
    private JToggleButton btnStop;
    private JButton btnClear;

    /**
     * The default instance follows the global action context lookup.
     */
    public EventTransportControlAction() {
        this(Utilities.actionsGlobalContext());
    }

    private EventTransportControlAction(Lookup lookup) {
        super(Bundle.CTL_EventTransportControlAction());
        this.lookup = lookup;
        if (this.lookup != null) {
            res = this.lookup.lookupResult(DocumentViewState.class);
            res.addLookupListener(this);
        }
    }

    @Override
    public Action createContextAwareInstance(Lookup lookup) {
        return new EventTransportControlAction(lookup);
    }

    @Override
    public void resultChanged(LookupEvent le) {
        // The toolbar's actions are built first, so a change before the toolbar is shown finds them.
        getTransportToolbar();
        // Only the first instance is used; an empty result yields null, which disables the
        // buttons.
        DocumentViewState newState = null;
        for (Iterator<? extends DocumentViewState> iterator = res.allInstances().iterator();
                iterator.hasNext();) {
            newState = iterator.next();
            break;
        }

        // Before switching, the display is detached from the old state and Stop is clicked. The
        // click selects the Stop toggle in the group and runs StopAction against the old state,
        // because the actions still hold it at this point.
        if (context != null) {
            context.getMtcMessageProcessor().removeListener(midiTimecodeDisplay);
            btnStop.doClick();
        }
        context = newState;
        // All four actions get the same state, including null, so none is left acting on a state
        // the toolbar has switched away from.
        actClear.setContext(newState);
        actRecord.setContext(newState);
        actPlay.setContext(newState);
        actStop.setContext(newState);

        if (context != null) {
            context.getMtcMessageProcessor().addListener(midiTimecodeDisplay);
        }

        updateButtonState();
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
    }

    /**
     * Runs once when the toolbar is built, while context is still null, so the buttons start
     * disabled until resultChanged supplies a state.
     */
    private void updateButtonState() {
        btnClear.setEnabled((context != null));
        btnRecord.setEnabled((context != null));
        btnPlay.setEnabled((context != null));
        btnStop.setEnabled((context != null));
    }

    /**
     * The synchronized null check creates the toolbar, display and actions exactly once, whichever
     * of getToolbarPresenter or resultChanged comes first.
     */
    private synchronized JToolBar getTransportToolbar() {
        if (toolbar == null) {
            toolbar = new JToolBar(Bundle.CTL_EventTransportControlAction());
            toolbar.setFloatable(false);

            midiTimecodeDisplay = new MidiTimeCodeDisplay();
            actClear = new ClearEventQueueData();
            actRecord = new RecordAction();
            actPlay = new PlayAction();
            actStop = new StopAction();
            btnClear = new JButton(actClear);

            // toggle buttons
            ButtonGroup group = new ButtonGroup();
            btnRecord = new JToggleButton(actRecord);
            btnPlay = new JToggleButton(actPlay);
            btnStop = new JToggleButton(actStop);
            group.add(btnRecord);
            group.add(btnPlay);
            group.add(btnStop);

            toolbar.add(midiTimecodeDisplay);
            toolbar.add(btnClear);
            toolbar.add(btnRecord);
            toolbar.add(btnPlay);
            toolbar.add(btnStop);

            // Selecting Record or Play while the queue plays stops the queue. For example, with
            // Play selected and running, clicking Record fires SELECTED for Record, which stops
            // the queue.
            ItemListener btnListener = new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (context != null && e.getStateChange() == ItemEvent.SELECTED &&
                            e.getItem() != btnStop &&
                            context.getEventQueue().isPlay()) {
                        context.getEventQueue().stop();
                    }
                }
            };
            btnRecord.addItemListener(btnListener);
            btnPlay.addItemListener(btnListener);

            // A PreferredIconSize of exactly 24 installs each action's 24-pixel icon as
            // LARGE_ICON_KEY. Any other value, such as 16, clears it, so the buttons fall back to
            // the actions' small icons.
            toolbar.addPropertyChangeListener("PreferredIconSize", new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getNewValue() instanceof Integer && ((Integer) evt.getNewValue()).equals(24)) {
                        actClear.putValue(LARGE_ICON_KEY, ClearEventQueueData.icon24);
                        actPlay.putValue(LARGE_ICON_KEY, PlayAction.icon24);
                        actRecord.putValue(LARGE_ICON_KEY, RecordAction.icon24);
                        actStop.putValue(LARGE_ICON_KEY, StopAction.icon24);
                    } else {
                        actClear.putValue(LARGE_ICON_KEY, null);
                        actPlay.putValue(LARGE_ICON_KEY, null);
                        actRecord.putValue(LARGE_ICON_KEY, null);
                        actStop.putValue(LARGE_ICON_KEY, null);
                    }
                }
            });

            updateButtonState();
        }
        return toolbar;
    }

    @Override
    public Component getToolbarPresenter() {
        return getTransportToolbar();
    }

    @Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {

        // Lookup listening begins in the constructor and ends when the last property listener
        // detaches; the next first listener starts it again on a fresh result.
        boolean startListening = getPropertyChangeListeners().length == 0;

        super.addPropertyChangeListener(listener);

        // The res == null check stops the first listener from registering a second result on top
        // of the constructor's.
        if (startListening && res == null) {
            res = lookup.lookupResult(DocumentViewState.class);
            res.addLookupListener(this);
        }
    }

    @Override
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        super.removePropertyChangeListener(listener);

        if (getPropertyChangeListeners().length == 0) {
            res.removeLookupListener(this);
            res = null;
        }
    }
}
