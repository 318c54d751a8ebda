/*
 * Parses a folder whose JSON holds one service type and one sub-folder, then checks that the
 * folder node lists the service type before the sub-folder and that the sub-folder expands into
 * its own service type.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.openide.nodes.Node;

import static org.junit.Assert.*;

public class FolderChildrenTest {

    /**
     * Template for one service type JSON object; %d fills in the id and %s the name.
     */
    private static final String TYPE = "{\"id\": %d, \"name\": \"%s\", \"type\": \"ServiceType\", \"container\": \"Folder\","
            + " \"container_id\": \"9\", \"attachment_types_enabled\": false}";

    @Test
    public void folderShowsItsServiceTypesThenItsSubFolders() throws Exception {
        JsonNode folder = new ObjectMapper().readTree("{\"name\": \"Campuses\", \"type\": \"ServiceTypeFolder\", \"container\": \"Organization\","
                + " \"service_types\": [" + String.format(TYPE, 1, "Sunday") + "],"
                + " \"service_type_folders\": [{\"name\": \"North\", \"type\": \"ServiceTypeFolder\", \"container\": \"Folder\","
                + " \"service_types\": [" + String.format(TYPE, 2, "Evening") + "]}]}");

        // getNodes(true) waits until FolderChildren has computed the children, which it does when
        // they are first requested.
        Node[] children = new ServiceTypeFolderNode(folder).getChildren().getNodes(true);

        assertEquals(2, children.length);
        assertTrue(children[0] instanceof ServiceTypeNode);
        assertEquals("Sunday", children[0].getDisplayName());
        assertTrue(children[1] instanceof ServiceTypeFolderNode);
        Node[] nested = children[1].getChildren().getNodes(true);
        // The nested folder's children come from its own JSON object, which its node carries in
        // its lookup.
        assertEquals("Evening", nested[0].getDisplayName());
        assertTrue(nested[0] instanceof ServiceTypeNode);
    }
}
