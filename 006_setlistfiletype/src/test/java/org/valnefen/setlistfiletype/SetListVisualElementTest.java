package org.valnefen.setlistfiletype;

import static org.junit.Assert.assertEquals;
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
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.util.NbBundle;

public class SetListVisualElementTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
            list.setSelectedIndex(2);
            find(element, AbstractButton.class, text("SetListVisualElement.btnMoveUp.text")).doClick();
            assertEquals(List.of("a.pdf", "c.pdf", "b.pdf"), SetListDataObjectTest.names(dobj));
            assertEquals(SetListDataObjectTest.names(dobj), shown(list.getModel()));
            assertEquals(1, list.getSelectedIndex());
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
            list.setSize(list.getPreferredSize());
            // down: a and b between c and d
            dragSelected(list, 3, 0, 1);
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
        list.setSelectedIndices(rows);
        Transferable t = PlayListItem.createTransferable(
                (PlayListItem[]) list.getSelectedValuesList().toArray(new PlayListItem[0]));
        DropTarget target = list.getDropTarget();
        int move = DnDConstants.ACTION_MOVE;
        // Swing's drop handler learns its component on entering; only the drop carries the items.
        target.dragEnter(new DropTargetDragEvent(target.getDropTargetContext(), list.indexToLocation(to), move, move));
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

    private static List<String> shown(ListModel model) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++) {
            shown.add(model.getElementAt(i).toString());
        }
        return shown;
    }
}
