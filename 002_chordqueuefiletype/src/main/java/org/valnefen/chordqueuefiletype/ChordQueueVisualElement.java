/*
 * Shows a chord queue file as an ICEpdf viewer with an editing toolbar, inside a layered pane. A
 * non-opaque bordered overlay on the pane marks how much of the page a target display of the
 * configured resolution would show. Each navigation anchor in the data object's anchor library is
 * drawn as a link annotation on its page. A map from anchor to annotation lets renames, moves and
 * removals reach the right annotation, whether or not that page has a view component yet.
 * Listeners are registered in componentOpened and removed in componentClosed. While the element is
 * active, a key dispatcher steps through the anchors, and every annotation edit marks the data
 * object modified.
 */
package org.valnefen.chordqueuefiletype;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.Page;
import org.icepdf.core.pobjects.PageTree;
import org.icepdf.core.pobjects.Reference;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.core.pobjects.annotations.LinkAnnotation;
import org.icepdf.core.pobjects.annotations.MarkupAnnotation;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.common.views.AbstractPageViewComponent;
import org.icepdf.ri.common.views.AnnotationCallback;
import org.icepdf.ri.common.views.AnnotationComponent;
import org.icepdf.ri.common.views.DocumentViewController;
import org.icepdf.ri.common.views.DocumentViewControllerImpl;
import org.icepdf.ri.common.views.PageViewComponent;
import org.icepdf.ri.common.views.annotations.AbstractAnnotationComponent;
import org.icepdf.ri.common.views.annotations.AnnotationComponentFactory;
import org.icepdf.ri.common.views.annotations.AnnotationState;
import org.icepdf.ri.common.views.annotations.FreeTextAnnotationComponent;
import org.icepdf.ri.common.views.annotations.PopupAnnotationComponent;
import org.icepdf.ri.util.PropertiesManager;
import org.valnefen.chordmaestroapi.AnchorLibrary;
import org.valnefen.chordmaestroapi.DocumentViewState;
import org.valnefen.chordmaestroapi.ListenableDocumentViewController;
import org.valnefen.chordmaestroapi.MTCMessageProcessor;
import org.valnefen.chordmaestroapi.NavigationAnchor;
import org.valnefen.chordmaestroapi.services.MidiProviderService;
import org.valnefen.chordqueuefiletype.action.AnchorNavigationControl;
import org.valnefen.chordqueuefiletype.action.DefineAnchorAction;
import org.valnefen.chordqueuefiletype.action.DeleteAnnotationAction;
import org.valnefen.chordqueuefiletype.action.DeleteNavigationAnchorAction;
import org.valnefen.chordqueuefiletype.action.RenameNavigationAnchorAction;
import org.valnefen.chordqueuefiletype.action.ShowAnnotationPropertiesAction;
import org.valnefen.chordqueuefiletype.option.PresentationDisplayPanel;
import org.valnefen.chordqueuefiletype.option.DisplayConfigurationProperties;
import org.netbeans.core.spi.multiview.CloseOperationState;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.netbeans.core.spi.multiview.MultiViewElementCallback;
import org.netbeans.core.spi.multiview.MultiViewFactory;
import org.openide.awt.ToolbarWithOverflow;
import org.openide.awt.UndoRedo;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.NbBundle.Messages;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;

/**
 * Registers this element as the first view for the chord queue MIME type. The
 * LBL_ToggleTargetDisplay message takes 0 or 1, and its choice format turns that into the word
 * shown in the toggle button's tooltip.
 */
@MultiViewElement.Registration(displayName = "#LBL_ChordQueue_VISUAL",
        iconBase = ChordQueueVisualElement.DISPLAY_ICON_PATH,
        persistenceType = TopComponent.PERSISTENCE_ONLY_OPENED,
        mimeType = ChordQueueDataObject.CHORDQUEUE_MIME_TYPE,
        preferredID = "ChordQueue",
        position = 1)
@Messages({"LBL_ChordQueue_VISUAL=Chord Queue",
    "LBL_AnchorCreationToolbar=Define Anchors",
    "LBL_AnnotationToolbar=Annotate",
    "# {0} - show target display",
    "LBL_ToggleTargetDisplay=Toggle Target Display Visibility (currently: {0,choice,0#invisible|1#visible})",
    "LBL_MoveAnchorButton=Remove First Selected Chord Card and Display Next Card"})
public final class ChordQueueVisualElement extends javax.swing.JPanel implements MultiViewElement, PropertyChangeListener, PreferenceChangeListener {

    // Preference key for whether the target display overlay is shown. The constructor reads it
    // with a default of true, and the toggle button's listener writes it on each change.
    private static final String PREF_DISPLAY_BOUNDS_VISIBLE = "org.valnefen.chordqueuefiletype.displayboundsvisible";

    final static String DISPLAY_ICON_PATH = "org/valnefen/chordqueuefiletype/icons/display.png";

    private final static ImageIcon DISPLAY_ICON = ImageUtilities.loadImageIcon(DISPLAY_ICON_PATH, false);

    // Vertical scroll unit in pixels for the viewer. The block increment is set to half of it, 200
    // / 2 = 100.
    public final static int PROP_SCROLL_UNIT = 200;

    // Looked up once, when the class loads, from the default lookup and shared by every instance.
    // Lookup returns null when no provider is registered.
    private final static MidiProviderService MIDI_SEQUENCER_SERVICE = Lookup.getDefault().lookup(MidiProviderService.class);

