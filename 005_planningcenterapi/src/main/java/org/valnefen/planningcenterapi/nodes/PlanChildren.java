/*
 * Loads the songs of one plan. createKeys fetches the plan by the id in its JSON, then fetches
 * each song its items refer to. createNodeForKey wraps each song in a SongNode.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.valnefen.planningcenterapi.PlanningCenterFacade;
import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;

public class PlanChildren extends ChildFactory<JsonNode> {

    private JsonNode planInfoNode;

    public PlanChildren(JsonNode planProperties) {
        this.planInfoNode = planProperties;
    }

    @Override
    protected boolean createKeys(List<JsonNode> toPopulate) {

        long planID = this.planInfoNode.get("id").asLong();

        try {
            JsonNode planNode = PlanningCenterFacade.getInstance().getPlan(planID);

            // Only plan items that refer to a song become children
            for (JsonNode node : planNode.get("items")) {
                if(node.has("song_id")) {
                    // A JSON null or non-numeric song_id reads as 0 and is skipped. A song listed
                    // by two items is fetched and shown twice.
                    if(node.get("song_id").asLong() > 0) {
                        toPopulate.add(PlanningCenterFacade.getInstance().getSong(node.get("song_id").asLong()));
                    }
                }
            }

        } catch (Exception e) {
            // A failed request is reported and keeps the songs already added.
            Exceptions.printStackTrace(e);
        }

        // True is also returned after a failure, so the partial list counts as final and is not
        // retried.
        return true;

    }

    @Override
    protected Node createNodeForKey(JsonNode key) {
        return new SongNode(key);
    }
}
