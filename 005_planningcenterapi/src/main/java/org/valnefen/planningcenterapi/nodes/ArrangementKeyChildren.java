/*
 * Turns one arrangement key's JSON into child nodes: createKeys keeps each entry of its
 * attachments array whose filename ends in "pdf", and createNodeForKey wraps each kept entry in an
 * AttachmentNode. Only the JSON passed to the constructor is read; nothing is fetched from the
 * server here.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

public class ArrangementKeyChildren extends ChildFactory<JsonNode> {

    private JsonNode arrangementKeyNode;

    public ArrangementKeyChildren(JsonNode arrangementKeyNode) {
        this.arrangementKeyNode = arrangementKeyNode;
    }

    @Override
    protected boolean createKeys(List<JsonNode> toPopulate) {

        // Add the pdf attachments of this key set...
        if(this.arrangementKeyNode.hasNonNull("attachments")) {
            for(JsonNode attachmentNode : this.arrangementKeyNode.get("attachments")) {

                if (attachmentNode.hasNonNull("filename")) {
                    // The test is case-sensitive, so "chart.PDF" is skipped while "chart.pdf" is
                    // kept.
                    if (attachmentNode.get("filename").textValue().endsWith("pdf")) {
                        toPopulate.add(attachmentNode);
                    }
                }                
            }
        }

        // True marks the key list as complete, so ChildFactory does not call createKeys again for
        // more keys.
        return true;
    }

    @Override
    protected Node createNodeForKey(JsonNode key) {
        return new AttachmentNode(key);
    }
}