    // Taken from the incoming lookup; the assert requires it to be present.
    private final ChordQueueDataObject dataObject;

    private final ToolbarWithOverflow toolbar;

    // Set by the platform through setMultiViewCallback and null until then, which is why
    // updateEditorTabName checks it.
    private transient MultiViewElementCallback callback;

    private final SwingController swingController;

    private final JPanel pdfViewerPanel;

    // Published in this element's lookup on open. It holds the anchor traversal iterator that the
    // key handler and the navigation control both move.
    private final DocumentViewState chordViewState;

    private final InstanceContent content;

    // Proxy of the incoming lookup and of content, so objects added to content in componentOpened
    // appear beside the file's own lookup entries.
    private final Lookup lookup;

    private final ListenableDocumentViewController viewController;

    // Null until setMultiViewCallback fills it with the platform's default actions.
    private Action[] actions;

    // Maps each navigation anchor to the link annotation that draws it. updatePdfDocument rebuilds
    // it from the document, and the anchor added and removed handlers keep it in step. Rename and
    // removal events use it to find the annotation.
    private final HashMap<NavigationAnchor, Annotation> anchorToAnnotationMap;

    private final AnchorNavigationControl navigationControl;

    private final ChordQueueAnnotationCallback annotCallback;

    private final KeyEventDispatcher keyEventDispatcher;

    private final DefineAnchorAction defineAnchorAction;

    // Holds width then height, parsed from a string such as "1024x768". It is set before the
    // constructor returns.
    private int[] targetDisplayResolution;

    private boolean showTargetDisplayIndicator = false;

    private JToggleButton btnToggleTargetDisplayBounds;

    private final AnchorLibrary anchorLibrary;

