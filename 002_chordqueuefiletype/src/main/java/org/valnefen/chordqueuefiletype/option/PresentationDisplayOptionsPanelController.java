/*
 * Links the Presentation Display page to the platform's Options window. The panel is built on
 * first use and given this controller, and update and applyChanges have it load or store its
 * values. The panel reports each edit back through changed(), which keeps a dirty flag and
 * notifies the window's listeners.
 */
package org.valnefen.chordqueuefiletype.option;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

/**
 * Options controller of the Presentation Display page in Tools > Options (Miscellaneous).
 */
@OptionsPanelController.SubRegistration(
        displayName = "#AdvancedOption_DisplayName_PresentationDisplay",
        keywords = "#AdvancedOption_Keywords_PresentationDisplay",
        keywordsCategory = "Advanced/PresentationDisplay")
public final class PresentationDisplayOptionsPanelController extends OptionsPanelController {

    private PresentationDisplayPanel panel;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private boolean changed;

    @Override
    public void update() {
        getPanel().load();
        // Clearing the flag after the load means that any change callbacks the panel fires while
        // filling its fields still leave it unchanged.
        changed = false;
    }

    @Override
    public void applyChanges() {
        getPanel().store();
        changed = false;
    }

    @Override
    public void cancel() {
        // nothing is stored until applyChanges; the next update reloads the panel
        changed = false;
    }

    @Override
    public boolean isValid() {
        return getPanel().valid();
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public HelpCtx getHelpCtx() {
        // No help context is given for this page.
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

    private PresentationDisplayPanel getPanel() {
        if (panel == null) {
            panel = new PresentationDisplayPanel(this);
        }
        return panel;
    }

    /**
     * PROP_CHANGED is fired only on the first edit after a load, store or cancel. PROP_VALID is
     * fired on every edit, so the window asks isValid again after each one.
     */
    void changed() {
        if (!changed) {
            changed = true;
            pcs.firePropertyChange(OptionsPanelController.PROP_CHANGED, false, true);
        }
        pcs.firePropertyChange(OptionsPanelController.PROP_VALID, null, null);
    }
}
