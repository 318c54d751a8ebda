package org.valnefen.chordmaestroapi.view;

import java.awt.EventQueue;
import java.awt.Font;

import javax.swing.JLabel;

import org.valnefen.chordmaestroapi.MTCMessageProcessor;

/**
 * Shows the MIDI time code of the processor it listens to as hh:mm:ss:ff.
 */
public class MidiTimeCodeDisplay extends JLabel implements MTCMessageProcessor.MTCMessageListener {

    public MidiTimeCodeDisplay() {
        super(format(0, 0, 0, 0));
        setFont(new Font(Font.MONOSPACED, Font.BOLD, getFont().getSize()));
    }

    private static String format(int hr, int min, int sec, int frame) {
        return String.format("%1$02d:%2$02d:%3$02d:%4$02d", hr, min, sec, frame);
    }

    @Override
    public void midiTimeChanged(int hr, int min, int sec, int frame, long milliseconds) {
        // Time codes arrive on the MIDI thread; the label is set on the event thread.
        final String text = format(hr, min, sec, frame);
        EventQueue.invokeLater(() -> setText(text));
    }
}
