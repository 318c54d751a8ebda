/*
 * Shows a set list, an ordered list of chord queue songs, as a multiview editor element, and
 * projects the selected song's PDF full screen on a chosen display. Selecting a list entry,
 * whether by click, the next and previous buttons, keys, a foot pedal command, an add or a drop,
 * goes through the list selection listener into doSongChanged. That method hooks the song's MIDI
 * event queue into the shared DocumentViewState, opens its PDF in the one SwingController and
 * hands its anchor iterator to the navigation control and the next-section overlay. Each add,
 * remove and move changes both listModel and the data object's play list items, so the two lists
 * must keep the same order. propertyChange takes events from the data object, the view state, the
 * current event queue and, only while presenting, the foot pedal listener. Listeners and the key
 * dispatcher are registered in componentOpened and removed in componentClosed, which also ends a
 * running presentation and disposes the full-screen dialog.
 */
package org.valnefen.setlistfiletype;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;
import org.icepdf.core.pobjects.Page;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.common.views.AbstractPageViewComponent;
import org.icepdf.ri.common.views.AnnotationCallback;
import org.icepdf.ri.common.views.AnnotationComponent;
import org.icepdf.ri.common.views.DocumentViewController;
import org.icepdf.ri.common.views.DocumentViewControllerImpl;
import org.icepdf.ri.common.views.PageViewComponent;
import org.icepdf.ri.common.views.annotations.AbstractAnnotationComponent;
import org.icepdf.ri.util.PropertiesManager;
import org.valnefen.chordmaestroapi.DocumentViewState;
import org.valnefen.chordmaestroapi.FootPedalControlListener;
import org.valnefen.chordmaestroapi.ListenableDocumentViewController;
import org.valnefen.chordmaestroapi.MTCMessageProcessor;
import org.valnefen.chordmaestroapi.NavigationAnchor;
import org.valnefen.chordmaestroapi.NavigationAnchorReference;
import org.valnefen.chordmaestroapi.services.MidiProviderService;
import org.valnefen.chordmaestroapi.view.WrapLayout;
import org.valnefen.chordqueuefiletype.ChordQueueDataObject;
import org.valnefen.chordqueuefiletype.action.AnchorNavigationControl;
import org.valnefen.chordqueuefiletype.option.DisplayConfigurationProperties;
import org.valnefen.chordqueuefiletype.option.PresentationDisplayPanel;
import org.netbeans.core.spi.multiview.CloseOperationState;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.netbeans.core.spi.multiview.MultiViewElementCallback;
import org.netbeans.core.spi.multiview.MultiViewFactory;
import org.openide.awt.Mnemonics;
import org.openide.awt.UndoRedo;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbBundle.Messages;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;

/**
 * Registers this panel as the visual element for files of MIME type text/setlist+xml; the
 * multiview framework builds it with the file's lookup, which must hold a SetListDataObject, then
 * calls setMultiViewCallback and the component lifecycle methods.
 */
