/*
 * NetBeans data object for .setlist files: XML with a setlist root and song elements, each holding
 * a url attribute that points at a chord queue file. The list of PlayListItem entries is loaded
 * lazily on first access through ensureDataInitialized. It is edited through add and remove, which
 * mark the object modified, and saveData writes it back by rebuilding the whole XML document.
 * Marking the object modified puts a SetListSavable into the dynamic lookup content, and
 * removeContent takes objects back out. One parser and one transformer are created per data object
 * and reused for every load and save.
 */
package org.valnefen.setlistfiletype;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.valnefen.chordqueuefiletype.ChordQueueDataObject;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionReferences;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.MIMEResolver;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Maps the setlist extension to text/setlist+xml, binds this class as its data object and adds the
 * open, cut, copy, delete, rename and properties actions to its context menu, in position order.
 */
@MIMEResolver.ExtensionRegistration(displayName = "#LBL_SetList_LOADER", mimeType = "text/setlist+xml", extension = {"setlist"}, position = 460)
@DataObject.Registration(mimeType = "text/setlist+xml", iconBase = "org/valnefen/setlistfiletype/setlist_16x16.png",
        displayName = "#LBL_SetList_LOADER", position = 300)
@ActionReferences({
    @ActionReference(path = "Loaders/text/setlist+xml/Actions", id = @ActionID(category = "System", id = "org.openide.actions.OpenAction"), position = 100, separatorAfter = 200),
    @ActionReference(path = "Loaders/text/setlist+xml/Actions", id = @ActionID(category = "Edit", id = "org.openide.actions.CutAction"), position = 300),
    @ActionReference(path = "Loaders/text/setlist+xml/Actions", id = @ActionID(category = "Edit", id = "org.openide.actions.CopyAction"), position = 400, separatorAfter = 500),
    @ActionReference(path = "Loaders/text/setlist+xml/Actions", id = @ActionID(category = "Edit", id = "org.openide.actions.DeleteAction"), position = 600),
    @ActionReference(path = "Loaders/text/setlist+xml/Actions", id = @ActionID(category = "System", id = "org.openide.actions.RenameAction"), position = 700, separatorAfter = 800),
    @ActionReference(path = "Loaders/text/setlist+xml/Actions", id = @ActionID(category = "System", id = "org.openide.actions.PropertiesAction"), position = 1400)
})
public class SetListDataObject extends MultiDataObject {

    // Fired by loadData after the list has been rebuilt from the file, with old value false and
    // new value true.
    public static final String PROP_FILE_DATA_RELOADED = "org.valnefen.setlistfiletype.FileDataReloaded";

    private InstanceContent content;
    // Entries in file order; getPlayListItems returns this same list, so callers see later loads
    // and edits.
    private ArrayList<PlayListItem> playListItems;

    private DocumentBuilderFactory dbFactory;
    private DocumentBuilder dBuilder;
    private TransformerFactory transFactory;
    private Transformer transformer;

    private boolean modified = false;

    // False until a load succeeds; requestReinitialize resets it so that the next access reads the
    // file again.
    private boolean dataInitialized = false;

    private Lookup lookup;

    public SetListDataObject(FileObject primaryFile, MultiFileLoader loader)
            throws DataObjectExistsException, IOException {
        super(primaryFile, loader);

        // true asks for a multiview editor for this MIME type.
        registerEditor("text/setlist+xml", true);

        content = new InstanceContent();
        playListItems = new ArrayList<>();
        dbFactory = DocumentBuilderFactory.newInstance();

        try {
            // set list files never need external entities or DTDs
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Entity references are kept as nodes instead of being replaced by their text.
            dbFactory.setExpandEntityReferences(false);
            dBuilder = dbFactory.newDocumentBuilder();
        } catch (Exception e) {
            // Any configuration failure, including a feature the parser does not support, aborts
            // construction as an IOException.
            throw new IOException("Could not create document builder", e);
        }

        transFactory = TransformerFactory.newInstance();

        try {
            // Identity transformer: it serializes the DOM built in saveData without changing it.
            transformer = transFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        } catch (TransformerConfigurationException | IllegalArgumentException e) {
            throw new IOException("Could not create transformer", e);
        }
    }

    /**
     * Combines the default lookup of this data object with its dynamic
     * content, such as the savable added when the set list is modified.
     *
     * @return the combined lookup
     */
    @Override
    public synchronized Lookup getLookup() {
        if (lookup == null) {
            // Built once, so that anyone holding the lookup keeps seeing objects added to content
            // later.
            lookup = new ProxyLookup(super.getLookup(), new AbstractLookup(content));
        }
        return lookup;
    }

    public synchronized void requestReinitialize() {
        // Only resets the flag; the file is read again by the next call that goes through
        // ensureDataInitialized.
        dataInitialized = false;
    }

