/*
 * Tracks unsaved changes to one chord queue data object as a NetBeans savable. Constructing it
 * registers it. Either handleSave, which writes the data, or cancelSave, which asks the data
 * object to reinitialize, then removes it from the data object's content and unregisters it.
 */
package org.valnefen.chordqueuefiletype;

import java.io.IOException;
import java.util.Objects;

import org.netbeans.spi.actions.AbstractSavable;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

public class ChordQueueSavable extends AbstractSavable {
    
    private ChordQueueDataObject dataObject;

    public ChordQueueSavable(ChordQueueDataObject dataObject) {
        this.dataObject = dataObject;
        // Registering at construction puts the savable in the global savable list as soon as it
        // exists.
        this.register();
    }

    @Override
    protected String findDisplayName() {
        return dataObject.getPrimaryFile().getNameExt();
    }

    public void cancelSave() {
        // The data object is reinitialized before the savable is removed, so its content drops the
        // savable only after the discard has been requested.
        dataObject.requestReinitialize();
        dataObject.removeContent(this);
        this.unregister();
    }

    @Override
    public void handleSave() throws IOException {
        // If saveData throws, the removal and unregistering below are skipped and the savable
        // stays registered.
        dataObject.saveData();
        dataObject.removeContent(this);
        this.unregister();
    }

    /**
     * Tells the user that saving the data object's file failed, with the cause's message. The
     * savable stays, so the editor that was closing keeps the file open with its changes.
     */
    static void notifySaveFailed(ChordQueueDataObject dataObject, Exception ex) {
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(String.format("Failed to save file %1$s: %2$s",
                dataObject.getPrimaryFile().getNameExt(), (ex.getCause() != null ? ex.getCause() : ex).getLocalizedMessage()), NotifyDescriptor.ERROR_MESSAGE));
    }

    @Override
    public int hashCode() {
        // Hash and equality depend only on the data object, so two savables for the same data
        // object are equal.
        int hash = 7;
        hash = 43 * hash + Objects.hashCode(this.dataObject);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ChordQueueSavable other = (ChordQueueSavable) obj;
        if (!Objects.equals(this.dataObject, other.dataObject)) {
            return false;
        }
        return true;
    }
}
