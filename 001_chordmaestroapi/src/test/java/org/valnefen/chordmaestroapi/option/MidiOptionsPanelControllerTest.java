/*
 * Types a pedal command into the MIDI options page and applies it, then checks that it is stored
 * in user preferences and that the foot pedal listener turns a matching controller message into
 * the Next Song command.
 */
package org.valnefen.chordmaestroapi.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.sound.midi.ShortMessage;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;
import org.openide.util.Lookup;
import org.valnefen.chordmaestroapi.FootPedalControlListener;

/**
 * A pedal command typed into the MIDI options is matched by the foot pedal listener.
 */
public class MidiOptionsPanelControllerTest {

    @After
    public void removeSettings() throws Exception {
        // Removing the node clears every key stored under this package's preferences, so a command
        // saved here does not reach later runs.
        Preferences.userNodeForPackage(MidiConfigurationPanel.class).removeNode();
    }

    @Test
    public void storedPedalCommandIsMatchedByTheListener() throws Exception {
        MidiOptionsPanelController controller = new MidiOptionsPanelController();
        controller.update();
        List<JTextField> fields = new ArrayList<>();
        for (Component comp : ((Container) controller.getComponent(Lookup.EMPTY)).getComponents()) {
            if (comp instanceof JTextField) {
                fields.add((JTextField) comp);
            }
        }
        // The fields follow COMMAND_KEYS; the first is Next Song.
        fields.get(0).setText("0:176:64:127");
        assertTrue(controller.isChanged());
        controller.applyChanges();
        assertEquals("0:176:64:127", Preferences.userNodeForPackage(MidiConfigurationPanel.class)
                .get(MidiConfigurationProperties.PROP_NEXT_SONG, null));

        List<String> commands = new ArrayList<>();
        FootPedalControlListener pedal = FootPedalControlListener.getInstance();
        pedal.addPropertyChangeListener(e -> commands.add(e.getPropertyName()));
        // The test expects one command from these two messages, so the one with value 0 must not
        // match the stored text.
        pedal.send(new ShortMessage(ShortMessage.CONTROL_CHANGE, 0, 64, 0), -1);
        pedal.send(new ShortMessage(ShortMessage.CONTROL_CHANGE, 0, 64, 127), -1);
        // Waiting for an empty task runs every task posted earlier to the event thread, so
        // notifications delivered there are already in the list.
        EventQueue.invokeAndWait(() -> { });
        assertEquals(List.of(FootPedalControlListener.COMMAND_NEXT_SONG), commands);
    }
}
