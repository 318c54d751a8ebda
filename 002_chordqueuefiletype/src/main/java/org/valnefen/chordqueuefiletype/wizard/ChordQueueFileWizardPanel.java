package org.valnefen.chordqueuefiletype.wizard;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;

/**
 * Validates the PDF reference typed into the visual panel and hands it to the iterator under
 * PROP_PDF_URI_REFERENCE.
 */
public class ChordQueueFileWizardPanel implements WizardDescriptor.Panel<WizardDescriptor>, PropertyChangeListener {
    private WizardDescriptor wizard;
    public static final String PROP_PDF_URI_REFERENCE = "org.valnefen.chordqueuefiletype.wizard.PdfURIReference";


    /**
     * The visual component that displays this panel. If you need to access the component from this class, just use
     * getComponent().
     */
    private ChordQueueFileVisualPanel component;

    /**
     * Starts invalid, so Finish stays disabled until the component fires a change whose value
     * parses as a URI.
     */
    private boolean valid = false;
    private URI pdfURI;
    private EventListenerList listeners = new EventListenerList();

    // The visual component is created lazily, only when it is actually needed.
    @Override
    public ChordQueueFileVisualPanel getComponent() {
        if (component == null) {
            component = new ChordQueueFileVisualPanel();
        }
        return component;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        boolean oldState = valid;
        valid = checkValidity();
        // Listeners are notified only when validity actually flips.
        fireChangeEvent(this, oldState, valid);
    }

    @Override
    public HelpCtx getHelp() {
        // Show no Help button for this panel:
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    @Override
    public void readSettings(WizardDescriptor wiz) {
        wizard = wiz;
        // wizard must be assigned before the listener is attached, because validity checks report
        // errors through it.
        getComponent().addPropertyChangeListener(this);
    }

    @Override
    public void storeSettings(WizardDescriptor wiz) {
        // Stops validation while the panel is not shown. The field is checked once more, so a
        // Finish tried again after a failed one stores the reference shown now. The URI stored is
        // the last one that parsed, or null if none did.
        getComponent().removePropertyChangeListener(this);
        checkValidity();
        wiz.putProperty(PROP_PDF_URI_REFERENCE, pdfURI);
    }

    private void fireChangeEvent(Object source, boolean oldState, boolean newState) {
        if (oldState != newState) {
            ChangeEvent ev = new ChangeEvent(source);
            for (ChangeListener listener : listeners.getListeners(ChangeListener.class))
                listener.stateChanged(ev);
        }
    }

    private void setMessage(String message) {
        wizard.getNotificationLineSupport().setErrorMessage(message);
    }

    private boolean checkValidity() {
        boolean validFile = false;

        try {
            // Only URI syntax is checked. A null or malformed value throws and marks the panel
            // invalid; whether the PDF exists is first found out when instantiate opens it.
            URI uri = URI.create(getComponent().getPdfURI());
            setMessage(null);
            validFile = true;
            pdfURI = uri;
        } catch (Exception e) {
            setMessage(Bundle.CTL_ChordQueueFileWizard_InvalidPDFReference());
            Logger.getLogger(getClass()).error(e);
        }

        return validFile;
    }
}
