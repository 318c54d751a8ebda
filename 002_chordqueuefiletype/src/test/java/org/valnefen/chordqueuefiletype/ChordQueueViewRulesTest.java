/*
 * Checks rules behind the chord queue's tables, its options page and its new-file wizard without
 * opening a document view. The checks cover event time codes, traversal moves, the anchor name
 * buttons, the wizard's PDF browsing and failed finish, and the round trip of annotation XML.
 * Swing parts are reached with the find and answerDialog helpers of ChordQueueDataObjectTest, and
 * modal dialogs are answered on the event thread while the code under test waits.
 */
package org.valnefen.chordqueuefiletype;

import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.midi.MidiEvent;
import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.icepdf.core.pobjects.Name;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.core.util.Library;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.spi.project.ui.templates.support.Templates;
import org.openide.WizardDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.valnefen.chordmaestroapi.AnchorLibrary;
import org.valnefen.chordmaestroapi.GuiInteraction;
import org.valnefen.chordmaestroapi.MidiEventQueue;
import org.valnefen.chordmaestroapi.NavigationAnchor;
import org.valnefen.chordmaestroapi.NavigationAnchorReference;
import org.valnefen.chordqueuefiletype.annot.AnnotationIO;
import org.valnefen.chordqueuefiletype.option.PresentationDisplayOptionsPanelController;
import org.valnefen.chordqueuefiletype.option.PresentationDisplayPanel;
import org.valnefen.chordqueuefiletype.wizard.ChordQueueFileVisualPanel;
import org.valnefen.chordqueuefiletype.wizard.ChordQueueFileWizardIterator;
import org.valnefen.chordqueuefiletype.wizard.ChordQueueFileWizardPanel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import static org.junit.Assert.*;

public class ChordQueueViewRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eventTimeTextShowsAndSetsTheEventTime() {
        MidiEventQueue queue = new MidiEventQueue();
        // Tick 3723500 read as milliseconds is 3600000 + 120000 + 3000 + 500, that is 1 h, 2 min
        // and 3.5 s, which the time column shows as 01:02:03 and frame 12.
        MidiEvent event = new MidiEvent(new GuiInteraction("Scroll", new String[]{"0,0.0000,150.0000,0"}).getMessage(), 3723500);
        queue.addEvent(event);
        EventTableModel model = new EventTableModel(queue);

        // 24 frames a second: half a second is frame 12
        assertEquals("01:02:03:12", model.getValueAt(0, 0));
        assertEquals("Scroll", model.getValueAt(0, 1));
        assertEquals("0,0.0000,150.0000,0", model.getValueAt(0, 2));
        // Only the time column can be edited; the data column is read-only.
        assertTrue(model.isCellEditable(0, 0));
        assertFalse(model.isCellEditable(0, 2));

        // Going the other way, 10 s plus 12 of 24 frames is 10000 + 500 = 10500 ticks.
        model.setValueAt("00:00:10:12", 0, 0);
        assertEquals(10500, event.getTick());
        // The same event object stays first in the queue, with its tick changed in place.
        assertSame(event, queue.getMidiEvents().get(0));
        assertEquals("00:00:10:12", model.getValueAt(0, 0));

        // Text with only two fields and text with a letter field are both ignored, so the tick
        // stays at 10500.
        model.setValueAt("10:12", 0, 0);
        model.setValueAt("00:aa:10:12", 0, 0);
        assertEquals(10500, event.getTick());

