/*
 * Creates navigation anchors at the spot a PDF view is scrolled to. A plain click on the action's
 * dropdown button runs actionPerformed; the button's popup offers preset names from
 * DisplayConfigurationProperties plus an Other... entry that asks for a name in a dialog. Each
 * path ends in addAnchorWithName, which picks the page nearest the viewport centre, may step back
 * one page, measures a zoom-independent vertical offset, and adds both the anchor and a reference
 * to it to the data object's anchor library. A change of the default-names preference rebuilds the
 * popup.
 */
package org.valnefen.chordqueuefiletype.action;

import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.views.AbstractPageViewComponent;
import org.icepdf.ri.common.views.DocumentViewModel;
import org.icepdf.ri.common.views.PageViewComponent;
import org.valnefen.chordmaestroapi.NavigationAnchor;
import org.valnefen.chordmaestroapi.NavigationAnchorReference;
import org.valnefen.chordqueuefiletype.ChordQueueDataObject;
import org.valnefen.chordqueuefiletype.option.DisplayConfigurationProperties;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.awt.DropDownButtonFactory;
import org.openide.util.ImageUtilities;

public class DefineAnchorAction extends AbstractAction
                                implements PreferenceChangeListener {
    private static final String IMG_ANCHOR_PATH = "org/valnefen/chordqueuefiletype/icons/anchor.png";
    private static final String IMG_ADD_PATH = "org/valnefen/chordqueuefiletype/icons/add10.png";
    
    private static final Image IMG_ANCHOR
            = ImageUtilities.loadImage(IMG_ANCHOR_PATH);
    private static final Image IMG_ADD
            = ImageUtilities.loadImage(IMG_ADD_PATH);
    
    /**
     * Button icon: the add image drawn over the anchor image at offset (6, 6), built once and
     * shared by all instances.
     */
    private static final Icon ICON
            = ImageUtilities.image2Icon(ImageUtilities.mergeImages(
                  IMG_ANCHOR, IMG_ADD, 6, 6
            ));
    
    /**
     * Data object whose anchor library receives the new anchors.
     */
    private ChordQueueDataObject context;
    private SwingController swingController;
    /**
     * Built on first use by getDialogDescriptor and then reused, together with txtAnchorName, for
     * each Other... prompt.
     */
    private DialogDescriptor anchorIdDescriptor;
    private JTextField txtAnchorName;
    private JPopupMenu popupMenu;
    private JButton btnDropDown;

    public DefineAnchorAction(ChordQueueDataObject dataObj,
                              SwingController swingController) {
        // The action has no name, only the icon, so the button shows just the image; the tooltip
        // comes from SHORT_DESCRIPTION.
        super(null,ICON);
        
        context = dataObj;
        this.swingController = swingController;
        
        putValue(SHORT_DESCRIPTION,Bundle.LBL_DefineAnchorPoint());
        
        popupMenu = new JPopupMenu();
        initPopupMenu(popupMenu);
        btnDropDown = DropDownButtonFactory.createDropDownButton(ICON,popupMenu);
        // Binding this action makes a click on the button's main part call actionPerformed; the
        // arrow part opens popupMenu.
        btnDropDown.setAction(this);
        btnDropDown.setFocusable(false);
    }

    @Override
    public void preferenceChange(PreferenceChangeEvent evt) {
        // Only the default-names key matters; other preference changes leave the menu as it is.
        if (evt.getKey().equals(DisplayConfigurationProperties.PROP_DEFAULT_ANCHOR_NAMES)) {
            initPopupMenu(popupMenu);
        }
    }

    private void initPopupMenu(JPopupMenu menu) {
        // Clearing first lets a preference change call this again without duplicating entries.
        menu.removeAll();
        for (String anchorName : DisplayConfigurationProperties.getDefaultAnchorNames()) {
            JMenuItem item = new JMenuItem(anchorName);
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // The item's own label is used as the anchor name.
                    addAnchorWithName(item.getText());
                }
            });
            menu.add(item);
        }
        JMenuItem other = new JMenuItem("Other...");
        other.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The name is read only when the dialog closes with OK. The text field is never
                // cleared, so the next prompt still shows the last entered name.
                if (DialogDisplayer.getDefault().notify(getDialogDescriptor())
                        == DialogDescriptor.OK_OPTION) {
                    addAnchorWithName(txtAnchorName.getText());
                }
            }
        });
        menu.add(other);
    }

    /**
     * Returns the index of the showing page whose centre lies nearest the viewport centre, 0 when
     * the view model has no page list, and -1 when no page is showing. Example: a viewport at y
     * 900 with height 400 has its centre at y 1100; two pages at y 0 and 810, each 800 high, have
     * centres at 400 and 1210, so with equal x the second page wins with distance 110 against 700.
     */
    private int calculateCurrentPageIndex() {
        int retVal = 0;
        
        List<AbstractPageViewComponent> pageComponents
                = swingController.getDocumentViewController()
                                 .getDocumentViewModel().getPageComponents();
        if (pageComponents != null) {
            JScrollPane scrollPane = (JScrollPane) swingController
                    .getDocumentViewController().getViewContainer();
            DocumentViewModel documentViewModel = swingController
                    .getDocumentViewController().getDocumentViewModel();

            // get view rectangle
            Rectangle viewport = scrollPane.getViewport().getViewRect();

            // generate a list containing the visible pages
            ArrayList<PageViewComponent> visiblePages = new
                    ArrayList<PageViewComponent>(10);
            // i counts every list slot, including null ones, so it stays equal to the slot's
            // position in pageComponents.
            int i = 0;
            int x, y;
            for (PageViewComponent pageViewComponent : pageComponents) {
                if (pageViewComponent != null) {
                    Rectangle pageBounds =
                            documentViewModel.getPageBounds(i);
                    // A page counts as visible when the model has bounds for it and its component
                    // is showing.
                    if (pageBounds != null &&
                            pageViewComponent.isShowing()) {
                        visiblePages.add(pageViewComponent);
                    }
                }
                i++;
            }

            // find the closest page to the center point of the
            // viewport
            x = viewport.x + viewport.width / 2;
            y = viewport.y + viewport.height / 2;
            Point centerView = new Point(x, y);
            Rectangle pageBounds;
            double tmpDistance;
            int minPage = -1, index;
            // start the search distance with the absolute max value
            double minLength = Double.MAX_VALUE;
            // iterate over the page list, updating the new minimum 
            // page as we go
            for (PageViewComponent page : visiblePages) {
                if (page != null) {
                    // get page bounds and center
                    index = page.getPageIndex();
                    pageBounds =
                            documentViewModel.getPageBounds(index);
                    x = pageBounds.x + pageBounds.width / 2;
                    y = pageBounds.y + pageBounds.height / 2;
                    tmpDistance = centerView.distance(x, y);

                    // test for new min page
                    if (tmpDistance < minLength) {
                        minLength = tmpDistance;
                        minPage = page.getPageIndex();
                    }
                }
            }
            
            visiblePages.clear();
            visiblePages.trimToSize();

            retVal = minPage;
        }
        return retVal;
    }
    
    private DialogDescriptor getDialogDescriptor() {
        // The panel and text field are created lazily, once, when the Other... entry is first
        // used.
        if (anchorIdDescriptor == null) {
            JPanel pnlInputId = new JPanel(new FlowLayout(FlowLayout.LEFT,5,5));
            txtAnchorName = new JTextField(10);
            pnlInputId.add(new JLabel(Bundle.LBL_SetAnchorId()));
            pnlInputId.add(txtAnchorName);
            anchorIdDescriptor = new DialogDescriptor(pnlInputId,
                                                      Bundle.LBL_EnterAnchorPointDialogTitle());
        }        
        return anchorIdDescriptor;
    }
    
    private void addAnchorWithName(String name) {
        int currPageIndex = calculateCurrentPageIndex();
        Rectangle currPageBounds = swingController
                .getDocumentViewController()
                .getDocumentViewModel()
                .getPageBounds(currPageIndex);
        
        JScrollPane scrollPane = (JScrollPane)
                swingController.getDocumentViewController()
                               .getViewContainer();
        Rectangle viewRect = scrollPane.getViewport().getViewRect();
        
        // The page closest to the viewport center may be the next page
        // while the top of the view still shows the previous page. If the
        // top of the viewport lies above the top edge of the current page,
        // the anchor belongs to the previous page. Above the first page,
        // it stays on the first page:
        if (viewRect.y < currPageBounds.y && currPageIndex > 0) {
            // Stepping back re-reads the bounds, so the offset below is measured against the
            // earlier page. Example: a view top at y 700, with the nearest page starting at 810,
            // moves the anchor to the page before it.
            currPageIndex--;
            currPageBounds = swingController
                    .getDocumentViewController()
                    .getDocumentViewModel()
                    .getPageBounds(currPageIndex);
        }
        
        // Distance from the top of the viewport down to the bottom edge of the chosen page,
        // divided by the user zoom so it is stored at zoom 1. Example: page y 1000, height 800,
        // view top 1200 and zoom 2 give (1000 + 800 - 1200) / 2 = 300.
        float offsetY = ((float) (currPageBounds.y + currPageBounds.height - viewRect.y))
                        / swingController.getUserZoom();
        NavigationAnchor newAnchor = context.getAnchorLibrary()
                                            .createNavigationAnchor(name, currPageIndex, offsetY);
        // The anchor and a NavigationAnchorReference wrapping it are added in two separate steps,
        // anchor first.
        context.getAnchorLibrary().addAnchor(newAnchor);
        context.getAnchorLibrary().addAnchorReference(
                new NavigationAnchorReference(newAnchor));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // A plain button click passes no name, leaving naming to createNavigationAnchor.
        addAnchorWithName(null);
    }

    /**
     * Returns the dropdown button built in the constructor, which carries both this action and the
     * preset-name popup.
     */
    public JButton getDropDownButton() {
        return btnDropDown;
    }
}
