/*
 * Builds one ServiceTypeFolderNode child for each element of the parent JSON's
 * "service_type_folders" array.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

public class ServiceTypeFoldersChildren extends ChildFactory<JsonNode>
{
	private JsonNode parent;
	public ServiceTypeFoldersChildren(JsonNode parent)
	{
		this.parent = parent;
	}
	
	/**
	 * Elements are added in array order, and returning true means the factory is not called again.
	 * The key must exist, or iterating null throws.
	 */
	@Override
	protected boolean createKeys(List<JsonNode> toPopulate)
	{
		JsonNode serviceTypeFoldersNode = parent.get("service_type_folders");
		for(JsonNode node : serviceTypeFoldersNode)
		{
			toPopulate.add(node);
		}
		return true;
	}

	@Override
	protected Node createNodeForKey(JsonNode key)
	{
		return new ServiceTypeFolderNode(key);
	}

}