        // Rows are removed by index, and removing the only row empties the queue.
        model.removeEvents(new int[]{0});
        assertFalse(queue.hasMidiEvents());
    }

    @Test
    public void traversalMovesAsTheEventsViewMakesThem() {
        AnchorLibrary lib = new AnchorLibrary();
        NavigationAnchorReference[] refs = new NavigationAnchorReference[4];
        for (int i = 0; i < 4; i++) {
            // Anchors A to D sit on page 0 at y 0, 10, 20 and 30, and their references make the
            // traversal ABCD.
            NavigationAnchor anchor = lib.createNavigationAnchor("ABCD".substring(i, i + 1), 0, 10f * i);
            lib.addAnchor(anchor);
            refs[i] = new NavigationAnchorReference(anchor);
            lib.addAnchorReference(refs[i]);
        }
        AnchorTraversalTableModel model = new AnchorTraversalTableModel(lib);

        // "down" moves the selected row to selected + 2, "up" to selected - 1
        lib.moveReferenceToPosition(refs[1], 1 + 2);
        assertEquals("ACBD", rows(model));
        // B, now at row 2, moved to 1 goes back in front of C.
        lib.moveReferenceToPosition(refs[1], 2 - 1);
        assertEquals("ABCD", rows(model));
        // a drop of rows C,D before row 0 moves them last first, so they keep their order
        lib.moveReferenceToPosition(refs[3], 0);
        lib.moveReferenceToPosition(refs[2], 0);
        assertEquals("CDAB", rows(model));
        // a drop of row C behind the last row
        lib.moveReferenceToPosition(refs[2], 4);
        assertEquals("DABC", rows(model));
        // a swap of the last row with the first refreshes the rows from the first to the last
        lib.addPropertyChangeListener(model);
        List<Integer> updated = new ArrayList<>();
        model.addTableModelListener(e -> updated.addAll(List.of(e.getFirstRow(), e.getLastRow())));
        // Swapping C at row 3 with D at row 0 in DABC gives CABD. The recorded [0, 3] shows one
        // event that spans both rows.
        lib.swap(refs[2], refs[3]);
        assertEquals("CABD", rows(model));
        assertEquals(List.of(0, 3), updated);
    }

    @Test
    public void anchorNameButtonsActOnTheSelectedRowOnly() {
        PresentationDisplayOptionsPanelController controller = new PresentationDisplayOptionsPanelController();
        // Asking for the component builds the panel; update then loads the stored names into it.
        JComponent panel = controller.getComponent(Lookup.EMPTY);
        controller.update();
        // The first list found in the panel is taken as the anchor name list.
        JList<?> names = ChordQueueDataObjectTest.find(panel, JList.class, l -> true);
        String defaults = PresentationDisplayPanel.DEFAULT_ANCHOR_NAMES;
        // with no name typed and no row selected these buttons do nothing
        for (String text : new String[]{"Add", "Edit", "Up", "Down"}) {
            button(panel, text).doClick();
        }
        assertEquals(defaults, names(names));
        // of two equal names the selected one is deleted
        ((DefaultListModel<String>) names.getModel()).add(0, "Verse");
        names.setSelectedIndex(2);
        button(panel, "Delete").doClick();
        assertEquals("Verse|Intro" + defaults.substring(defaults.indexOf("|Pre")), names(names));
    }

    /**
     * Finds the first button whose text is exactly the given text; if there is none, the caller's
     * doClick throws NullPointerException.
     */
    private static AbstractButton button(Container root, String text) {
        return ChordQueueDataObjectTest.find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Joins the list's entries with | in row order, the same form as DEFAULT_ANCHOR_NAMES.
     */
    private static String names(JList<?> list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            names.add(list.getModel().getElementAt(i).toString());
        }
        return String.join("|", names);
    }

    @Test
    public void browsedPdfNameGetsItsExtension() throws Exception {
        ChordQueueFileVisualPanel panel = new ChordQueueFileVisualPanel();
        File typed = new File(tmp.getRoot(), "song");
        // Browse opens a file chooser in a modal dialog. The answer picks a file named song with
        // no extension and approves it, which closes the chooser.
        ChordQueueDataObjectTest.answerDialog(button(panel, "Browse...")::doClick, dialog -> {
            JFileChooser chooser = ChordQueueDataObjectTest.find(dialog, JFileChooser.class, c -> true);
            chooser.setSelectedFile(typed);
            chooser.approveSelection();
        });
        // The panel reports the chosen file as a URI, with .pdf added.
        assertEquals(Utilities.toURI(new File(tmp.getRoot(), "song.pdf")).toString(), panel.getPdfURI());
    }

    @Test
    public void failedNewChordQueueIsShownLeavesNoFilesAndCanBeFinishedAgain() throws Exception {
        ChordQueueFileWizardPanel pdfPanel = new ChordQueueFileWizardPanel();
        ChordQueueFileWizardIterator iterator = new ChordQueueFileWizardIterator();
        FileObject folder = FileUtil.toFileObject(FileUtil.normalizeFile(tmp.newFolder("songs")));
        // The wizard is made, filled in and finished on the event thread, as in the program: the
        // wizard reads the panel's settings there later, and a panel asked for its component from
        // two threads at once makes two components.
        Object[] made = new Object[2];
        EventQueue.invokeAndWait(() -> {
            WizardDescriptor wizard = new WizardDescriptor(new WizardDescriptor.Panel[]{pdfPanel});
            wizard.createNotificationLineSupport();
            iterator.initialize(wizard);
            // Setting the value to FINISH_OPTION puts the wizard in the state it has after the
            // user presses Finish.
            wizard.setValue(WizardDescriptor.FINISH_OPTION);
            Templates.setTargetFolder(wizard, folder);
            Templates.setTargetName(wizard, "song");
            made[0] = wizard;
            made[1] = ChordQueueDataObjectTest.find(pdfPanel.getComponent(), JTextField.class, f -> true);
        });
        WizardDescriptor wizard = (WizardDescriptor) made[0];
        JTextField pdfField = (JTextField) made[1];
        List<String> shown = new ArrayList<>();

        EventQueue.invokeAndWait(() -> pdfField.setText(Utilities.toURI(new File(tmp.getRoot(), "missing.pdf")).toString()));
        // A PDF that does not exist makes instantiate throw IOException and show a dialog that
        // names the file.
        assertTrue(finish(pdfPanel, wizard, iterator, shown) instanceof IOException);
        assertTrue(shown.get(0).contains("missing.pdf"));
        // The failed finish must leave the target folder empty, with no half-made cdq or copied
        // PDF.
        assertEquals(0, folder.getChildren().length);

        // the wizard stays open, so the user picks another PDF and finishes again
        File chart = new File(tmp.getRoot(), "chart.pdf");
        try (InputStream in = getClass().getResourceAsStream("song.pdf")) {
            Files.copy(in, chart.toPath());
        }
        EventQueue.invokeAndWait(() -> pdfField.setText(Utilities.toURI(chart).toString()));
        Object result = finish(pdfPanel, wizard, iterator, shown);
        // The second finish returns just the new cdq and shows no further dialog.
        assertEquals(Collections.singleton(folder.getFileObject("song.cdq")), result);
        assertEquals(1, shown.size());
        // The size check shows that the chosen chart.pdf was copied into the folder as song.pdf.
        assertEquals(chart.length(), folder.getFileObject("song.pdf").getSize());
    }

    /**
     * Finishes the wizard as the platform does, returning the files made or the exception thrown,
     * and adds the text of any dialog shown to the list.
     */
    private static Object finish(ChordQueueFileWizardPanel pdfPanel, WizardDescriptor wizard,
            ChordQueueFileWizardIterator iterator, List<String> shown) throws Exception {
        // A Runnable cannot throw IOException, so the exception is caught and returned as the
        // result for the caller to check.
        Object[] result = new Object[1];
        ChordQueueDataObjectTest.answerDialog(() -> {
            // Settings are stored before instantiate, as the wizard does when Finish is pressed,
            // so the iterator reads the PDF text set just before.
            pdfPanel.storeSettings(wizard);
            try {
                result[0] = iterator.instantiate();
            } catch (IOException e) {
                result[0] = e;
            }
        }, dialog -> shown.add(ChordQueueDataObjectTest.find(dialog, JTextComponent.class, t -> true).getText()));
        return result[0];
    }

    /**
     * Concatenates the first column of every row, so four one-letter anchors read as ABCD.
     */
    private static String rows(AnchorTraversalTableModel model) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < model.getRowCount(); i++) {
            sb.append(model.getValueAt(i, 0));
        }
        return sb.toString();
    }

    @Test
    public void annotationEntriesAreWrittenAsTheyWereRead() throws Exception {
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // Each row alternates attribute names and values and describes one annotation subtype with
        // the entries given for it.
        String[][] annotations = {
            {"Subtype", "Square", "Rect", "10.0,10.0,50.0,40.0", "C", "0.0,0.0,1.0", "IC", "1.0,1.0,0.0",
                "BS", "true", "W", "3.0", "S", "D", "D", "2.0,1.0"},
            {"Subtype", "Circle", "Rect", "0.0,0.0,20.0,20.0", "CA", "0.5"},
            {"Subtype", "Ink", "Rect", "0.0,0.0,30.0,30.0", "InkList", "1.0,2.0,3.0,4.0:5.0,6.0"},
            {"Subtype", "Line", "Rect", "0.0,0.0,30.0,30.0", "L", "1.0,2.0,20.0,25.0", "LE", "None,OpenArrow"},
            {"Subtype", "FreeText", "Rect", "0.0,0.0,80.0,20.0", "Contents", "Capo 2", "DA", "/Helv 12 Tf", "Q", "1",
                "T", "me", "Subj", "note"}};
        for (String[] attributes : annotations) {
            Element read = xml.createElement("annotation");
            read.setAttribute("PageIndex", "1");
            read.setAttribute("Type", "Annot");
            for (int i = 0; i < attributes.length; i += 2) {
                read.setAttribute(attributes[i], attributes[i + 1]);
            }
            assertTrue(AnnotationIO.getInstance().canRead(read));
            HashMap<Name, Object> entries = new HashMap<>();
            AnnotationIO.getInstance().readElement(read, entries);
            // PageIndex "1" is read into the entries as the Integer 1.
            assertEquals(1, entries.get(org.valnefen.chordqueuefiletype.annot.AnnotationReadWrite.PAGE_NUMBER_KEY));
            // An empty Library is enough to build the annotation from the read entries.
            Annotation annot = Annotation.buildAnnotation(new Library(), entries);

            Element written = xml.createElement("annotation");
            // Only PageIndex is set on the written element, so the map comparison requires
            // writeElement to add Type, Subtype and every other attribute itself.
            written.setAttribute("PageIndex", "1");
            assertTrue(AnnotationIO.getInstance().canWrite(annot));
            AnnotationIO.getInstance().writeElement(annot, written);
            // The subtype is the failure message, so a failure names the annotation that did not
            // round-trip.
            assertEquals(attributes[1], attributes(read), attributes(written));
        }

        Element link = xml.createElement("annotation");
        link.setAttribute("Subtype", "Link");
        assertFalse(AnnotationIO.getInstance().canRead(link));
    }

    /**
     * Maps each attribute name to its value, so elements compare equal regardless of attribute
     * order.
     */
    private static Map<String, String> attributes(Element elem) {
        Map<String, String> map = new HashMap<>();
        NamedNodeMap attrs = elem.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        return map;
    }
}