    // The order of steps matters here. initComponents must run first, because pnlContent and
    // pnlOverlay are used later in this constructor. The toggle button must exist before
    // updateTargetDisplayResolution writes its text. No listeners are registered here; that is
    // left to componentOpened.
    public ChordQueueVisualElement(Lookup lkp) {
        super();
        dataObject = lkp.lookup(ChordQueueDataObject.class);
        assert dataObject != null;

        initComponents();
        keyEventDispatcher = new NavigationKeyEventHandler();
        anchorToAnnotationMap = new HashMap<>();

        swingController = new SwingController();
        // The listenable controller wraps the swing controller and is installed as its document
        // view controller. Property changes from it, such as annotationBounds, can then reach
        // propertyChange once componentOpened registers this element.
        viewController = new ListenableDocumentViewController(swingController);
        swingController.setDocumentViewController(viewController);
        viewController.getVerticalScrollBar().setUnitIncrement(PROP_SCROLL_UNIT);
        viewController.getVerticalScrollBar().setBlockIncrement(PROP_SCROLL_UNIT / 2);
        // With this callback installed, ICEpdf reports link clicks, page initialization and
        // annotation creation, update and removal to this element instead of handling them itself.
        annotCallback = new ChordQueueAnnotationCallback();
        swingController.getDocumentViewController().setAnnotationCallback(annotCallback);

        content = new InstanceContent();

        anchorLibrary = dataObject.getAnchorLibrary();
        chordViewState = new DocumentViewState();
        chordViewState.setMidiProviderService(MIDI_SEQUENCER_SERVICE);
        chordViewState.setViewController(swingController);
        chordViewState.setEventQueue(dataObject.getMidiEventQueue());
        // A single iterator is created per element. The navigation control receives the same
        // instance, so toolbar navigation and key navigation share one position.
        chordViewState.setAnchorTraversalIterator(anchorLibrary.createAnchorTraversalIterator());
        chordViewState.setMtcMessageProcessor(new MTCMessageProcessor(true));

        lookup = new ProxyLookup(lkp, new AbstractLookup(content));

        // The ICEpdf message bundle is loaded through the class loader found in the default
        // lookup. The settings below hide the status bar, the utility pane tabs and the viewer's
        // own toolbar, and fit pages to the window width.
        PropertiesManager propManager = new PropertiesManager(System.getProperties(),
                ResourceBundle.getBundle("org.icepdf.ri.resources.MessageBundle",
                        Locale.getDefault(), Lookup.getDefault().lookup(ClassLoader.class)));
        propManager.setBoolean("application.statusbar", false);
        propManager.setBoolean("application.utilitypane.show.bookmarks", false);
        propManager.setBoolean("application.utilitypane.show.search", false);
        propManager.setBoolean("application.utilitypane.show.thumbs", false);
        propManager.setBoolean("application.utilitypane.show.layers", false);
        propManager.setBoolean("application.utilitypane.show.annotation", false);
        propManager.setInt("document.pagefitMode", DocumentViewController.PAGE_FIT_WINDOW_WIDTH);
        propManager.setBoolean("application.viewerpreferences.hidetoolbar", true);
        // Only the viewer panel and a few tool buttons are taken from the builder. Its own toolbar
        // is not used; this element's toolbar is built further down.
        SwingViewBuilder builder = new SwingViewBuilder(swingController, propManager, null, false,
                SwingViewBuilder.TOOL_BAR_STYLE_FIXED, null,
                DocumentViewControllerImpl.ONE_COLUMN_VIEW,
                DocumentViewController.PAGE_FIT_WINDOW_WIDTH);
        pdfViewerPanel = builder.buildViewerPanel();

        // The button starts unselected even when the preference is true. componentOpened clicks it
        // in that case, so the state, tooltip and overlay all pass through the listener below.
        showTargetDisplayIndicator = NbPreferences.forModule(ChordQueueVisualElement.class).getBoolean(PREF_DISPLAY_BOUNDS_VISIBLE, true);
        btnToggleTargetDisplayBounds = new JToggleButton("", DISPLAY_ICON);
        btnToggleTargetDisplayBounds.setFocusable(false);
        // Uses choice value 0 because the button starts unselected.
        btnToggleTargetDisplayBounds.setToolTipText(Bundle.LBL_ToggleTargetDisplay(0));
        // Keeps the overlay flag, the tooltip's 0 or 1 choice value and the stored preference in
        // step with the selection. A programmatic doClick also runs this listener.
        btnToggleTargetDisplayBounds.addActionListener((e) -> {
            setTargetDisplayBoundsVisible(btnToggleTargetDisplayBounds.isSelected());
            btnToggleTargetDisplayBounds.setToolTipText(Bundle.LBL_ToggleTargetDisplay(btnToggleTargetDisplayBounds.isSelected() ? 1 : 0));
            NbPreferences.forModule(ChordQueueVisualElement.class).putBoolean(PREF_DISPLAY_BOUNDS_VISIBLE, btnToggleTargetDisplayBounds.isSelected());
        });

        // The viewer goes into pnlContent, which sits in the layered pane's default layer below
        // the overlay.
        pnlContent.add(pdfViewerPanel, BorderLayout.CENTER);

        toolbar = new ToolbarWithOverflow();
        toolbar.setFocusable(false);

        navigationControl = new AnchorNavigationControl(swingController);
        navigationControl.setTraversalIterator(chordViewState.getAnchorTraversalIterator());

        defineAnchorAction = new DefineAnchorAction(dataObject, swingController);
        JToolBar tbAnchors = new JToolBar(Bundle.LBL_AnchorCreationToolbar());
        tbAnchors.setFocusable(false);
        tbAnchors.add(btnToggleTargetDisplayBounds);
        // The drop-down button comes from the define anchor action, which also listens for
        // presentation display preference changes after componentOpened.
        tbAnchors.add(defineAnchorAction.getDropDownButton());
        toolbar.add(tbAnchors);

        JToolBar tbAnnot = new JToolBar(Bundle.LBL_AnnotationToolbar());
        // The select and pan buttons are inserted at indices 0 and 1. The annotation tool buttons
        // after them are appended in order.
        tbAnnot.add(builder.buildSelectToolButton("_32"), 0);
        tbAnnot.add(builder.buildPanToolButton(), 1);
        tbAnnot.add(builder.buildLineAnnotationToolButton());
        tbAnnot.add(builder.buildLineArrowAnnotationToolButton());
        tbAnnot.add(builder.buildSquareAnnotationToolButton());
        tbAnnot.add(builder.buildCircleAnnotationToolButton());
        tbAnnot.add(builder.buildInkAnnotationToolButton());
        tbAnnot.add(builder.buildFreeTextAnnotationToolButton());

        tbAnnot.setFocusable(false);
        toolbar.add(tbAnnot);
        toolbar.add(navigationControl);

        // Initial colour and resolution come from the presentation display preferences, with the
        // shown defaults. Later changes arrive through preferenceChange once componentOpened
        // registers it.
        updateTargetDisplayOverlayColor(NbPreferences.forModule(PresentationDisplayPanel.class).get(DisplayConfigurationProperties.PROP_TARGET_DISPLAY_BOUNDS_COLOR, "FFFF00"));
        // Called before the element is showing, so it only stores the resolution and the button
        // text; the layout happens on the first resize or show.
        updateTargetDisplayResolution(NbPreferences.forModule(PresentationDisplayPanel.class).get(DisplayConfigurationProperties.PROP_DEFAULT_TARGET_RESOLUTION, "1024x768"));
    }

    // The string is parsed as a base-16 RGB value for a rounded border 5 pixels thick. A string
    // that is not valid hexadecimal throws NumberFormatException.
    private void updateTargetDisplayOverlayColor(String targetDisplayBoundsColor) {
        pnlOverlay.setBorder(BorderFactory.createLineBorder(new Color(Integer.parseInt(targetDisplayBoundsColor, 16)), 5, true));
    }

    @Override
    public void preferenceChange(PreferenceChangeEvent evt) {
        // Only the overlay colour and the target resolution are handled; other presentation
        // display keys are ignored here.
        switch (evt.getKey()) {
            case DisplayConfigurationProperties.PROP_TARGET_DISPLAY_BOUNDS_COLOR:
                updateTargetDisplayOverlayColor(evt.getNewValue());
                break;
            case DisplayConfigurationProperties.PROP_DEFAULT_TARGET_RESOLUTION:
                updateTargetDisplayResolution(evt.getNewValue());
                break;
        }
    }

    // Re-lays out at once, so the overlay appears or disappears with the current window size.
    private void setTargetDisplayBoundsVisible(boolean visible) {
        showTargetDisplayIndicator = visible;
        updateContentPanelDimensions();
    }

