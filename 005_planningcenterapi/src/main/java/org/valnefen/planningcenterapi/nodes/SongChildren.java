package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.valnefen.planningcenterapi.PlanningCenterFacade;
import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;

public class SongChildren extends ChildFactory<JsonNode>
{
	private JsonNode songNode;
	
	public SongChildren(JsonNode songNode)
	{
		this.songNode = songNode;
	}

	@Override
	protected boolean createKeys(List<JsonNode> toPopulate)
	{
		// This is read outside the try, so a missing "id" throws out of createKeys. Fetch failures
		// are reported and keep the arrangements added so far.
		long songID = songNode.get("id").asLong();
		try
		{
			JsonNode arrangementsNode = PlanningCenterFacade.getInstance().getArrangements(songID);
			for(JsonNode node : arrangementsNode)
			{
				toPopulate.add(node);
			}
		}
		catch (Exception e)
		{
			Exceptions.printStackTrace(e);
		}

		return true;
	}

	@Override
	protected Node createNodeForKey(JsonNode key)
	{
		return new ArrangementNode(key);
	}

}
