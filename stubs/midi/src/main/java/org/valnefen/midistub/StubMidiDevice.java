// Stand-in: the common part of the stand-in MIDI ports. An input-only device (it has transmitters
// and no receivers) that hands each message it makes to the receivers of its open transmitters.
package org.valnefen.midistub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;

abstract class StubMidiDevice implements MidiDevice {

    private final MidiDevice.Info info;

    private final List<Transmitter> transmitters = new CopyOnWriteArrayList<>();

    private volatile boolean open;

    private long openedAt;

    StubMidiDevice(String name, String description) {
        info = new MidiDevice.Info(name, "ChordMaestro stand-in", description, "1.0") {
        };
    }

    /** Starts the device's work; called by open. */
    protected abstract void start() throws MidiUnavailableException;

    /** Stops the device's work; called by close. */
    protected abstract void stop();

    @Override
    public MidiDevice.Info getDeviceInfo() {
        return info;
    }

    @Override
    public synchronized void open() throws MidiUnavailableException {
        if (!open) {
            openedAt = System.nanoTime();
            start();
            open = true;
        }
    }

    @Override
    public synchronized void close() {
        if (open) {
            open = false;
            stop();
            for (Transmitter t : transmitters) {
                t.close();
            }
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public long getMicrosecondPosition() {
        return open ? (System.nanoTime() - openedAt) / 1000 : -1;
    }

    @Override
    public int getMaxReceivers() {
        return 0;
    }

    @Override
    public int getMaxTransmitters() {
        return -1;
    }

    @Override
    public Receiver getReceiver() throws MidiUnavailableException {
        throw new MidiUnavailableException(info.getName() + " has no receivers");
    }

    @Override
    public List<Receiver> getReceivers() {
        return new ArrayList<>();
    }

    @Override
    public Transmitter getTransmitter() {
        Transmitter t = new Transmitter() {
            private volatile Receiver receiver;

            @Override
            public void setReceiver(Receiver receiver) {
                this.receiver = receiver;
            }

            @Override
            public Receiver getReceiver() {
                return receiver;
            }

            @Override
            public void close() {
                transmitters.remove(this);
            }
        };
        transmitters.add(t);
        transmitterAdded();
        return t;
    }

    /** Called when the program takes a transmitter; nothing by default. */
    protected void transmitterAdded() {
    }

    @Override
    public List<Transmitter> getTransmitters() {
        return new ArrayList<>(transmitters);
    }

    /** Sends the message to the receiver of every transmitter, while the device is open. */
    protected void broadcast(MidiMessage message) {
        if (!open) {
            return;
        }
        long timeStamp = getMicrosecondPosition();
        for (Transmitter t : transmitters) {
            Receiver r = t.getReceiver();
            if (r != null) {
                r.send(message, timeStamp);
            }
        }
    }
}
