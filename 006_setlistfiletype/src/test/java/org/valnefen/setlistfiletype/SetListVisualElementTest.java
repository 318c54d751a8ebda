package org.valnefen.setlistfiletype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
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

    private static List<String> shown(ListModel model) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++) {
            shown.add(model.getElementAt(i).toString());
        }
        return shown;
    }
}
