/*
 * Shows a left-aligned toolbar for stepping through the navigation anchors of a PDF view. Four
 * buttons move an AnchorTraversalIterator to the first, previous, next or last anchor, and a label
 * shows a breadcrumb of the previous, current and next anchor names. The panel listens to both the
 * iterator and its anchor library: setTraversalIterator moves these listeners from the old
 * iterator to the new one, and disconnect removes them. Each move turns the chosen reference's
 * anchor into a destination for the SwingController's document view controller, and property
 * events refresh the label and the enabled states of the buttons.
 */
package org.valnefen.chordqueuefiletype.action;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.icepdf.ri.common.SwingController;
import org.valnefen.chordmaestroapi.AnchorTraversalIterator;
import org.valnefen.chordmaestroapi.NavigationAnchorReference;
import org.valnefen.chordmaestroapi.AnchorLibrary;
import org.openide.util.ImageUtilities;

public class AnchorNavigationControl extends JPanel implements PropertyChangeListener {    
    /**
     * Classpath resource paths for the button icons, loaded through ImageUtilities in
     * initComponents.
     */
    public static final String START_ICON
            = "org/valnefen/chordqueuefiletype/icons/jumptostart.png"; // NOI18N
    public static final String NEXT_ICON
            = "org/valnefen/chordqueuefiletype/icons/nextanchor.png"; // NOI18N
    public static final String PREV_ICON
            = "org/valnefen/chordqueuefiletype/icons/prevanchor.png"; // NOI18N
    public static final String END_ICON
            = "org/valnefen/chordqueuefiletype/icons/jumptoend.png"; // NOI18N
    
    private final SwingController swingController;
    /**
     * Current iterator, or null when none is set; while it is non-null, this panel is registered
     * as a listener on it and on its anchor library.
     */
    private AnchorTraversalIterator iter;
    private JLabel lblNavigationBreadcrumb;
    private JButton btnNext;
    private JButton btnPrev;
    private JButton btnJumpToStart;
    private JButton btnJumpToEnd;
    private JToolBar toolbar;
    
    public AnchorNavigationControl(SwingController swingController) {
        // Left alignment with 5-pixel gaps keeps the toolbar at its preferred size in the panel's
        // top-left corner.
        super(new FlowLayout(FlowLayout.LEFT, 5, 5));
        this.swingController = swingController;
        
        initComponents();
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A newly added anchor reference moves the iterator to its last entry. The other listed
        // events, including display-name changes matched by a literal property name, only refresh
        // the label and buttons.
        if (evt.getPropertyName().equals(AnchorLibrary.PROP_ANCHOR_REFERENCE_ADDED)) {
            if (iter != null) iter.last();
        } else if (evt.getPropertyName().equals(AnchorTraversalIterator.PROP_ANCHOR_TRAVERSAL_ITERATOR_CHANGED) ||
                   evt.getPropertyName().equals(AnchorLibrary.PROP_ANCHOR_REFERENCE_POSITION_CHANGED) ||
                   evt.getPropertyName().equals(AnchorLibrary.PROP_ANCHOR_REFERENCE_REMOVED) ||
                   evt.getPropertyName().equals("org.valnefen.chordmaestroapi.AnchorDisplayName")) {
            
            updateNavigationControls();
        }
    }
    
    /**
     * Unregisters from the iterator and its library so they stop calling back into this panel; the
     * iterator reference itself is kept.
     */
    public void disconnect() {
        if (iter != null) {
            iter.getAnchorLibrary().removePropertyChangeListener(this);
            iter.removePropertyChangeListener(this);
        }
    }
    
    public void setTraversalIterator(AnchorTraversalIterator iter) {
        // Passing the same iterator again does nothing, so listeners are never registered twice on
        // it; passing null detaches the panel and blanks the controls.
        if (this.iter != iter) {
            if (this.iter != null) {
                this.iter.getAnchorLibrary().removePropertyChangeListener(this);
                this.iter.removePropertyChangeListener(this);
            }

            this.iter = iter;
            if (this.iter != null) {
                iter.getAnchorLibrary().addPropertyChangeListener(this);
                iter.addPropertyChangeListener(this);
            }
            updateNavigationControls();
        }
    }

