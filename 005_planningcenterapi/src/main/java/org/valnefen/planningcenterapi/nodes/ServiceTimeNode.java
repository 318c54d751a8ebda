/*
 * Wraps one service-time JSON object as a leaf node. The constructor copies eighteen keys into
 * read-only fields and uses "name" as the display name. The raw JSON stays in the lookup, and
 * actions come from one fixed folder path.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Sheet;
import org.openide.util.Utilities;
import org.openide.util.lookup.Lookups;

public class ServiceTimeNode extends AbstractNode
{
	private int id;
	private int ministry_id;
	private String starts_at;
	private String ends_at;
	private String updated_at;
	private String created_at;
	private int plan_id;
	private boolean plan_visible;
	private String created_by_id;
	private String updated_by_id;
	private boolean print;
	private boolean recorded;
	private String name;
	private String time_type;
	private String actual_start;
	private String actual_end;
	private String[] excluded_categories;
	private String type_to_s;
	private String starts_at_unformatted;
	
	private Sheet sheet;
	
	public ServiceTimeNode(JsonNode serviceTime)
	{
		// Children.LEAF gives the node no children, so the explorer offers nothing to expand.
		super(Children.LEAF, Lookups.singleton(serviceTime));
		setDisplayName(serviceTime.get("name").textValue());
		
		// Every key read here must exist, or the chained call throws. asInt gives 0 for a value it
		// cannot convert, and asBoolean gives false unless the value counts as true. asText turns
		// a JSON null into the text "null", so a null actual_end field is stored as that
		// four-letter string.
		this.id = serviceTime.get("id").asInt();
		this.ministry_id = serviceTime.get("ministry_id").asInt();
		this.plan_id = serviceTime.get("plan_id").asInt();
		this.starts_at = serviceTime.get("starts_at").asText();
		this.ends_at = serviceTime.get("ends_at").asText();
		this.updated_at = serviceTime.get("updated_at").asText();
		this.created_at = serviceTime.get("created_at").asText();
		this.plan_visible = serviceTime.get("plan_visible").asBoolean();
		// created_by_id and updated_by_id are kept as text, unlike the numeric ids above.
		this.created_by_id = serviceTime.get("created_by_id").asText();
		this.updated_by_id = serviceTime.get("updated_by_id").asText();
		this.print = serviceTime.get("print").asBoolean();
		this.recorded = serviceTime.get("recorded").asBoolean();
		this.name = serviceTime.get("name").asText();
		this.time_type = serviceTime.get("time_type").asText();
		this.actual_start = serviceTime.get("actual_start").asText();
		this.actual_end = serviceTime.get("actual_end").asText();
		this.type_to_s = serviceTime.get("type_to_s").asText();
		this.starts_at_unformatted = serviceTime.get("starts_at_unformatted").asText();
	}
	
	Sheet getPropSheet()
	{
		return null;
	}
	
	/**
	 * Only getters are declared, so field values stay as the constructor set them.
	 */
	public int getId()
	{
		return id;
	}
	public int getMinistry_id()
	{
		return ministry_id;
	}
	public String getStarts_at()
	{
		return starts_at;
	}
	public String getEnds_at()
	{
		return ends_at;
	}
	public String getUpdated_at()
	{
		return updated_at;
	}
	public String getCreated_at()
	{
		return created_at;
	}
	public int getPlan_id()
	{
		return plan_id;
	}
	public boolean isPlan_visible()
	{
		return plan_visible;
	}
	public String getCreated_by_id()
	{
		return created_by_id;
	}
	public String getUpdated_by_id()
	{
		return updated_by_id;
	}
	public boolean isPrint()
	{
		return print;
	}
	public boolean isRecorded()
	{
		return recorded;
	}
	public String getName()
	{
		return name;
	}
	public String getTime_type()
	{
		return time_type;
	}
	public String getActual_start()
	{
		return actual_start;
	}
	public String getActual_end()
	{
		return actual_end;
	}
	public String[] getExcluded_categories()
	{
		return excluded_categories;
	}
	public String getType_to_s()
	{
		return type_to_s;
	}
	public String getStarts_at_unformatted()
	{
		return starts_at_unformatted;
	}

	/**
	 * context is ignored; both cases get the same registered actions.
	 */
	@Override
	public Action[] getActions(boolean context)
	{
		return Utilities.actionsForPath("PlanningCenter/Actions/ServiceTime").toArray(new Action[0]);
	}
	
}
