/*
 * Builds the MIDI options form as a two-column grid of labels and inputs, and moves its values
 * between the widgets and the package's preference node. The controller creates the panel once,
 * calls load to fill it from the stored values and the ports MidiProviderService finds now, and
 * calls store to write it back. Every edit in a port combo or a command field reports to the
 * controller's changed method. Command rows follow COMMAND_KEYS order.
 */
package org.valnefen.chordmaestroapi.option;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.sound.midi.MidiDevice;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;
import org.valnefen.chordmaestroapi.services.MidiProviderService;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * The MIDI page of the options: the port that sends MIDI time code (sync source), the port of the
 * foot pedal (control source), and the message that triggers each pedal command. Settings are kept
 * in Preferences.userNodeForPackage of this package, where the transport actions and
 * FootPedalControlListener read them.
 */
public final class MidiConfigurationPanel extends JPanel {

    private final MidiOptionsPanelController controller;
    private final JComboBox<String> cboSyncSource = new JComboBox<>();
    private final JComboBox<String> cboControlSource = new JComboBox<>();
    /**
     * Maps each command preference key to its field; the LinkedHashMap keeps insertion order,
     * which both load and store walk.
     */
    private final Map<String, JTextField> commandFields = new LinkedHashMap<>();

    MidiConfigurationPanel(MidiOptionsPanelController controller) {
        super(new GridBagLayout());
        this.controller = controller;

        // One listener is shared by all command fields, so any insertion, removal or attribute
        // change in any of them marks the page changed.
        DocumentListener docListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                controller.changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                controller.changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                controller.changed();
            }
        };

        // Rows 0 and 1 hold the two port combos, command rows start at 2, and the filler takes the
        // first row after them.
        int row = 0;
        addRow(row++, "MidiConfigurationPanel.lblSyncSource.text", cboSyncSource);
        addRow(row++, "MidiConfigurationPanel.lblControlSource.text", cboControlSource);
        for (String key : MidiConfigurationProperties.COMMAND_KEYS) {
            JTextField field = new JTextField(12);
            field.setToolTipText(NbBundle.getMessage(MidiConfigurationPanel.class, "MidiConfigurationPanel.command.toolTipText"));
            field.getDocument().addDocumentListener(docListener);
            commandFields.put(key, field);
            // The label key is the text after the preference key's last dot; for example,
            // PROP_NEXT_SONG gives MidiConfigurationPanel.NextSong.text.
            addRow(row++, "MidiConfigurationPanel." + key.substring(key.lastIndexOf('.') + 1) + ".text", field);
        }
        // Takes the space left below the rows, so they stay at the top.
        GridBagConstraints filler = new GridBagConstraints();
        filler.gridy = row;
        filler.weighty = 1;
        add(new JLabel(), filler);

        // Item events arrive for both deselection and selection, so one pick can call changed
        // twice; the controller reports PROP_CHANGED only once.
        cboSyncSource.addItemListener(e -> controller.changed());
        cboControlSource.addItemListener(e -> controller.changed());
    }

    /**
     * The label goes in column 0 and the field in column 1 of the given row; only the field column
     * gets horizontal weight and fill, so extra width widens the inputs.
     */
    private void addRow(int row, String labelKey, java.awt.Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 8, 4, 8);
        add(new JLabel(NbBundle.getMessage(MidiConfigurationPanel.class, labelKey)), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(field, c);
    }

    /**
     * The node is looked up on each call rather than cached.
     */
    private static Preferences prefs() {
        return Preferences.userNodeForPackage(MidiConfigurationPanel.class);
    }

    /**
     * Fills a port list: no port first, then the ports found now, then the stored port if it is
     * not among them, so storing again keeps it.
     */
    private static void fillPorts(JComboBox<String> combo, Iterable<String> portNames, String selected) {
        // Entry 0 is the empty string, which is the value stored for no port and the default when
        // nothing is stored.
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        model.addElement("");
        for (String name : portNames) {
            // A port name reported by more than one device is listed once.
            if (model.getIndexOf(name) < 0) {
                model.addElement(name);
            }
        }
        // For example, a stored "X" with only "A" found gives "", "A", "X" with "X" selected; a
        // stored empty string is already at index 0 and is not added again.
        if (model.getIndexOf(selected) < 0) {
            model.addElement(selected);
        }
        model.setSelectedItem(selected);
        combo.setModel(model);
    }

    void load() {
        java.util.List<String> portNames = new java.util.ArrayList<>();
        // With no registered service, or a failure while listing, portNames stays empty, so the
        // combos offer only no port and the stored port.
        MidiProviderService service = Lookup.getDefault().lookup(MidiProviderService.class);
        if (service != null) {
            try {
                for (MidiDevice device : service.getMidiPorts()) {
                    portNames.add(device.getDeviceInfo().getName());
                }
            } catch (Exception e) {
                Logger.getLogger(getClass()).error("Could not list the MIDI ports", e);
            }
        }
        // Both combos get the same names but separate models from fillPorts, so their selections
        // stay independent.
        fillPorts(cboSyncSource, portNames, prefs().get(MidiConfigurationProperties.PROP_SYNC_SOURCE, ""));
        fillPorts(cboControlSource, portNames, prefs().get(MidiConfigurationProperties.PROP_CONTROL_SOURCE, ""));
        for (Map.Entry<String, JTextField> entry : commandFields.entrySet()) {
            entry.getValue().setText(prefs().get(entry.getKey(), ""));
        }
    }

    /**
     * An empty command field removes its key, which leaves that command unmapped.
     */
    void store() {
        // The empty entry stores an empty string rather than removing the key.
        prefs().put(MidiConfigurationProperties.PROP_SYNC_SOURCE, (String) cboSyncSource.getSelectedItem());
        prefs().put(MidiConfigurationProperties.PROP_CONTROL_SOURCE, (String) cboControlSource.getSelectedItem());
        for (Map.Entry<String, JTextField> entry : commandFields.entrySet()) {
            // The text is trimmed before it is stored, so surrounding blanks are dropped and a
            // field of only blanks counts as empty.
            String text = entry.getValue().getText().trim();
            if (text.isEmpty()) {
                prefs().remove(entry.getKey());
            } else {
                prefs().put(entry.getKey(), text);
            }
        }
    }
}
