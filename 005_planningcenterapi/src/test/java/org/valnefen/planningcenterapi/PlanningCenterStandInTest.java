/*
 * Drives the navigator end to end against a stub server running in the same JVM. Once per class,
 * connect calls pressConnect, which starts the stub on a free port, points the facade at it
 * through system properties, stores login credentials and clicks Connect on the event thread;
 * connect then waits for a BeanTreeView to appear. The tests share that connection through the
 * facade singleton. They walk OrganizationNode children by display name, read property sheet rows
 * and paste an attachment into an in-memory folder. components and waitFor have package access so
 * that other test classes can reuse them.
 */
package org.valnefen.planningcenterapi;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.datatransfer.Transferable;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.JButton;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openide.explorer.view.BeanTreeView;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.nodes.Node;
import org.openide.util.datatransfer.PasteType;
import org.valnefen.planningcenterapi.nodes.AttachmentNode;
import org.valnefen.planningcenterapi.nodes.OrganizationNode;
import org.valnefen.planningcenterapi.option.PlanningCenterOptions;
import org.valnefen.planningcenterstub.PlanningCenterStub;

import static org.junit.Assert.*;

/**
 * Connects as a user does, through the navigator's Connect button and its login page with stored
 * credentials, to the Planning Center stand-in, then walks the tree and pastes an attachment.
 */
public class PlanningCenterStandInTest {

    /**
     * Set once in connect and shared by every test; the property sheet tests read its explorer
     * root.
     */
    private static PlanningCenterNavigatorTopComponent navigator;

    @BeforeClass
    public static void connect() throws Exception {
        navigator = pressConnect("");
        assertTrue(waitFor(() -> !components(navigator, BeanTreeView.class).isEmpty(), 60));
    }

    /** Starts the stand-in, points the facade at it (the API at apiPath under it) and presses Connect in an open navigator. */
    static PlanningCenterNavigatorTopComponent pressConnect(String apiPath) throws Exception {
        // Binding port 0 lets the system pick a free port, and closing the socket frees that port
        // for the stub to bind.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        PlanningCenterStub.main(new String[]{String.valueOf(port)});
        // Both properties are set before Connect so the facade reads these addresses. The OAuth
        // address is the server root, while the API address appends apiPath, for example
        // "/missing" to make the API calls fail.
        System.setProperty("planningcenter.oauth.url", "http://127.0.0.1:" + port);
        System.setProperty("planningcenter.api.url", "http://127.0.0.1:" + port + apiPath);
        // The values are stored under the keys PlanningCenterOptions uses, so the navigator fills
        // in the login page without user input.
        Preferences options = Preferences.userNodeForPackage(PlanningCenterOptions.class);
        options.put("org.valnefen.planningcenterapi.option.Email", "pat@example.org");
        options.put("org.valnefen.planningcenterapi.option.Password", "secret");
        // A one-element array carries the component out of the lambda, which can only capture
        // effectively final variables.
        PlanningCenterNavigatorTopComponent[] created = new PlanningCenterNavigatorTopComponent[1];
        // The component is created and clicked on the event thread, and invokeAndWait returns only
        // after doClick has run there.
        EventQueue.invokeAndWait(() -> {
            created[0] = new PlanningCenterNavigatorTopComponent();
            created[0].componentOpened();
            // The first button in depth-first order is taken to be the Connect button.
            components(created[0], JButton.class).get(0).doClick();
        });
        return created[0];
    }

