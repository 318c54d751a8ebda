/*
 * Represents an organization at the top of the tree. Its JSON goes into the lookup,
 * OrganizationChildren adds the plans and songs folders under it, and only name and owner_name are
 * copied into fields. A property sheet built on demand exposes those two fields through their
 * getters and setters. Popup actions come from a layer folder.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import javax.swing.Action;

import org.apache.log4j.Logger;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Utilities;
import org.openide.util.lookup.Lookups;

public class OrganizationNode extends AbstractNode {

    private static final String CHURCH_ICON_PATH = "org/valnefen/planningcenterapi/icons/church.png";

    private int id;
    private String name;
    private String owner_name;
    private boolean music_stand_enabled;
    private boolean projector_enabled;
    private boolean ccli_connected;
    private int secret;

    private Sheet sheet;

    public OrganizationNode(JsonNode organization) {
        // OrganizationChildren reads the organization JSON through this node's lookup, so the
        // singleton has to be set here.
        super(new OrganizationChildren(), Lookups.singleton(organization));

        setDisplayName(organization.get("name").textValue());
        setIconBaseWithExtension(CHURCH_ICON_PATH);

        // Both fields must exist in the JSON: an absent one makes get return null and the
        // constructor throw, while a JSON null becomes the text "null".
        this.name = organization.get("name").asText();
        this.owner_name = organization.get("owner_name").asText();
    }

    protected Sheet createSheet() {
        return this.getPropSheet();
    }

    /**
     * A field without a matching public accessor makes Reflection throw. The error is logged and
     * the property is simply left out of the sheet.
     */
    private void insertProperty(String fieldName, Class aType, Sheet.Set aPropSet) {
        try {
            aPropSet.put(new PropertySupport.Reflection(this, aType, fieldName));
        } catch (Exception ex) {
            Logger.getLogger(this.getClass()).error(String.format("Failed to create property: %1$s", fieldName), ex);
        }
    }

    private Sheet getPropSheet() {

        Sheet retVal = Sheet.createDefault();
        Sheet.Set propSet = retVal.get(Sheet.PROPERTIES);

        this.insertProperty("name", String.class, propSet);
        this.insertProperty("owner_name", String.class, propSet);
        return retVal;
    }

    @Override
    public Action[] getActions(boolean context) {
        List<? extends Action> retVal = Utilities.actionsForPath("PlanningCenter/Actions/Organization");
        return retVal.toArray(new Action[0]);
    }

    /**
     * id, the three flags and secret are never read from the JSON here, so they hold 0 or false
     * until their setters run.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner_name() {
        return owner_name;
    }

    public void setOwner_name(String owner_name) {
        this.owner_name = owner_name;
    }

    public boolean isMusic_stand_enabled() {
        return music_stand_enabled;
    }

    public void setMusic_stand_enabled(boolean music_stand_enabled) {
        this.music_stand_enabled = music_stand_enabled;
    }

    public boolean isProjector_enabled() {
        return projector_enabled;
    }

    public void setProjector_enabled(boolean projector_enabled) {
        this.projector_enabled = projector_enabled;
    }

    public boolean isCcli_connected() {
        return ccli_connected;
    }

    public void setCcli_connected(boolean ccli_connected) {
        this.ccli_connected = ccli_connected;
    }

    public int getSecret() {
        return secret;
    }

    public void setSecret(int secret) {
        this.secret = secret;
    }
}
