/*
 * Supplies the children of a songs node: createKeys fetches every song's JSON through the facade
 * singleton in one call, and createNodeForKey wraps each one in a SongNode.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.valnefen.planningcenterapi.PlanningCenterFacade;
import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;

/**
 * Every song of the organization, fetched with one request.
 */
public class AllSongsChildren extends ChildFactory<JsonNode> {

    @Override
    protected boolean createKeys(List<JsonNode> toPopulate) {
        try {
            for (JsonNode node : PlanningCenterFacade.getInstance().getSongs()) {
                toPopulate.add(node);
            }
        } catch (Exception e) {
            // A failed fetch is reported and leaves the list empty, with no error node shown.
            Exceptions.printStackTrace(e);
        }
        // True tells ChildFactory that the key list is complete, so createKeys is not called again
        // for more keys.
        return true;
    }

    @Override
    protected Node createNodeForKey(JsonNode key) {
        return new SongNode(key);
    }
}
