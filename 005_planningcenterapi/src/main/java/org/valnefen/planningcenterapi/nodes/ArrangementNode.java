/*
 * Represents one arrangement. The JSON object sits in the lookup, and ArrangementChildren loads
 * the pdf attachments asynchronously, both from the arrangement's keys and from the arrangement
 * itself. The constructor copies timing, meter and chord-chart values into fields. Those fields
 * back a property sheet that createSheet builds on demand, where PropertySupport.Reflection binds
 * each named field to its getter and setter. Edits made in the sheet change only these fields,
 * never the JSON in the lookup. Popup actions come from a layer folder.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import javax.swing.Action;

import org.apache.log4j.Logger;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Utilities;
import org.openide.util.lookup.Lookups;

public class ArrangementNode extends AbstractNode {

    private static final String ARRANGEMENT_ICON_PATH = "org/valnefen/planningcenterapi/icons/arrangement.png";

    private int id;
    private String name;
    private int bpm;
    private int length;
    private String sequence_to_s;
    private String meter;
    private int song_id;
    private int update_by_id;
    private int created_by_id;
    private String updated_at;
    private String created_at;
    private String notes;
    private int minutes;
    private int seconds;
    private String formatted_length;
    private String chord_chart;
    private String[] attachments;
    private String chord_chart_key;
    private String chord_chart_font;
    private int chord_chart_columns;
    private int chord_chart_font_size;
    private SongProperty[] properties;

    private Sheet sheet;

    public ArrangementNode(JsonNode arrangement) {
        super(Children.create(new ArrangementChildren(arrangement), true), Lookups.singleton(arrangement));

        setDisplayName(arrangement.get("name").textValue());
        setIconBaseWithExtension(ARRANGEMENT_ICON_PATH);

        // Every field read below must be present, because get returns null for an absent one and
        // the call on it throws. A JSON null reads as 0 through asInt and as "null" through
        // asText. For example "bpm": 72 gives 72, and "bpm": "72" also gives 72 because asInt
        // parses numeric text.
        bpm = arrangement.get("bpm").asInt();
        length = arrangement.get("length").asInt();
        sequence_to_s = arrangement.get("sequence_to_s").asText();
        meter = arrangement.get("meter").asText();
        updated_at = arrangement.get("updated_at").asText();
        created_at = arrangement.get("created_at").asText();
        notes = arrangement.get("notes").asText();
        minutes = arrangement.get("minutes").asInt();
        seconds = arrangement.get("seconds").asInt();
        formatted_length = arrangement.get("formatted_length").asText();
        chord_chart = arrangement.get("chord_chart").asText();
        chord_chart_key = arrangement.get("chord_chart_key").asText();
        chord_chart_font = arrangement.get("chord_chart_font").asText();
        chord_chart_columns = arrangement.get("chord_chart_columns").asInt();
        chord_chart_font_size = arrangement.get("chord_chart_font_size").asInt();

    }

    /**
     * AbstractNode calls this the first time the sheet is needed and keeps the result. Later field
     * changes therefore show through the getters rather than through a rebuilt sheet.
     */
    @Override
    protected Sheet createSheet() {
        return this.getPropSheet();
    }

    /**
     * Reflection finds the accessors from the field name with its first letter capitalised, so
     * "chord_chart_key" binds getChord_chart_key and setChord_chart_key. When no matching accessor
     * is found the constructor throws. The error is logged and only that property is left out,
     * while the rest are still added.
     */
    private void insertProperty(String fieldName, Class aType, Sheet.Set aPropSet) {
        try {
            aPropSet.put(new PropertySupport.Reflection(this, aType, fieldName));
        } catch (Exception ex) {
            Logger.getLogger(this.getClass()).error(String.format("Failed to create property: %1$s", fieldName), ex);
        }
    }

    private Sheet getPropSheet() {

        // createDefault supplies the standard properties set, which get(Sheet.PROPERTIES) returns
        // so it can be filled.
        Sheet retVal = Sheet.createDefault();
        Sheet.Set propSet = retVal.get(Sheet.PROPERTIES);

        // Each call passes the exact type of its field, int.class for int fields, because the
        // accessor lookup matches on it.
        this.insertProperty("bpm", int.class, propSet);
        this.insertProperty("length", int.class, propSet);
        this.insertProperty("sequence_to_s", String.class, propSet);
        this.insertProperty("meter", String.class, propSet);
        this.insertProperty("notes", String.class, propSet);
        this.insertProperty("minutes", int.class, propSet);
        this.insertProperty("seconds", int.class, propSet);
        this.insertProperty("formatted_length", String.class, propSet);
        this.insertProperty("chord_chart", String.class, propSet);
        this.insertProperty("chord_chart_key", String.class, propSet);
        this.insertProperty("chord_chart_font", String.class, propSet);
        this.insertProperty("chord_chart_columns", int.class, propSet);
        this.insertProperty("chord_chart_font_size", int.class, propSet);

        return retVal;
    }

    /**
     * The menu is whatever actions are registered under this layer folder; the context flag does
     * not alter it.
     */
    @Override
    public Action[] getActions(boolean context) {
        List<? extends Action> retVal = Utilities.actionsForPath("PlanningCenter/Actions/Arrangement");
        return retVal.toArray(new Action[0]);
    }

    /**
     * id, song_id, update_by_id, created_by_id, attachments and properties are neither read from
     * the JSON nor shown in the sheet. They keep 0 or null until their setters are called.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBpm() {
        return bpm;
    }

    /**
     * The sheet calls these setters when a value is edited; they store the value as given, so a
     * negative bpm is accepted.
     */
    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getSequence_to_s() {
        return sequence_to_s;
    }

    public void setSequence_to_s(String sequence_to_s) {
        this.sequence_to_s = sequence_to_s;
    }

    public String getMeter() {
        return meter;
    }

    public void setMeter(String meter) {
        this.meter = meter;
    }

    public int getSong_id() {
        return song_id;
    }

    public void setSong_id(int song_id) {
        this.song_id = song_id;
    }

    public int getUpdate_by_id() {
        return update_by_id;
    }

    public void setUpdate_by_id(int update_by_id) {
        this.update_by_id = update_by_id;
    }

    public int getCreated_by_id() {
        return created_by_id;
    }

    public void setCreated_by_id(int created_by_id) {
        this.created_by_id = created_by_id;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public String getFormatted_length() {
        return formatted_length;
    }

    public void setFormatted_length(String formatted_length) {
        this.formatted_length = formatted_length;
    }

    public String getChord_chart() {
        return chord_chart;
    }

    public void setChord_chart(String chord_chart) {
        this.chord_chart = chord_chart;
    }

    public String[] getAttachments() {
        return attachments;
    }

    public void setAttachments(String[] attachments) {
        this.attachments = attachments;
    }

    public String getChord_chart_key() {
        return chord_chart_key;
    }

    public void setChord_chart_key(String chord_chart_key) {
        this.chord_chart_key = chord_chart_key;
    }

    public String getChord_chart_font() {
        return chord_chart_font;
    }

    public void setChord_chart_font(String chord_chart_font) {
        this.chord_chart_font = chord_chart_font;
    }

    public int getChord_chart_columns() {
        return chord_chart_columns;
    }

    public void setChord_chart_columns(int chord_chart_columns) {
        this.chord_chart_columns = chord_chart_columns;
    }

    public int getChord_chart_font_size() {
        return chord_chart_font_size;
    }

    public void setChord_chart_font_size(int chord_chart_font_size) {
        this.chord_chart_font_size = chord_chart_font_size;
    }

    public SongProperty[] getProperties() {
        return properties;
    }

    /**
     * The array reference is stored as passed in, without a copy.
     */
    public void setProperties(SongProperty[] properties) {
        this.properties = properties;
    }
}
