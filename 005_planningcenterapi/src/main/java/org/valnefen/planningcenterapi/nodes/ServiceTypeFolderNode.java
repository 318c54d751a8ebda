/*
 * Wraps one service-type folder JSON object as an explorer node whose children come from
 * FolderChildren. The constructor reads "name", "type" and "container" and sets the service-type
 * icon. It keeps the raw JSON in the lookup for the actions registered under the folder path.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Sheet;
import org.openide.util.Utilities;
import org.openide.util.lookup.Lookups;

public class ServiceTypeFolderNode extends AbstractNode
{
	private static final String SERVICE_TYPE_ICON_PATH = "org/valnefen/planningcenterapi/icons/service_type.png";
	
	private String id;
	private String name;
	private int parent_id;
	private String type;
	private String container;
	private String container_id;
	private List<ServiceTypeNode> service_types;
	private List<ServiceTypeFolderNode> service_type_folders;

	private Sheet sheet;
	
	public ServiceTypeFolderNode(JsonNode serviceType)
	{
		super(new FolderChildren(), Lookups.singleton(serviceType));
		setDisplayName(serviceType.get("name").textValue());
		setIconBaseWithExtension(SERVICE_TYPE_ICON_PATH);
		
		// "name", "type" and "container" must all be present, or the chained asText call throws.
		this.name = serviceType.get("name").asText();
		this.type = serviceType.get("type").asText();
		this.container = serviceType.get("container").asText();
	}
	
	private Sheet getPropSheet()
	{
		return null;
	}
	
	@Override
	public Action[] getActions(boolean context)
	{
		return Utilities.actionsForPath("PlanningCenter/Actions/ServiceTypeFolder").toArray(new Action[0]);
	}
	
}
