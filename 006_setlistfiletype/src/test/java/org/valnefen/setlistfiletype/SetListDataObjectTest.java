/*
 * Checks how a set list data object loads its songs from a set list file, saves and cancels
 * changes through the SetListSavable in its lookup, drops songs whose file is missing, and keeps
 * an unreadable list from being written over. Its static helpers build the files on disk and are
 * also used by the visual element tests.
 */
package org.valnefen.setlistfiletype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;

public class SetListDataObjectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Copies the test chart to name.pdf; the chord queue loader gives it its cdq. */
    static File song(File dir, String name) throws Exception {
        File pdf = new File(dir, name + ".pdf");
        try (InputStream in = SetListDataObjectTest.class.getResourceAsStream("song.pdf")) {
            Files.copy(in, pdf.toPath());
        }
        return pdf;
    }

    /** A set list file naming the given files, found as the program finds it. */
    static SetListDataObject setList(File dir, File... songs) throws Exception {
        StringBuilder xml = new StringBuilder("<setlist>");
        for (File f : songs) {
            // Each song is stored as a file URL, even for a file that does not exist, as gone.pdf
            // below.
            xml.append("<song url=\"").append(f.toURI().toURL()).append("\"/>");
        }
        // Every list is named set.setlist, so two lists need two folders.
        File file = new File(dir, "set.setlist");
        Files.write(file.toPath(), xml.append("</setlist>").toString().getBytes("UTF-8"));
        // FileUtil.toFileObject expects a normalized file, hence normalizeFile before the lookup.
        return (SetListDataObject) DataObject.find(FileUtil.toFileObject(FileUtil.normalizeFile(file)));
    }

    static List<String> names(SetListDataObject dobj) {
        List<String> names = new ArrayList<>();
        // An item's toString is its file name with extension, so these names are what the list
        // shows.
        for (PlayListItem item : dobj.getPlayListItems()) {
            names.add(item.toString());
        }
        return names;
    }

    @Test
    public void loadsTheChordQueuesInFileOrder() throws Exception {
        File dir = tmp.getRoot();
        // zebra is listed before alpha, so the expected order proves file order and not sorting.
        SetListDataObject dobj = setList(dir, song(dir, "zebra"), song(dir, "alpha"));
        assertEquals(List.of("zebra.pdf", "alpha.pdf"), names(dobj));
        assertFalse(dobj.isModified());
    }

    @Test
    public void changeSavesThroughTheSavableAndLoadsTheSame() throws Exception {
        File dir = tmp.getRoot();
        SetListDataObject dobj = setList(dir, song(dir, "one"), song(dir, "two"));
        File three = song(dir, "three");
        // From one, two and then adding three, the list becomes two, three.
        dobj.removePlayListItem(dobj.getPlayListItems().get(0));
        dobj.addPlayListItem(new PlayListItem((org.valnefen.chordqueuefiletype.ChordQueueDataObject)
                DataObject.find(FileUtil.toFileObject(FileUtil.normalizeFile(three)))));
        assertTrue(dobj.isModified());

        dobj.getLookup().lookup(SetListSavable.class).handleSave();
        assertFalse(dobj.isModified());
        // A successful save takes the savable out of the lookup.
        assertNull(dobj.getLookup().lookup(SetListSavable.class));

        // Reloading from disk shows the saved file now holds the new order.
        dobj.requestReinitialize();
        assertEquals(List.of("two.pdf", "three.pdf"), names(dobj));
    }

    @Test
    public void songWhoseFileIsGoneIsDroppedAndCancelReloads() throws Exception {
        File dir = tmp.getRoot();
        // gone.pdf is never written, so only kept is loaded.
        SetListDataObject dobj = setList(dir, song(dir, "kept"), new File(dir, "gone.pdf"));
        assertEquals(List.of("kept.pdf"), names(dobj));

        dobj.removePlayListItem(dobj.getPlayListItems().get(0));
        // cancelSave reinitializes from the file, so the removed song comes back.
        dobj.getLookup().lookup(SetListSavable.class).cancelSave();
        assertEquals(List.of("kept.pdf"), names(dobj));
    }

    /** A set list naming a file that is not a chord queue, which fails its loading. */
    static SetListDataObject unreadable(File dir) throws Exception {
        File notes = new File(dir, "notes.txt");
        Files.write(notes.toPath(), "notes".getBytes("UTF-8"));
        // notes.txt sits between two real songs.
        return setList(dir, song(dir, "first"), notes, song(dir, "last"));
    }

    @Test
    public void setListThatFailedToLoadIsNotSavedOver() throws Exception {
        SetListDataObject dobj = unreadable(tmp.getRoot());
        // The file's bytes are taken before the change and compared after the failed save.
        byte[] before = dobj.getPrimaryFile().asBytes();
        dobj.removePlayListItem(dobj.getPlayListItems().get(0));
        try {
            dobj.getLookup().lookup(SetListSavable.class).handleSave();
            fail("saved a set list it could not load");
        } catch (IOException expected) {
        }
        assertArrayEquals(before, dobj.getPrimaryFile().asBytes());
        assertTrue(dobj.isModified());
    }
}
