package org.valnefen.chordmaestroapi;

import java.util.ArrayList;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

/**
 * A class for processing MIDI Time Code events.
 *
 * @see #listeners
 * @see #processMessage(javax.sound.midi.ShortMessage)
 * @see #processMessage(javax.sound.midi.SysexMessage)
 * @see #FRAME_RATE
 * @see #ignoreHours
 */
public class MTCMessageProcessor {
    /**
     * In quarter-frame piece 7, bits 1–2 of the data nibble select the frame rate, and bit 0 is
     * bit 4 of the hour.
     */
    public static final int RATE_MASK = 0x06;
    public static final int HOUR_MASK = 0x01;
    public static final int HIGH_NIBBLE_MASK = 0xF0;
    public static final int LOW_NIBBLE_MASK = 0x0F;


    public interface MTCMessageListener {
        void midiTimeChanged(int hr, int min, int sec, int frame, long milliseconds);
    }

    /**
     * Enumeration of all possible SMPTE frame rates.
     */
    public enum FrameRate {
        /**
         * Declaration order is the decoding table. The two rate bits index values(): 0 is F24, 1
         * is F25, 2 is F2997 and 3 is F30.
         */
        F24(24), F25(25), F2997(29.97f), F30(30);

        private final float factor;

        FrameRate(float factor) {
            this.factor = factor;
        }

        public float getFactor() {
            return factor;
        }
    }

    /**
     * The FrameRate of the SMPTE MIDI Timecode.
     *
     * @see FrameRate
     */
    public static FrameRate FRAME_RATE = FrameRate.F24;

    /**
     * Current MIDI Time Code time.
     *
     * @see #min
     * @see #sec
     * @see #hr
     */
    private int frame = 0, sec = 0, min = 0, hr = 0;

    /**
     * Collection of all listeners to this MIDITimeCode generator.
     *
     * @see #addListener(MTCMessageListener)
     * @see #removeListener(MTCMessageListener)
     */
    private ArrayList<MTCMessageListener> listeners;
    /**
     * If true, the hours portion will be ignored in notifyListeners.
     *
     * @see #notifyListeners()
     */
    private boolean ignoreHours = false;
    /**
     * Holds the last quarter-frame piece number (0–7). The sign of the difference from it tells
     * forward from reverse playback.
     */
    private int prevMessage = 0;

    /**
     * Creates a new MTCMessageProcessor.
     *
     * @param ignoreHours If {@code true}, hours code will be ignored in notifications.
     */
    public MTCMessageProcessor(boolean ignoreHours) {
        this.ignoreHours = ignoreHours;
    }

    /**
     * Creates a new MTCMessageProcessor.  Default constructor, ignoreHours is false.
     */
    public MTCMessageProcessor() {
        this(false);
    }

    /**
     * Add a MTCMessageListener to this MidiTimeCode processor.
     *
     * @param listener MTCMessageListener to add to this processor.
     */
    public void addListener(MTCMessageListener listener) {
        getListeners().add(listener);
    }

    /**
     * Removes a MTCMessageListener from this MidiTimeCode processor.
     *
     * @param listener MTCMessageListener to remove to this processor.
     */
    public void removeListener(MTCMessageListener listener) {
        getListeners().remove(listener);
    }

    private void notifyListeners() {
        // For example, 1 h 2 min 3 s and frame 12 at F24 gives 3600 + 120 + 3 + 0.5 = 3723.5 s.
        // With ignoreHours set, the hours add 0.
        double currSec = (ignoreHours ? 0 : hr * 60 * 60) + min * 60 + sec + frame / FRAME_RATE.getFactor();

        // longValue truncates toward zero, so 3723.5 s becomes 3723500 ms.
        long millisecondTime = Double.valueOf(currSec * 1000).longValue();

        for (MTCMessageListener listener : getListeners()) {
            listener.midiTimeChanged(ignoreHours ? 0 : hr, min, sec, frame, millisecondTime);
        }
    }

    private ArrayList<MTCMessageListener> getListeners() {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        return listeners;
    }