    /**
     * Depth-first search that collects descendants of the given type in component order; it does
     * not search inside a component that already matched.
     */
    static <T> List<T> components(Container parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            } else if (child instanceof Container) {
                found.addAll(components((Container) child, type));
            }
        }
        return found;
    }

    /** Waits up to the given seconds for the condition, checked on the event thread; false if it never held. */
    static boolean waitFor(BooleanSupplier condition, int seconds) throws Exception {
        boolean[] held = new boolean[1];
        // Checks every 100 ms for up to seconds * 10 tries and stops at the first true result. For
        // example, 60 allows up to 600 checks, about a minute.
        for (int i = 0; i < seconds * 10 && !held[0]; i++) {
            Thread.sleep(100);
            // The condition is evaluated on the event thread, so Swing state is read where Swing
            // updates it.
            EventQueue.invokeAndWait(() -> held[0] = condition.getAsBoolean());
        }
        return held[0];
    }

    @Test
    public void connectBuildsTheTreeOnce() throws Exception {
        // Expects no second tree view to appear within 3 seconds, which shows that connecting
        // added the tree only once.
        assertFalse(waitFor(() -> components(navigator, BeanTreeView.class).size() > 1, 3));
    }

    @Test
    public void connectReadsOrganization() throws Exception {
        assertTrue(PlanningCenterFacade.getInstance().isConnected());
        assertEquals("Valnefen Community Church", PlanningCenterFacade.getInstance().getOrganization().get("name").asText());
    }

    private static Node child(Node parent, String name) {
        // getNodes(true) waits for lazily computed children, so nodes filled from the server are
        // present before the search.
        for (Node node : parent.getChildren().getNodes(true)) {
            if (name.equals(node.getDisplayName())) {
                return node;
            }
        }
        // The failure names the missing child and its parent, which points to where a broken path
        // ends.
        throw new AssertionError("No " + name + " under " + parent.getDisplayName());
    }

    private static AttachmentNode attachment() throws Exception {
        // A fresh OrganizationNode is built from the facade's organization rather than taken from
        // the navigator, so the walk does not depend on what the tree has expanded.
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
        // The stub supplies exactly two songs under the Songs node.
        assertEquals(2, child(org, "Songs").getChildren().getNodes(true).length);
        assertNotNull(attachment());
    }

    @Test
    public void pasteOnFolderWritesThePdf() throws Exception {
        FileObject root = FileUtil.createMemoryFileSystem().getRoot();
        Node folder = DataFolder.findFolder(root).getNodeDelegate();
        // The folder node inspects this Transferable to decide which paste types to offer, and the
        // test expects exactly one.
        Transferable copied = attachment().clipboardCopy();
        PasteType[] types = folder.getPasteTypes(copied);
        assertEquals(1, types.length);
        types[0].paste();
        FileObject pdf = root.getFileObject("amazing-grace-G.pdf");
        assertNotNull(pdf);
        // ISO-8859-1 maps each byte to one char, so the binary file can be read as text to check
        // the PDF signature.
        assertTrue(pdf.asText("ISO-8859-1").startsWith("%PDF"));
    }

    /**
     * Searches every property set of the node and returns the first property with that name.
     */
    private static Node.Property<?> row(Node node, String name) {
        for (Node.PropertySet set : node.getPropertySets()) {
            for (Node.Property<?> property : set.getProperties()) {
                if (name.equals(property.getName())) {
                    return property;
                }
            }
        }
        throw new AssertionError("No row " + name + " on " + node.getDisplayName());
    }

    @Test
    public void organizationSheetShowsItsName() throws Exception {
        Node org = navigator.getExplorerManager().getRootContext();
        assertEquals("Valnefen Community Church", row(org, "name").getValue());
    }

    @Test
    public void songSheetShowsItsNumbers() throws Exception {
        Node song = child(child(navigator.getExplorerManager().getRootContext(), "Songs"), "Amazing Grace");
        // The expected value is an Integer, so the sheet must expose a number, not its text.
        assertEquals(22025, row(song, "ccli_id").getValue());
    }

    @Test
    public void arrangementSheetShowsItsNumbers() throws Exception {
        Node song = child(child(navigator.getExplorerManager().getRootContext(), "Songs"), "Amazing Grace");
        assertEquals(72, row(child(song, "Default Arrangement"), "bpm").getValue());
    }
}
