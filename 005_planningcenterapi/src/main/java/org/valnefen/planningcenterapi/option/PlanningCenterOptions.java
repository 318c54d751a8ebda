/*
 * Provides an options panel under Advanced with two text settings, an email and a password, kept
 * in this package's user Preferences node. getComponent builds the panel lazily. update loads both
 * stored values into it, isChanged compares the fields with the stored values, and applyChanges
 * writes them back. cancel does nothing, because the fields are reloaded from preferences on the
 * next update.
 */
package org.valnefen.planningcenterapi.option;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.awt.Mnemonics;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * The Planning Center options panel: the email and password the navigator fills into the login
 * page. They are stored in this package's preferences node, where the navigator reads them.
 */
@OptionsPanelController.SubRegistration(location = "Advanced",
        displayName = "#AdvancedOption_DisplayName_PlanningCenter",
        keywords = "#AdvancedOption_Keywords_PlanningCenter",
        keywordsCategory = "Advanced/PlanningCenter")
public final class PlanningCenterOptions extends OptionsPanelController {

    /**
     * Preference keys for the two values; either one reads as an empty string when it is absent.
     */
    public static final String PROP_EMAIL = "org.valnefen.planningcenterapi.option.Email";
    public static final String PROP_PASSWORD = "org.valnefen.planningcenterapi.option.Password";

    /**
     * Listeners can register here, but no property change is ever fired.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private JPanel panel;
    private JTextField txtEmail;
    private JPasswordField txtPassword;

    /**
     * Looked up on every call rather than cached; the node belongs to this class's package.
     */
    private static Preferences prefs() {
        return Preferences.userNodeForPackage(PlanningCenterOptions.class);
    }

    @Override
    public void update() {
        // Builds the panel first if update comes before getComponent, so neither field is null
        // below.
        getComponent(null);
        txtEmail.setText(prefs().get(PROP_EMAIL, ""));
        txtPassword.setText(prefs().get(PROP_PASSWORD, ""));
    }

    @Override
    public void applyChanges() {
        prefs().put(PROP_EMAIL, txtEmail.getText());
        // getPassword returns a char array, which is turned into a String for storage.
        prefs().put(PROP_PASSWORD, new String(txtPassword.getPassword()));
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isChanged() {
        // False while no panel exists, since there are then no edited values. Otherwise true if
        // either field differs from its stored value, with a missing key counting as empty.
        return panel != null && (!txtEmail.getText().equals(prefs().get(PROP_EMAIL, ""))
                || !new String(txtPassword.getPassword()).equals(prefs().get(PROP_PASSWORD, "")));
    }

    /**
     * Synchronized so that two callers, including update's own call, cannot both build a panel.
     */
    @Override
    public synchronized JComponent getComponent(Lookup masterLookup) {
        if (panel == null) {
            panel = new JPanel(new GridBagLayout());
            txtEmail = new JTextField(30);
            txtPassword = new JPasswordField(30);
            addRow(0, "PlanningCenterOptions.lblEmail.text", txtEmail);
            addRow(1, "PlanningCenterOptions.lblPassword.text", txtPassword);
            // An empty label in row 2 with weight 1 in both directions takes the spare space,
            // which keeps the two rows at the top.
            GridBagConstraints filler = new GridBagConstraints();
            filler.gridy = 2;
            filler.weightx = 1;
            filler.weighty = 1;
            panel.add(new JLabel(), filler);
        }
        return panel;
    }

    private void addRow(int row, String labelKey, JComponent field) {
        JLabel label = new JLabel();
        // Mnemonics reads a mnemonic marker in the bundle text, and setLabelFor lets that mnemonic
        // move focus to the field.
        Mnemonics.setLocalizedText(label, NbBundle.getMessage(PlanningCenterOptions.class, labelKey));
        label.setLabelFor(field);
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 4, 4, 4);
        panel.add(label, c);
        // The same constraints object is reused for the field, placed in column 1, stretched
        // horizontally and given all extra width.
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        panel.add(field, c);
    }

    @Override
    public HelpCtx getHelpCtx() {
        // Null means the panel has no help topic.
        return null;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
}