    /**
     * Receives either Short or Sysex messages
     *
     * @param midiMessage The MidiMessage, which can be either a ShortMessage or a SysexMessage.
     * @see #processMessage(javax.sound.midi.ShortMessage)
     * @see #processMessage(javax.sound.midi.SysexMessage)
     */
    public void processMessage(MidiMessage midiMessage) {
        if (midiMessage instanceof ShortMessage) {
            processMessage((ShortMessage) midiMessage);
        } else if (midiMessage instanceof SysexMessage) {
            processMessage((SysexMessage) midiMessage);
        }
    }

    /**
     * Processes the midi timestamp and resets all values after each complete time code.
     *
     * @param msg ShortMessage that contains MTC Quarter Time bytes
     */
    public void processMessage(ShortMessage msg) {

        if (msg.getStatus() == ShortMessage.MIDI_TIME_CODE) {
            // The data byte is 0pppdddd: the piece number is in the upper nibble and four bits of
            // time value are in the lower nibble.
            int piece = (msg.getData1() & HIGH_NIBBLE_MASK) >>> 4;
            int data = msg.getData1() & LOW_NIBBLE_MASK;
            int dir = piece - prevMessage;
            prevMessage = piece;

            switch (piece) {
            case 0:
                // Pieces are OR-ed into the fields, which relies on the fields being reset to zero
                // after each complete time code.
                frame |= data;
                break;
            case 1:
                frame |= data << 4;
                break;
            case 2:
                sec |= data;
                break;
            case 3:
                sec |= data << 4;
                break;
            case 4:
                min |= data;
                break;
            case 5:
                min |= data << 4;
                break;
            case 6:
                hr |= data;
                break;
            case 7:
                hr |= (data & HOUR_MASK) << 4;

                // FRAME_RATE is static, so this overwrites the rate used by every
                // MTCMessageProcessor instance.
                FRAME_RATE = FrameRate.values()[(data & RATE_MASK) >>> 1];

                break;
            }

            // Forward playback completes at piece 7, which follows piece 6. Reverse playback
            // completes at piece 0, which follows piece 1.
            if (
                    (dir == -1 && piece == 0) || (dir == 1 && piece == 7)
                    ) {
                notifyListeners();

                // Cleared before the next code starts, because the next pieces are OR-ed in.
                frame = 0;
                sec = 0;
                min = 0;
                hr = 0;
                prevMessage = 0;
            }
        }
    }

    /**
     * Sets the time to the given code and tells the listeners, as a complete quarter-frame code
     * does; the fields are then cleared for the next code.
     */
    public void processTimeUpdate(int hr, int min, int sec, int frame) {
        this.hr = hr;
        this.min = min;
        this.sec = sec;
        this.frame = frame;

        notifyListeners();

        this.frame = 0;
        this.sec = 0;
        this.min = 0;
        this.hr = 0;
        prevMessage = 0;
    }

    /**
     * Processes a SysexMessage and fires any necessary MIDITimeChangedEvents.
     *
     * @param message SysexMessage to process.
     */
    public void processMessage(SysexMessage message) {
        // The expected layout is F0 7F channel 01 01 hr mn sc fr F7. Any other length is ignored.
        if (message.getLength() == 10)//Full frame MTC messages are 10 bytes in length
        {
            if ((message.getMessage()[3] == 0x01) && (message.getMessage()[4] == 0x01))//Sub-IDs 01 01 mark a full time code message
            {
                // The hour byte is 0rrhhhhh: the rate bits set FRAME_RATE, as quarter-frame piece 7
                // does, and the hour is the low five bits. The fields are cleared afterwards, so the
                // quarter frames that follow are not OR-ed into this code.
                FRAME_RATE = FrameRate.values()[(message.getMessage()[5] >>> 5) & 0x03];
                processTimeUpdate(message.getMessage()[5] & 0x1F, message.getMessage()[6], message.getMessage()[7],
                        message.getMessage()[8]);
            }
        }
    }
}
