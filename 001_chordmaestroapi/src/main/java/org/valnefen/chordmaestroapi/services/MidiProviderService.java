package org.valnefen.chordmaestroapi.services;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

import org.openide.util.lookup.ServiceProvider;

/**
 * Lists the MIDI ports of the Java Sound system. Found through the default lookup.
 */
@ServiceProvider(service = MidiProviderService.class)
public class MidiProviderService {

    /**
     * The MIDI devices that can send messages: those with a transmitter, leaving out sequencers
     * and synthesizers. Each call asks Java Sound afresh.
     */
    public List<MidiDevice> getMidiPorts() throws MidiUnavailableException {
        List<MidiDevice> ports = new ArrayList<>();
        for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
            MidiDevice device = MidiSystem.getMidiDevice(info);
            if (!(device instanceof Sequencer) && !(device instanceof Synthesizer) && device.getMaxTransmitters() != 0) {
                ports.add(device);
            }
        }
        return ports;
    }
}
