/*
 * Fetches the plans for one service type through PlanningCenterFacade and turns each returned
 * element into a PlanNode.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.valnefen.planningcenterapi.PlanningCenterFacade;
import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;

public class ServiceTypePlansChildren extends ChildFactory<JsonNode>
{
	private JsonNode serviceTypeNode;
	public ServiceTypePlansChildren(JsonNode serviceType)
	{
		this.serviceTypeNode = serviceType;
	}

	/**
	 * "id" is read inside the try, so a missing id is reported like a failed fetch. Any failure
	 * keeps only the plans added before it, and returning true means the factory does not retry.
	 */
	@Override
	protected boolean createKeys(List<JsonNode> toPopulate)
	{
		try
		{
			long serviceTypeID = serviceTypeNode.get("id").asLong();
			JsonNode plansNode = PlanningCenterFacade.getInstance().getPlans(serviceTypeID);
			for(JsonNode node : plansNode)
			{
				toPopulate.add(node);
			}
		}
		catch(Exception e)
		{
			Exceptions.printStackTrace(e);
		}
		
		return true;
	}

	@Override
	protected Node createNodeForKey(JsonNode key)
	{
		return new PlanNode(key);
	}
}
