// Stand-in: a Java Sound MIDI device provider for machines without MIDI hardware. It offers a
// time code port (MIDI time code quarter frames) and a foot pedal port (short messages read from a
// loopback TCP port), which the program picks as its sync and control sources.
package org.valnefen.midistub;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;

public class StubMidiDeviceProvider extends MidiDeviceProvider {

    private static final TimeCodePort TIME_CODE_PORT = new TimeCodePort();

    private static final PedalPort PEDAL_PORT = new PedalPort();

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[]{TIME_CODE_PORT.getDeviceInfo(), PEDAL_PORT.getDeviceInfo()};
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        if (TIME_CODE_PORT.getDeviceInfo().equals(info)) {
            return TIME_CODE_PORT;
        }
        if (PEDAL_PORT.getDeviceInfo().equals(info)) {
            return PEDAL_PORT;
        }
        throw new IllegalArgumentException("Not a stand-in device: " + info);
    }
}
