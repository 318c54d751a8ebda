// Stand-in: a MIDI time code source. While open it sends quarter-frame messages (status 0xF1) at
// 24 frames a second (four a frame, 96 a second) counting from 00:00:00:00 from the moment it was
// opened, the rate bits of piece 7 saying 24 fps, as a sync source would. Each transmitter the
// program takes (Record, Play) starts the count again, like a transport started from its top.
package org.valnefen.midistub;

import java.util.concurrent.locks.LockSupport;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.ShortMessage;

class TimeCodePort extends StubMidiDevice {

    static final String NAME = "MidiStub Time Code";

    private static final int FPS = 24;

    /** Rate bits of piece 7: 0 is 24, 1 is 25, 2 is 29.97 and 3 is 30 frames a second. */
    private static final int RATE_24 = 0;

    private static final long QUARTER_FRAMES_PER_SECOND = FPS * 4;

    private Thread thread;

    TimeCodePort() {
        super(NAME, "Sends MIDI time code quarter frames at 24 fps from 00:00:00:00 while open");
    }

    @Override
    protected void start() {
        thread = new Thread(this::run, NAME);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    protected void stop() {
        thread.interrupt();
        thread = null;
    }

    @Override
    protected synchronized void transmitterAdded() {
        if (thread != null) {
            stop();
            start();
        }
    }

    private void run() {
        long begin = System.nanoTime();
        for (long k = 0; !Thread.currentThread().isInterrupted(); k++) {
            long due = begin + k * 1_000_000_000L / QUARTER_FRAMES_PER_SECOND;
            long wait;
            while ((wait = due - System.nanoTime()) > 0 && !Thread.currentThread().isInterrupted()) {
                LockSupport.parkNanos(wait);
            }
            try {
                broadcast(new ShortMessage(ShortMessage.MIDI_TIME_CODE, quarterFrame(k), 0));
            } catch (InvalidMidiDataException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Data byte 0pppdddd of quarter frame k. A full time code spans eight quarter frames (two
     * frames) and carries the time at its first piece.
     */
    static int quarterFrame(long k) {
        int piece = (int) (k % 8);
        long frames = (k / 8) * 2;
        int frame = (int) (frames % FPS);
        int sec = (int) (frames / FPS % 60);
        int min = (int) (frames / (FPS * 60) % 60);
        int hr = (int) (frames / (FPS * 3600) % 24);
        int[] values = {frame, sec, min, hr};
        int value = values[piece / 2];
        int nibble = piece % 2 == 0 ? value & 0x0F : value >> 4;
        if (piece == 7) {
            nibble = (RATE_24 << 1) | (nibble & 0x01);
        }
        return (piece << 4) | nibble;
    }
}
