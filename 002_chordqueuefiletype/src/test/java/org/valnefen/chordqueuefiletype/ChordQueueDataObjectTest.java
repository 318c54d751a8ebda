/*
 * Copies chord queue resources into a temporary folder and checks how a PDF and its cdq side file
 * open, change, save and reload. It also checks where the visual view places a new anchor and how
 * a failed save on close is reported. The describe helper flattens a queue's state into one string
 * so whole states can be compared. The find and answerDialog helpers are package-visible and drive
 * Swing in other tests as well.
 */
package org.valnefen.chordqueuefiletype;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.icepdf.core.pobjects.Page;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.valnefen.chordmaestroapi.AnchorLibrary;
import org.valnefen.chordmaestroapi.NavigationAnchor;
import org.valnefen.chordmaestroapi.NavigationAnchorReference;
import org.valnefen.chordqueuefiletype.action.DefineAnchorAction;

import static org.junit.Assert.*;

public class ChordQueueDataObjectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Copies a resource of this test's package into the temporary folder under the same name and
     * returns it as a FileObject; the file is normalized first because FileUtil.toFileObject
     * expects that form.
     */
    private FileObject copy(String name) throws IOException {
        File f = new File(tmp.getRoot(), name);
        try (InputStream in = getClass().getResourceAsStream(name)) {
            Files.copy(in, f.toPath());
        }
        return FileUtil.toFileObject(FileUtil.normalizeFile(f));
    }

    @Test
    public void lonePdfGetsItsCdqFromTheTemplate() throws Exception {
        FileObject pdf = copy("song.pdf");
        DataObject dob = DataObject.find(pdf);

        assertTrue(dob instanceof ChordQueueDataObject);
        // With no cdq beside the PDF, one is made from the template, and finding that cdq gives
        // back the same data object.
        FileObject cdq = pdf.getParent().getFileObject("song", "cdq");
        assertNotNull(cdq);
        assertSame(dob, DataObject.find(cdq));
        ChordQueueDataObject cq = (ChordQueueDataObject) dob;
        assertTrue(cq.getAnchorLibrary().getAnchors().isEmpty());
        assertFalse(cq.getMidiEventQueue().hasMidiEvents());
        assertEquals(100.0, cq.getPlaybackTempo(), 0.0);
        assertEquals(2, cq.getPdfDocument().getNumberOfPages());
    }

    @Test
    public void cdqLoadsChangesSavesAndLoadsTheSame() throws Exception {
        FileObject cdq = copy("song.cdq");
        copy("song.pdf");
        ChordQueueDataObject cq = (ChordQueueDataObject) DataObject.find(cdq);
        assertEquals("song.pdf", cq.getPrimaryFile().getNameExt());
        // The factor is playback tempo over record tempo: 120.0 / 100.0 gives 1.20.
        assertEquals("tempo 100.0/120.0 factor 1.20|event 1500 Scroll|0,0.0000,150.0000,1"
                + "|anchor 1 Verse 0 250.0|anchor 2 Chorus 1 120.0|traversal [1, 2, 1]"
                + "|annot 0 FreeText [20, 200, 120, 230] Capo 2|annot 1 Line [10, 10, 110, 60] null"
                + "|links 2|property key=C", describe(cq));

        AnchorLibrary lib = cq.getAnchorLibrary();
        NavigationAnchor bridge = lib.createNavigationAnchor("Bridge", 1, 40f);
        lib.addAnchor(bridge);
        // Inserting the new reference at position 0 turns the traversal [1, 2, 1] into [bridge, 1,
        // 2, 1], which is checked below.
        lib.addAnchorReference(new NavigationAnchorReference(bridge), 0);
        cq.setExtensionProperty("capo", "2");
        cq.setPlaybackTempo(90);
        assertTrue(cq.isModified());
        String changed = describe(cq);

        // saved under a locale whose decimal separator is a comma
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        // The finally block restores the locale even if saving throws, so describe and later tests
        // run in the usual locale.
        try {
            cq.saveData();
        } finally {
            Locale.setDefault(locale);
        }
        assertFalse(cq.isModified());
        // After reinitializing, the description must equal the one taken before saving except for
        // the link count.
        cq.requestReinitialize();
        // the new anchor now also has its link annotation on page 2
        assertEquals(changed.replace("links 2", "links 3"), describe(cq));
        // A playback tempo of 90 over a record tempo of 100 gives the factor 0.90.
        assertTrue(changed.contains("tempo 100.0/90.0 factor 0.90"));
        assertTrue(changed.contains("traversal [" + bridge.getId() + ", 1, 2, 1]"));
    }

    @Test
    public void anchorDefinedAboveTheFirstPageGoesOnTheFirstPage() throws Exception {
        // one wide page is shorter than the view, so the view shows space above it
        ChordQueueDataObject cq = (ChordQueueDataObject) DataObject.find(copy("wide.pdf"));
        JFrame frame = new JFrame();
        ChordQueueVisualElement element = new ChordQueueVisualElement(cq.getLookup());
        EventQueue.invokeAndWait(() -> {
            frame.add(element.getVisualRepresentation());
            frame.add(element.getToolbarRepresentation(), BorderLayout.NORTH);
            frame.setSize(800, 700);
            frame.setVisible(true);
            element.componentOpened();
        });
        try {
            // A fixed wait gives the opened view time to lay out and show the page before the
            // button is clicked.
            Thread.sleep(2000);
            AbstractButton define = find(frame.getContentPane(), AbstractButton.class,
                    b -> b.getAction() instanceof DefineAnchorAction);
            EventQueue.invokeAndWait(define::doClick);
            assertEquals(1, cq.getAnchorLibrary().getAnchors().size());
            // Page index 0 shows the anchor went on the first page, even though the top of the
            // view lies in the space above it.
            assertEquals(0, cq.getAnchorLibrary().getAnchors().iterator().next().getPageIndex());
        } finally {
            // Closing the element and disposing the frame run even when an assertion fails, so no
            // window outlives the test.
            EventQueue.invokeAndWait(() -> {
                element.componentClosed();
                frame.dispose();
            });
        }
    }

    @Test
    public void failedSaveOnCloseIsShownAndKeepsTheChanges() throws Exception {
        copy("song.cdq");
        ChordQueueDataObject cq = (ChordQueueDataObject) DataObject.find(copy("song.pdf"));
        cq.setExtensionProperty("capo", "2");
        // a folder where the cdq file was makes its save fail
        File cdq = new File(tmp.getRoot(), "song.cdq");
        // Deleting the file and making a directory of the same name must both succeed, or the save
        // would not fail.
        assertTrue(cdq.delete() && cdq.mkdir());
        for (MultiViewElement element : new MultiViewElement[]{new ChordQueueVisualElement(cq.getLookup()),
                new ChordQueueEventViewer(cq.getLookup())}) {
            List<String> shown = new ArrayList<>();
            // Proceeding with the close tries to save; the first dialog this shows is read for its
            // text and then closed.
            answerDialog(() -> element.canCloseElement().getProceedAction().actionPerformed(null),
                    dialog -> shown.add(find(dialog, JTextComponent.class, t -> true).getText()));
            assertEquals(1, shown.size());
            assertTrue(shown.get(0).startsWith("Failed to save file song.pdf"));
            assertFalse(element.canCloseElement().canClose());
            assertTrue(cq.isModified());
        }
    }

    /**
     * Runs the job on the event thread, hands the first dialog it shows to the answer and then
     * closes that dialog.
     */
    static void answerDialog(Runnable job, Consumer<Window> answer) throws Exception {
        // The timer fires on the event thread every 100 ms. A modal dialog shown by the job runs
        // its own event loop, so the timer still fires while invokeAndWait is blocked.
        Timer timer = new Timer(100, null);
        timer.addActionListener(e -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    timer.stop();
                    try {
                        answer.accept(window);
                    } finally {
                        // Disposing in finally closes the dialog even if the answer throws; this
                        // ends the modal loop and lets the job go on.
                        window.dispose();
                    }
                    return;
                }
            }
        });
        timer.start();
        EventQueue.invokeAndWait(job);
        // Stopping again covers a job that showed no dialog, whose timer would otherwise keep
        // running.
        timer.stop();
    }

    /**
     * Searches depth-first, testing each component before its children, and returns the first
     * match, or null when nothing matches.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Joins with | the tempos and factor, each event's tick and message text, each anchor's id,
     * name, page and y, the traversal ids, the non-link annotations, the link count, and the capo
     * and key properties when they are set.
     */
    private static String describe(ChordQueueDataObject cq) {
        List<String> parts = new ArrayList<>();
        parts.add(String.format("tempo %s/%s factor %.2f", cq.getRecordTempo(), cq.getPlaybackTempo(),
                cq.getMidiEventQueue().getPlaybackSpeedScalingFactor()));
        for (MidiEvent e : cq.getMidiEventQueue().getMidiEvents()) {
            parts.add("event " + e.getTick() + " " + new String(((MetaMessage) e.getMessage()).getData()));
        }
        for (NavigationAnchor a : cq.getAnchorLibrary().getAnchors()) {
            parts.add("anchor " + a.getId() + " " + a.getDisplayName() + " " + a.getPageIndex() + " " + a.getyValue());
        }
        List<Long> ids = new ArrayList<>();
        for (NavigationAnchorReference r : cq.getAnchorLibrary().getTraversalList()) {
            ids.add(r.getAnchor().getId());
        }
        parts.add("traversal " + ids);
        int links = 0;
        for (int i = 0; i < cq.getPdfDocument().getNumberOfPages(); i++) {
            Page page = cq.getPdfDocument().getPageTree().getPage(i);
            for (Annotation annot : page.getAnnotations()) {
                // Annotations carrying the navigation anchor key are only counted. Any other
                // annotation is listed with its bounds as x1, y1, x2, y2; for example, x 20, y
                // 200, width 100 and height 30 print as [20, 200, 120, 230].
                if (annot.getEntries().containsKey(NavigationAnchor.NAVIGATION_ANCHOR_KEY)) {
                    links++;
                } else {
                    java.awt.Rectangle r = annot.getUserSpaceRectangle().getBounds();
                    parts.add("annot " + i + " " + annot.getSubType() + " [" + r.x + ", " + r.y + ", "
                            + (r.x + r.width) + ", " + (r.y + r.height) + "] " + annot.getContents());
                }
            }
        }
        parts.add("links " + links);
        // The TreeSet lists capo before key, so the order of the properties in the string is
        // fixed.
        for (String key : new TreeSet<>(List.of("key", "capo"))) {
            if (cq.hasExtensionProperty(key)) {
                parts.add("property " + key + "=" + cq.getExtensionProperty(key));
            }
        }
        return String.join("|", parts);
    }
}
