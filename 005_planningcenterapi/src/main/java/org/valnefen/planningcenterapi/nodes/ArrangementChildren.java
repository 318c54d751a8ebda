package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.valnefen.planningcenterapi.PlanningCenterFacade;
import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;

/**
 * Builds the children of an arrangement node: the pdf attachments of each of its keys, then its
 * own, each keyed by the attachment JSON.
 */
public class ArrangementChildren extends ChildFactory<JsonNode> {

    private JsonNode arrangementNode;

    public ArrangementChildren(JsonNode arrangementNode) {
        this.arrangementNode = arrangementNode;
    }

    @Override
    protected boolean createKeys(List<JsonNode> toPopulate) {

        long arrangementID = this.arrangementNode.get("id").asLong();

        try {
            // Get all of the attachments for each arrangement key...
            for (JsonNode node : PlanningCenterFacade.getInstance().getArrangementKeys(arrangementID)) {

                // Get all of the attachments and only add them to the
                // list if they are pdf attachments...
                for (JsonNode attachmentNode : node.path("attachments")) {

                    if (attachmentNode.hasNonNull("filename")) {
                        // Case-sensitive suffix test with no dot: "chart.pdf" passes, "chart.PDF"
                        // does not.
                        if (attachmentNode.get("filename").textValue().endsWith("pdf")) {
                            toPopulate.add(attachmentNode);
                        }
                    }
                }
            }
            
            // Check for attachments on the arrangment...
            if (this.arrangementNode.hasNonNull("attachments")) {
                // Attachments on the arrangement itself are added after those of every key, so
                // they are listed last.
                for (JsonNode attachmentNode : this.arrangementNode.get("attachments")) {
                    if (attachmentNode.hasNonNull("filename")) {
                        if (attachmentNode.get("filename").textValue().endsWith("pdf")) {
                            toPopulate.add(attachmentNode);
                        }
                    }
                }                
            }
            
        } catch (Exception e) {
            // A failure is reported and keeps whatever was added before it.
            Exceptions.printStackTrace(e);
        }

        // Returning true tells ChildFactory the key list is complete after this single call.
        return true;
    }

    @Override
    protected Node createNodeForKey(JsonNode key) {
        return new AttachmentNode(key);
    }
}
