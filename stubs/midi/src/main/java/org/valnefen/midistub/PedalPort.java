// Stand-in: a MIDI foot pedal. While open it listens on a loopback TCP port (system property
// midistub.pedalPort, default 7777); each line "channel:command:data1:data2" it reads is sent as
// that ShortMessage, the form the program's foot pedal mappings are written in.
package org.valnefen.midistub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.ShortMessage;

class PedalPort extends StubMidiDevice {

    static final String NAME = "MidiStub Foot Pedal";

    static final String PORT_PROPERTY = "midistub.pedalPort";

    static final int DEFAULT_PORT = 7777;

    private ServerSocket server;

    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    PedalPort() {
        super(NAME, "Sends the short messages written as channel:command:data1:data2 lines to 127.0.0.1:"
                + Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
    }

    @Override
    protected void start() throws MidiUnavailableException {
        int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        try {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            MidiUnavailableException mue = new MidiUnavailableException(NAME + ": cannot listen on port " + port);
            mue.initCause(e);
            throw mue;
        }
        ServerSocket s = server;
        daemon(() -> accept(s), NAME + " " + port);
    }

    @Override
    protected void stop() {
        close(server);
        for (Socket client : clients) {
            close(client);
        }
        server = null;
    }

    private void accept(ServerSocket s) {
        try {
            while (true) {
                Socket client = s.accept();
                clients.add(client);
                daemon(() -> read(client), NAME + " client");
            }
        } catch (IOException e) {
            // closed by stop
        }
    }

    private void read(Socket client) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isBlank()) {
                    send(line.trim());
                }
            }
        } catch (IOException e) {
            // client gone or closed by stop
        } finally {
            clients.remove(client);
            close(client);
        }
    }

    private void send(String line) {
        String[] parts = line.split(":");
        try {
            if (parts.length != 4) {
                throw new InvalidMidiDataException("expected channel:command:data1:data2");
            }
            broadcast(new ShortMessage(Integer.parseInt(parts[1]), Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
        } catch (InvalidMidiDataException | NumberFormatException e) {
            System.err.println(NAME + ": ignored line \"" + line + "\": " + e.getMessage());
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // nothing to do
        }
    }
}
