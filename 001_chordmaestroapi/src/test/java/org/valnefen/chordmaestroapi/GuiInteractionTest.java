/*
 * Opens a two-page PDF in a SwingController and checks three things. GuiInteraction messages,
 * after a round trip through their MIDI meta message, zoom and scroll the view and move the anchor
 * cursor. View changes that RecordAction records under a German locale replay to the same zoom. An
 * anchor's link annotation and destination land on its page. Viewer work runs on the event thread.
 */
package org.valnefen.chordmaestroapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.EventQueue;
import java.awt.Point;
import java.io.File;
import java.util.Locale;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;

import org.icepdf.core.pobjects.PageTree;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.ri.common.SwingController;
import org.junit.Before;
import org.junit.Test;
import org.valnefen.chordmaestroapi.action.RecordAction;
import org.valnefen.chordmaestroapi.services.MidiProviderService;

/**
 * Replays view events on a SwingController holding a two-page document, as PlayAction does.
 */
public class GuiInteractionTest {

    private SwingController controller;
    private DocumentViewState state;

    @Before
    public void openDocument() throws Exception {
        controller = new SwingController();
        controller.setDocumentViewController(new ListenableDocumentViewController(controller));
        // The resource is resolved relative to this class's package and turned into the file path
        // that openDocument takes.
        String path = new File(getClass().getResource("two-pages.pdf").toURI()).getPath();
        EventQueue.invokeAndWait(() -> controller.openDocument(path));
        state = new DocumentViewState();
        state.setViewController(controller);
        state.setAnchorTraversalIterator(new AnchorLibrary().createAnchorTraversalIterator());
    }

    /**
     * Encoding with getMessage and decoding with fromMetaMessage are both exercised before
     * execute. The empty invokeAndWait then waits until event-thread tasks queued earlier have
     * run.
     */
    private void replay(String command, String parameter) throws Exception {
        GuiInteraction recorded = new GuiInteraction(command, new String[]{parameter});
        GuiInteraction.fromMetaMessage(recorded.getMessage()).execute(state);
        EventQueue.invokeAndWait(() -> { });
    }

    @Test
    public void zoomAndScrollMessagesMoveTheView() throws Exception {
        float zoom = controller.getUserZoom();
        replay(GuiInteraction.PROP_ZOOM_IN, "2.0");
        // Zoom in with 2.0 is expected to double the zoom, while zoom out with 1.5 is expected to
        // set it to 1.5.
        assertEquals(zoom * 2, controller.getUserZoom(), 0.001f);
        replay(GuiInteraction.PROP_ZOOM_OUT, "1.5");
        assertEquals(1.5f, controller.getUserZoom(), 0.001f);

        // Four comma-separated fields with dot decimals. The test expects page number 1 and cursor
        // index 2 from them, even though the library is empty, since setCurrentTraversalIndex
        // accepts any index.
        replay(GuiInteraction.PROP_SCROLL, "1,0.0000,500.0000,2");
        assertEquals(1, controller.getCurrentPageNumber());
        assertEquals(2, state.getAnchorTraversalIterator().getCurrentTraversalIndex());
    }

    @Test
    public void viewChangesRecordedUnderACommaLocaleReplay() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma; the split check at the scroll events
        // asserts that recorded parameters still hold exactly four comma-separated fields.
        Locale.setDefault(Locale.GERMANY);
        try {
            state.setEventQueue(new MidiEventQueue());
            state.setMtcMessageProcessor(new MTCMessageProcessor());
            state.setMidiProviderService(new MidiProviderService());
            RecordAction record = new RecordAction();
            record.setContext(state);
            EventQueue.invokeAndWait(() -> {
                controller.setZoom(2f);
                record.actionPerformed(null);
                controller.getDocumentViewController().setZoomIn(null);
                controller.getDocumentViewController().setZoomIn(new Point(10, 20));
            });
            float zoom = controller.getUserZoom();
            state.getEventQueue().stop();
            // Resetting the zoom to 1 before the replay means the final assertion holds only if
            // the replayed events bring back the recorded zoom.
            EventQueue.invokeAndWait(() -> controller.setZoom(1f));
            for (MidiEvent event : state.getEventQueue().getMidiEvents()) {
                GuiInteraction recorded = GuiInteraction.fromMetaMessage((MetaMessage) event.getMessage());
                if (recorded.getCommand().equals(GuiInteraction.PROP_SCROLL)) {
                    assertEquals(4, recorded.getParameters()[0].split(",").length);
                }
                recorded.execute(state);
            }
            EventQueue.invokeAndWait(() -> { });
            assertEquals(zoom, controller.getUserZoom(), 0.001f);
        } finally {
            // Restored in finally, so a failing assertion does not leave the default locale
            // changed.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anchorLinksCarryTheAnchorAndDestinationsShowItsPage() throws Exception {
        NavigationAnchor anchor = new NavigationAnchor(3, "Chorus", 1, 400f, 0f, 1f);
        PageTree pageTree = controller.getPageTree();
        Annotation link = anchor.toLinkAnnotation(pageTree, java.awt.Color.GREEN);
        pageTree.getPage(1).addAnnotation(link);
        assertSame(anchor, link.getEntries().get(NavigationAnchor.NAVIGATION_ANCHOR_KEY));
        // The rectangle's y is the anchor's yValue, 400, where toLinkAnnotation starts the bounds.
        assertEquals(400f, link.getUserSpaceRectangle().getY(), 0.001f);
        assertSame(pageTree.getPage(1), link.getPage());

        EventQueue.invokeAndWait(() -> controller.getDocumentViewController().setDestinationTarget(anchor.toDestination(controller)));
        assertEquals(1, controller.getCurrentPageNumber());
    }
}
