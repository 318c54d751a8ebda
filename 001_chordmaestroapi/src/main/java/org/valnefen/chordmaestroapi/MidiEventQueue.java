package org.valnefen.chordmaestroapi;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

import javax.sound.midi.MidiEvent;

/**
 * Holds MIDI events keyed by tick. While playing, every event whose tick is crossed when the
 * current time moves is passed to the MidiEventListeners.
 */
public class MidiEventQueue {
    /**
     * PropertyChangeListener property for recording.
     *
     * @see #setRecord(boolean)
     * @see #isRecord()
     */
    public static final String PROP_RECORD = "org.valnefen.chordmaestroapi.Record";
    /**
     * PropertyChangeListener property for playing.
     *
     * @see #setPlay(boolean)
     * @see #isPlay()
     */
    public static final String PROP_PLAY = "org.valnefen.chordmaestroapi.Play";
    /**
     * Midi Message added property name.
     *
     * @see #addEvent(javax.sound.midi.MidiEvent)
     */
    public static final String PROP_MESSAGE_ADDED = "org.valnefen.chordmaestroapi.MessageAdded";
    /**
     * Midi Message removed property name.
     *
     * @see #removeEvent(javax.sound.midi.MidiEvent)
     */
    public static final String PROP_MESSAGE_REMOVED = "org.valnefen.chordmaestroapi.MessageRemoved";
    /**
     * Midi Messages cleared property name.
     *
     * @see #clear()
     */
    public static final String PROP_QUEUE_CLEARED = "org.valnefen.chordmaestroapi.MessagesCleared";
    /**
     * Playback tempo property name; the values are Integers.
     *
     * @see #setPlaybackTempo(int)
     */
    public static final String PROP_PLAYBACK_TEMPO = "org.valnefen.chordmaestroapi.PlaybackTempoChanged";

    /**
     * Underlying data structure representing the MIDI event queue.  The key is the tick position.   The ArrayList will
     * contain each MidiEvent that happens at the key tick position.
     * <p>
     * This data structure always keeps events sorted by time order.
     */
    private TreeMap<Long, ArrayList<MidiEvent>> eventMap;
    private long currentTime;
    private boolean play;
    private ArrayList<MidiEventListener> listeners;
    private boolean record;
    private PropertyChangeSupport propChangeSupport;

    /**
     * Guards structural changes to eventMap and the iterations done during playback. containsKey
     * checks elsewhere run outside it.
     */
    private final Object lock = new Object();
    private double playbackSpeedScalingFactor = 1.0;
    private int playbackTempo;

    /**
     * Create a new MidiEventQueue.
     */
    public MidiEventQueue() {
        eventMap = new TreeMap<>();

        currentTime = 0;
        play = false;
        record = false;

        listeners = new ArrayList<>();
        propChangeSupport = new PropertyChangeSupport(this);
    }

