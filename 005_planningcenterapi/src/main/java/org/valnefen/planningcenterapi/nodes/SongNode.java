/*
 * Wraps one song JSON object as an explorer node whose children are its arrangements, which
 * SongChildren fetches by the song's "id" when the node is first expanded. The constructor copies
 * thirteen keys into fields and shows "title" as the display name. The raw JSON stays in the
 * lookup for the actions registered under the Song folder. createSheet exposes the same thirteen
 * fields as read-write properties, found by reflection over the getter and setter pairs below.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import javax.swing.Action;

import org.apache.log4j.Logger;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Utilities;
import org.openide.util.lookup.Lookups;

public class SongNode extends AbstractNode
{
	private static final String SONG_ICON_PATH = "org/valnefen/planningcenterapi/icons/song.png";
	/**
	 * The arrangement children take the song's id from the JSON, not from this field.
	 */
	private int id;
	private String title;
	private String admin;
	private String author;
	private int ccli_id;
	private String copyright;
	private String created_at;
	private int created_by_id;
	private boolean hidden;
	private String notes;
	private String themes;
	private boolean streamable;
	private String updated_at;
	private int updated_by_id;
	private int last_plan_id;
	/**
	 * attachments and properties are held by reference, and the setters store the caller's array
	 * as it is.
	 */
	private String[] attachments;
	private SongProperty[] properties;
	private Sheet sheet;
	
	public SongNode(JsonNode song)
	{
		// Passing true makes SongChildren run its arrangements fetch in the background on first
		// expansion.
		super(Children.create(new SongChildren(song), true), Lookups.singleton(song));
		setDisplayName(song.get("title").textValue());
		setIconBaseWithExtension(SONG_ICON_PATH);
		
		// All thirteen keys must exist, or the chained call throws. asInt turns a JSON null
		// ccli_id into 0, asBoolean reads hidden as false unless the value counts as true, and
		// asText turns a null notes value into "null".
		this.title = song.get("title").asText();
		this.admin = song.get("admin").asText();
		this.author = song.get("author").asText();
		this.ccli_id = song.get("ccli_id").asInt();
		this.copyright = song.get("copyright").asText();
		this.created_at = song.get("created_at").asText();
		this.created_by_id = song.get("created_by_id").asInt();
		this.hidden = song.get("hidden").asBoolean();
		this.notes = song.get("notes").asText();
		this.themes = song.get("themes").asText();
		this.updated_at = song.get("updated_at").asText();
		this.updated_by_id = song.get("updated_by_id").asInt();
		this.last_plan_id = song.get("last_plan_id").asInt();
	}

	/**
	 * AbstractNode calls this when the sheet is first requested and then keeps the sheet, so the
	 * list of properties is fixed after that.
	 */
	@Override
    protected Sheet createSheet()
	{
		return getPropSheet();
	}
	
	/**
	 * The class passed must be the getter's type, for example int.class for "ccli_id", and
	 * boolean.class for "hidden", whose getter is isHidden. If an accessor cannot be found, the
	 * exception is logged under this class's logger and that property is left out.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void insertProperty(String fieldName, Class type, Sheet.Set propSet)
	{
		try
		{
			propSet.put(new PropertySupport.Reflection(this, type, fieldName));
		}
		catch(Exception e)
		{
			Logger.getLogger(this.getClass()).error(String.format("Failed to create property: %1$s", fieldName), e);
		}
	}
	
	/**
	 * streamable has accessors but is not listed here, so it does not appear in the sheet.
	 */
	private Sheet getPropSheet()
	{
		Sheet retVal = Sheet.createDefault();
		Sheet.Set propSet = retVal.get(Sheet.PROPERTIES);
		
		insertProperty("title", String.class, propSet);
		insertProperty("admin", String.class, propSet);
		insertProperty("author", String.class, propSet);
		insertProperty("ccli_id", int.class, propSet);
		insertProperty("copyright", String.class, propSet);
		insertProperty("created_at", String.class, propSet);
		insertProperty("created_by_id", int.class, propSet);
		insertProperty("hidden", boolean.class, propSet);
		insertProperty("notes", String.class, propSet);
		insertProperty("themes", String.class, propSet);
		insertProperty("updated_at", String.class, propSet);
		insertProperty("updated_by_id", int.class, propSet);
		insertProperty("last_plan_id", int.class, propSet);
		
		return retVal;
	}
	
	/**
	 * context is ignored; both cases get the same action list.
	 */
	@Override
	public Action[] getActions(boolean context)
	{
		return Utilities.actionsForPath("PlanningCenter/Actions/Song").toArray(new Action[0]);
	}
	
	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Setters only change the field: the JSON in the lookup and the display name keep their old
	 * values, so setTitle does not rename the node.
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getAdmin()
	{
		return admin;
	}

	public void setAdmin(String admin)
	{
		this.admin = admin;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public int getCcli_id()
	{
		return ccli_id;
	}

	public void setCcli_id(int ccli_id)
	{
		this.ccli_id = ccli_id;
	}

	public String getCopyright()
	{
		return copyright;
	}

	public void setCopyright(String copyright)
	{
		this.copyright = copyright;
	}

	public String getCreated_at()
	{
		return created_at;
	}

	public void setCreated_at(String created_at)
	{
		this.created_at = created_at;
	}

	public int getCreated_by_id()
	{
		return created_by_id;
	}

	public void setCreated_by_id(int created_by_id)
	{
		this.created_by_id = created_by_id;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	public String getThemes()
	{
		return themes;
	}

	public void setThemes(String themes)
	{
		this.themes = themes;
	}

	public boolean isStreamable()
	{
		return streamable;
	}

	public void setStreamable(boolean streamable)
	{
		this.streamable = streamable;
	}

	public String getUpdated_at()
	{
		return updated_at;
	}

	public void setUpdated_at(String updated_at)
	{
		this.updated_at = updated_at;
	}

	public int getUpdated_by_id()
	{
		return updated_by_id;
	}

	public void setUpdated_by_id(int updated_by_id)
	{
		this.updated_by_id = updated_by_id;
	}

	public int getLast_plan_id()
	{
		return last_plan_id;
	}

	public void setLast_plan_id(int last_plan_id)
	{
		this.last_plan_id = last_plan_id;
	}

	public String[] getAttachments()
	{
		return attachments;
	}

	public void setAttachments(String[] attachments)
	{
		this.attachments = attachments;
	}

	public SongProperty[] getProperties()
	{
		return properties;
	}

	public void setProperties(SongProperty[] properties)
	{
		this.properties = properties;
	}
	
}
