/*
 * Shows one pdf attachment as a leaf whose lookup holds the attachment's JSON; the file name and
 * url are read back from that JSON when needed. Copying is offered only when a
 * PdfAttachmentPasteTypeProviderService is registered. Pasting onto a folder node asks that
 * service for a paste type built from the target folder, the file name and the url.
 */
package org.valnefen.planningcenterapi.nodes;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.util.List;

import javax.swing.Action;

import org.valnefen.planningcenterapi.services.PdfAttachmentPasteTypeProviderService;
import org.openide.loaders.DataObject;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.NodeTransfer;
import org.openide.nodes.Sheet;
import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.Lookups;

public class AttachmentNode extends AbstractNode {
    
    /**
     * Looked up once, when the class loads. It is null when no implementation is registered, and
     * canCopy then returns false.
     */
    private static final PdfAttachmentPasteTypeProviderService PASTE_PROVIDER = Lookup.getDefault().lookup(PdfAttachmentPasteTypeProviderService.class);
    private static final String ATTACHMENT_ICON_PATH = "org/valnefen/planningcenterapi/icons/pdf.png";

    private int id;
    private String starting;
    private String ending;
    private String name;
    private int arrangement_id;
    private String created_at;
    private String updated_at;
    private String[] attachments;
    private String transposed_chord_chart;

    private Sheet sheet;

    public AttachmentNode(JsonNode attachmentData) {
        super(Children.LEAF, Lookups.singleton(attachmentData));

        // filename must be present; ArrangementChildren and ArrangementKeyChildren check for it
        // before creating this node.
        setDisplayName(attachmentData.get("filename").textValue());
        setIconBaseWithExtension(ATTACHMENT_ICON_PATH);
    }

    private Sheet getPropSheet() {

        return null;
    }

    /**
     * Throws if the JSON has no url field, because get then returns null.
     */
    public String getAttachmentURL() {
        final JsonNode attachmentLookup = this.getLookup().lookup(JsonNode.class);
        return attachmentLookup.get("url").textValue();

    }
    
    public String getAttachmentFileName() {
        final JsonNode attachmentLookup = this.getLookup().lookup(JsonNode.class);
        return attachmentLookup.get("filename").textValue();
    }

    @Override
    public Action[] getActions(boolean context) {
        List<? extends Action> retVal = Utilities.actionsForPath("PlanningCenter/Actions/Attachment");
        return retVal.toArray(new Action[0]);
    }
    
    @Override
    public boolean canCopy() {
        return PASTE_PROVIDER != null;
    }
    
    @Override
    public Transferable clipboardCopy() throws IOException {
        return createTransferable();
    }
    
    private Transferable createTransferable() {
        
        return NodeTransfer.createPaste(new NodeTransfer.Paste() {

            @Override
            public PasteType[] types(Node node) {
                // An empty array means the target accepts nothing, so targets that are not folders
                // offer no paste.
                PasteType[] retVal = new PasteType[]{};
                
                // Only folders accept the pdf, saved under a file name without slashes
                if (node.getLookup().lookup(DataObject.class) != null && node.getLookup().lookup(DataObject.class).getPrimaryFile().isFolder()) {
                    // The name and url are read when the paste is offered, not when the node is
                    // copied. For example "a/b.pdf" becomes "a_b.pdf".
                    retVal = new PasteType[]{PASTE_PROVIDER.createPdfPasteType(node.getLookup().lookup(DataObject.class), getAttachmentFileName().replaceAll("\\/", "_"), getAttachmentURL())};
                }
                
                return retVal;
            }
        });

    }
}