    private void updateTargetDisplayResolution(String targetResString) {
        // The string is split on "x". For "1024x768" the tokens are "1024" and "768", stored as
        // {1024, 768}. A string without "x" leaves a single token, and indexing tokens[1] throws.
        // Non-numeric parts throw NumberFormatException.
        String[] tokens = targetResString.split("x");
        btnToggleTargetDisplayBounds.setText(targetResString);
        targetDisplayResolution = new int[]{Integer.valueOf(tokens[0]), Integer.valueOf(tokens[1])};
        // Skipped while hidden; componentShown runs the same layout when the element appears.
        if (isShowing()) {
            updateContentPanelDimensions();
        }
    }

    // The tab title is bold while the data object is modified and plain otherwise.
    private void updateEditorTabName() {
        if (callback != null) {
            if (dataObject.isModified()) {
                callback.getTopComponent().setHtmlDisplayName(String.format("<html><b>%1$s</b></html>", dataObject.getPrimaryFile().getNameExt()));
            } else {
                callback.getTopComponent().setHtmlDisplayName(String.format("<html>%1$s</html>", dataObject.getPrimaryFile().getNameExt()));
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A single handler serves the data object, the view controller, the view state, the MIDI
        // event queue and the anchor library, so cases are chosen by property name alone.
        switch (evt.getPropertyName()) {
            case ChordQueueDataObject.PROP_NAME:
            case ChordQueueDataObject.PROP_MODIFIED:
                updateEditorTabName();
                break;
            case ChordQueueDataObject.PROP_PDF_DOCUMENT_UPDATED:
                updatePdfDocument();
                break;
            case AnchorLibrary.PROP_ANCHOR_ADDED:
                // Additions carry the anchor as the new value and removals as the old value.
                handleNavigationAnchorAdded((NavigationAnchor)evt.getNewValue());
                break;
            case AnchorLibrary.PROP_ANCHOR_REMOVED:
                handleNavigationAnchorRemoved((NavigationAnchor)evt.getOldValue());
                break;
            // For display name changes the anchor travels in the propagation id. Only an
            // annotation whose page is already initiated has a component whose tooltip can be set
            // now. pageAnnotationsInitialized sets the tooltips of the others when their page
            // initializes.
            case "org.valnefen.chordmaestroapi.AnchorDisplayName": {
                NavigationAnchor navAnchor = (NavigationAnchor)evt.getPropagationId();
                if (anchorToAnnotationMap.containsKey(navAnchor)) {
                    Annotation annot = anchorToAnnotationMap.get(navAnchor);
                    if (annot.getPage().isInitiated()) {
                        // The page components list is indexed by page index, so the anchor's page
                        // index selects its view component.
                        AbstractPageViewComponent comp = swingController.getDocumentViewController().getDocumentViewModel().getPageComponents().get(navAnchor.getPageIndex());
                        for (AnnotationComponent annotComp : comp.getAnnotationComponents()) {
                            if (annotComp.getAnnotation() == annot) {
                                ((AbstractAnnotationComponent)annotComp).setToolTipText(navAnchor.getDisplayName());
                                break;
                            }
                        }
                    }
                }
                break;
            }
            // Fired after an annotation is dragged or resized; only events whose new value is an
            // AnnotationState are handled.
            case "annotationBounds":
                if (evt.getNewValue() instanceof AnnotationState) {
                    // the moved component is the selected one: 6.1.2's AnnotationState does not expose it
                    AnnotationComponent movedComp = swingController.getDocumentViewController().getDocumentViewModel().getCurrentAnnotation();
                    // An anchor's link annotation writes its new position back into the anchor.
                    // Each field fires a change event only when its value really differs. Any
                    // other annotation simply marks the file modified.
                    if (movedComp.getAnnotation() instanceof LinkAnnotation
                            && movedComp.getAnnotation().getEntries().containsKey(NavigationAnchor.NAVIGATION_ANCHOR_KEY)) {
                        LinkAnnotation linkAnnot = (LinkAnnotation)movedComp.getAnnotation();
                        NavigationAnchor anchor = (NavigationAnchor)linkAnnot.getEntries().get(NavigationAnchor.NAVIGATION_ANCHOR_KEY);
                        // The page index is looked up from the annotation's page reference in the
                        // page tree, so the anchor follows the page its annotation now belongs to.
                        int newPageIndex = swingController.getDocument().getPageTree().getPageNumber(linkAnnot.getPage().getPObjectReference());
                        float newY = (float)linkAnnot.getUserSpaceRectangle().getY();
                        if (newY != anchor.getyValue()) {
                            float oldY = anchor.getyValue();
                            anchor.setyValue(newY);
                            anchorLibrary.fireAnchorPropertyChanged(anchor, "org.valnefen.chordmaestroapi.AnchorYValue", oldY, newY);
                        }
                        if (newPageIndex != anchor.getPageIndex()) {
                            int oldPageIndex = anchor.getPageIndex();
                            anchor.setPageIndex(newPageIndex);
                            anchorLibrary.fireAnchorPropertyChanged(anchor, "org.valnefen.chordmaestroapi.AnchorPageIndex", oldPageIndex, newPageIndex);
                        }
                    } else {
                        dataObject.setModified(true);
                    }
                }
                break;
        }
    }

    @Override
    public String getName() {
        return "ChordQueueVisualElement";
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The content panel sits on the default layer and the overlay on the palette layer, so the
        // overlay border is drawn above the viewer. Both start at 0,0 with a size of 400x300,
        // which updateContentPanelDimensions replaces.
        pnlLayered = new javax.swing.JLayeredPane();
        pnlContent = new javax.swing.JPanel();
        pnlOverlay = new javax.swing.JPanel();

        // Both resizing and showing trigger updateContentPanelDimensions, because the layered pane
        // does not size its children itself.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                formComponentResized(evt);
            }
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });
        setLayout(new java.awt.BorderLayout());

