package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.openide.nodes.Children;
import org.openide.nodes.Node;

/**
 * Children of a service type folder: its service types, then its sub-folders, read from the folder
 * JSON in the parent node's lookup when the folder is first expanded.
 */
public class FolderChildren extends Children.Keys<JsonNode> {

    private final Set<JsonNode> subFolders = Collections.newSetFromMap(new IdentityHashMap<JsonNode, Boolean>());

    @Override
    protected void addNotify() {
        super.addNotify();
        JsonNode folder = getNode().getLookup().lookup(JsonNode.class);
        List<JsonNode> keys = new ArrayList<>();
        for (JsonNode node : folder.path("service_types")) {
            keys.add(node);
        }
        for (JsonNode node : folder.path("service_type_folders")) {
            subFolders.add(node);
            keys.add(node);
        }
        setKeys(keys);
    }

    @Override
    protected Node[] createNodes(JsonNode key) {
        if (subFolders.contains(key)) {
            return new Node[]{new ServiceTypeFolderNode(key)};
        }
        return new Node[]{new ServiceTypeNode(key)};
    }
}
