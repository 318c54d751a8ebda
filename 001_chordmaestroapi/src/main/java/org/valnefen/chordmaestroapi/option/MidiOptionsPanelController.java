/*
 * Creates one MidiConfigurationPanel on first use and drives it for the options dialog: update
 * loads the panel, applyChanges stores it, and both clear the changed flag. The panel calls
 * changed on each edit, which fires PROP_CHANGED only on the first edit since the last load or
 * store, and fires PROP_VALID on every edit.
 */
package org.valnefen.chordmaestroapi.option;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

/**
 * Options controller of the MIDI page, registered in the layer under OptionsDialog/Advanced.
 */
public final class MidiOptionsPanelController extends OptionsPanelController {

    private MidiConfigurationPanel panel;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Stays true from the first edit until the next update or applyChanges; cancel leaves it as it
     * is.
     */
    private boolean changed;

    @Override
    public void update() {
        getPanel().load();
        changed = false;
    }

    @Override
    public void applyChanges() {
        getPanel().store();
        changed = false;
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
        return changed;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    @Override
    public JComponent getComponent(Lookup masterLookup) {
        return getPanel();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    private MidiConfigurationPanel getPanel() {
        if (panel == null) {
            panel = new MidiConfigurationPanel(this);
        }
        return panel;
    }

    void changed() {
        if (!changed) {
            changed = true;
            pcs.firePropertyChange(OptionsPanelController.PROP_CHANGED, false, true);
        }
        // Null old and new values make PropertyChangeSupport deliver this event every time, rather
        // than dropping it as no change.
        pcs.firePropertyChange(OptionsPanelController.PROP_VALID, null, null);
    }
}
