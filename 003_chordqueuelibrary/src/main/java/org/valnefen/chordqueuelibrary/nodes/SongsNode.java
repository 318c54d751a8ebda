/*
 * Wraps a project's songs folder node so it shows a fixed localized name and a note badge on its
 * icon, while refusing copy, cut, delete and rename. The constructor mirrors the wrapped node's
 * children and puts the project ahead of the original lookup, so a lookup for the project type
 * finds it first. The action list is filtered by display name to match the refused operations.
 */
package org.valnefen.chordqueuelibrary.nodes;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;

import org.valnefen.chordqueuelibrary.ChordQueueLibraryProject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

public class SongsNode extends FilterNode {
    
    private static final String SONGS_ICON_PATH = 
              "org/valnefen/chordqueuelibrary/icons/note10.png";
    private static final Image SONGS_ICON =
            ImageUtilities.loadImage(SONGS_ICON_PATH);
    
    /**
     * Project this folder belongs to; it is also exposed through the node's lookup.
     */
    final ChordQueueLibraryProject project;

    public SongsNode(Node node, ChordQueueLibraryProject project) throws DataObjectNotFoundException {
        super(node, 
                new FilterNode.Children(node),
                new ProxyLookup(
                        new Lookup[] {
                              Lookups.singleton(project),
                              node.getLookup() }));
        this.project = project;
    }

    @Override
    public boolean canCopy() {
        return false;
    }

    @Override
    public boolean canCut() {
        return false;
    }

    @Override
    public boolean canDestroy() {
        return false;
    }

    @Override
    public boolean canRename() {
        return false;
    }

    @Override
    public Action[] getActions(boolean context) {
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list whose iterator
        // cannot remove.
        List<Action> fullList = new ArrayList<Action>(Arrays.asList(super.getActions(context)));

        // Remove some actions from the root list
        for (Iterator<Action> it = fullList.iterator();it.hasNext();) {
            Action a = it.next();
            if (a != null) {
                // Matching is by the action's display name with its mnemonic ampersands, so an
                // action whose name differs in any way stays in the list.
                switch (a.getValue(Action.NAME).toString()) {
                    case "Cu&t":
                    case "Cop&y":
                    case "&Delete":
                    case "Rename...":
                        it.remove();
                    default:
                        // do nothing
                }
            }
        }

        return fullList.toArray(new Action[0]);
    }

    @Override
    public Image getIcon(int type) {
        Image defaultImage = super.getIcon(type);
        // Overlays the note image at offset 6,6 on the folder's own icon.
        return ImageUtilities.mergeImages(defaultImage, SONGS_ICON, 6, 6);
    }

    @Override
    public Image getOpenedIcon(int type) {
        // The same badged icon is used whether the folder is expanded or not.
        return getIcon(type);
    }

    @Override
    public String getDisplayName() {
        return Bundle.LBL_SongsFolder();
    }
}
