/*
 * Drives a SetListVisualElement on the event thread against set lists built on disk with the data
 * object test's helpers: the move buttons, dragging rows within one list and from another, keys
 * before and during a presentation, closing while presenting, and a failed save on close. Each
 * test is skipped on a headless system because the element builds a full-screen dialog. After each
 * change the list model is compared with the data object's items, so view and data must agree.
 */
package org.valnefen.setlistfiletype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

public class SetListVisualElementTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Depth-first search for the first component of the type; when text is given the match is cast
     * to AbstractButton, so text may only be used with button types.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(String key) {
        // Bundle button texts mark their mnemonic with an ampersand that the button text does not
        // contain, so it is stripped before comparing.
        return NbBundle.getMessage(SetListVisualElement.class, key).replace("&", "");
    }

    @Test
    public void moveButtonsKeepTheDataObjectsOrder() throws Exception {
        // The element builds its full-screen dialog, which needs a display.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File dir = tmp.getRoot();
        SetListDataObject dobj = SetListDataObjectTest.setList(dir, SetListDataObjectTest.song(dir, "a"),
                SetListDataObjectTest.song(dir, "b"), SetListDataObjectTest.song(dir, "c"));
        EventQueue.invokeAndWait(() -> {
            SetListVisualElement element = new SetListVisualElement(dobj.getLookup());
            JList list = find(element, JList.class, null);
            // Selecting c at index 2 and moving it up gives a, c, b, and the selection follows c
            // to index 1.
            list.setSelectedIndex(2);
            find(element, AbstractButton.class, text("SetListVisualElement.btnMoveUp.text")).doClick();
            assertEquals(List.of("a.pdf", "c.pdf", "b.pdf"), SetListDataObjectTest.names(dobj));
            assertEquals(SetListDataObjectTest.names(dobj), shown(list.getModel()));
            assertEquals(1, list.getSelectedIndex());
            // Moving a down from index 0 then gives c, a, b.
            list.setSelectedIndex(0);
            find(element, AbstractButton.class, text("SetListVisualElement.btnMoveDown.text")).doClick();
            assertEquals(List.of("c.pdf", "a.pdf", "b.pdf"), SetListDataObjectTest.names(dobj));
            assertEquals(SetListDataObjectTest.names(dobj), shown(list.getModel()));
            assertTrue(dobj.isModified());
        });
    }

    @Test
    public void draggingSeveralItemsKeepsTheirOrder() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File dir = tmp.getRoot();
        SetListDataObject dobj = SetListDataObjectTest.setList(dir, SetListDataObjectTest.song(dir, "a"),
                SetListDataObjectTest.song(dir, "b"), SetListDataObjectTest.song(dir, "c"),
                SetListDataObjectTest.song(dir, "d"));
        EventQueue.invokeAndWait(() -> {
            SetListVisualElement element = new SetListVisualElement(dobj.getLookup());
            JList list = find(element, JList.class, null);
            // The list is not in a shown window; giving it its preferred size lets row locations
            // and the drop point fall inside it.
            list.setSize(list.getPreferredSize());
            // down: a and b between c and d
            dragSelected(list, 3, 0, 1);
            // Both dragged rows are above d, so after they leave, inserting before d puts them at
            // index 1 and 2.
            assertEquals(List.of("c.pdf", "a.pdf", "b.pdf", "d.pdf"), SetListDataObjectTest.names(dobj));
            assertEquals(SetListDataObjectTest.names(dobj), shown(list.getModel()));
            // up: c and d to the top
            dragSelected(list, 0, 0, 3);
            assertEquals(List.of("c.pdf", "d.pdf", "a.pdf", "b.pdf"), SetListDataObjectTest.names(dobj));
            assertEquals(SetListDataObjectTest.names(dobj), shown(list.getModel()));
        });
    }

    // Drags the selected rows onto the top of row "to", as a drag within the list does.
    private static void dragSelected(JList list, int to, int... rows) {
        dragSelected(list, list, to, rows);
    }

    private static void dragSelected(JList from, JList list, int to, int... rows) {
        // getSelectedValuesList returns the items in index order, so with two rows the
        // transferable carries a list in play list order.
        from.setSelectedIndices(rows);
        Transferable t = PlayListItem.createTransferable(
                (PlayListItem[]) from.getSelectedValuesList().toArray(new PlayListItem[0]));
        DropTarget target = list.getDropTarget();
        int move = DnDConstants.ACTION_MOVE;
        // Swing's drop handler learns its component on entering; only the drop carries the items.
        target.dragEnter(new DropTargetDragEvent(target.getDropTargetContext(), list.indexToLocation(to), move, move));
        // A drop event built here has no drag data of its own, so this subclass hands the handler
        // the flavors and the transferable made above.
        target.drop(new DropTargetDropEvent(target.getDropTargetContext(), list.indexToLocation(to), move, move) {
            @Override
            public DataFlavor[] getCurrentDataFlavors() {
                return t.getTransferDataFlavors();
            }

            @Override
            public Transferable getTransferable() {
                return t;
            }
        });
    }

    @Test
    public void draggingItemsFromAnotherSetListAddsTheirSongs() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File dir = tmp.getRoot();
        // The second list needs a folder of its own because setList always writes set.setlist; its
        // songs stay in dir.
        SetListDataObject other = SetListDataObjectTest.setList(tmp.newFolder(), SetListDataObjectTest.song(dir, "a"),
                SetListDataObjectTest.song(dir, "b"));
        SetListDataObject dobj = SetListDataObjectTest.setList(dir, SetListDataObjectTest.song(dir, "c"));
        EventQueue.invokeAndWait(() -> {
            JList from = find(new SetListVisualElement(other.getLookup()), JList.class, null);
            JList list = find(new SetListVisualElement(dobj.getLookup()), JList.class, null);
            list.setSize(list.getPreferredSize());
            // Rows a and b of the other list dropped on row 0 go before c.
            dragSelected(from, list, 0, 0, 1);
            assertEquals(List.of("a.pdf", "b.pdf", "c.pdf"), SetListDataObjectTest.names(dobj));
            assertEquals(SetListDataObjectTest.names(dobj), shown(list.getModel()));
            // The source list keeps its songs, so a drag between lists adds rather than moves.
            assertEquals(List.of("a.pdf", "b.pdf"), SetListDataObjectTest.names(other));
        });
    }

    private static AbstractButton present(SetListVisualElement element) {
        // The present toggle lives in the toolbar, found by its bundle label.
        return find(element.getToolbarRepresentation(), AbstractButton.class, Bundle.LBL_SetList_Present());
    }

    private static void press(JList list, int key) {
        // A bare KEY_PRESSED with no key character, sent straight to the list.
        list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    public void keysReachTheSetListOnlyWhilePresenting() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File dir = tmp.getRoot();
        SetListDataObject dobj = SetListDataObjectTest.setList(dir, SetListDataObjectTest.song(dir, "a"),
                SetListDataObjectTest.song(dir, "b"));
        // A second, empty set list is opened alongside, with no songs to switch to.
        SetListDataObject empty = SetListDataObjectTest.setList(tmp.newFolder());
        EventQueue.invokeAndWait(() -> {
            SetListVisualElement element = new SetListVisualElement(dobj.getLookup());
            SetListVisualElement none = new SetListVisualElement(empty.getLookup());
            element.componentOpened();
            none.componentOpened();
            JList list = find(element, JList.class, null);
            // typed anywhere while nothing is presented: no song change, and no anchor to look for
            press(list, KeyEvent.VK_B);
            // Before presenting, B leaves the selection on the first song.
            assertEquals(0, list.getSelectedIndex());
            press(list, KeyEvent.VK_END);
            present(element).doClick();
            press(list, KeyEvent.VK_B);
            // While presenting, B moves the selection to the second song.
            assertEquals(1, list.getSelectedIndex());
            press(list, KeyEvent.VK_ESCAPE);
            element.componentClosed();
            none.componentClosed();
        });
    }

    @Test
    public void closingTheEditorEndsItsPresentation() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File dir = tmp.getRoot();
        SetListDataObject dobj = SetListDataObjectTest.setList(dir, SetListDataObjectTest.song(dir, "a"));
        EventQueue.invokeAndWait(() -> {
            SetListVisualElement element = new SetListVisualElement(dobj.getLookup());
            element.componentOpened();
            present(element).doClick();
            element.componentClosed();
            // Closing must leave the default screen with no full-screen window and the present
            // toggle unselected.
            assertNull(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow());
            assertFalse(present(element).isSelected());
        });
    }

    @Test
    public void failedSaveOnCloseIsShownAndKeepsTheChanges() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // The unreadable list makes any save fail with an IOException.
        SetListDataObject dobj = SetListDataObjectTest.unreadable(tmp.getRoot());
        List<LogRecord> reported = new ArrayList<>();
        // Collects every record logged on the Exceptions logger so the test can check the failure
        // was reported.
        Handler notifier = new Handler() {
            @Override
            public void publish(LogRecord record) {
                reported.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Removed in the finally below so the handler is not left on a shared logger for later
        // tests.
        Logger.getLogger(Exceptions.class.getName()).addHandler(notifier);
        try {
            EventQueue.invokeAndWait(() -> {
                SetListVisualElement element = new SetListVisualElement(dobj.getLookup());
                // Marking the object modified gives the close something to save.
                dobj.setModified(true);
                // Running the close's proceed action tries the save; with it failing, the element
                // must still refuse to close so the changes are kept.
                element.canCloseElement().getProceedAction().actionPerformed(null);
                assertFalse(element.canCloseElement().canClose());
            });
        } finally {
            Logger.getLogger(Exceptions.class.getName()).removeHandler(notifier);
        }
        // Checked after invokeAndWait, once the event thread has run the save attempt.
        assertTrue(reported.stream().anyMatch(r -> r.getThrown() instanceof IOException));
    }

    private static List<String> shown(ListModel model) {
        // The list's shown rows as strings, in model order, for comparison with the data object's
        // names.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++) {
            shown.add(model.getElementAt(i).toString());
        }
        return shown;
    }
}
