/*
 * Represents a chord queue document whose data lives in a sibling file with the cdq extension:
 * recorded MIDI meta events, record and playback tempos, navigation anchors with their traversal
 * order, PDF annotations and name/value extension properties. The data is parsed lazily, because
 * each public data accessor first calls ensureInitialized, and saveData writes the same XML
 * structure back. Changes reported by the event queue and anchor library through propertyChange,
 * and changes made through the tempo and extension setters, mark the object modified, which puts a
 * ChordQueueSavable into the lookup. When the primary file changes, a background thread rebuilds
 * only the annotation document and swaps it in on the event thread.
 */
package org.valnefen.chordqueuefiletype;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.Name;
import org.icepdf.core.pobjects.Page;
import org.icepdf.core.pobjects.PageTree;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.valnefen.chordmaestroapi.AnchorLibrary;
import org.valnefen.chordmaestroapi.GuiInteraction;
import org.valnefen.chordmaestroapi.MidiEventQueue;
import org.valnefen.chordmaestroapi.NavigationAnchor;
import org.valnefen.chordmaestroapi.NavigationAnchorReference;
import org.valnefen.chordqueuefiletype.annot.AnnotationIO;
import org.valnefen.chordqueuefiletype.annot.AnnotationReadWrite;
import org.valnefen.chordqueuefiletype.nodes.ChordQueueDataNode;
import org.valnefen.chordqueuefiletype.option.PresentationDisplayPanel;
import org.valnefen.chordqueuefiletype.option.DisplayConfigurationProperties;
import org.openide.filesystems.FileChangeAdapter;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChordQueueDataObject extends MultiDataObject implements PropertyChangeListener {
    public static final String CHORDQUEUE_MIME_TYPE = "text/chordqueue";
    /**
     * Fired on the event thread after reloadPDFDocument swaps in a rebuilt document, so listeners
     * should call getPdfDocument again.
     */
    public static final String PROP_PDF_DOCUMENT_UPDATED = "org.valnefen.chordqueuefiletype.PdfDocumentChanged";
    
    /**
     * Dirty flag that only setModified changes; turning it on fires PROP_MODIFIED and makes sure a
     * save action is in the lookup.
     */
    private boolean modified = false;
    
    private MidiEventQueue eventQueue;
    private DocumentBuilderFactory dbFactory;
    private DocumentBuilder dBuilder;
    private TransformerFactory transFactory;
    private Transformer transformer;
    private InstanceContent content;
    private AnchorLibrary anchorLibrary;
    private FileObject chordQueueFile;
    private Lookup lookup;
    /**
     * Stays false until a load succeeds; requestReinitialize resets it so the next accessor parses
     * the file again.
     */
    private boolean dataInitialized = false;
    
    /**
     * Name/value pairs stored under the extension element; they are cleared and refilled on each
     * load.
     */
    private HashMap<String, String> extensionProperties;
    
    /**
     * Together with playbackTempo this gives the queue's speed factor, playbackTempo /
     * recordTempo. Both fields keep their current values across a reload when the file lacks the
     * tempo attributes.
     */
    private double recordTempo = 100.0;
    private double playbackTempo = 100.0;
    
    /**
     * Only annotations read from the cdq file go into this document; it is given the primary
     * file's URL and nothing else.
     */
    private Document pdfDoc;
        
    public ChordQueueDataObject(final FileObject pf, final MultiFileLoader loader) throws DataObjectExistsException, IOException {
        super(pf, loader);
        // Registers the editor for the chord queue MIME type; the true argument asks for a
        // multi-view editor.
        registerEditor(CHORDQUEUE_MIME_TYPE, true);
        
        //the chord queue data lives in a sibling file with the cdq extension
        chordQueueFile = FileUtil.findBrother(pf, "cdq");
        
        // The dynamic half of the lookup, joined with the loader's lookup in getLookup;
        // setModified adds the savable here and removeContent takes items out.
        content = new InstanceContent();
        
        extensionProperties = new HashMap<>();
        anchorLibrary = new AnchorLibrary();
        eventQueue = new MidiEventQueue();
        
        dbFactory = DocumentBuilderFactory.newInstance();
        try {
            //the chord queue files carry no DTD, so refuse doctype declarations
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dBuilder = dbFactory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new IOException("Could not create document builder", ex);
        }
        
        transFactory = TransformerFactory.newInstance();
        try {
            // A single transformer with indentation turned on is reused by every saveData call;
            // the constructor fails with IOException if it cannot be built.
            transformer = transFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        } catch (TransformerConfigurationException | IllegalArgumentException ex ) {
            throw new IOException("Could not create transformer", ex);
        }
        
        // An edit to the primary file starts a new thread that rebuilds only the annotation
        // document. Because reloadPDFDocument is synchronized, that thread waits for any load or
        // save already in progress.
        pf.addFileChangeListener(
                new FileChangeAdapter() {
            @Override
            public void fileChanged(FileEvent fileEvent) {
                Thread t = new Thread(() -> ChordQueueDataObject.this.reloadPDFDocument());
                t.start();
            }
        });
                
    }
    
    /**
     * Only clears the flag; nothing is read again until an accessor next runs ensureInitialized.
     */
    public synchronized void requestReinitialize() {
        dataInitialized = false;
    }
    
    //lazy initialization of the data loaded from the chord queue file
    private synchronized void ensureInitialized() {
        if (!dataInitialized) {
            try {
                // The listeners come off before the clears, so emptying the queue and library
                // neither marks the object modified nor resets the record tempo through
                // PROP_QUEUE_CLEARED.
                eventQueue.removePropertyChangeListener(this);
                anchorLibrary.removePropertyChangeListener(this);
                
                extensionProperties.clear();
                anchorLibrary.clear();
                eventQueue.clear();
                //now load and parse the data
                //just create a PDF document but only store data
                pdfDoc = new Document();
                pdfDoc.setUrl(getPrimaryFile().toURL());
                
                // loadData fills the tempos, event queue, anchor library, pdfDoc annotations and
                // extension properties, so pdfDoc has to exist before this call.
                loadData(chordQueueFile);
                
                // Example: recorded at 80 and played at 120 gives a scaling factor of 1.5. The
                // queue receives the playback tempo truncated to an int, so 120.7 becomes 120.
                eventQueue.setPlaybackSpeedScalingFactor(playbackTempo / recordTempo);
                eventQueue.setPlaybackTempo((int)playbackTempo);
                // The listeners are attached only after loading, so filling the queue and library
                // from the file does not count as a modification.
                eventQueue.addPropertyChangeListener(this);
                anchorLibrary.addPropertyChangeListener(this);
                
                dataInitialized = true;
            } catch (PDFException | PDFSecurityException | IOException ex) {
                // On failure the flag stays false, so the next accessor call attempts the whole
                // load again.
                Logger.getLogger(this.getClass()).error(
                        String.format("Failed to initialize data for %1$s", getPrimaryFile().getPath()), ex);
            } 
            
        }
    }
    
    /**
     * The new document is built completely off the event thread, under the object's lock so a load
     * or a save never uses the parser or the anchor library at the same time. Then pdfDoc is
     * swapped and listeners are notified on the event thread, so readers never see a half-filled
     * document.
     */
    private synchronized void reloadPDFDocument() {
        // Parses the whole cdq file again but uses only its anchors and annotations; the event
        // queue, tempos and extension properties are left untouched.
        try(InputStream inStream = chordQueueFile.getInputStream()) {
            //load the annotations of the document only
            org.w3c.dom.Document doc = dBuilder.parse(inStream);
            doc.getDocumentElement().normalize();

            Document pdfDocument = new Document();
            pdfDocument.setUrl(getPrimaryFile().toURL());

            // Anchors already in the library are reused by id, so this pass only builds new link
            // annotations for the new document.
            loadAnnotations(doc, pdfDocument);
            SwingUtilities.invokeLater(
                    () -> {
                        pdfDoc = pdfDocument;
                        this.firePropertyChange(PROP_PDF_DOCUMENT_UPDATED, false, true);
                    });
        } catch (Exception ex) {
            // After any failure the current pdfDoc stays in place and no update event is fired.
            Logger.getLogger(this.getClass()).error(String.format("Failed to reload pdf document: %1$s", getPrimaryFile().getPath()), ex);
        }
    }
    
    @Override
    public Lookup getLookup() {
        // Built on first use from the loader-supplied lookup plus the dynamic content.
        if (lookup == null) {
            lookup = new ProxyLookup(super.getLookup(),//allows files to provide cookies and such
                    new AbstractLookup(content));
        }
        return lookup;
    }
    
    @Override
    protected Node createNodeDelegate() {
        return new ChordQueueDataNode(this);
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Every queue or library event that changes saved data ends by marking the object
        // modified.
        switch (evt.getPropertyName()) {
            // After the record tempo is reset this case falls through, so clearing the queue also
            // marks the document modified.
            case MidiEventQueue.PROP_QUEUE_CLEARED:
                //reset the record tempo to the playback tempo as well
                setRecordTempo(getPlaybackTempo());
            case MidiEventQueue.PROP_MESSAGE_ADDED:
            case MidiEventQueue.PROP_MESSAGE_REMOVED:
            case AnchorLibrary.PROP_ANCHOR_ADDED:
            case AnchorLibrary.PROP_ANCHOR_REMOVED:
            case AnchorLibrary.PROP_ANCHOR_REFERENCES_SWAPPED:
            case AnchorLibrary.PROP_ANCHOR_REFERENCE_POSITION_CHANGED:
            case AnchorLibrary.PROP_ANCHOR_REFERENCE_REMOVED:
            case AnchorLibrary.PROP_ANCHOR_REFERENCE_ADDED:
            // Anchor edits arrive under these literal property names.
            case "org.valnefen.chordmaestroapi.AnchorDisplayName":
            case "org.valnefen.chordmaestroapi.AnchorPageIndex":
            case "org.valnefen.chordmaestroapi.AnchorXValue":
            case "org.valnefen.chordmaestroapi.AnchorYValue":
            case "org.valnefen.chordmaestroapi.AnchorZoomValue":
                setModified(true);
                break;
            // The new value is cast to Integer. setPlaybackTempo ignores values that are not
            // positive or that equal the current tempo, and this case then falls through to the
            // default break.
            case MidiEventQueue.PROP_PLAYBACK_TEMPO:
                //keep the stored playback tempo in sync with the queue
                setPlaybackTempo(((Integer)evt.getNewValue()).intValue());
            default:
                break;
        }
    }
    
    public boolean hasExtensionProperty(String propName) {
        ensureInitialized();
        return extensionProperties.containsKey(propName);
    }
    
    //extension document properties - use to pass back other information to and from the doc
    public String getExtensionProperty(String propName) {
        ensureInitialized();
        return extensionProperties.get(propName);
    }
    
    public void setExtensionProperty(String propName, String value) {
        ensureInitialized();
        // The value is stored only when the key is missing or the value differs, so setting an
        // equal value does not mark the document modified.
        if (!extensionProperties.containsKey(propName) || !extensionProperties.get(propName).equals(value)) {
            extensionProperties.put(propName, value);
            setModified(true);
        }
    }
    
    public boolean isModified() {
        return modified;
    }
    
    public void setModified(boolean modif) {
        // Returns at once when the flag already has this value, so repeated calls fire nothing.
        if (modif != modified) {
            modified = modif;
            if (modified) {
                //already modified so make sure that a save action is included
                if (getLookup().lookup(ChordQueueSavable.class) == null) {
                    content.add(new ChordQueueSavable(this));
                }
            }
            this.firePropertyChange(PROP_MODIFIED, !modif, modif);
        }
    }
    
    /**
     * Rebuilds the complete XML from memory, in the layout loadData reads, and then replaces the
     * cdq file. The method is synchronized with loading and reloading, so the shared parser is
     * never used by two of them at the same time.
     */
    public synchronized void saveData() throws IOException {
        ensureInitialized();
        
        org.w3c.dom.Document doc = dBuilder.newDocument();
        Element rootElement = doc.createElement("chordqueue");
        doc.appendChild(rootElement);
        //save all the MIDI events
        Element events = doc.createElement("events");
        //set up the record and playback tempos
        events.setAttribute("recordtempo", Double.toString(recordTempo));
        events.setAttribute("playbacktempo", Double.toString(playbackTempo));
        rootElement.appendChild(events);
        
        // Only meta messages of GuiInteraction.META_TYPE are written. The type is stored as its
        // integer value and the payload as text in the platform's default charset, and loadData
        // turns that text back into bytes the same way.
        for (MidiEvent midiEvent : eventQueue.getMidiEvents()) {
            if (midiEvent.getMessage() instanceof MetaMessage) {                
                String eventTime = Long.toString(midiEvent.getTick());
                MetaMessage msg = (MetaMessage)midiEvent.getMessage();
                
                if (msg.getType() == GuiInteraction.META_TYPE) {
                    String msgType = Integer.toString(msg.getType());
                    String data = new String(msg.getData());

                    Element event = doc.createElement("event");
                    event.setAttribute("time", eventTime);
                    event.setAttribute("type", msgType);
                    event.setTextContent(data);
                    events.appendChild(event);
                }
            }
        }
        
        //anchors within the anchor library
        Element anchors = doc.createElement("anchors");
        rootElement.appendChild(anchors);
        
        for (NavigationAnchor anchor : anchorLibrary.getAnchors()) {
            Element anchorNode = doc.createElement("anchor");
            
            anchorNode.setAttribute("id", Long.toString(anchor.getId()));
            anchorNode.setAttribute("displayName", anchor.getDisplayName());
            anchorNode.setAttribute("pageIndex", Integer.toString(anchor.getPageIndex()));
            // Coordinates are written with four decimals and a decimal point in every locale, for
            // example 0.123456 becomes "0.1235".
            anchorNode.setAttribute("yvalue", String.format(Locale.ROOT, "%1$.4f", anchor.getyValue()));
            anchorNode.setAttribute("xvalue", String.format(Locale.ROOT, "%1$.4f", anchor.getxValue()));
            anchorNode.setAttribute("zoom", String.format(Locale.ROOT, "%1$.4f", anchor.getZoom()));
            
            anchors.appendChild(anchorNode);
        }
        
        //set up the anchor traversal list
        Element anchorTrav = doc.createElement("anchortraversal");
        rootElement.appendChild(anchorTrav);
        
        // The traversal is stored as a list of anchor ids in order, so loadData can restore only
        // references to anchors that appear among the anchor elements.
        for (NavigationAnchorReference anchorRef : anchorLibrary.getTraversalList()) {
            Element anchorRefNode = doc.createElement("anchorReference");
            anchorRefNode.setAttribute("anchorID", Long.toString(anchorRef.getAnchor().getId()));
            anchorTrav.appendChild(anchorRefNode);
        }
        
        //if there are any other annotations, write those out as well
        Element annotations = doc.createElement("annotations");
        rootElement.appendChild(annotations);
        if (pdfDoc != null) {
            PageTree pageTree =pdfDoc.getPageTree();
            for (int i = 0; i < pdfDoc.getNumberOfPages(); i++) {
                final Page page = pageTree.getPage(i);
                
                if (page.getAnnotations() != null) {
                    for (Annotation annot : page.getAnnotations()) {
                        // Anchor links are skipped because they are rebuilt from the anchor
                        // elements on load. Deleted annotations and those AnnotationIO cannot
                        // write are skipped as well.
                        if (!annot.getEntries().containsKey(NavigationAnchor.NAVIGATION_ANCHOR_KEY) && !annot.isDeleted() &&
                                AnnotationIO.getInstance().canWrite(annot)) {
                            Element annotationNode = doc.createElement("annotation");
                            // Each annotation records its zero-based page index under the key that
                            // loadAnnotations reads back.
                            annotationNode.setAttribute(AnnotationReadWrite.PAGE_NUMBER_KEY.toString(), Integer.toString(i));
                            AnnotationIO.getInstance().writeElement(annot, annotationNode);
                            annotations.appendChild(annotationNode);
                        }
                    }
                }
            }
        }
        
        //set up the extension points
        Element extension = doc.createElement("extension");
        rootElement.appendChild(extension);
        
        // Entries are written in HashMap iteration order, so the order of properties in the file
        // can change between saves.
        for (Map.Entry<String, String> extensionProp : extensionProperties.entrySet()) {
            Element xProp = doc.createElement("property");
            xProp.setAttribute("name", extensionProp.getKey());
            xProp.setAttribute("value", extensionProp.getValue());
            extension.appendChild(xProp);
        }
        
        DOMSource source = new DOMSource(doc);
        
        // The modified flag is cleared only after the transform completes; any failure leaves it
        // set and is rethrown as an IOException.
        try (OutputStream os = chordQueueFile.getOutputStream()) {
            StreamResult result = new StreamResult(os);
            transformer.transform(source, result);
            setModified(false);
        } catch (Exception ex) {
            throw new IOException("Could not save data to file", ex);
        }
    }
    
    /**
     * Makes two passes over the XML. First, anchor elements become link annotations in the
     * configured anchor colour; then annotation elements that AnnotationIO can read are rebuilt
     * through ICEpdf. Entries whose page index is at or beyond the page count are dropped.
     */
    private void loadAnnotations(org.w3c.dom.Document xmlDoc, Document pdfDocument) {
        if (pdfDocument != null) {
            PageTree pageTree =pdfDocument.getPageTree();
            
            NodeList anchors = xmlDoc.getElementsByTagName("anchor");
            // The colour preference is a hex RGB string, and parsing it with radix 16 turns the
            // default "00FF00" into 0x00FF00, which is green, for the Color built below.
            String anchorColor = NbPreferences.forModule(PresentationDisplayPanel.class).get(DisplayConfigurationProperties.PROP_NAVIGATION_ANCHOR_COLOR, "00FF00");
            
            for (int i = 0; i < anchors.getLength(); i++) {
                org.w3c.dom.Node node = anchors.item(i);
                if (node instanceof Element) {
                    Element elem = (Element)node;

                    // Number parse errors propagate: under loadData they fail the whole load, and
                    // under reloadPDFDocument they are logged.
                    long id = Long.valueOf(elem.getAttribute("id")).longValue();
                    String displayName = elem.getAttribute("displayName");
                    int pageIndex = Integer.valueOf(elem.getAttribute("pageIndex")).intValue();
                    float yValue = Float.valueOf(elem.getAttribute("yvalue")).floatValue();
                    float xValue = Float.valueOf(elem.getAttribute("xvalue")).floatValue();
                    float zoom = Float.valueOf(elem.getAttribute("zoom")).floatValue();

                    if (pageIndex < pageTree.getNumberOfPages()) {
                        //ensure that the anchor library contains this anchor
                        //and insert the annotation
                        NavigationAnchor anchor;
                        // An anchor already in the library takes precedence. A repeated id in the
                        // file therefore keeps the first entry's values, and a reload reuses the
                        // existing anchor object.
                        if (anchorLibrary.hasAnchorWithID(id)) {
                            anchor = anchorLibrary.getAnchor(id);
                        }else {
                            anchor = new NavigationAnchor(id, displayName, pageIndex, yValue, xValue, zoom);
                            anchorLibrary.addAnchor(anchor);
                        }

                        //assign the anchor's annotation reference to the associated page in the document
                        Page page = pageTree.getPage(pageIndex);
                        page.addAnnotation(anchor.toLinkAnnotation(pageTree, new Color(Integer.parseInt(anchorColor, 16))));
                    }

                } 
            }

            //load other annotations
            NodeList annotRefs = xmlDoc.getElementsByTagName("annotation");
            for (int i = 0; i < annotRefs.getLength(); i++) {
                org.w3c.dom.Node node = annotRefs.item(i);
                if (node instanceof Element) {
                    Element elem = (Element)node;

                    if (AnnotationIO.getInstance().canRead(elem)) {
                        // readElement fills this map with the annotation's dictionary entries,
                        // including the page index under PAGE_NUMBER_KEY, which the cast below
                        // expects to be an Integer.
                        HashMap<Name, Object> entries = new HashMap<>();

                        AnnotationIO.getInstance().readElement(elem, entries);
                        //create the annotation using an alternative annotation creation routine
                        int pageIndex = ((Integer)entries.get(AnnotationReadWrite.PAGE_NUMBER_KEY)).intValue();

                        if (pageIndex < pageTree.getNumberOfPages()) {
                            Page page = pageTree.getPage(pageIndex);
                            Annotation annot = Annotation.buildAnnotation(pageTree.getLibrary(), entries);
                            // Each rebuilt annotation gets a fresh object reference number from
                            // the document's state manager.
                            annot.setPObjectReference(pageTree.getLibrary().getStateManager().getNewReferencNumber());
                            page.addAnnotation(annot);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The order of steps matters: loadAnnotations has to fill the anchor library before the
     * anchorReference elements are resolved against it.
     */
    private void loadData(FileObject cdqFile) throws IOException {
        try (InputStream inStream = cdqFile.getInputStream()) {
            org.w3c.dom.Document doc = dBuilder.parse(inStream);
            doc.getDocumentElement().normalize();
            //load the tempo from the events node
            NodeList eventsNode = doc.getElementsByTagName("events");
            
            // If several events elements carry tempos, the last one read wins; a missing attribute
            // leaves the field at its current value.
            for (int j = 0; j < eventsNode.getLength(); j++) {
                org.w3c.dom.Node eNode = eventsNode.item(j);
                if (eNode instanceof Element) {
                    Element elem = (Element)eNode;
                    if (elem.hasAttribute("recordtempo")) {
                        recordTempo = Double.parseDouble(elem.getAttribute("recordtempo"));
                    }
                    if (elem.hasAttribute("playbacktempo")) {
                        playbackTempo = Double.parseDouble(elem.getAttribute("playbacktempo"));
                    }
                }
            }
                    
          
            //load all MIDI events into the MIDI queue
            
            NodeList events = doc.getElementsByTagName("event");
            // Every event element in the document is read as a meta message built from the stored
            // type number and the default-charset bytes of its text.
            ArrayList<MidiEvent> midiEvents = new ArrayList<>();
            
            for (int i = 0; i < events.getLength(); i++) {
                org.w3c.dom.Node node = events.item(i);
                if (node instanceof Element) {
                    Element elem = (Element)node;
                    
                    long eventTime = Long.parseLong(elem.getAttribute("time"));
                    int msgType = Integer.parseInt(elem.getAttribute("type"));
                    String eventData = elem.getTextContent();
                    byte[] data = eventData.getBytes();
                    
                    MetaMessage msg = new MetaMessage(msgType, data, data.length);
                    midiEvents.add(new MidiEvent(msg, eventTime));
                }
            }
            // Because the queue listener is detached during the load, replacing the events here
            // does not mark the document modified.
            eventQueue.setMidiEvents(midiEvents);
            
            loadAnnotations(doc, pdfDoc);
            
            //define the traversal list for the anchor library
            NodeList anchorRefs = doc.getElementsByTagName("anchorReference");
            
            for (int i = 0; i < anchorRefs.getLength(); i++) {
                org.w3c.dom.Node node = anchorRefs.item(i);
                if (node instanceof Element) {
                    Element elem = (Element)node;
                    
                    long id = Long.valueOf(elem.getAttribute("anchorID")).longValue();
                                        
                    // References to ids missing from the library are skipped without notice; this
                    // includes anchors dropped for a page index past the page count.
                    if (anchorLibrary.hasAnchorWithID(id)) {
                        anchorLibrary.addAnchorReference(new NavigationAnchorReference(anchorLibrary.getAnchor(id)));
                    }
                }
            }
            
            //load the extension properties
            NodeList propRefs = doc.getElementsByTagName("property");
            for (int i = 0; i < propRefs.getLength(); i++) {
                org.w3c.dom.Node node = propRefs.item(i);
                if (node instanceof Element) {
                    Element elem = (Element)node;
                    
                    String propName = elem.getAttribute("name");
                    String propValue = elem.getAttribute("value");
                    
                    // When a name appears more than once, the last value read is kept.
                    extensionProperties.put(propName, propValue);
                }
            }
        } catch (Exception ex) {
            //can't load
            throw new IOException(String.format("Can't initialize sequence for file %1$s", cdqFile.getNameExt()), ex);
        }
    }
    
    /**
     * The returned library is the live instance, and its changes reach propertyChange and mark the
     * document modified.
     */
    public AnchorLibrary getAnchorLibrary() {
        ensureInitialized();
        return anchorLibrary;
    }
    
    public MidiEventQueue getMidiEventQueue() {
        ensureInitialized();
        return eventQueue;
    }
    
    public double getRecordTempo() {
        ensureInitialized();
        return recordTempo;
    }
    
    public double getPlaybackTempo() {
        ensureInitialized();
        return playbackTempo;
    }
    
    public void removeContent(Object content) {
        this.content.remove(content);
    }
    
    /**
     * Non-positive or unchanged tempos are ignored. Example: with playback at 120, changing the
     * record tempo from 100 to 80 moves the factor from 1.2 to 1.5.
     */
    public void setRecordTempo(double recTempo) {
        ensureInitialized();
        if (recTempo > 0.0 && recTempo != recordTempo) {
            recordTempo = recTempo;
            //set the tempo to be used in MIDI playing
            getMidiEventQueue().setPlaybackSpeedScalingFactor(playbackTempo/recordTempo);
            setModified(true);
        }
    }
    
    public void setPlaybackTempo(double playTempo) {
        ensureInitialized();
        if (playTempo > 0.0 && playTempo != playbackTempo) {
            playbackTempo = playTempo;
            
            // With no recorded events the record tempo follows the playback tempo, which keeps the
            // factor at 1.0.
            if (!getMidiEventQueue().hasMidiEvents()) {
                //set the record tempo as well
                recordTempo = playbackTempo;
            }
            //set the tempo to be used in MIDI playing
            getMidiEventQueue().setPlaybackSpeedScalingFactor(playbackTempo/recordTempo);
            // The queue is given the tempo truncated to an int.
            getMidiEventQueue().setPlaybackTempo((int)playbackTempo);
            setModified(true);
        }
    }
    
    /**
     * After a change to the primary file this can return a new instance, once reloadPDFDocument
     * has swapped it in on the event thread.
     */
    public Document getPdfDocument() {
        ensureInitialized();
        return pdfDoc;
    }

    @Override
    protected int associateLookup() {
        return 1;
    }
    
    
}