        pnlContent.setLayout(new java.awt.BorderLayout());
        pnlContent.setBounds(0, 0, 400, 300);
        pnlLayered.add(pnlContent, javax.swing.JLayeredPane.DEFAULT_LAYER);

        pnlOverlay.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(204, 204, 0), 5, true));
        // The overlay is disabled, non-focusable and non-opaque, so only its border is visible
        // over the viewer.
        pnlOverlay.setEnabled(false);
        pnlOverlay.setFocusable(false);
        pnlOverlay.setOpaque(false);
        pnlOverlay.setRequestFocusEnabled(false);
        pnlOverlay.setLayout(new java.awt.BorderLayout());
        pnlOverlay.setBounds(0, 0, 400, 300);
        pnlLayered.add(pnlOverlay, javax.swing.JLayeredPane.PALETTE_LAYER);

        add(pnlLayered, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void formComponentResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentResized
        updateContentPanelDimensions();
    }//GEN-LAST:event_formComponentResized

    private void formComponentShown(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentShown
        updateContentPanelDimensions();
    }//GEN-LAST:event_formComponentShown

    // Sizes the content panel to this element's full size. The overlay gets the full width and the
    // height of the target aspect ratio at that width. Its top-left corner is fixed at 0,0. It is
    // hidden when the toggle is off or no resolution is set.
    private void updateContentPanelDimensions() {
        pnlContent.setSize(getSize());
        boolean overlayVisible = false;
        if (targetDisplayResolution != null && showTargetDisplayIndicator) {
            // The division is done in double, because integer 768 / 1024 would give 0. For
            // 1024x768 and a width of 800, 768.0 / 1024 * 800 = 600, so the overlay is 800x600. It
            // can be taller than the window for tall resolutions.
            int displayHeight = (int) ((double) targetDisplayResolution[1] / targetDisplayResolution[0] * getWidth());
            pnlOverlay.setSize(getWidth(), displayHeight);
            pnlOverlay.revalidate();
            overlayVisible = true;
        }
        pnlOverlay.setVisible(overlayVisible);
        pnlContent.revalidate();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel pnlContent;
    private javax.swing.JLayeredPane pnlLayered;
    private javax.swing.JPanel pnlOverlay;
    // End of variables declaration//GEN-END:variables

    @Override
    public JComponent getVisualRepresentation() {
        // The panel itself is the visual, with the toolbar returned separately below.
        return this;
    }

    @Override
    public JComponent getToolbarRepresentation() {
        return toolbar;
    }

    @Override
    public Action[] getActions() {
        // Null until setMultiViewCallback has run.
        return actions;
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    // Does nothing while the data object has no PDF document. Otherwise the map is cleared before
    // the document is reopened, so stale annotations from an earlier document are not kept. It is
    // then refilled from every annotation, on every page, that carries a navigation anchor entry.
    private void updatePdfDocument() {
        if (dataObject.getPdfDocument() != null) {
            anchorToAnnotationMap.clear();
            swingController.openDocument(dataObject.getPdfDocument(), dataObject.getPrimaryFile().getNameExt());
            PageTree pageTree = dataObject.getPdfDocument().getPageTree();
            for (int pageIndex = 0; pageIndex < pageTree.getNumberOfPages(); pageIndex++) {
                final Page page = pageTree.getPage(pageIndex);
                if (page.getAnnotations() != null) {
                    page.getAnnotations().stream().filter((annot) -> (annot.getEntries().containsKey(NavigationAnchor.NAVIGATION_ANCHOR_KEY))).forEach((annot) -> {
                        anchorToAnnotationMap.put((NavigationAnchor)annot.getEntries().get(NavigationAnchor.NAVIGATION_ANCHOR_KEY), annot);
                    });
                }
            }
            // Queued on the event thread, so the scroll to the top runs after the work that
            // opening the document has already queued.
            SwingUtilities.invokeLater(() -> {
                swingController.getDocumentViewController().getVerticalScrollBar().setValue(0);
            });
        }
    }

    // The view state and MIDI event queue go into the lookup first, so other modules can find
    // them. The document is then loaded before any listener is registered. The toggle is clicked
    // only when the stored preference is on and the button is not yet selected, so repeated opens
    // do not switch it off.
    @Override
    public void componentOpened() {
        content.add(chordViewState);
        content.add(dataObject.getMidiEventQueue());
        updatePdfDocument();
        viewController.addPropertyChangeListener(this);
        dataObject.addPropertyChangeListener(this);
        chordViewState.addPropertyChangeListener(this);
        chordViewState.getEventQueue().addPropertyChangeListener(this);
        anchorLibrary.addPropertyChangeListener(this, AnchorLibrary.PROP_ANCHOR_ADDED, AnchorLibrary.PROP_ANCHOR_REMOVED, "org.valnefen.chordmaestroapi.AnchorDisplayName");
        NbPreferences.forModule(PresentationDisplayPanel.class).addPreferenceChangeListener(this);

        if (showTargetDisplayIndicator && !btnToggleTargetDisplayBounds.isSelected()) {
            btnToggleTargetDisplayBounds.doClick();
        }

        NbPreferences.forModule(PresentationDisplayPanel.class).addPreferenceChangeListener(defineAnchorAction);
    }

    // Removes every listener that componentOpened registered, disconnects the navigation control
    // from the traversal iterator, and then closes the document in the viewer.
    @Override
    public void componentClosed() {
        viewController.removePropertyChangeListener(this);
        dataObject.removePropertyChangeListener(this);
        chordViewState.removePropertyChangeListener(this);
        chordViewState.getEventQueue().removePropertyChangeListener(this);
        anchorLibrary.removePropertyChangeListener(this, AnchorLibrary.PROP_ANCHOR_ADDED, AnchorLibrary.PROP_ANCHOR_REMOVED, "org.valnefen.chordmaestroapi.AnchorDisplayName");
        navigationControl.disconnect();
        NbPreferences.forModule(PresentationDisplayPanel.class).removePreferenceChangeListener(this);
        NbPreferences.forModule(PresentationDisplayPanel.class).removePreferenceChangeListener(defineAnchorAction);

        // In ICEpdf 6.1.2 closeDocument disposes the view model and its pages itself; the view
        // model's invalidate() would throw for a page that was never painted.
        swingController.closeDocument();
    }

    @Override
    public void componentShowing() {
    }

    @Override
    public void componentHidden() {
    }

    @Override
    public void componentActivated() {
        // The dispatcher sees all key events in the application, so it is installed only while
        // this element is active and removed on deactivation.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventDispatcher);
    }

    @Override
    public void componentDeactivated() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyEventDispatcher);
    }

    @Override
    public UndoRedo getUndoRedo() {
        // Annotation and anchor edits are not offered for undo.
        return UndoRedo.NONE;
    }

    // The anchor colour is read from preferences each time, with a base-16 default. If the page is
    // not yet initiated, the annotation is only attached to the page model, and its component and
    // tooltip appear when the page initializes. If it is initiated, a component is built and
    // passed to the annotation callback, which adds it to both page and component and marks the
    // file modified.
    private void handleNavigationAnchorAdded(NavigationAnchor anchor) {
        String anchorColor = NbPreferences.forModule(PresentationDisplayPanel.class).get(DisplayConfigurationProperties.PROP_NAVIGATION_ANCHOR_COLOR, "00FF00");
        final Annotation linkAnnot = anchor.toLinkAnnotation(swingController.getPageTree(), new Color(Integer.parseInt(anchorColor, 16)));
        final Page page = swingController.getPageTree().getPage(anchor.getPageIndex());
        if (!page.isInitiated()) {
            page.addAnnotation(linkAnnot);
        } else {
            AbstractPageViewComponent comp = swingController.getDocumentViewController().getDocumentViewModel().getPageComponents().get(anchor.getPageIndex());

            AnnotationComponent annotComp = AnnotationComponentFactory.buildAnnotationComponent(linkAnnot, viewController, comp, viewController.getDocumentViewModel());
            ((AbstractAnnotationComponent)annotComp).setToolTipText(anchor.getDisplayName());
            annotCallback.newAnnotation(comp, annotComp);
            swingController.getDocumentViewController().getViewContainer().repaint();
        }
        // Recorded in every case, so later renames and removals find the annotation.
        anchorToAnnotationMap.put(anchor, linkAnnot);
    }

    // Anchors absent from the map are ignored. On an initiated page, the component holding this
    // exact annotation is found by identity and deleted through the view controller. Otherwise the
    // annotation is deleted from the page model directly. The map entry is removed afterwards in
    // both cases.
    private void handleNavigationAnchorRemoved(NavigationAnchor anchor) {
        if (anchorToAnnotationMap.containsKey(anchor)) {
            Annotation annot = anchorToAnnotationMap.get(anchor);
            Page page = annot.getPage();
            if (page.isInitiated()) {
                AbstractPageViewComponent pageViewComp = swingController.getDocumentViewController().getDocumentViewModel().getPageComponents().get(anchor.getPageIndex());
                // The loop stops right after the deletion, so the list changing under it does no
                // harm.
                for (int i = 0; i < pageViewComp.getAnnotationComponents().size(); i++) {
                    AnnotationComponent annotComp = pageViewComp.getAnnotationComponents().get(i);
                    if (annotComp.getAnnotation() == annot) {
                        swingController.getDocumentViewController().deleteAnnotation(annotComp);
                        break;
                    }
                }
            } else {
                page.deleteAnnotation(annot);
            }
            anchorToAnnotationMap.remove(anchor);
        }
    }

    @Override
    public void setMultiViewCallback(MultiViewElementCallback callback) {
        // Sets the title, keeps the platform's default actions for getActions, and applies the
        // modified-state styling to the tab name.
        this.callback = callback;
        this.callback.updateTitle(dataObject.getPrimaryFile().getNameExt());
        actions = this.callback.createDefaultActions();
        updateEditorTabName();
    }

    @Override
    public CloseOperationState canCloseElement() {
        // A savable in the lookup signals unsaved changes, so closing asks the user. A failed save
        // is shown to the user and keeps the savable, so the platform keeps the element open.
        // Discarding cancels the pending save and clears the modified flag.
        if (getLookup().lookup(ChordQueueSavable.class) != null) {
            return MultiViewFactory.createUnsafeCloseState(String.format("Close file '%1$s' without saving?", dataObject.getPrimaryFile().getNameExt()), new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Any exception from saving is caught, logged and passed to the save
                        // failure notice, so the close action itself does not throw.
                        getLookup().lookup(ChordQueueSavable.class).handleSave();
                    } catch (Exception ex) {
                        Logger.getLogger(this.getClass()).error("Failed to save file " + dataObject.getPrimaryFile().getNameExt(), ex);
                        ChordQueueSavable.notifySaveFailed(dataObject, ex);
                    }
                }
            }, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    getLookup().lookup(ChordQueueSavable.class).cancelSave();
                    dataObject.setModified(false);
                }
            }
            );
        }
        // With no savable in the lookup there is nothing unsaved, so closing proceeds.
        return CloseOperationState.STATE_OK;
    }

    // Turns navigation keys into anchor jumps through the shared traversal iterator. Only key
    // releases count, and only when focus is on this element or inside it. A focused JTextArea is
    // excluded, so keys typed while editing text are not taken as navigation.
    private class NavigationKeyEventHandler implements KeyEventDispatcher {

        /**
         *
         * @param e
         * @return false so the event will still be passed to the target
         * component
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (e.getID() == KeyEvent.KEY_RELEASED && !(focusOwner instanceof JTextArea) && (focusOwner == ChordQueueVisualElement.this
                    || SwingUtilities.isDescendingFrom(focusOwner, ChordQueueVisualElement.this))) {

                switch (e.getKeyCode()) {
                    // Home and End jump to the first and last anchor.
                    case KeyEvent.VK_HOME:
                        DocumentNavigationUtils.jumpToAnchor(chordViewState.getAnchorTraversalIterator().first(), swingController);
                        break;
                    case KeyEvent.VK_END:
                        DocumentNavigationUtils.jumpToAnchor(chordViewState.getAnchorTraversalIterator().last(), swingController);
                        break;
                    // Left and Right call prev and next without checking hasPrev or hasNext,
                    // unlike Page Up and Page Down below.
                    case KeyEvent.VK_LEFT:
                        DocumentNavigationUtils.jumpToAnchor(chordViewState.getAnchorTraversalIterator().prev(), swingController);
                        break;
                    case KeyEvent.VK_PAGE_UP:
                        // The event is consumed only when a jump actually happened; at the first
                        // or last anchor it is left untouched.
                        if (chordViewState.getAnchorTraversalIterator().hasPrev()) {
                            DocumentNavigationUtils.jumpToAnchor(chordViewState.getAnchorTraversalIterator().prev(), swingController);
                            e.consume();
                        }
                        break;
                    case KeyEvent.VK_RIGHT:
                        DocumentNavigationUtils.jumpToAnchor(chordViewState.getAnchorTraversalIterator().next(), swingController);
                        break;
                    case KeyEvent.VK_PAGE_DOWN:
                        if (chordViewState.getAnchorTraversalIterator().hasNext()) {
                            DocumentNavigationUtils.jumpToAnchor(chordViewState.getAnchorTraversalIterator().next(), swingController);
                            e.consume();
                        }
                        break;
                }
            }
            return false;
        }

    }

    // Applies each annotation change from the viewer to the page model and the page component, and
    // marks the data object modified. It also listens to free text components, so typed text
    // counts as a modification.
    private class ChordQueueAnnotationCallback implements AnnotationCallback, PropertyChangeListener {

        public ChordQueueAnnotationCallback() {

        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Registered for this property on each free text component in newAnnotation, and
            // removed again in removeAnnotation.
            if (evt.getPropertyName().equals("org.icepdf.ri.common.views.annotations.FreeTextChanged")) {
                dataObject.setModified(true);
            }
        }

        /**
         * A click on an anchor's link annotation opens a rename and delete menu for the anchor. A
         * click on any other annotation opens a properties and delete menu for its component. Both
         * menus appear at the mouse position, converted from screen coordinates to those of the
         * viewer panel.
         */
        @Override
        public void processAnnotationAction(Annotation annotation, org.icepdf.core.pobjects.actions.Action action, int xCoord, int yCoord) {
            if (annotation.getEntries().containsKey(NavigationAnchor.NAVIGATION_ANCHOR_KEY)) {
                NavigationAnchor anchor = (NavigationAnchor)annotation.getEntries().get(NavigationAnchor.NAVIGATION_ANCHOR_KEY);
                JPopupMenu contextMenu = new JPopupMenu();
                Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
                SwingUtilities.convertPointFromScreen(mouseLocation, pdfViewerPanel);
                contextMenu.add(new RenameNavigationAnchorAction(anchor, anchorLibrary));
                contextMenu.add(new DeleteNavigationAnchorAction(anchor, anchorLibrary));
                contextMenu.show(pdfViewerPanel, mouseLocation.x, mouseLocation.y);
            } else {
                int pageIndex = swingController.getDocument().getPageTree().getPageNumber(annotation.getPage().getPObjectReference());
                AbstractPageViewComponent comp = swingController.getDocumentViewController().getDocumentViewModel().getPageComponents().get(pageIndex);
                // The components are copied first, so a change to the page's list while searching
                // does not affect the loop. Only the first component holding this exact annotation
                // gets a menu.
                ArrayList<AnnotationComponent> annotList = new ArrayList<>(comp.getAnnotationComponents());
                for (AnnotationComponent annotComp : annotList) {
                    if (annotComp.getAnnotation() == annotation) {
                        JPopupMenu contextMenu = new JPopupMenu();
                        Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
                        SwingUtilities.convertPointFromScreen(mouseLocation, pdfViewerPanel);
                        contextMenu.add(new ShowAnnotationPropertiesAction(annotComp, swingController));
                        contextMenu.add(new DeleteAnnotationAction(annotComp, swingController));
                        contextMenu.show(pdfViewerPanel, mouseLocation.x, mouseLocation.y);
                        break;
                    }
                }
            }
        }

        /**
         * Sets the tooltips that the anchor handlers could not set while the page was uninitiated.
         * Calls from other threads are re-queued onto the event thread before any component is
         * touched. Any exception is logged rather than passed back to the viewer.
         */
        @Override
        public void pageAnnotationsInitialized(Page page) {
            // ICEpdf 6.1.2's page initializer may clear its page on the event thread before this
            // call; there is then nothing to set up.
            if (page == null) {
                return;
            }
            if (!EventQueue.isDispatchThread()) {
                EventQueue.invokeLater(() -> pageAnnotationsInitialized(page));
                return;
            }
            try {
                int pageIndex = page.getPageIndex();
                AbstractPageViewComponent pageViewComp = swingController.getDocumentViewController().getDocumentViewModel().getPageComponents().get(pageIndex);

                if (pageViewComp.getAnnotationComponents() != null) {
                    ArrayList<AnnotationComponent> annotList = new ArrayList<>(pageViewComp.getAnnotationComponents());
                    // Only components whose annotation carries a navigation anchor entry get the
                    // anchor's display name as tooltip.
                    annotList.stream().filter((annotComp) -> (annotComp.getAnnotation().getEntries().containsKey(NavigationAnchor.NAVIGATION_ANCHOR_KEY))).forEach((annotComp) -> {
                        NavigationAnchor navAnchor = (NavigationAnchor)annotComp.getAnnotation().getEntries().get(NavigationAnchor.NAVIGATION_ANCHOR_KEY);
                        ((AbstractAnnotationComponent)annotComp).setToolTipText(navAnchor.getDisplayName());
                    });
                }
            } catch (Exception e) {
                Logger.getLogger(this.getClass()).error("Error on annotation initialization.", e);
            }
        }

        @Override
        public void newAnnotation(PageViewComponent pageComponent, AnnotationComponent annotationComponent) {
            Document document = swingController.getDocumentViewController().getDocument();
            PageTree pageTree = document.getPageTree();
            Page page = pageTree.getPage(pageComponent.getPageIndex());

            // Free text components get a listener, so later text edits also mark the file
            // modified.
            if (annotationComponent instanceof FreeTextAnnotationComponent) {
                FreeTextAnnotationComponent ftAnnotComp = (FreeTextAnnotationComponent)annotationComponent;
                ftAnnotComp.addPropertyChangeListener("org.icepdf.ri.common.views.annotations.FreeTextChanged", this);
            }

            // The annotation is added to the page model as well as the component, so it is part of
            // the document the data object saves.
            page.addAnnotation(annotationComponent.getAnnotation());
            pageComponent.addAnnotation(annotationComponent);
            dataObject.setModified(true);
        }

        @Override
        public void updateAnnotation(AnnotationComponent annotationComponent) {
            Document document = swingController.getDocumentViewController().getDocument();
            PageTree pageTree = document.getPageTree();
            // The page is looked up by the component's page index, and the page model takes the
            // updated annotation.
            Page page = pageTree.getPage(annotationComponent.getPageIndex());
            page.updateAnnotation(annotationComponent.getAnnotation());
            dataObject.setModified(true);
        }

        /**
         * The annotation is deleted from both the page model and the page component, and the free
         * text listener is detached. A markup annotation's popup is then deleted from the page.
         * Popup components whose object reference equals the popup's are removed from the page
         * view as well.
         */
        @Override
        public void removeAnnotation(PageViewComponent pageComponent, AnnotationComponent annotationComponent) {

            Document document = swingController.getDocumentViewController().getDocument();
            PageTree pageTree = document.getPageTree();
            Page page = pageTree.getPage(pageComponent.getPageIndex());
            page.deleteAnnotation(annotationComponent.getAnnotation());
            pageComponent.removeAnnotation(annotationComponent);

            if (annotationComponent instanceof FreeTextAnnotationComponent) {
                FreeTextAnnotationComponent ftAnnotComp = (FreeTextAnnotationComponent)annotationComponent;
                ftAnnotComp.removePropertyChangeListener("org.icepdf.ri.common.views.annotations.FreeTextChanged", this);
            }

            if (annotationComponent.getAnnotation() instanceof MarkupAnnotation) {
                MarkupAnnotation markupAnnotation =
                        (MarkupAnnotation)annotationComponent.getAnnotation();
                if (markupAnnotation.getPopupAnnotation() != null) {
                    page.deleteAnnotation(markupAnnotation.getPopupAnnotation());
                    ArrayList<AnnotationComponent> annotationComponents =
                            new ArrayList<>(((AbstractPageViewComponent)pageComponent).getAnnotationComponents());
                    Reference popupReference = markupAnnotation.getPopupAnnotation().getPObjectReference();
                    for (int i = 0, max = annotationComponents.size(); i < max; i++) {
                        AnnotationComponent annotationComp = annotationComponents.get(i);
                        Reference compReference = annotationComp.getAnnotation().getPObjectReference();
                        if (compReference.equals(popupReference)
                                && annotationComp instanceof PopupAnnotationComponent) {
                            pageComponent.removeAnnotation(annotationComp);
                        }
                    }
                }

            }
            dataObject.setModified(true);
        }
    }

}