    private void updateNavigationControls() {
        if (iter != null) {
            // Breadcrumb example: with anchors A, B and C and B current, the label gets (A, B, C);
            // with A current it gets the localized start text, A and B.
            if (iter.getCurrent() != null) {
                String prev = (iter.hasPrev()) ? iter.peekPrev().getAnchor().getDisplayName() : Bundle.LBL_NavigationStart();
                String curr = iter.getCurrent().getAnchor().getDisplayName();
                String next = (iter.hasNext()) ? iter.peekNext().getAnchor().getDisplayName() : Bundle.LBL_NavigationEnd();
                lblNavigationBreadcrumb.setText(Bundle.LBL_NavigationBreadCrumb(prev, curr, next));
            } else {
                // With no current reference, the iterator steps back one position if it can, which
                // also moves the view there; otherwise the breadcrumb is cleared. The buttons are
                // updated in either case.
                prevAnchor();
            }
            // The start and end buttons share the enabled state of previous and next, since a jump
            // only makes sense when a neighbour exists in that direction.
            btnPrev.setEnabled(iter.hasPrev());
            btnNext.setEnabled(iter.hasNext());
            btnJumpToStart.setEnabled(iter.hasPrev());
            btnJumpToEnd.setEnabled(iter.hasNext());
        } else {
            lblNavigationBreadcrumb.setText("");
            btnPrev.setEnabled(false);
            btnNext.setEnabled(false);
            btnJumpToStart.setEnabled(false);
            btnJumpToEnd.setEnabled(false);
        }
    }
    
    private void initComponents() {
        btnJumpToStart = new JButton(ImageUtilities.loadImageIcon(START_ICON,true));
        btnJumpToStart.setToolTipText(Bundle.LBL_JumpToFirstAnchor());
        btnJumpToStart.setFocusable(false);
        btnJumpToStart.setBorderPainted(false);
        btnJumpToStart.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                frontAnchor();
            }
        });
        
        btnPrev = new JButton(ImageUtilities.loadImageIcon(PREV_ICON,true));
        btnPrev.setToolTipText(Bundle.LBL_PreviousAnchor());
        btnPrev.setFocusable(false);
        btnPrev.setBorderPainted(false);
        btnPrev.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                prevAnchor();
            }
        });
        
        btnNext = new JButton(ImageUtilities.loadImageIcon(NEXT_ICON,true));
        btnNext.setToolTipText(Bundle.LBL_NextAnchor());
        btnNext.setFocusable(false);
        btnNext.setBorderPainted(false);
        btnNext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nextAnchor();
            }
        });
        
        btnJumpToEnd = new JButton(ImageUtilities.loadImageIcon(END_ICON,true));
        btnJumpToEnd.setToolTipText(Bundle.LBL_JumpToLastAnchor());
        btnJumpToEnd.setFocusable(false);
        btnJumpToEnd.setBorderPainted(false);
        btnJumpToEnd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                endAnchor();
            }
        });
        
        lblNavigationBreadcrumb = new JLabel();
        
        toolbar = new JToolBar(Bundle.LBL_Navigation());
        toolbar.add(btnJumpToStart);
        toolbar.add(btnPrev);
        toolbar.add(btnNext);
        toolbar.add(btnJumpToEnd);
        // Fixed 5-pixel horizontal gap between the last button and the breadcrumb, free to grow
        // vertically.
        toolbar.add(new Box.Filler(new Dimension(5,0),
                                   new Dimension(5,0),
                                   new Dimension(5,Short.MAX_VALUE)));
        toolbar.add(lblNavigationBreadcrumb);
        
        add(toolbar);

    }

    private void jumpToAnchor(NavigationAnchorReference anchorRef) {
        // The anchor converts itself into a destination using the SwingController, and that
        // destination is set as the document view controller's target.
        swingController.getDocumentViewController().setDestinationTarget(anchorRef.getAnchor().toDestination(swingController));
    }

    /**
     * Each of the four move methods asks the iterator first; when nothing lies in that direction
     * it only clears the breadcrumb. They use iter directly, so an iterator must be set before
     * they run.
     */
    private void frontAnchor() {
        if (iter.hasPrev()) {
            jumpToAnchor(iter.first());
        } else {
            lblNavigationBreadcrumb.setText("");
        }
    }

    private void prevAnchor() {
        if (iter.hasPrev()) {
            jumpToAnchor(iter.prev());
        } else {
            lblNavigationBreadcrumb.setText("");
        }
    }

    private void nextAnchor() {
        if (iter.hasNext()) {
            jumpToAnchor(iter.next());
        } else {
            lblNavigationBreadcrumb.setText("");
        }
    }
    
    private void endAnchor() {
        if (iter.hasNext()) {
            jumpToAnchor(iter.last());
        } else {
            lblNavigationBreadcrumb.setText("");
        }
    }
}
