package org.valnefen.chordmaestroapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;

import org.junit.Test;

/**
 * Records an event against MIDI time code and plays it back as the time code moves, the way the
 * Record and Play actions join the queue and the processor.
 */
public class MidiEventQueueTest {

    /** Sends the eight quarter frames of one 24 fps time code. */
    private static void sendQuarterFrames(MTCMessageProcessor mtc, int hr, int min, int sec, int frame) throws Exception {
        int[] values = {frame, frame >> 4, sec, sec >> 4, min, min >> 4, hr, (hr >> 4) & 1};
        for (int piece = 0; piece < 8; piece++) {
            mtc.processMessage(new ShortMessage(0xF1, (piece << 4) | (values[piece] & 0x0F), 0));
        }
    }

    @Test
    public void recordsAtTimeCodeAndPlaysWhenTimePassesIt() throws Exception {
        MidiEventQueue queue = new MidiEventQueue();
        MTCMessageProcessor mtc = new MTCMessageProcessor();
        mtc.addListener((hr, min, sec, frame, ms) -> queue.setCurrentTime(ms));

        queue.setRecord(true);
        sendQuarterFrames(mtc, 0, 0, 1, 12);
        assertEquals(1500, queue.getCurrentTime());
        MidiEvent event = new MidiEvent(new GuiInteraction(GuiInteraction.PROP_FIT_MODE, new String[]{"2"}).getMessage(),
                queue.getCurrentTime());
        queue.receiveEvent(event);
        queue.stop();
        assertTrue(queue.hasMidiEvents());

        List<MidiEvent> played = new ArrayList<>();
        queue.addMidiEventListener(played::add);
        queue.rewind();
        queue.setPlay(true);
        mtc.processTimeUpdate(0, 0, 1, 0);
        assertTrue(played.isEmpty());
        mtc.processTimeUpdate(0, 0, 2, 0);
        assertEquals(Arrays.asList(event), played);

        // Playing at twice the recorded tempo reaches the event at half its time code.
        queue.stop();
        queue.rewind();
        played.clear();
        queue.setPlaybackSpeedScalingFactor(2.0);
        queue.setPlay(true);
        mtc.processTimeUpdate(0, 0, 0, 18);
        assertEquals(Arrays.asList(event), played);

        queue.removeEvent(event);
        assertFalse(queue.hasMidiEvents());
    }
}
