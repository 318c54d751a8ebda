/*
 * Starts playback of the current DocumentViewState's event queue and keeps it in step with
 * external MIDI timecode. A play click looks up the sync port named in the MIDI preferences and
 * routes its messages into the state's MTC processor. It then registers listeners for timecode,
 * queue properties and embedded GuiInteraction meta events, and sets the queue playing. Timecode
 * updates move the queue's current time. When the queue reports that play has ended, those
 * registrations are undone.
 */
package org.valnefen.chordmaestroapi.action;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.valnefen.chordmaestroapi.DocumentViewState;
import org.valnefen.chordmaestroapi.GuiInteraction;
import org.valnefen.chordmaestroapi.MTCMessageProcessor;
import org.valnefen.chordmaestroapi.MidiEventQueue;
import org.valnefen.chordmaestroapi.option.MidiConfigurationPanel;
import org.valnefen.chordmaestroapi.option.MidiConfigurationProperties;
import org.openide.util.ImageUtilities;

public final class PlayAction extends AbstractAction
        implements MTCMessageProcessor.MTCMessageListener,
        PropertyChangeListener, PreferenceChangeListener {

    public static final String ICON = "org/valnefen/chordmaestroapi/icons/play.png";
    public static final String ICON24 = "org/valnefen/chordmaestroapi/icons/play24.png";
    public static Icon icon = new ImageIcon(ImageUtilities.loadImage(ICON));
    public static Icon icon24 = new ImageIcon(ImageUtilities.loadImage(ICON24));
    /**
     * Changed only through setContext; the MIDI event listener executes commands against whatever
     * state it holds when an event arrives.
     */
    private DocumentViewState context;
    /**
     * Reused across plays; replaced only when none exists yet or after a sync source preference
     * change.
     */
    private Transmitter transmitter;
    private MidiEventQueue.MidiEventListener midiEventListener;
    private boolean syncPortChanged = false;

    public PlayAction() {
        super(null, icon);
        putValue(SHORT_DESCRIPTION, Bundle.LBL_PlayAction());

        // Only meta events of GuiInteraction.META_TYPE are decoded and executed. A failing command
        // is logged rather than thrown, so the exception does not reach the queue that delivered
        // the event.
        midiEventListener = new MidiEventQueue.MidiEventListener() {
            @Override
            public void midiEvent(MidiEvent message) {
                if (message.getMessage() instanceof MetaMessage &&
                        ((MetaMessage) message.getMessage()).getType() == GuiInteraction.META_TYPE) {
                    try {
                        GuiInteraction command = GuiInteraction.fromMetaMessage((MetaMessage) message.getMessage());
                        command.execute(context);
                    } catch (Exception e) {
                        Logger.getLogger(getClass()).error(String.format("Error processing MidiEvent: %1$s", message.toString()), e);
                    }
                }
            }
        };

        Preferences.userNodeForPackage(MidiConfigurationPanel.class).addPreferenceChangeListener(this);
    }

    public void setContext(DocumentViewState docViewState) {
        // A state being left has its playing queue stopped, so playback does not continue on a
        // state this action no longer controls.
        if (context != null) {
            context.removePropertyChangeListener(this);
            if (context.getEventQueue() != null && context.getEventQueue().isPlay()) {
                context.getEventQueue().stop();
            }
        }

        context = docViewState;

        if (context != null) {
            // Listening on the state itself delivers PROP_EVENT_QUEUE, handled in propertyChange
            // together with the queue's PROP_PLAY.
            context.addPropertyChangeListener(this);
        }
    }

    @Override
    public void preferenceChange(PreferenceChangeEvent evt) {
        // Marks the transmitter stale and stops a running queue, so the next play takes a
        // transmitter from the newly chosen port.
        if (context != null && evt.getKey().equals(MidiConfigurationProperties.PROP_SYNC_SOURCE)) {
            syncPortChanged = true;
            if (context.getEventQueue().isPlay()) {
                context.getEventQueue().stop();
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (context != null) {
            // PROP_PLAY turning false undoes what actionPerformed registered. The transmitter
            // stops feeding the MTC processor, and this object leaves the processor and the queue;
            // the transmitter itself is kept for the next play.
            if (evt.getPropertyName().equals(MidiEventQueue.PROP_PLAY) &&
                    evt.getNewValue().equals(false)) {
                if (transmitter != null) {
                    transmitter.setReceiver(null);
                }
                context.getMtcMessageProcessor().removeListener(this);

                context.getEventQueue().removeMidiEventListener(midiEventListener);
                context.getEventQueue().removePropertyChangeListener(this);
            }

            // If a new queue replaces one that is playing, playback moves to the new queue.
            // Listeners leave the old queue before stop(), so its PROP_PLAY change cannot trigger
            // the teardown above and detach the timecode listener still needed.
            if (evt.getPropertyName().equals(DocumentViewState.PROP_EVENT_QUEUE) &&
                    evt.getOldValue() != null) {
                MidiEventQueue oldQueue = (MidiEventQueue) evt.getOldValue();

                if (oldQueue.isPlay()) {
                    oldQueue.removeMidiEventListener(midiEventListener);
                    oldQueue.removePropertyChangeListener(this);
                    oldQueue.stop();

                    context.getEventQueue().addMidiEventListener(midiEventListener);
                    context.getEventQueue().addPropertyChangeListener(this);
                    context.getEventQueue().setPlay(true);
                }
            }
        }
    }

    @Override
    public void midiTimeChanged(int hr, int min, int sec, int frame, long milliseconds) {
        // Only the milliseconds value is used; the hour, minute, second and frame parts are
        // ignored here.
        context.getEventQueue().setCurrentTime(milliseconds);
    }

    /**
     * Returns the first port whose device name equals the stored sync source. It returns null when
     * the preference is unset, nothing matches, or listing ports throws, which is logged only at
     * debug level.
     */
    private MidiDevice findSyncPort() {
        String syncSourceID = Preferences.userNodeForPackage(MidiConfigurationPanel.class).
                get(MidiConfigurationProperties.PROP_SYNC_SOURCE, null);

        if (syncSourceID != null) {
            try {
                for (MidiDevice device : context.getMidiProviderService().getMidiPorts()) {
                    if (device.getDeviceInfo().getName().equals(syncSourceID)) {
                        return device;
                    }
                }
            } catch (Exception e) {
                Logger.getLogger(getClass()).debug(e);
            }
        }
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        if (context != null && context.getMidiProviderService() != null && context.getViewController() != null) {
            try {
                if (!context.getEventQueue().isPlay()) {
                    MidiDevice syncPort = findSyncPort();

                    // Without a sync port the queue still starts, with no timecode source wired up
                    // here.
                    if (syncPort != null) {
                        if (!syncPort.isOpen()) {
                            syncPort.open();
                        }

                        // For example, the first play takes a transmitter, and a later play on the
                        // same port reuses it. After a sync source change, the old transmitter is
                        // closed and a new one is taken.
                        if (transmitter == null || syncPortChanged) {
                            if (transmitter != null) {
                                transmitter.close();
                            }
                            transmitter = syncPort.getTransmitter();
                            syncPortChanged = false;
                        }

                        // send those messages to the Midi Timecode Processor
                        transmitter.setReceiver(new Receiver() {
                            @Override
                            public void send(MidiMessage message, long timeStamp) {
                                context.getMtcMessageProcessor().processMessage(message);
                            }

                            @Override
                            public void close() {
                            }
                        });
                    }

                    // These registrations are the ones the PROP_PLAY false handler removes again.
                    context.getEventQueue().addMidiEventListener(midiEventListener);
                    context.getMtcMessageProcessor().addListener(this);
                    context.getEventQueue().addPropertyChangeListener(this);
                    context.getEventQueue().setPlay(true);
                }
            } catch (Exception e) {
                // Any failure is logged as an error and leaves the queue stopped.
                Logger.getLogger(getClass()).error("Error occurred while starting play operation", e);
                context.getEventQueue().stop();
            }
        }
    }
}
