/*
 * Pairs a PDF with a same-named .cdq companion file as one NetBeans data object, with the PDF as
 * primary and the .cdq as secondary. When asked about a PDF that has no companion, the loader
 * creates the .cdq beside it by copying a bundled template, so every PDF it claims ends up with
 * one. Both extensions map to the chord-queue MIME type, and each file of the pair is wrapped in a
 * plain FileEntry.
 */
package org.valnefen.chordqueuefiletype;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.MIMEResolver;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.FileEntry;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;

@MIMEResolver.ExtensionRegistration(displayName = "#LBL_ChordQueue_LOADER",
        mimeType = ChordQueueDataObject.CHORDQUEUE_MIME_TYPE, extension = {"pdf", "cdq"}, position = 450)
public class ChordQueueLoader extends MultiFileLoader {

    public ChordQueueLoader() {
        // Names the data object class this loader produces, so createMultiObject must build that
        // same type.
        super("org.valnefen.chordqueuefiletype.ChordQueueDataObject");
    }

    // Returns the primary file of fo's pair, or null to decline fo. A PDF is its own primary once
    // a companion exists or has just been made; a .cdq reports its sibling PDF. Example: for
    // song.pdf with no song.cdq, song.cdq is created in the same folder and song.pdf is returned.
    @Override
    protected FileObject findPrimaryFile(FileObject fo) {
        FileObject primaryFile = null, secondaryFile = null;
        if (fo.getExt().endsWith("pdf")) {
            secondaryFile = FileUtil.findBrother(fo, "cdq");
            if (secondaryFile == null) {
                try {
                    FileObject newCdqFile =
                            FileUtil.createData(fo.getParent(), String.format("%1$s.cdq", fo.getName()));
                    // Both streams are closed by try-with-resources, and the new file is recorded
                    // as secondary only after the template copy finishes.
                    try (InputStream templateStream =
                            getClass().getResourceAsStream("ChordQueueTemplate.cdq");
                            OutputStream targetStream = newCdqFile.getOutputStream()) {
                        FileUtil.copy(templateStream, targetStream);
                    }
                    secondaryFile = newCdqFile;
                } catch (Exception e) {
                    Logger.getLogger(getClass()).error(String.format(
                            "Could not create new cdq file for pdf file: %1$s",
                            fo.getPath()), e);
                }
            }
            if (secondaryFile != null) {
                primaryFile = fo;
            }
        } else if (fo.getExt().endsWith("cdq")) {
            secondaryFile = fo;
            primaryFile = FileUtil.findBrother(fo, "pdf");
        }
        // A .cdq always reaches here with secondaryFile set, so the result is its sibling PDF, or
        // null when there is none.
        return (secondaryFile != null) ? primaryFile : null;
    }

    @Override
    protected org.openide.loaders.MultiDataObject createMultiObject(FileObject primaryFile) throws DataObjectExistsException, IOException {
        return new ChordQueueDataObject(primaryFile, this);
    }

    @Override
    protected org.openide.loaders.MultiDataObject.Entry createPrimaryEntry(org.openide.loaders.MultiDataObject obj, org.openide.filesystems.FileObject primaryFile) {
        return new FileEntry(obj, primaryFile);
    }

    @Override
    protected org.openide.loaders.MultiDataObject.Entry createSecondaryEntry(org.openide.loaders.MultiDataObject obj, org.openide.filesystems.FileObject secondaryFile) {
        return new FileEntry(obj, secondaryFile);
    }

}
