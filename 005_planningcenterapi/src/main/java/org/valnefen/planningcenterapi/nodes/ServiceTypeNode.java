/*
 * Wraps one service-type JSON object as an explorer node whose children are its plans. The plans
 * are not in this JSON: ServiceTypePlansChildren fetches them by the object's "id" when the node
 * is first expanded, and makes a PlanNode from each. The constructor copies six keys into
 * read-only fields. The raw JSON stays in the lookup for the actions registered under the
 * ServiceType folder.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Sheet;
import org.openide.util.Utilities;
import org.openide.util.lookup.Lookups;

public class ServiceTypeNode extends AbstractNode
{
	/**
	 * This is the same icon resource that ServiceTypeFolderNode uses, so folders and service types
	 * look alike in the tree.
	 */
	private static final String SERVICE_TYPE_ICON_PATH = "org/valnefen/planningcenterapi/icons/service_type.png";
	
	private long id;
	private String name;
	private int parent_id;
	private String type;
	private String container;
	private String container_id;
	private int sequence;
	private boolean attachment_types_enabled;
	
	private Sheet sheet;
	
	public ServiceTypeNode(JsonNode serviceType)
	{
		// Passing true runs the plans fetch on a background thread, so expanding the node does not
		// block the event thread.
		super(Children.create(new ServiceTypePlansChildren(serviceType), true), Lookups.singleton(serviceType));
		setDisplayName(serviceType.get("name").textValue());
		setIconBaseWithExtension(SERVICE_TYPE_ICON_PATH);
		
		// All six keys read here must be present. "attachment_types_enabled" reads as false
		// unless asBoolean counts the value as true.
		this.id = serviceType.get("id").asLong();
		this.name = serviceType.get("name").asText();
		this.type = serviceType.get("type").asText();
		this.container = serviceType.get("container").asText();
		this.container_id = serviceType.get("container_id").asText();
		this.attachment_types_enabled = serviceType.get("attachment_types_enabled").asBoolean();
	}
	
	private Sheet getPropSheet()
	{
		return null;
	}
	
	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public int getParent_id()
	{
		return parent_id;
	}

	public String getType()
	{
		return type;
	}

	public String getContainer()
	{
		return container;
	}

	public String getContainer_id()
	{
		return container_id;
	}

	public int getSequence()
	{
		return sequence;
	}

	public boolean isAttachment_types_enabled()
	{
		return attachment_types_enabled;
	}
	
	@Override
	public Action[] getActions(boolean context)
	{
		return Utilities.actionsForPath("PlanningCenter/Actions/ServiceType").toArray(new Action[0]);
	}
	
}
