package org.valnefen.planningcenterapi.services;

import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.valnefen.planningcenterapi.PlanningCenterFacade;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.ServiceProvider;

/**
 * Makes the paste types that download a copied pdf attachment into a folder.
 */
@ServiceProvider(service = PdfAttachmentPasteTypeProviderService.class)
public class PdfAttachmentPasteTypeProviderService {

    public PasteType createPdfPasteType(final DataObject folder, final String fileName, final String url) {
        return new PasteType() {

            @Override
            public Transferable paste() throws IOException {
                FileObject target = folder.getPrimaryFile().createData(fileName);
                try (InputStream in = PlanningCenterFacade.getInstance().getAttachment(url);
                        OutputStream out = target.getOutputStream()) {
                    FileUtil.copy(in, out);
                } catch (IOException ex) {
                    // A failed download leaves no empty pdf behind.
                    target.delete();
                    throw ex;
                }
                // Nothing is put back on the clipboard, so the attachment can be pasted again.
                return null;
            }
        };
    }
}
