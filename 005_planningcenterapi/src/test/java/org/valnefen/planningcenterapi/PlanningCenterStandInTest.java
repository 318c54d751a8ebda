package org.valnefen.planningcenterapi;

import java.awt.datatransfer.Transferable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.nodes.Node;
import org.openide.util.datatransfer.PasteType;
import org.valnefen.planningcenterapi.nodes.AttachmentNode;
import org.valnefen.planningcenterapi.nodes.OrganizationNode;
import org.valnefen.planningcenterstub.PlanningCenterStub;

import static org.junit.Assert.*;

/**
 * Connects through the OAuth receiver to the Planning Center stand-in, as the navigator does, with
 * a callback that plays the login page's part, then walks the tree and pastes an attachment.
 */
public class PlanningCenterStandInTest {

    @BeforeClass
    public static void connect() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        PlanningCenterStub.main(new String[]{String.valueOf(port)});
        System.setProperty("planningcenter.oauth.url", "http://127.0.0.1:" + port);
        System.setProperty("planningcenter.api.url", "http://127.0.0.1:" + port);
        PlanningCenterFacade.getInstance().connect(PlanningCenterStandInTest::logIn);
    }

    /** Fills in and submits the login form; the stand-in redirects to the receiver. */
    private static void logIn(String authUrl) {
        try {
            String page;
            try (InputStream in = new URL(authUrl).openStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher token = Pattern.compile("name=\"oauth_token\" value=\"(\\w+)\"").matcher(page);
            assertTrue(page.contains("id=\"email\"") && page.contains("id=\"Submit\"") && token.find());
            HttpURLConnection post = (HttpURLConnection) new URL(authUrl).openConnection();
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                out.write(("oauth_token=" + token.group(1) + "&email=" + URLEncoder.encode("pat@example.org", "UTF-8")
                        + "&password=secret").getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, post.getResponseCode());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Test
    public void connectReadsOrganization() throws Exception {
        assertTrue(PlanningCenterFacade.getInstance().isConnected());
        assertEquals("Valnefen Community Church", PlanningCenterFacade.getInstance().getOrganization().get("name").asText());
    }

    private static Node child(Node parent, String name) {
        for (Node node : parent.getChildren().getNodes(true)) {
            if (name.equals(node.getDisplayName())) {
                return node;
            }
        }
        throw new AssertionError("No " + name + " under " + parent.getDisplayName());
    }

    private static AttachmentNode attachment() throws Exception {
        Node org = new OrganizationNode(PlanningCenterFacade.getInstance().getOrganization());
        Node arrangement = child(child(child(org, "Songs"), "Amazing Grace"), "Default Arrangement");
        return (AttachmentNode) child(arrangement, "amazing-grace-G.pdf");
    }

    @Test
    public void treeReachesPlansSongsAndAttachments() throws Exception {
        Node org = new OrganizationNode(PlanningCenterFacade.getInstance().getOrganization());
        Node plan = child(child(child(org, "Plans"), "Sunday Morning"), "January 4, 2026");
        Node song = child(plan, "Holy, Holy, Holy");
        assertNotNull(child(child(song, "Hymn"), "holy-holy-holy-D.pdf"));
        assertEquals(2, child(org, "Songs").getChildren().getNodes(true).length);
        assertNotNull(attachment());
    }

    @Test
    public void pasteOnFolderWritesThePdf() throws Exception {
        FileObject root = FileUtil.createMemoryFileSystem().getRoot();
        Node folder = DataFolder.findFolder(root).getNodeDelegate();
        Transferable copied = attachment().clipboardCopy();
        PasteType[] types = folder.getPasteTypes(copied);
        assertEquals(1, types.length);
        types[0].paste();
        FileObject pdf = root.getFileObject("amazing-grace-G.pdf");
        assertNotNull(pdf);
        assertTrue(pdf.asText("ISO-8859-1").startsWith("%PDF"));
    }
}