    private synchronized void ensureDataInitialized() {
        if (!dataInitialized) {
            try {
                // The flag is set only after loadData returns, so a failed load is tried again on
                // the next access.
                loadData(getPrimaryFile());
                dataInitialized = true;
            } catch (Exception e) {
                // Logged, not thrown, so getters and edits go on with whatever part of the list
                // was built before the failure.
                Logger.getLogger(getClass()).error(
                        String.format("Failed to load data for file: %1$s", getPrimaryFile().getPath()), e);
            }
        }
    }

    public void saveData() throws IOException {

        ensureDataInitialized();
        // A file that could not be loaded is kept as it is: the list holds only part of it.
        if (!dataInitialized) {
            String msg = String.format("Set list %1$s could not be loaded, so it is not saved over", getPrimaryFile().getNameExt());
            // attachLocalizedMessage lets the IDE show msg to the user.
            throw Exceptions.attachLocalizedMessage(new IOException(msg), msg);
        }

        // A fresh document for each save: the file is rewritten from the in-memory list, not
        // patched.
        Document doc = dBuilder.newDocument();

        Element rootElement = doc.createElement("setlist");

        doc.appendChild(rootElement);

        for (PlayListItem plItem : playListItems) {
            ChordQueueDataObject dataObj = plItem.getDataObject();

            Element songElement = doc.createElement("song");

            rootElement.appendChild(songElement);

            // Stores the chord queue's primary file as a file URL string, which loadData turns
            // back into a File.
            songElement.setAttribute("url", dataObj.getPrimaryFile().toURI().toURL().toString());
        }

        DOMSource source = new DOMSource(doc);

        try (OutputStream os = getPrimaryFile().getOutputStream()) {
            StreamResult result = new StreamResult(os);

            transformer.transform(source, result);

            // Cleared only after the transform returns, so a failed write leaves the object
            // modified.
            setModified(false);
        } catch (Exception e) {
            throw new IOException("Could not save data to file", e);
        }
    }

    private void loadData(FileObject primaryFile) throws IOException {
        try (InputStream inStream = primaryFile.getInputStream()) {
            // Cleared before parsing, so a failure leaves the list empty or holding the songs read
            // up to that point.
            playListItems.clear();

            Document doc = dBuilder.parse(inStream);

            doc.getDocumentElement().normalize();

            // Matches song elements at any depth, not only direct children of setlist.
            NodeList songNodes = doc.getElementsByTagName("song");

            for (int j = 0; j < songNodes.getLength(); j++) {
                Node node = songNodes.item(j);
                if (node instanceof Element) {
                    Element elem = (Element) node;

                    String url = elem.getAttribute("url");

                    // Skips songs with an empty or absent url attribute.
                    if (!url.isEmpty()) {
                        URL chordQueueURL = new URL(url);
                        File chordQueueFile = Utilities.toFile(chordQueueURL.toURI());
                        // Songs whose file no longer exists are dropped without a message, and the
                        // next save leaves them out of the file.
                        if (chordQueueFile.exists()) {
                            FileObject fileObj = FileUtil.toFileObject(chordQueueFile);
                            DataObject dataObj = DataObject.find(fileObj);
                            // Any data object that is not a ChordQueueDataObject throws
                            // ClassCastException here, which ends the whole load.
                            playListItems.add(new PlayListItem((ChordQueueDataObject)dataObj));
                        }
                    }
                }
            }

            // Fired only once the whole list has been rebuilt.
            firePropertyChange(PROP_FILE_DATA_RELOADED, false, true);

        } catch (Exception ex) {
            // Every failure, whether from parsing, the URL, the URI conversion or the cast, is
            // wrapped with the file name.
            throw new IOException(String.format("Can't initialize sequence for file %1$s", primaryFile.getNameExt()), ex);
        }
    }

    public void removePlayListItem(PlayListItem plItem) {
        // Loads first, because a first load clears the list and would discard an edit made before
        // it.
        ensureDataInitialized();

        // Removes the first equal entry; the object is marked modified even if nothing was
        // removed.
        playListItems.remove(plItem);
        setModified(true);
    }

    public void addPlayListItem(PlayListItem plItem) {
        ensureDataInitialized();

        playListItems.add(plItem);
        setModified(true);
    }

    public ArrayList<PlayListItem> getPlayListItems() {
        // Changes made through the returned list do not set the modified flag.
        ensureDataInitialized();
        return playListItems;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modif) {
        // Events and savable changes happen only when the state actually changes.
        if (modif != modified) {
            modified = modif;
            // No second savable is added while one is already in the lookup; setting the flag to
            // false leaves the savable in place.
            if (modified && getLookup().lookup(SetListSavable.class) == null) {
                content.add(new SetListSavable(this));
            }

            // The old value is the negation of the new one, so setModified(true) fires false to
            // true.
            firePropertyChange(PROP_MODIFIED, !modif, modif);
        }
    }

    @Override
    protected int associateLookup() {
        // Returning 1 makes the node delegate share this object's lookup, so the savable is also
        // visible from the node.
        return 1;
    }

    // Takes an object out of the dynamic lookup content, such as a SetListSavable that setModified
    // added.
    public void removeContent(Object obj) {
        content.remove(obj);
    }

}
