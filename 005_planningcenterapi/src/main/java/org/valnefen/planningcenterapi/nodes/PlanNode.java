/*
 * Wraps one plan JSON object as an explorer node. The constructor copies seven string keys into
 * fields, shows "dates" as the display name, and passes the same JSON to PlanChildren for the
 * child nodes and to the lookup for actions. When the explorer first needs the property sheet,
 * createSheet calls getPropSheet, which exposes those seven fields as read-write properties by
 * reflection over the getter and setter pairs below. Actions come from one fixed folder path.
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

public class PlanNode extends AbstractNode
{
	/**
	 * Classpath resource path for the icon, shared by every plan node.
	 */
	private static final String PLAN_ICON_PATH = "org/valnefen/planningcenterapi/icons/plan.png";
	/**
	 * Fields other than the seven set in the constructor keep their Java defaults, 0 or null,
	 * until a setter assigns them.
	 */
	private int id;
	private String plan_title;
	private String series_title;
	private int service_type_id;
	private String dates;
	private String series;
	private String updated_at;
	private String created_at;
	private String type;
	private String permissions;
	private ServiceTypeNode service_type;
	private int total_length;
	private String total_length_formatted;
	private String comma_separated_attachment_type_ids;
	private String[] plan_notes;
	private String[] plan_people;
	private String[] items;
	private String[] positions;
	private ServiceTimeNode service_times;
	private String[] rehearsal_times;
	private String[] other_times;
	private String[] attachments;
	private String sort_by;
	private int next_plan_id;
	
	private Sheet sheet;
	
	public PlanNode(JsonNode plan)
	{
		// Passing true makes the child factory run asynchronously, so children are computed off
		// the event thread when the node is first expanded.
		super(Children.create(new PlanChildren(plan), true), Lookups.singleton(plan));
		// textValue gives null when "dates" is not a JSON string, whereas the asText call below
		// gives a text form of any value.
		setDisplayName(plan.get("dates").textValue());
		setIconBaseWithExtension(PLAN_ICON_PATH);
		
		// If a key is missing, get returns null and the chained asText throws, so all seven keys
		// must be present; a JSON null value becomes the string "null".
		this.plan_title = plan.get("plan_title").asText();
		this.series_title = plan.get("series_title").asText();
		this.dates = plan.get("dates").asText();
		this.series = plan.get("series").asText();
		this.updated_at = plan.get("updated_at").asText();
		this.created_at = plan.get("created_at").asText();
		this.type = plan.get("type").asText();
		
	}

	/**
	 * AbstractNode calls this when the sheet is first requested and keeps the result, so the set
	 * of properties is fixed after that.
	 */
	@Override
    protected Sheet createSheet()
	{
		return getPropSheet();
	}
	
	/**
	 * PropertySupport.Reflection finds the accessors by capitalizing the first letter, so
	 * "plan_title" maps to getPlan_title and setPlan_title. A missing accessor throws; the
	 * exception is logged and that property is left out, so one bad name does not stop the rest of
	 * the sheet.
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
	 * Sheet.createDefault already contains the PROPERTIES set, so get does not return null here.
	 */
	private Sheet getPropSheet()
	{
		Sheet retVal = Sheet.createDefault();
		Sheet.Set propSet = retVal.get(Sheet.PROPERTIES);
		
		insertProperty("plan_title", String.class, propSet);
		insertProperty("series_title", String.class, propSet);
		insertProperty("dates", String.class, propSet);
		insertProperty("series", String.class, propSet);
		insertProperty("updated_at", String.class, propSet);
		insertProperty("created_at", String.class, propSet);
		insertProperty("type", String.class, propSet);
		
		return retVal;
	}
	
	/**
	 * The context flag is ignored, so every plan node offers the actions registered under the same
	 * folder.
	 */
	@Override
	public Action[] getActions(boolean context)
	{
		return Utilities.actionsForPath("PlanningCenter/Actions/Plan").toArray(new Action[0]);
	}
	
	public int getId()
	{
		return id;
	}

	/**
	 * Setters only assign the field: the JSON in the lookup and the display name keep their old
	 * values, so calling setDates does not rename the node.
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	public String getPlan_title()
	{
		return plan_title;
	}

	public void setPlan_title(String plan_title)
	{
		this.plan_title = plan_title;
	}

	public String getSeries_title()
	{
		return series_title;
	}

	public void setSeries_title(String series_title)
	{
		this.series_title = series_title;
	}

	public int getService_type_id()
	{
		return service_type_id;
	}

	public void setService_type_id(int service_type_id)
	{
		this.service_type_id = service_type_id;
	}

	public String getDates()
	{
		return dates;
	}

	public void setDates(String dates)
	{
		this.dates = dates;
	}

	public String getSeries()
	{
		return series;
	}

	public void setSeries(String series)
	{
		this.series = series;
	}

	public String getUpdated_at()
	{
		return updated_at;
	}

	public void setUpdated_at(String updated_at)
	{
		this.updated_at = updated_at;
	}

	public String getCreated_at()
	{
		return created_at;
	}

	public void setCreated_at(String created_at)
	{
		this.created_at = created_at;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getPermissions()
	{
		return permissions;
	}

	public void setPermissions(String permissions)
	{
		this.permissions = permissions;
	}

	public ServiceTypeNode getService_type()
	{
		return service_type;
	}

	public void setService_type(ServiceTypeNode service_type)
	{
		this.service_type = service_type;
	}

	public int getTotal_length()
	{
		return total_length;
	}

	public void setTotal_length(int total_length)
	{
		this.total_length = total_length;
	}

	public String getTotal_length_formatted()
	{
		return total_length_formatted;
	}

	public void setTotal_length_formatted(String total_length_formatted)
	{
		this.total_length_formatted = total_length_formatted;
	}

	public String getComma_separated_attachment_type_ids()
	{
		return comma_separated_attachment_type_ids;
	}

	public void setComma_separated_attachment_type_ids(String comma_separated_attachment_type_ids)
	{
		this.comma_separated_attachment_type_ids = comma_separated_attachment_type_ids;
	}

	/**
	 * Arrays are stored and returned by reference, so a caller that changes an element changes
	 * what this node holds.
	 */
	public String[] getPlan_notes()
	{
		return plan_notes;
	}

	public void setPlan_notes(String[] plan_notes)
	{
		this.plan_notes = plan_notes;
	}

	public String[] getPlan_people()
	{
		return plan_people;
	}

	public void setPlan_people(String[] plan_people)
	{
		this.plan_people = plan_people;
	}

	public String[] getItems()
	{
		return items;
	}

	public void setItems(String[] items)
	{
		this.items = items;
	}

	public String[] getPositions()
	{
		return positions;
	}

	public void setPositions(String[] positions)
	{
		this.positions = positions;
	}

	public ServiceTimeNode getService_times()
	{
		return service_times;
	}

	public void setService_times(ServiceTimeNode service_times)
	{
		this.service_times = service_times;
	}

	public String[] getRehearsal_times()
	{
		return rehearsal_times;
	}

	public void setRehearsal_times(String[] rehearsal_times)
	{
		this.rehearsal_times = rehearsal_times;
	}

	public String[] getOther_times()
	{
		return other_times;
	}

	public void setOther_times(String[] other_times)
	{
		this.other_times = other_times;
	}

	public String[] getAttachments()
	{
		return attachments;
	}

	public void setAttachments(String[] attachments)
	{
		this.attachments = attachments;
	}

	public String getSort_by()
	{
		return sort_by;
	}

	public void setSort_by(String sort_by)
	{
		this.sort_by = sort_by;
	}

	public int getNext_plan_id()
	{
		return next_plan_id;
	}

	public void setNext_plan_id(int next_plan_id)
	{
		this.next_plan_id = next_plan_id;
	}
}
