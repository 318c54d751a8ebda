/*
 * Stands for the unsaved changes of one set list: it registers itself when built, and saving or
 * cancelling both take it out of the data object's content and unregister it, so a set list has at
 * most one pending savable in its lookup.
 */
package org.valnefen.setlistfiletype;

import java.io.IOException;
import java.util.Objects;

import org.netbeans.spi.actions.AbstractSavable;

public class SetListSavable extends AbstractSavable {

    private SetListDataObject dataObject;

    public SetListSavable(SetListDataObject dataObject) {
        this.dataObject = dataObject;
        this.register();
    }

    @Override
    protected String findDisplayName() {
        return dataObject.getPrimaryFile().getNameExt();
    }

    public void cancelSave() {
        dataObject.requestReinitialize();
        dataObject.removeContent(this);
        this.unregister();
    }

    @Override
    public void handleSave() throws IOException {
        // If saveData throws, the two lines below are skipped, so the savable stays in the lookup
        // and registered and the data object stays modified.
        dataObject.saveData();
        dataObject.removeContent(this);
        this.unregister();
    }

    @Override
    public int hashCode() {
        return 43 * 7 + Objects.hashCode(this.dataObject);
    }

    @Override
    public boolean equals(Object obj) {
        // Two savables are equal when they serve the same data object, matching hashCode.
        return obj instanceof SetListSavable && Objects.equals(this.dataObject, ((SetListSavable) obj).dataObject);
    }
}
