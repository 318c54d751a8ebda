package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.valnefen.planningcenterapi.PlanningCenterFacade;
import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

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
		// are printed and keep the arrangements added so far.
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
			e.printStackTrace();
		}

		return true;
	}

	@Override
	protected Node createNodeForKey(JsonNode key)
	{
		return new ArrangementNode(key);
	}

}
