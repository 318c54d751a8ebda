/*
 * Builds one ServiceTypeNode child for each element of a JSON object's "service_types" array.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

public class ServiceTypeChildren extends ChildFactory<JsonNode>
{
	private JsonNode parent;

	public ServiceTypeChildren(JsonNode parent)
	{
		this.parent = parent;
	}

	/**
	 * The keys are the element JSON objects themselves, and true ends key creation. If the array
	 * key is missing, the loop throws.
	 */
	@Override
	protected boolean createKeys(List<JsonNode> toPopulate)
	{
		JsonNode serviceTypeNode = parent.get("service_types");
		for(JsonNode node : serviceTypeNode)
		{
			toPopulate.add(node);
		}
		return true;
	}

	@Override
	protected Node createNodeForKey(JsonNode key)
	{
		return new ServiceTypeNode(key);
	}

}