@MultiViewElement.Registration(
        displayName = "Set List",
        iconBase = "org/valnefen/setlistfiletype/setlist_16x16.png", 
        mimeType = "text/setlist+xml",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS,
        preferredID = "SetListVisualElement",
        position = 1000
)
@Messages({
    "LBL_SetList_Edit=Set List",
    "LBL_SetList_Present=Present",
    "LBL_SetList_PresentDetails=Project the current song",
    "LBL_SetList_Prev=Prev Song",
    "LBL_SetList_PrevDetails=Select the previous song",
    "LBL_SetList_Next=Next Song",
    "LBL_SetList_NextDetails=Select the next song"
})
public final class SetListVisualElement extends JPanel
        implements MultiViewElement, PropertyChangeListener {
    
    // Scroll bar units added or subtracted for each foot pedal scroll command; with a scroll value
    // of 1000, one scroll-down command sets 1250.
    public static int PROP_FOOTPEDAL_SCROLL_AMOUNT = 250;
    public static final String NEXT_SONG_ICON = "org/valnefen/setlistfiletype/downarrow.png";
    public static final String PREV_SONG_ICON = "org/valnefen/setlistfiletype/uparrow.png";
    public static final String PRESENT_ICON = "org/valnefen/setlistfiletype/present.png";
    // The set list being edited; its play list items are the order the list view mirrors, and it
    // fires the name, modified and reload events handled in propertyChange.
    private SetListDataObject dataObject;
    private JToolBar toolbar;
    private transient MultiViewElementCallback callback;

    private SwingController swingController;
    private JPanel pdfViewerPanel;
    private DocumentViewState viewState;
    // Looked up once when the class loads and shared by every instance; Lookup.lookup returns null
    // when no such service is registered, and that value goes straight into each view state.
    private static MidiProviderService MIDI_SEQUENCER_SERVICE = Lookup.getDefault().lookup(MidiProviderService.class);
    private InstanceContent content;
    private Lookup lookup;
    // Undecorated dialog made the full-screen window of the presentation display while the Present
    // button is selected; it is created once in the constructor and disposed in componentClosed.
    private JDialog fullScreenDisplay;
    private JToggleButton btnProject;
    // Mirrors the data object's play list items in the same order, so a row index here is also an
    // index into that list.
    private DefaultListModel listModel;
    private JButton btnNextSong;
    private JButton btnPrevSong;
    // Filled by setMultiViewCallback from the callback's default actions; null until then.
    private Action[] actions;
    private AnchorNavigationControl navigationControl;
    // Registered with the keyboard focus manager between componentOpened and componentClosed; it
    // sees every key press in the application but acts only while fullScreenDisplay is visible.
    private KeyEventDispatcher keyEventDispatcher;
    // Attached to the dialog only while presenting, so a hide caused by Escape or anything else
    // resets the Present button and stops foot pedal events.
    private ComponentAdapter displayScreenComponentListener;
    private NextSectionPanel nextSectionPanel;
    
    // Builds the UI in a fixed order: the generated form first, because lstPlayList must exist
    // before the model, listeners and drag support are attached, then the PDF controller and view
    // state, then the presentation dialog and toolbar. Selecting index 0 at the end fires the
    // selection listener, which loads the first song; an empty set list loads nothing and leaves
    // the buttons disabled.
    public SetListVisualElement(Lookup lkp) {
        dataObject = lkp.lookup(SetListDataObject.class);
        assert dataObject != null;

        initComponents();
        keyEventDispatcher = new FullScreenKeyEventHandler();
        swingController = new SwingController() {
            // Each song's document belongs to its chord queue: switching songs must not dispose it.
            @Override
            public void closeDocument() {
                document = null;
                super.closeDocument();
            }
        };
        // Set before SwingViewBuilder runs, so the viewer panel built below and the view container
        // cast further down belong to this controller.
        swingController.setDocumentViewController(new ListenableDocumentViewController(swingController));
        swingController.getDocumentViewController().setAnnotationCallback(
                new SetListAnnotationCallback());
        // Instances added to content show up through this element's lookup, which is the given
        // lookup followed by this content.
        content = new InstanceContent();
        viewState = new DocumentViewState();
        viewState.setMidiProviderService(MIDI_SEQUENCER_SERVICE);
        viewState.setViewController(swingController);
        viewState.setMtcMessageProcessor(new MTCMessageProcessor(true));
        lookup = new ProxyLookup(lkp, new AbstractLookup(content));
        
        JPanel contentPane = new JPanel(new BorderLayout());
        JLayeredPane layeredPane = new JLayeredPane();
        layeredPane.setOpaque(false);
        
        // Overlay drawn over the PDF while presenting; it gets each song's anchor iterator and,
        // while the element is open, display preference changes.
        nextSectionPanel = new NextSectionPanel();

        // Viewer properties start from the system properties and the ICEpdf message bundle, loaded
        // through the class loader found in the default lookup; the flags below turn off the
        // status bar and every utility pane tab so only the page view remains.
        PropertiesManager propManager = new PropertiesManager(System.getProperties(),
                ResourceBundle.getBundle("org.icepdf.ri.resources.MessageBundle", Locale.getDefault(),
                Lookup.getDefault().lookup(ClassLoader.class)));
        propManager.setBoolean("application.statusbar", false);
        propManager.setBoolean("application.utilitypane.show.bookmarks", false);
        propManager.setBoolean("application.utilitypane.show.search", false);
        propManager.setBoolean("application.utilitypane.show.thumbs", false);
        propManager.setBoolean("application.utilitypane.show.layers", false);
        propManager.setBoolean("application.utilitypane.show.annotation", false);
        SwingViewBuilder builder = new SwingViewBuilder(swingController, propManager);
        pdfViewerPanel = builder.buildViewerPanel();
        // Hiding both scroll bars leaves the pages moved only by setting the vertical scroll bar's
        // value, by anchor jumps and by page changes.
        JScrollPane scrPane = (JScrollPane)swingController.getDocumentViewController().getViewContainer();
        scrPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        
        fullScreenDisplay = new JDialog();
        fullScreenDisplay.setUndecorated(true);
        fullScreenDisplay.setContentPane(pdfViewerPanel);
        
        // JLayeredPane has no layout manager, so both children keep zero size until the Present
        // handler sets their bounds; the section panel on the palette layer draws over the PDF on
        // the default layer.
        layeredPane.add(pdfViewerPanel, JLayeredPane.DEFAULT_LAYER);
        layeredPane.add(nextSectionPanel, JLayeredPane.PALETTE_LAYER);
        
        contentPane.add(layeredPane, BorderLayout.CENTER);
        
        fullScreenDisplay.setContentPane(contentPane);
        
        // Acts only when the Present button is still selected, as after Escape hides the dialog;
        // when the button itself ends the presentation it is already deselected and this does
        // nothing.
        displayScreenComponentListener = new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                // If user somehow causes the presentation window to close, perform cleanup actions
                if(btnProject.isSelected()) {
                    btnProject.setSelected(false);
                    FootPedalControlListener.getInstance().removePropertyChangeListener(SetListVisualElement.this);
                    fullScreenDisplay.removeComponentListener(displayScreenComponentListener);
                }
            }
        };
        
        // Initialize the toolbar
        toolbar = new JToolBar();
        toolbar.setFocusable(false);
        toolbar.setLayout(new WrapLayout(FlowLayout.LEADING, 5, 5));
        toolbar.addSeparator();
        
        // Project button
        btnProject = new JToggleButton(Bundle.LBL_SetList_Present(), 
                new ImageIcon(ImageUtilities.loadImage(PRESENT_ICON)));
        btnProject.setToolTipText(Bundle.LBL_SetList_PresentDetails());
        // Enabled by updateButtonState once a song is selected.
        btnProject.setEnabled(false);
        // Selecting sizes both layered children to the display mode, makes the dialog the
        // full-screen window and shows it; deselecting reverses this. For a 1920 by 1080 mode both
        // panels get bounds 0, 0, 1920, 1080.
        btnProject.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               if(btnProject.isSelected()) {
                GraphicsDevice projScreen = findDisplay();
                // Position the section panel 
                nextSectionPanel.setBounds(0, 0, projScreen.getDisplayMode().getWidth(),
                        projScreen.getDisplayMode().getHeight());
                // Set the position of the document view -- just being set isn't enough!
                pdfViewerPanel.setBounds(0, 0, projScreen.getDisplayMode().getWidth(),
                        projScreen.getDisplayMode().getHeight());
                
                projScreen.setFullScreenWindow(fullScreenDisplay);
                fullScreenDisplay.setVisible(false);
                fullScreenDisplay.setVisible(true);
                fullScreenDisplay.addComponentListener(displayScreenComponentListener);
                // Queued on the event thread so the replay and the foot pedal hookup run after the
                // events already queued by showing the dialog; pedal commands reach propertyChange
                // only from here until the presentation ends.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        // If the song is already playing, jump to the current time
                        if(viewState.getEventQueue().isPlay())
                            viewState.getEventQueue().replayToCurrentTime();
                        FootPedalControlListener.getInstance().addPropertyChangeListener(SetListVisualElement.this);
                    }
                });
               }
               else {
                // Removing the pedal listener first means no pedal command acts on the hidden
                // view; the hide listener goes last, when the button is already deselected.
                FootPedalControlListener.getInstance().removePropertyChangeListener(SetListVisualElement.this);
                fullScreenDisplay.setVisible(false);
                findDisplay().setFullScreenWindow(null);
                fullScreenDisplay.removeComponentListener(displayScreenComponentListener);
               }
           } 
        });
        toolbar.add(btnProject);
        
        toolbar.addSeparator();
        
        // Setup the play list model and JList component
        listModel = new DefaultListModel();
        // initPlayListItems fills the model before the selection listener is added, so filling it
        // loads no song.
        lstPlayList.setModel(listModel);
        initPlayListItems();
        lstPlayList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Only settled selections load a song; a cleared selection, index -1, loads
                // nothing but still refreshes the buttons.
                if(!e.getValueIsAdjusting()) {
                    if(lstPlayList.getSelectedIndex() >= 0) {
                        PlayListItem item = (PlayListItem)lstPlayList.getSelectedValue();
                        doSongChanged(item.getDataObject());
                    }
                    updateButtonState();
                }
            }
        });
        
        // Next song button
        btnNextSong = new JButton(Bundle.LBL_SetList_Next(), new ImageIcon(ImageUtilities.loadImage(NEXT_SONG_ICON)));
        btnNextSong.setToolTipText(Bundle.LBL_SetList_NextDetails());
        btnNextSong.setEnabled(false);
        
        btnPrevSong = new JButton(Bundle.LBL_SetList_Prev(), new ImageIcon(ImageUtilities.loadImage(PREV_SONG_ICON)));
        btnPrevSong.setToolTipText(Bundle.LBL_SetList_PrevDetails());
        btnPrevSong.setEnabled(false);
        
        btnNextSong.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Enabled only when a following song exists, so index + 1 stays inside the list;
                // setting the index fires the selection listener, which loads the song.
                lstPlayList.setSelectedIndex(lstPlayList.getSelectedIndex() + 1);
                updateButtonState();
            } 
        });
        
        btnPrevSong.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Enabled only above index 0, so index - 1 is never below 0.
                lstPlayList.setSelectedIndex(lstPlayList.getSelectedIndex() - 1);
                updateButtonState();
            } 
        });
        
        toolbar.add(btnNextSong);
        toolbar.add(btnPrevSong);
        toolbar.addSeparator();
        
        // The navigation control moves through whichever anchor iterator doSongChanged last passed
        // it.
        navigationControl = new AnchorNavigationControl(swingController);
        toolbar.add(navigationControl);
        
        // Initialize selection
        if(!listModel.isEmpty())
            lstPlayList.setSelectedIndex(0);
        
        // Weird way of getting the drag listener to engage
        new PlayListItemDragListener(lstPlayList);
        // INSERT mode makes a drop location index the gap between rows where songs go, from 0 to
        // the list size.
        lstPlayList.setDragEnabled(true);
        lstPlayList.setDropMode(DropMode.INSERT);
        lstPlayList.setTransferHandler(new SongQueueTransferHandler());
    }
    
    // Moves this element's listening from the old song's event queue to the new one, then loads
    // the PDF and anchors. A playing queue with events is replayed to its current time so the view
    // follows the music; otherwise the first page is shown through invokeLater, after the events
    // already queued.
    private void doSongChanged(ChordQueueDataObject dataObject) {
        if(this.viewState.getEventQueue() != null)
            this.viewState.getEventQueue().removePropertyChangeListener(this);
        
        // Setup the chord data; the scroll listeners that opening the document calls read it
        viewState.setEventQueue(dataObject.getMidiEventQueue());
        viewState.getEventQueue().addPropertyChangeListener(this);

        // Update the PDF document
        updatePdfDocument(dataObject);
        
        // Each song gets a fresh iterator from its anchor library; the navigation control, the
        // overlay and the key and pedal handlers all use this same object, so they share one
        // current anchor.
        viewState.setAnchorTraversalIterator(dataObject.getAnchorLibrary().createAnchorTraversalIterator());
        navigationControl.setTraversalIterator(viewState.getAnchorTraversalIterator());
        nextSectionPanel.setTraversalIterator(viewState.getAnchorTraversalIterator());

        // If the song is already playing, jump to the current time
        if(!viewState.getEventQueue().isEmpty() && viewState.getEventQueue().isPlay())
            viewState.getEventQueue().replayToCurrentTime();
        else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    swingController.getDocumentViewController().setCurrentPageIndex(0);
                }
            });
        }
    }
    
    // A song without a PDF leaves the previous document on screen. Opening the new document
    // disposes the old document's view model, and the view scrolls back to the top.
    private void updatePdfDocument(ChordQueueDataObject chordQueueDataObject) {
        if(chordQueueDataObject.getPdfDocument() != null) {
            swingController.openDocument(chordQueueDataObject.getPdfDocument(), chordQueueDataObject.getPrimaryFile().getNameExt());
            // After each open the viewer is set to one column, fit to window width and scrolled to
            // the top, with its own toolbar hidden.
            swingController.setToolBarVisible(false);
            swingController.getDocumentViewController().setViewType(DocumentViewControllerImpl.ONE_COLUMN_VIEW);
            swingController.getDocumentViewController().setFitMode(DocumentViewController.PAGE_FIT_WINDOW_WIDTH);
            swingController.getDocumentViewController().getVerticalScrollBar().setValue(0);
        }
    }

    // Matches the preferred display's ID string from the presentation preferences against each
    // screen device; no preference, no match or an error while listing devices all fall back to
    // the default screen device.
    private GraphicsDevice findDisplay() {
        GraphicsDevice device = null;
        
        // Try to find the correct device via its device ID
        String displayID = NbPreferences.forModule(PresentationDisplayPanel.class)
                .get(DisplayConfigurationProperties.PROP_PRESENTATION_DISPLAY, null);
        if(displayID != null) {
            try {
                for(GraphicsDevice gDevice : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                    if (gDevice.getIDstring().equals(displayID)) {
                        device = gDevice;
                        break;
                    }
                }
            }
            catch(Exception e) {
                Logger.getLogger(getClass()).error("Error occurred while searching for graphics device", e);
            }
        }
        
        // If a device couldn't be found, just return the default device
        if (device == null) {
            device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        }

        return device;
    }
    
    // Rebuilds the model from the data object after clearing the selection; it runs on
    // construction and on PROP_FILE_DATA_RELOADED. The selection stays at -1, so after a reload
    // the previously loaded song remains on screen until another is picked.
    private void initPlayListItems() {
        lstPlayList.setSelectedIndex(-1);
        listModel.removeAllElements();
        for(PlayListItem plItem : dataObject.getPlayListItems())
            listModel.addElement(plItem);
        if(!dataObject.getPlayListItems().isEmpty())
            lstPlayList.setSelectedIndex(-1);
    }
    
    // Advances the selection and wraps from the last song to the first; with nothing selected it
    // picks index 0, and on an empty list it does nothing. With three songs, index 2 goes to 0.
    private void doSelectNextSong() {
        // Select the next song in the play list
        if(lstPlayList.getSelectedIndex() < listModel.size() - 1)
            lstPlayList.setSelectedIndex(lstPlayList.getSelectedIndex() + 1);
        else if (listModel.size() > 0) 
            lstPlayList.setSelectedIndex(0);
    }
    
    // Shows the file name in bold while the data object is modified and plain otherwise; before
    // setMultiViewCallback supplies the callback it does nothing.
    private void updateEditorTabName() {
        if(callback != null) {
            if(dataObject.isModified())
                callback.getTopComponent().setHtmlDisplayName(String.format("<html><b>%1$s</b></html>", dataObject.getPrimaryFile().getNameExt()));
            else
                callback.getTopComponent().setHtmlDisplayName(String.format("<html>%1$s</html>", dataObject.getPrimaryFile().getNameExt()));
        }
    }
    
    // One dispatcher for every source this element listens to; property names not listed are
    // ignored. The switch on a String throws NullPointerException for a null property name, so
    // each source must fire named properties.
    public void propertyChange(PropertyChangeEvent evt) {
        String propName = evt.getPropertyName();
        switch(propName) {
            case FootPedalControlListener.COMMAND_NEXT_SONG:
                doSelectNextSong();
                break;
            case FootPedalControlListener.COMMAND_SCROLL_DOWN: {
                Adjustable adj = swingController.getDocumentViewController().getVerticalScrollBar();
                // Scrolls only while below the maximum; the full step is then added, so from 1000
                // one command asks for 1250.
                if(adj.getValue() < adj.getMaximum()) {
                    adj.setValue(adj.getValue() + PROP_FOOTPEDAL_SCROLL_AMOUNT);
                }
            }
            break;
            case FootPedalControlListener.COMMAND_SCROLL_UP: {
                Adjustable adj = swingController.getDocumentViewController().getVerticalScrollBar();
                if(adj.getValue() > adj.getMinimum()) {
                    adj.setValue(adj.getValue() - PROP_FOOTPEDAL_SCROLL_AMOUNT);
                }
            }
            break;
            // Previous and next check hasPrev and hasNext first, so at either end of the anchors
            // nothing moves; the first and last commands call the iterator directly.
            case FootPedalControlListener.COMMAND_PREV_ANCHOR:
                if(viewState.getAnchorTraversalIterator() != null && viewState.getAnchorTraversalIterator().hasPrev())
                    jumpToAnchor(viewState.getAnchorTraversalIterator().prev());
                break;
            case FootPedalControlListener.COMMAND_NEXT_ANCHOR:
                if(viewState.getAnchorTraversalIterator() != null && viewState.getAnchorTraversalIterator().hasNext())
                    jumpToAnchor(viewState.getAnchorTraversalIterator().next());
                break;
            case FootPedalControlListener.COMMAND_FIRST_ANCHOR:
                jumpToAnchor(viewState.getAnchorTraversalIterator().first());
                break;
            case FootPedalControlListener.COMMAND_LAST_ANCHOR:
                jumpToAnchor(viewState.getAnchorTraversalIterator().last());
                break;
            // A rename and a change of the modified flag both redraw the tab title.
            case SetListDataObject.PROP_NAME:
            case SetListDataObject.PROP_MODIFIED:
                updateEditorTabName();
                break;
            // A reload from disk replaces the shown list with the data object's new items.
            case SetListDataObject.PROP_FILE_DATA_RELOADED:
                initPlayListItems();
                break;
        }
    }
    
    /**
     * Uses the controller to jump to the specified anchor
     * @param anchorRef An anchor's reference
     */
    private void jumpToAnchor(NavigationAnchorReference anchorRef) {
        // A null reference is ignored; otherwise the anchor is turned into a PDF destination for
        // this controller and the view goes to it.
        if(anchorRef != null) {
            swingController.getDocumentViewController().setDestinationTarget(anchorRef.getAnchor().toDestination(swingController));
        }
    }

    @Override
    public String getName() {
        return "SetListVisualElement";
    }
    
    // Derives every selection-dependent button from the selected index and list size. With three
    // songs and index 2 selected, remove, move up, present and previous are enabled, while move
    // down and next are not, because 2 is not below 3 - 1.
    private void updateButtonState() {
        // Enable remove button if something is selected
        int selectedIndex = lstPlayList.getSelectedIndex();
        
        btnRemove.setEnabled(selectedIndex >= 0);
        btnMoveUp.setEnabled(selectedIndex > 0);
        btnMoveDown.setEnabled(selectedIndex >= 0 && selectedIndex < listModel.getSize() - 1);
        btnProject.setEnabled(selectedIndex >= 0);
        btnNextSong.setEnabled(selectedIndex >= 0 && selectedIndex < listModel.getSize() - 1);
        btnPrevSong.setEnabled(selectedIndex > 0);
    }
    
    // Only the page-initialized hook does work, applying the show-anchors preference to navigation
    // anchor annotations as pages are set up; the other callbacks are empty, so annotation
    // actions, creation, updates and removal do nothing in this view.
    private class SetListAnnotationCallback implements AnnotationCallback {

        @Override
        public void processAnnotationAction(Annotation annotation, org.icepdf.core.pobjects.actions.Action action, int x, int y) {
        }

        @Override
        public void pageAnnotationsInitialized(Page page) {
            // ICEpdf 6.1.2's page initializer may clear its page on the event thread before this
            // call; throwing here would leave the page blank.
            if (page == null) {
                return;
            }
            // The page index comes from the page tree by the page's object reference and picks the
            // page component from the view model, so both must belong to the document currently
            // open.
            int pageIndex = swingController.getPageTree().getPageNumber(page.getPObjectReference());

            AbstractPageViewComponent pageViewComp = (AbstractPageViewComponent)
                    swingController.getDocumentViewController().getDocumentViewModel().getPageComponents().get(pageIndex);
            if(pageViewComp.getAnnotationComponents() != null) {
                // Read for every page, so a changed setting applies to pages initialized
                // afterwards; when no preference is stored, anchors are visible.
                boolean anchorsVisible = NbPreferences.forModule(PresentationDisplayPanel.class)
                    .getBoolean(DisplayConfigurationProperties.PROP_DISPLAY_ANCHORS_ON_PRESENTATION, true);

                // Loop through the annotations, and display or hide them depending on user preference
                for(AnnotationComponent annotComp : pageViewComp.getAnnotationComponents()) {
                    // Only annotations carrying the navigation anchor entry are shown or hidden;
                    // other annotations keep their state.
                    if(annotComp.getAnnotation().getEntries().containsKey(NavigationAnchor.NAVIGATION_ANCHOR_KEY)) {
                        ((AbstractAnnotationComponent)annotComp).setVisible(anchorsVisible);
                    }
                }
            }
        }

        @Override
        public void newAnnotation(PageViewComponent pageComponent, AnnotationComponent annotationComponent) {
        }

        @Override
        public void updateAnnotation(AnnotationComponent annotationComponent) {
        }

        @Override
        public void removeAnnotation(PageViewComponent pageComponent, AnnotationComponent annotationComponent) {
        }
    }
    
    /**
     * Handles the key combinations used to control the presentation, only while it is showing
     */
    private class FullScreenKeyEventHandler implements KeyEventDispatcher {

        /**
         * Acts only on key presses while the presentation dialog is visible and always returns
         * false, so every key still goes on to its normal target. Home and End jump to the first
         * and last anchor, and B selects the next song, wrapping to the first.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            if(e.getID() == KeyEvent.KEY_PRESSED && fullScreenDisplay.isVisible()) {
                switch(e.getKeyCode()) {
                    // Hiding the dialog fires the hide listener, which resets the Present button
                    // and detaches the foot pedal.
                    case KeyEvent.VK_ESCAPE:
                        fullScreenDisplay.setVisible(false);
                        findDisplay().setFullScreenWindow(null);
                        break;
                    case KeyEvent.VK_LEFT:
                        // With Ctrl held at the first song the previous button is disabled, so
                        // Ctrl+Left falls through and moves one anchor back instead.
                        if(e.isControlDown() && btnPrevSong.isEnabled())
                            btnPrevSong.doClick();
                        else
                            jumpToAnchor(viewState.getAnchorTraversalIterator().prev());
                        break;
                    case KeyEvent.VK_RIGHT:
                        if(e.isControlDown() && btnNextSong.isEnabled())
                            btnNextSong.doClick();
                        else
                            jumpToAnchor(viewState.getAnchorTraversalIterator().next());
                        break;
                    case KeyEvent.VK_HOME:
                        jumpToAnchor(viewState.getAnchorTraversalIterator().first());
                        break;
                    case KeyEvent.VK_B:
                        doSelectNextSong();
                        break;
                    case KeyEvent.VK_END:
                        jumpToAnchor(viewState.getAnchorTraversalIterator().last());
                        break;
                    case KeyEvent.VK_PAGE_UP:
                        // Page Up and Page Down are consumed only when a jump happens; at the
                        // first or last anchor they stay unconsumed.
                        if(viewState.getAnchorTraversalIterator().hasPrev()) {
                            jumpToAnchor(viewState.getAnchorTraversalIterator().prev());
                            e.consume();
                        }
                        break;
                    case KeyEvent.VK_PAGE_DOWN:
                        if(viewState.getAnchorTraversalIterator().hasNext()) {
                            jumpToAnchor(viewState.getAnchorTraversalIterator().next());
                            e.consume();
                        }
                        break;
                    
                }
            }
            return false;
        }
        
    }
    
    // Accepts three kinds of drop on the list: one chord queue data object, one play list item, or
    // a collection of files and play list items, trying the drop's flavors in order and stopping
    // at the first that imports.
    private class SongQueueTransferHandler extends TransferHandler {

        @Override
        public boolean importData(TransferHandler.TransferSupport support) {
            if(!canImport(support))
                return false;
            
            // Determine where song is being dropped to insert
            JList.DropLocation dropLoc = (JList.DropLocation)support.getDropLocation();
            // In INSERT mode this is the gap index: 0 is above the first song, the list size is
            // below the last.
            int insertIndex = dropLoc.getIndex();

            for(DataFlavor flavor : support.getDataFlavors()) {
                if(flavor.getRepresentationClass() == DataObject.class) {
                    try {
                        ChordQueueDataObject data = (ChordQueueDataObject)support.getTransferable().getTransferData(flavor);
                        // A failed read is logged and the next flavor is tried.
                        addChordQueueFile(data, insertIndex);
                        return true;
                    } catch (UnsupportedFlavorException | IOException ex) {
                        Logger.getLogger(getClass()).error("Error occured while trying to import chord queue data", ex);
                    }
                } else if(flavor.getRepresentationClass() == PlayListItem.class) {
                    try {
                        PlayListItem item = (PlayListItem)support.getTransferable().getTransferData(flavor);
                        // The item moves within this list, or is added as a new entry when it is
                        // not in it.
                        shiftPlayListItem(item, insertIndex);
                        return true;
                    } catch (UnsupportedFlavorException | IOException ex) {
                        Logger.getLogger(getClass()).error("Error occured while trying to import play list data", ex);
                    }
                } else if(Collection.class.isAssignableFrom(flavor.getRepresentationClass())) {
                    // Becomes true only if at least one element was a chord queue file or play
                    // list item; a collection with neither returns false without trying further
                    // flavors.
                    boolean retVal = false;
                    try {
                        Collection objList = (Collection)support.getTransferable().getTransferData(flavor);
                        // Loop over all the objects and add the chord queues
                        for(Object obj : objList) {
                            if(obj instanceof File) { 
                                // Could the file be resolved to a chord queue file?
                                DataObject dataObj = DataObject.find(FileUtil.toFileObject((File)obj));
                                if(dataObj instanceof ChordQueueDataObject) {
                                    retVal = true;
                                    addChordQueueFile((ChordQueueDataObject)dataObj, 
                                            insertIndex <= listModel.size() ? insertIndex++ : listModel.size());
                                }
                            }
                            else if(obj instanceof PlayListItem) {
                                // With [A, B, C, D] and A and B dropped at 3, A is above 3, so it
                                // moves with 3 and gives [B, C, A, D]; B is now at 0, still above
                                // 3, and gives [C, A, B, D], keeping the dragged order before D.
                                retVal = true;
                                // An item taken from above the insert point already moves that
                                // point up by one, so only items moved up or added advance it.
                                shiftPlayListItem((PlayListItem)obj,
                                        insertIndex > listModel.size() ? listModel.size()
                                        : -1 < listModel.indexOf(obj) && listModel.indexOf(obj) < insertIndex ? insertIndex : insertIndex++);

                            }
                        }
                        return retVal;
                    } catch(UnsupportedFlavorException | IOException ex) {
                        Logger.getLogger(getClass()).error("Error occured while trying to import collection data", ex);
                    }
                }
            }
            return false;
        }

        /**
         * Rejects anything but a drop onto a list position, then accepts on the first flavor that
         * is a DataObject holding a chord queue, a play list item or any collection; a collection
         * is accepted before its contents are checked, so importData may still return false.
         */
        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {
            // Songs come in by drag and drop only; a paste has no drop location.
            if(!support.isDrop())
                return false;
            JList.DropLocation dl = (JList.DropLocation)support.getDropLocation();
            if(dl.getIndex() == -1)
                return false;

            for(DataFlavor flavor : support.getDataFlavors()) {
                try {
                    // For a DataObject flavor the transfer data is read here to check it is a
                    // chord queue; a read error is logged and the next flavor tried.
                    if((flavor.getRepresentationClass() == DataObject.class && 
                            (support.getTransferable().getTransferData(flavor) instanceof ChordQueueDataObject)) 
                            || flavor.getRepresentationClass() == PlayListItem.class 
                            || Collection.class.isAssignableFrom(flavor.getRepresentationClass())) {
                        return true;
                    }
                } catch (UnsupportedFlavorException | IOException ex) {
                    Logger.getLogger(getClass()).error("Error occured while trying to determine import compatibility of data", ex);
                }
            }
            return false;
        }
    }
    
    // Starts a move drag of the selected play list items; every DragSourceListener callback is
    // empty, so nothing is removed from this list when the drag ends, and a move within the list
    // is done by importData.
    private class PlayListItemDragListener implements DragSourceListener, DragGestureListener {

        private DragSource ds = new DragSource();
        
        public PlayListItemDragListener(JList list) {
            // Registers on lstPlayList; the recognizer holds this listener, so the object created
            // in the constructor needs no field.
            ds.createDefaultDragGestureRecognizer(lstPlayList, DnDConstants.ACTION_MOVE, this);
            
        }
        
        @Override
        public void dragGestureRecognized(DragGestureEvent dge) {
            // Only a drag with at least one selected row starts; the items are copied into an
            // array in selection order for the transferable.
            if(lstPlayList.getSelectedIndex() >= 0) {
                List items = lstPlayList.getSelectedValuesList();
                if(!items.isEmpty()) {
                    PlayListItem[] plItems = new PlayListItem[items.size()];
                    for(int i = 0; i < items.size(); i++)
                        plItems[i] = (PlayListItem)items.get(i);
                    ds.startDrag(dge, DragSource.DefaultMoveDrop, PlayListItem.createTransferable(plItems), this);
                }
            }
            
        }

        @Override
        public void dragEnter(DragSourceDragEvent dsde) {
        }

        @Override
        public void dragOver(DragSourceDragEvent dsde) {
        }

        @Override
        public void dropActionChanged(DragSourceDragEvent dsde) {
        }

        @Override
        public void dragExit(DragSourceEvent dse) {
        }

        @Override
        public void dragDropEnd(DragSourceDropEvent dsde) {
        }
        
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        lstPlayList = new JList<>();
        jPanel1 = new JPanel();
        btnAdd = new JButton();
        btnRemove = new JButton();
        btnMoveDown = new JButton();
        btnMoveUp = new JButton();

        setLayout(new BorderLayout());

        lstPlayList.setToolTipText(NbBundle.getMessage(SetListVisualElement.class, "SetListVisualElement.lstPlayList.toolTipText")); // NOI18N
        lstPlayList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lstPlayListMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(lstPlayList);

        add(jScrollPane1, BorderLayout.CENTER);

        // The add, remove, move down and move up buttons sit right-aligned below the list; all but
        // add start disabled until updateButtonState enables them.
        jPanel1.setLayout(new FlowLayout(FlowLayout.RIGHT));

        btnAdd.setIcon(new ImageIcon(getClass().getResource("/org/valnefen/setlistfiletype/add.png"))); // NOI18N
        Mnemonics.setLocalizedText(btnAdd, NbBundle.getMessage(SetListVisualElement.class, "SetListVisualElement.btnAdd.text")); // NOI18N
        btnAdd.setToolTipText(NbBundle.getMessage(SetListVisualElement.class, "SetListVisualElement.btnAdd.toolTipText")); // NOI18N
        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });
        jPanel1.add(btnAdd);

        btnRemove.setIcon(new ImageIcon(getClass().getResource("/org/valnefen/setlistfiletype/remove.png"))); // NOI18N
        Mnemonics.setLocalizedText(btnRemove, NbBundle.getMessage(SetListVisualElement.class, "SetListVisualElement.btnRemove.text")); // NOI18N
        btnRemove.setToolTipText(NbBundle.getMessage(SetListVisualElement.class, "SetListVisualElement.btnRemove.toolTipText")); // NOI18N
        btnRemove.setEnabled(false);
        btnRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        jPanel1.add(btnRemove);

        btnMoveDown.setIcon(new ImageIcon(getClass().getResource("/org/valnefen/setlistfiletype/downarrow.png"))); // NOI18N
        Mnemonics.setLocalizedText(btnMoveDown, NbBundle.getMessage(SetListVisualElement.class, "SetListVisualElement.btnMoveDown.text")); // NOI18N
        btnMoveDown.setToolTipText(NbBundle.getMessage(SetListVisualElement.class, "SetListVisualElement.btnMoveDown.toolTipText")); // NOI18N
        btnMoveDown.setEnabled(false);
        btnMoveDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnMoveDownActionPerformed(evt);
            }
        });
        jPanel1.add(btnMoveDown);

        btnMoveUp.setIcon(new ImageIcon(getClass().getResource("/org/valnefen/setlistfiletype/uparrow.png"))); // NOI18N
        Mnemonics.setLocalizedText(btnMoveUp, NbBundle.getMessage(SetListVisualElement.class, "SetListVisualElement.btnMoveUp.text")); // NOI18N
        btnMoveUp.setToolTipText(NbBundle.getMessage(SetListVisualElement.class, "SetListVisualElement.btnMoveUp.toolTipText")); // NOI18N
        btnMoveUp.setEnabled(false);
        btnMoveUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnMoveUpActionPerformed(evt);
            }
        });
        jPanel1.add(btnMoveUp);

        add(jPanel1, BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    // Inserts the same new item into the data object's list and the model at one index, keeping
    // their order equal, marks the set list modified and selects the new row, which loads the song
    // through the selection listener. insertIndex must be from 0 to the list size, or the list
    // insert throws IndexOutOfBoundsException.
    private void addChordQueueFile(ChordQueueDataObject cqDataObj, int insertIndex) {
        PlayListItem plItem = new PlayListItem(cqDataObj);
        this.dataObject.getPlayListItems().add(insertIndex, plItem);
        this.listModel.add(insertIndex, plItem);
        this.dataObject.setModified(true);
        this.lstPlayList.setSelectedIndex(insertIndex);
        updateButtonState();
    }
    
    // Appends each chosen .cdq file in the chooser's order; a file that fails the lookup or does
    // not cast to a chord queue is logged while the others are still added. Each add selects its
    // row, so the last added song ends up loaded.
    private void btnAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new FileNameExtensionFilter("Chord Queue", "cdq"));
        fileChooser.setMultiSelectionEnabled(true);
        if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for(File file : fileChooser.getSelectedFiles()) {
                try {
                    // Attempt to load file as a chord queue
                    ChordQueueDataObject cqDataObj = (ChordQueueDataObject)DataObject.find(FileUtil.toFileObject(file));
                    addChordQueueFile(cqDataObj, lstPlayList.getModel().getSize());
                } catch(Exception e) {
                    Logger.getLogger(getClass()).error(String.format("Failed to add chord queue file %1$s", file.getAbsolutePath()), e);
                }
            }
        }
    }//GEN-LAST:event_btnAddActionPerformed

    // Removes each selected item from the data object and the model, then selects the last
    // remaining song; when the list becomes empty the index is -1, which clears the selection.
    private void btnRemoveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        List selValuesList = this.lstPlayList.getSelectedValuesList();
        if(!selValuesList.isEmpty()) { 
            for(Object plItem : selValuesList) {
                this.dataObject.removePlayListItem((PlayListItem)plItem);
                this.listModel.removeElement(plItem);
            }
            this.lstPlayList.setSelectedIndex(listModel.size() - 1);
            updateButtonState();
        }
    }//GEN-LAST:event_btnRemoveActionPerformed
    
    // Moves an item that is already in the list so it ends up just before the element that was at
    // insertIndex. The copy is inserted first, then the old one removed. Example with [A, B, C]:
    // moving A to 2 gives [A, B, A, C], then removing index 0 gives [B, A, C]. Moving C to 1 gives
    // [A, C, B, C]; the old copy shifted to 3, hence currIndex + 1, leaving [A, C, B]. An item
    // dragged in from another set list is not in the list: its song is added at insertIndex.
    private void shiftPlayListItem(PlayListItem item, int insertIndex) {
        // These manipulations keep the JList and underlying data object in sync
        int currIndex = listModel.indexOf(item);
        if(currIndex < 0) {
            addChordQueueFile(item.getDataObject(), insertIndex);
            return;
        }
        // The copy goes in before the old entry is removed, so insertIndex refers to positions in
        // the list as it was.
        listModel.add(insertIndex, item);
        if(currIndex < insertIndex)
            listModel.remove(currIndex);
        else
            listModel.remove(currIndex + 1);
        // The data object's list is then made to match: the item is taken out and put back at the
        // position it now has in the model.
        dataObject.removePlayListItem(item);
        int newIndex = listModel.indexOf(item);
        dataObject.getPlayListItems().add(newIndex, item);
        dataObject.setModified(true);
        lstPlayList.setSelectedIndex(newIndex);
        updateButtonState();
        
    }
    
    // Inserting before the previous row moves the item up one: B at 1 in [A, B, C] is inserted at
    // 0, then its old copy at 2 is removed, giving [B, A, C].
    private void btnMoveUpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnMoveUpActionPerformed
        int selectedIndex = lstPlayList.getSelectedIndex();
        int newIndex = selectedIndex - 1;
        PlayListItem item = (PlayListItem)listModel.getElementAt(selectedIndex);
        shiftPlayListItem(item, newIndex);
    }//GEN-LAST:event_btnMoveUpActionPerformed

    // Uses selectedIndex + 2 because shiftPlayListItem inserts before the element at that index: A
    // at 0 in [A, B, C] is inserted at 2, before C, giving [B, A, C]. Enabled only when a row
    // follows the selection, so the index is at most the list size.
    private void btnMoveDownActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnMoveDownActionPerformed
        int selectedIndex = lstPlayList.getSelectedIndex();
        int newIndex = selectedIndex + 2;
        PlayListItem item = (PlayListItem)listModel.getElementAt(selectedIndex);
        shiftPlayListItem(item, newIndex);
    }//GEN-LAST:event_btnMoveDownActionPerformed

    // Only a double click on a selected row opens that song's chord queue editor through its
    // node's OpenCookie; items without a data object or without an open cookie are ignored.
    private void lstPlayListMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lstPlayListMouseClicked
        if(evt.getClickCount() == 2 && lstPlayList.getSelectedIndex() >= 0) {
            // Launch the dataobject
            PlayListItem plItem = (PlayListItem)lstPlayList.getSelectedValue();
            if(plItem.getDataObject() != null) {
                OpenCookie openCookie = plItem.getDataObject().getNodeDelegate().getLookup().lookup(OpenCookie.class);
                if(openCookie != null)
                    openCookie.open();
            }
        }
    }//GEN-LAST:event_lstPlayListMouseClicked

    @Override
    public JComponent getVisualRepresentation() {
        return this;
    }

    @Override
    public JComponent getToolbarRepresentation() {
        return toolbar;
    }

    @Override
    public Action[] getActions() {
        return actions;
    }

    // The proxy of the file's lookup and this element's content, which holds the view state once
    // opened.
    @Override
    public Lookup getLookup() {
        return lookup;
    }

    // Publishes the view state in the lookup and starts listening to the data object, the view
    // state, keys and display preferences; componentClosed removes each of these listeners.
    @Override
    public void componentOpened() {
        // Add the view state to the content
        content.add(viewState);
        dataObject.addPropertyChangeListener(this);
        viewState.addPropertyChangeListener(this);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventDispatcher);
        NbPreferences.forModule(DisplayConfigurationProperties.class).addPreferenceChangeListener(nextSectionPanel);
    }

    // Detaches the listeners componentOpened added and the current event queue's, disconnects the
    // navigation control and overlay, and disposes the presentation dialog.
    @Override
    public void componentClosed() {
        dataObject.removePropertyChangeListener(this);
        viewState.removePropertyChangeListener(this);
        // Stop listening to the current song's event queue
        if(viewState.getEventQueue() != null)
            viewState.getEventQueue().removePropertyChangeListener(this);
        // Detach navigation control
        navigationControl.disconnect();
        nextSectionPanel.disconnect();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyEventDispatcher);
        NbPreferences.forModule(DisplayConfigurationProperties.class).removePreferenceChangeListener(nextSectionPanel);
        // A presentation still showing ends with its editor. Releasing the dialog drops its queued
        // hide event, so the hide listener's cleanup, which stops the foot pedal, is run here.
        if(fullScreenDisplay.isVisible()) {
            findDisplay().setFullScreenWindow(null);
            // The listener ignores its event, so null is passed; its cleanup runs only if the
            // Present button is still selected.
            displayScreenComponentListener.componentHidden(null);
        }
        fullScreenDisplay.dispose();

    }

    @Override
    public void componentShowing() {
    }

    @Override
    public void componentHidden() {
    }

    @Override
    public void componentActivated() {
    }

    @Override
    public void componentDeactivated() {
    }

    // No undo support: set list edits go straight to the data object.
    @Override
    public UndoRedo getUndoRedo() {
        return UndoRedo.NONE;
    }

    // Keeps the framework's callback, sets the tab title to the file name, stores the default
    // actions for getActions and applies the bold-when-modified title at once.
    @Override
    public void setMultiViewCallback(MultiViewElementCallback callback) {
        this.callback = callback;
        this.callback.updateTitle(dataObject.getPrimaryFile().getNameExt());
        actions = this.callback.createDefaultActions();
        updateEditorTabName();
    }

    // A SetListSavable in the lookup marks unsaved changes, and closing then goes through the
    // framework's unsafe-close prompt with a save action and a discard action; without one the
    // element closes at once.
    @Override
    public CloseOperationState canCloseElement() {
        // If the savable lookup value is not null, prompt
        if(getLookup().lookup(SetListSavable.class) != null) {
            return MultiViewFactory.createUnsafeCloseState(String.format(
                        "Close file '%1$s' without saving?",
                            dataObject.getPrimaryFile().getNameExt()),
                    new AbstractAction () {
                public void actionPerformed(ActionEvent e) {
                    try {
                        getLookup().lookup(SetListSavable.class).handleSave();
                    } catch(Exception ex) {
                        Logger.getLogger(getClass()).error("Failed to save file: " + dataObject.getPrimaryFile().getNameExt(), ex);
                        // Shown to the user; the savable stays, so the editor is not closed.
                        Exceptions.printStackTrace(ex);
                    }
                } 
            }, new AbstractAction () {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Discarding cancels the pending save and clears the modified flag.
                    getLookup().lookup(SetListSavable.class).cancelSave();
                    dataObject.setModified(false);
                }
            });
        }
        else
            return CloseOperationState.STATE_OK;
    }
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAdd;
    private JButton btnMoveDown;
    private JButton btnMoveUp;
    private JButton btnRemove;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JList lstPlayList;
    // End of variables declaration//GEN-END:variables
}