    public void addPropertyChangeListener(PropertyChangeListener propChangeListener) {
        propChangeSupport.addPropertyChangeListener(propChangeListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener propChangeListener) {
        propChangeSupport.removePropertyChangeListener(propChangeListener);
    }

    /**
     * Adds a listener to this MidiEventQueue.
     *
     * @param listener the MidiEventListener to add.
     */
    public void addMidiEventListener(MidiEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a listener to this MidiEventQueue.
     *
     * @param listener the MidiEventListener to remove.
     */
    public void removeMidiEventListener(MidiEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run on the caller's thread, in the order they were added.
     */
    public void notifyListeners(MidiEvent event) {
        for (MidiEventListener listener : listeners) {
            listener.midiEvent(event);
        }
    }

    /**
     * Sets the playback speed scaling factor.
     *
     * @param scaleFactor the playback speed scaling factor.
     */
    public void setPlaybackSpeedScalingFactor(double scaleFactor) {
        this.playbackSpeedScalingFactor = scaleFactor;
    }

    /**
     * Get the current playback speed scaling factor.
     *
     * @return the current playback speed scaling factor.
     */
    public double getPlaybackSpeedScalingFactor() {
        return playbackSpeedScalingFactor;
    }

    /**
     * Sets the playback tempo, firing PROP_PLAYBACK_TEMPO when it changes.
     *
     * @param tempo the playback tempo.
     */
    public void setPlaybackTempo(int tempo) {
        int oldTempo = playbackTempo;
        playbackTempo = tempo;
        propChangeSupport.firePropertyChange(PROP_PLAYBACK_TEMPO, Integer.valueOf(oldTempo), Integer.valueOf(tempo));
    }

    public boolean isRecord() {
        return record;
    }

    public void setRecord(boolean record) {
        if (record != this.record) {
            this.record = record;
            propChangeSupport.firePropertyChange(PROP_RECORD, !record, record);
            // Starting to record also starts playback, and stopping recording also stops playback.
            setPlay(record);
        }
    }

    public void replayToCurrentTime() {
        long cTime = getCurrentTime();
        double scaleFactor = playbackSpeedScalingFactor;
        // Jumping to 0 and then back replays every event in (0, cTime] while playing. Events at
        // tick 0 are not replayed on this path, since the forward range excludes the old time.
        // cTime is already scaled, so it is set back with the factor at 1.
        if (cTime > 0) {
            playbackSpeedScalingFactor = 1.0;
            setCurrentTime(0);
            setCurrentTime(cTime);
            playbackSpeedScalingFactor = scaleFactor;
        } else {
            synchronized (lock) {
                // The time does not move here, so events at tick 0 are played directly.
                playEventsAtTime(0L);
            }
        }
    }

    public void rewind() {
        setCurrentTime(0);
    }

    public long getCurrentTime() {
        return currentTime;
    }

    /**
     * Iterate through all the MidiEvents at a given time.
     *
     * @param time the time to play all of the MidiEvents for.
     */
    private void playEventsAtTime(Long time) {
        if (eventMap.containsKey(time)) {
            for (MidiEvent event : eventMap.get(time)) {
                notifyListeners(event);
            }
        }
    }

    /**
     * Sets the current playback time.  Plays all MIDI messages in order if playing and messages were passed.
     *
     * @param currTime the new current time.
     */
    public void setCurrentTime(long currTime) {
        // Scaling applies only while playing and not recording. For example, factor 2.0 with
        // currTime 100 gives 200. Negative results and an unchanged time are ignored.
        long scaledTime = isPlay() && !isRecord() ? Double.valueOf(playbackSpeedScalingFactor * currTime).longValue() :
                currTime;
        if (currentTime != scaledTime && scaledTime >= 0) {
            long oldTime = currentTime;
            currentTime = scaledTime;

            if (isPlay()) {
                //Run through all events between current time and oldTime
                if (oldTime < currentTime) {
                    synchronized (lock) {
                        // Moving forward, the old time is excluded because its events were already
                        // played, and the new time is included. Keys are visited in ascending
                        // order.
                        for (Long key : eventMap.subMap(oldTime, false, currentTime, true).keySet()) {
                            playEventsAtTime(key);
                        }
                    }
                } else if (oldTime > currentTime) {
                    synchronized (lock) {
                        // Moving backward, keys are visited in descending order, including the new
                        // time and excluding the old one.
                        for (Long key : eventMap.subMap(currentTime, true, oldTime, false).descendingKeySet()) {
                            playEventsAtTime(key);
                        }
                    }
                }
            }
        }
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        if (this.play != play) {
            this.play = play;

            if (play) {
                synchronized (lock) {
                    // setCurrentTime never plays the tick it starts from, so events at the current
                    // tick are played when playback starts.
                    playEventsAtTime(currentTime);
                }
            }

            propChangeSupport.firePropertyChange(PROP_PLAY, !play, play);
        }
    }

    /**
     * Receive a MidiEvent, and add it if isRecord() is true.
     *
     * @param event the MidiEvent received.
     */
    public void receiveEvent(MidiEvent event) {
        if (isRecord()) {
            addEvent(event);
        }
    }

    /**
     * Add the MidiEvent to this MidiEventQueue.
     *
     * @param event the MidiEvent to add.
     */
    public void addEvent(MidiEvent event) {
        // No duplicate check is made: adding the same event twice plays it twice.
        if (!eventMap.containsKey(event.getTick())) {
            synchronized (lock) {
                eventMap.put(event.getTick(), new ArrayList<MidiEvent>());
            }
        }

        synchronized (lock) {
            eventMap.get(event.getTick()).add(event);
        }

        propChangeSupport.firePropertyChange(PROP_MESSAGE_ADDED, null, event);
    }

    /**
     * Remove the MidiEvent from this MidiEventQueue.
     *
     * @param event the MidiEvent to remove.
     */
    public void removeEvent(MidiEvent event) {
        if (eventMap.containsKey(event.getTick())) {
            synchronized (lock) {
                // The key remains even when its list becomes empty, so isEmpty() then still
                // returns false. PROP_MESSAGE_REMOVED fires even if the event was not in the list.
                eventMap.get(event.getTick()).remove(event);
            }

            propChangeSupport.firePropertyChange(PROP_MESSAGE_REMOVED, event, null);
        }

    }

    public void setMidiEvents(Collection<MidiEvent> events) {
        // Fires PROP_QUEUE_CLEARED only if events existed, then fires PROP_MESSAGE_ADDED once per
        // event.
        clear();

        for (MidiEvent event : events) {
            addEvent(event);
        }
    }

    /**
     * Returns an array list of all of MidiEvents.
     *
     * @return an array list of all the MidiEvents.
     */
    public ArrayList<MidiEvent> getMidiEvents() {
        ArrayList<MidiEvent> retVal = new ArrayList<>();

        // Events come out in tick order, and in insertion order within a tick. The list is new,
        // but the MidiEvent objects are the stored ones.
        for (Long key : eventMap.keySet()) {
            retVal.addAll(eventMap.get(key));
        }

        return retVal;
    }

    /**
     * Returns whether there are no MidiEvents recorded.
     *
     * @return whether there are no MidiEvents recorded.
     */
    public boolean isEmpty() {
        return eventMap.isEmpty();
    }

    /**
     * Returns whether any MidiEvent is recorded. Unlike isEmpty, ticks whose events were all
     * removed do not count.
     *
     * @return whether any MidiEvent is recorded.
     */
    public boolean hasMidiEvents() {
        synchronized (lock) {
            for (ArrayList<MidiEvent> events : eventMap.values()) {
                if (!events.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stop all recording and playback.
     */
    public void stop() {
        // Playback is stopped first, so the setPlay(false) that setRecord(false) triggers changes
        // nothing.
        setPlay(false);
        setRecord(false);
    }

    /**
     * Clear the MidiEvents.
     * <p>
     * Fires PROP_QUEUE_CLEARED.
     */
    public void clear() {
        if (!eventMap.isEmpty()) {
            synchronized (lock) {
                eventMap.clear();
            }
            propChangeSupport.firePropertyChange(PROP_QUEUE_CLEARED, false, true);
        }
    }

    /**
     * Interface for receiving MidiEvent notifications.
     */
    public interface MidiEventListener {
        void midiEvent(MidiEvent event);
    }
}
