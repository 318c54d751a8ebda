/*
 * Drives MidiEventQueue from MTCMessageProcessor time codes. An event recorded at a time code
 * plays once playback passes it, also at doubled speed. Quarter-frame and full-frame codes give
 * milliseconds, and replaying while playing faster keeps the scaled time. The transport toolbar
 * follows a state put into and taken out of its lookup without the lookup logging anything.
 */
package org.valnefen.chordmaestroapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

import org.icepdf.ri.common.SwingController;
import org.junit.Test;
import org.openide.util.actions.Presenter;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.valnefen.chordmaestroapi.action.EventTransportControlAction;

/**
 * Records an event against MIDI time code and plays it back as the time code moves, the way the
 * Record and Play actions join the queue and the processor.
 */
public class MidiEventQueueTest {

    /** Sends the eight quarter frames of one 24 fps time code, from piece 7 down when reverse. */
    private static void sendQuarterFrames(MTCMessageProcessor mtc, int hr, int min, int sec, int frame, boolean reverse) throws Exception {
        // Pieces 0 and 1 carry the frame's low and high nibbles, 2 and 3 the seconds, 4 and 5 the
        // minutes, and 6 and 7 the hours. In piece 7 only the hour's bit 4 is kept, so the rate
        // bits stay 0, which the tests treat as 24 fps.
        int[] values = {frame, frame >> 4, sec, sec >> 4, min, min >> 4, hr, (hr >> 4) & 1};
        for (int i = 0; i < 8; i++) {
            int piece = reverse ? 7 - i : i;
            // 0xF1 is the quarter-frame status; the data byte holds the piece number in its high
            // nibble and the value in its low nibble.
            mtc.processMessage(new ShortMessage(0xF1, (piece << 4) | (values[piece] & 0x0F), 0));
        }
    }

    @Test
    public void recordsAtTimeCodeAndPlaysWhenTimePassesIt() throws Exception {
        MidiEventQueue queue = new MidiEventQueue();
        MTCMessageProcessor mtc = new MTCMessageProcessor();
        mtc.addListener((hr, min, sec, frame, ms) -> queue.setCurrentTime(ms));

        queue.setRecord(true);
        sendQuarterFrames(mtc, 0, 0, 1, 12, false);
        // 00:00:01:12 at 24 fps is 1000 ms plus 12 × 1000 / 24 = 500 ms, which is 1500.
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
        // At 1000 ms the event at 1500 is not reached yet; at 2000 ms it plays once.
        mtc.processTimeUpdate(0, 0, 1, 0);
        assertTrue(played.isEmpty());
        mtc.processTimeUpdate(0, 0, 2, 0);
        assertEquals(Arrays.asList(event), played);

        // Playing at twice the recorded tempo reaches the event at half its time code.
        queue.stop();
        queue.rewind();
        played.clear();
        // At factor 2, time code 00:00:00:18 is 750 ms, and 750 × 2 = 1500 reaches the event.
        queue.setPlaybackSpeedScalingFactor(2.0);
        queue.setPlay(true);
        mtc.processTimeUpdate(0, 0, 0, 18);
        assertEquals(Arrays.asList(event), played);

        queue.removeEvent(event);
        assertFalse(queue.hasMidiEvents());
    }

    @Test
    public void timeCodeBackwardsAndInFullFramesGivesItsTime() throws Exception {
        MTCMessageProcessor mtc = new MTCMessageProcessor();
        List<Long> times = new ArrayList<>();
        mtc.addListener((hr, min, sec, frame, ms) -> times.add(ms));
        sendQuarterFrames(mtc, 0, 0, 1, 12, true);
        sendQuarterFrames(mtc, 0, 0, 1, 11, true);
        // Piece 7 is sent first here; the second code, 00:00:01:11, is 1000 + 11 × 1000 / 24,
        // about 1458 ms.
        assertEquals(Arrays.asList(1500L, 1458L), times);

        // 01:02:03:15 at 30 fps, whose rate bits ride in the hour byte, then quarter frames from
        // 01:02:04:00 at 24 fps.
        byte[] fullFrame = {(byte) 0xF0, 0x7F, 0x7F, 0x01, 0x01, 0x60 | 1, 2, 3, 15, (byte) 0xF7};
        times.clear();
        // 01:02:03:15 is 3723 s plus 15 / 30 s, 3723500 ms; the quarter frames that follow give
        // 01:02:04:00, 3724000 ms.
        mtc.processMessage(new SysexMessage(fullFrame, fullFrame.length));
        sendQuarterFrames(mtc, 1, 2, 4, 0, false);
        assertEquals(Arrays.asList(3723500L, 3724000L), times);
    }

    @Test
    public void replayWhilePlayingFasterKeepsThePlace() {
        MidiEventQueue queue = new MidiEventQueue();
        queue.addEvent(new MidiEvent(new GuiInteraction(GuiInteraction.PROP_FIT_MODE, new String[]{"2"}).getMessage(), 3000));
        queue.setPlaybackSpeedScalingFactor(2.0);
        queue.setPlay(true);
        // At factor 2, a time of 1000 ms is expected to read 2000 ms after replayToCurrentTime,
        // still short of the event at 3000, so nothing plays.
        queue.setCurrentTime(1000);
        List<MidiEvent> played = new ArrayList<>();
        queue.addMidiEventListener(played::add);
        queue.replayToCurrentTime();
        assertEquals(2000, queue.getCurrentTime());
        assertTrue(played.isEmpty());
    }

    @Test
    public void transportToolbarFollowsTheContext() throws Exception {
        List<LogRecord> failures = new ArrayList<>();
        // Collects every record AbstractLookup logs; the test ends by expecting none.
        Logger.getLogger(AbstractLookup.class.getName()).addHandler(new StreamHandler() {
            @Override
            public void publish(LogRecord record) {
                failures.add(record);
            }
        });
        InstanceContent content = new InstanceContent();
        Action action = new EventTransportControlAction().createContextAwareInstance(new AbstractLookup(content));
        DocumentViewState state = new DocumentViewState();
        SwingController controller = new SwingController();
        controller.setDocumentViewController(new ListenableDocumentViewController(controller));
        state.setViewController(controller);
        state.setEventQueue(new MidiEventQueue());
        state.setMtcMessageProcessor(new MTCMessageProcessor());
        state.getEventQueue().addEvent(new MidiEvent(new GuiInteraction(GuiInteraction.PROP_FIT_MODE, new String[]{"2"}).getMessage(), 0));
        content.set(Arrays.asList(state), null);
        // The test expects toolbar component 1 to be the clear button; clicking it empties the
        // queue that holds the one event added above.
        JToolBar toolbar = (JToolBar) ((Presenter.Toolbar) action).getToolbarPresenter();
        ((JButton) toolbar.getComponent(1)).doClick();
        assertTrue(state.getEventQueue().isEmpty());

        // Adding and removing a listener, then emptying the lookup, must all pass without a logged
        // failure.
        PropertyChangeListener listener = e -> { };
        action.addPropertyChangeListener(listener);
        action.removePropertyChangeListener(listener);
        content.set(Arrays.asList(), null);
        assertEquals(Arrays.asList(), failures);
    }
}
