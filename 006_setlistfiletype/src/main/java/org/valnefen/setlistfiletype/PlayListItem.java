package org.valnefen.setlistfiletype;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Arrays;
import java.util.List;

import org.valnefen.chordqueuefiletype.ChordQueueDataObject;

/**
 * One song of a set list: a chord queue, shown in the list by its file name. Items are equal only
 * to themselves, so the same song may appear twice.
 */
public class PlayListItem {

    /** Flavor of a single dragged item. */
    public static final DataFlavor PLAY_LIST_ITEM_FLAVOR = new DataFlavor(PlayListItem.class, "Play List Item");
    /** Flavor of several dragged items, a list in play list order. */
    public static final DataFlavor PLAY_LIST_ITEMS_FLAVOR = new DataFlavor(List.class, "Play List Items");

    private final ChordQueueDataObject dataObject;

    public PlayListItem(ChordQueueDataObject dataObject) {
        this.dataObject = dataObject;
    }

    public ChordQueueDataObject getDataObject() {
        return dataObject;
    }

    @Override
    public String toString() {
        return dataObject.getPrimaryFile().getNameExt();
    }

    /**
     * One item travels as itself, several as a list of items.
     */
    public static Transferable createTransferable(PlayListItem[] items) {
        final Object data = items.length == 1 ? items[0] : Arrays.asList(items);
        final DataFlavor flavor = items.length == 1 ? PLAY_LIST_ITEM_FLAVOR : PLAY_LIST_ITEMS_FLAVOR;
        return new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{flavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor f) {
                return flavor.equals(f);
            }

            @Override
            public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(f)) {
                    throw new UnsupportedFlavorException(f);
                }
                return data;
            }
        };
    }
}
