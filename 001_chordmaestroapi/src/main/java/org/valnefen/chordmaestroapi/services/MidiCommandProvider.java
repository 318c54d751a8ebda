package org.valnefen.chordmaestroapi.services;

/**
 * A provider of named commands that a MIDI message can be bound to.
 */
public interface MidiCommandProvider {

    MidiCommandDescriptor[] getMidiCommands();

    void executeMidiCommand(String command);

    /**
     * A command name and the text shown for it.
     */
    class MidiCommandDescriptor {

        private final String command;
        private final String description;

        public MidiCommandDescriptor(String command, String description) {
            this.command = command;
            this.description = description;
        }
    }
}
