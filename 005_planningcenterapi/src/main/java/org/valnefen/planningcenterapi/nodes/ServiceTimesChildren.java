/*
 * Builds one ServiceTimeNode child for each element of a JSON object's "service_times" array.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

public class ServiceTimesChildren extends ChildFactory<JsonNode>
{
	private JsonNode parent;
	public ServiceTimesChildren(JsonNode parent)
	{
		this.parent = parent;
	}
	
	/**
	 * Returning true marks the key list as complete. If "service_times" is missing, get returns
	 * null and the loop throws.
	 */
	@Override
	protected boolean createKeys(List<JsonNode> toPopulate)
	{
		JsonNode serviceTimes = parent.get("service_times");
		for(JsonNode node : serviceTimes)
		{
			toPopulate.add(node);
		}
		return true;
	}

	@Override
	protected Node createNodeForKey(JsonNode key)
	{
		return new ServiceTimeNode(key);
	}

}
