/*
 * Shows a chord-queue data object as a childless NetBeans node. It is labelled with the primary
 * file's name plus extension and drawn with one shared icon for every icon type. Its context
 * actions come from the layer path, looked up once when the node is built.
 */
package org.valnefen.chordqueuefiletype.nodes;

import java.awt.Image;

import javax.swing.Action;

import org.valnefen.chordqueuefiletype.ChordQueueDataObject;
import org.openide.loaders.DataNode;
import org.openide.nodes.Children;
import org.openide.util.ImageUtilities;
import org.openide.util.Utilities;

public class ChordQueueDataNode extends DataNode {
    private static final String NODE_ICON_PATH = "org/valnefen/chordqueuefiletype/icons/note.png";
    private static final Image NODE_ICON = 
            ImageUtilities.loadImage(NODE_ICON_PATH);
    private Action[] actions;

    public ChordQueueDataNode(ChordQueueDataObject dobj) {
        super(dobj, Children.LEAF);
        // The array is filled only here, so actions registered under this path after the node
        // exists do not appear in its menu.
        actions = Utilities.actionsForPath("Loaders/text/chordqueue/Actions")
                .toArray(new Action[0]);
    }

    public String getDisplayName() {
        return this.getDataObject().getPrimaryFile().getNameExt();
    }

    public Image getIcon(int i) {
        return NODE_ICON;
    }

    public Action[] getActions(boolean bln) {
        return actions;
    }

    @Override
    public Action getPreferredAction() {
        return super.getPreferredAction(); 
    }

}
