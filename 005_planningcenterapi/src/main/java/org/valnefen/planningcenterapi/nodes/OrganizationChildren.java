/*
 * Supplies the two fixed folders under an organization node, one for its plans and one for its
 * songs. Keys are set in addNotify, when the children are first needed. createNodes then turns
 * each key into a folder node whose children load asynchronously. Each folder shares the parent's
 * lookup, so the organization JSON stays reachable further down.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

public class OrganizationChildren extends Children.Keys<String> {

    private static final String FOLDER_ICON_PATH = "org/valnefen/planningcenterapi/icons/folder.png";

    private static final String PROP_PLANS = "plans";
    private static final String PROP_FOLDERS = "folders";
    private static final String PROP_SONGS = "songs";

    private void buildKeys() {
        this.setKeys(new String[]{PROP_PLANS, PROP_SONGS});
    }

    @Override
    protected void addNotify() {
        super.addNotify();
        this.buildKeys();
    }

    @Override
    protected void removeNotify() {
        super.removeNotify();
    }

    @Override
    protected Node[] createNodes(String key) {

        AbstractNode node = null;

        switch (key) {
            case PROP_SONGS:

                // AllSongsChildren takes no arguments, while the plans folder gets the
                // organization JSON from the parent lookup. getNode returns that parent only once
                // these children are attached, and the keys are set in addNotify after attachment.
                node = new AbstractNode(Children.create(new AllSongsChildren(), true), getNode().getLookup());
                node.setDisplayName("Songs");
                node.setIconBaseWithExtension(FOLDER_ICON_PATH);

                break;
            case PROP_PLANS:

                node = new AbstractNode(Children.create(new ServiceTypeChildren(getNode().getLookup().lookup(JsonNode.class)), true), this.getNode().getLookup());
                node.setDisplayName("Plans");
                node.setIconBaseWithExtension(FOLDER_ICON_PATH);

                break;

            case PROP_FOLDERS:

                node = new AbstractNode(Children.create(new ServiceTypeFoldersChildren(getNode().getLookup().lookup(JsonNode.class)), true), this.getNode().getLookup());
                node.setDisplayName("Service Folders");

                break;
        }

        return new Node[]{node};
    }

}
