/*
 * Presents one arrangement key in the node tree. The JSON object goes into the node's lookup, and
 * its pdf attachments load as children through ArrangementKeyChildren. The constructor copies
 * selected values into plain fields for the getters. The display name comes from the message
 * bundle, and the popup actions come from the layer folder read in getActions.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Sheet;
import org.openide.util.Utilities;
import org.openide.util.lookup.Lookups;

public class ArrangementKeyNode extends AbstractNode {

    private static final String KEY_ICON_PATH = "org/valnefen/planningcenterapi/icons/key.png";

    private int id;
    private String starting;
    private String ending;
    private String name;
    private int arrangement_id;
    private String created_at;
    private String updated_at;
    private String[] attachments;
    private String transposed_chord_chart;

    private Sheet sheet;

    public ArrangementKeyNode(JsonNode arrangementKey) {
        // The true flag makes Children.create compute the child keys on a background thread, so
        // expanding the node does not wait for them.
        super(Children.create(new ArrangementKeyChildren(arrangementKey), true), Lookups.singleton(arrangementKey));

        // A non-empty ending selects the two-key label: for starting "G" and ending "A" both
        // values fill the EndingKey message. An ending that is null, absent or "" falls back to
        // the label with "G" alone.
        if (arrangementKey.hasNonNull("ending") && !arrangementKey.get("ending").textValue().isEmpty()) {
            setDisplayName(Bundle.LBL_ArrangmentKeyNode_EndingKey_DisplayName(arrangementKey.get("starting").textValue(), arrangementKey.get("ending").textValue()));
        } else {
            setDisplayName(Bundle.LBL_ArrangmentKeyNode_DisplayName(arrangementKey.get("starting").textValue()));
        }

        setIconBaseWithExtension(KEY_ICON_PATH);

        // Each field must be present: get returns null for an absent field and asText on it
        // throws, while a JSON null gives the text "null" (a null ending stays null).
        this.id = arrangementKey.get("id").asInt();
        this.arrangement_id = arrangementKey.get("arrangement_id").asInt();
        this.starting = arrangementKey.get("starting").asText();
        this.ending = arrangementKey.get("ending").textValue();
        this.name = arrangementKey.get("name").asText();
        this.created_at = arrangementKey.get("created_at").asText();
        this.updated_at = arrangementKey.get("updated_at").asText();
        this.transposed_chord_chart = arrangementKey.get("transposed_chord_chart").asText();
    }

    private Sheet getPropSheet() {
        return null;
    }

    public int getId() {
        return id;
    }

    public String getStarting() {
        return starting;
    }

    public String getEnding() {
        return ending;
    }

    public String getName() {
        return name;
    }

    public int getArrangement_id() {
        return arrangement_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String[] getAttachments() {
        return attachments;
    }

    public String getTransposed_chord_chart() {
        return transposed_chord_chart;
    }

    @Override
    public Action[] getActions(boolean context) {
        // Whatever actions are registered under this folder make up the popup menu; the context
        // flag does not change the result.
        List<? extends Action> retVal = Utilities.actionsForPath("PlanningCenter/Actions/ArrangementKey");
        return retVal.toArray(new Action[0]);
    }
}
