/*
 * Shows the anchor that follows the current one in an AnchorTraversalIterator, in large bold text
 * at the top right of a transparent panel, or an end label when nothing follows. The panel listens
 * for property events and rebuilds the text on any event that can change which anchor is current
 * or next, or how it is named. Its visibility follows a display preference: it is read once at
 * construction and later changes arrive through preferenceChange, if the panel is registered as a
 * preference listener. setTraversalIterator attaches the listener and disconnect detaches it.
 */
package org.valnefen.setlistfiletype;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.icepdf.core.util.GraphicsRenderingHints;
import org.openide.util.NbPreferences;
import org.valnefen.chordmaestroapi.AnchorTraversalIterator;
import org.valnefen.chordqueuefiletype.option.DisplayConfigurationProperties;
import org.valnefen.chordmaestroapi.AnchorLibrary;

public class NextSectionPanel extends JPanel implements PreferenceChangeListener, PropertyChangeListener {

    private JLabel lblNavigationBreadcrumb;
    private AnchorTraversalIterator iter;

    public NextSectionPanel() {
        super(new BorderLayout());

        initComponents();

        // Defaults to true, so the panel is shown when the preference was never set.
        setVisible(NbPreferences.forModule(DisplayConfigurationProperties.class).
                getBoolean(DisplayConfigurationProperties.PROP_DISPLAY_NEXT_ANCHOR_ON_PRESENTATION, true));
    }

    private void initComponents() {

        setOpaque(false);

        JPanel navigationPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        navigationPanel.setOpaque(false);

        lblNavigationBreadcrumb = new JLabel();
        // ICEpdf 6.1.2 paints pages in its own background colour (white), not the stored page
        // background, so the text contrasts with that.
        Color backgroundColor = GraphicsRenderingHints.getDefault().getPageBackgroundColor(GraphicsRenderingHints.SCREEN);
        // Inverts each RGB channel of the page background: white (255,255,255) gives black
        // (0,0,0), and (200,220,240) gives (55,35,15).
        Color textColor = new Color(255 - backgroundColor.getRed(),
                255 - backgroundColor.getGreen(), 255 - backgroundColor.getBlue());
        lblNavigationBreadcrumb.setForeground(textColor);
        // Keeps the current font family but fixes the style at bold and the size at 50 points.
        lblNavigationBreadcrumb.setFont(new Font(getFont().getName(), Font.BOLD, 50));

        navigationPanel.add(lblNavigationBreadcrumb);
        // The 20-pixel strut keeps the label further from the right edge than the FlowLayout gap
        // of 5 alone.
        navigationPanel.add(Box.createHorizontalStrut(20));

        add(navigationPanel, BorderLayout.NORTH);
    }

    /**
     * Removes this panel as a listener from the current iterator and from its anchor library; the
     * iter field stays set.
     */
    public void disconnect() {
        if (iter != null) {
            iter.getAnchorLibrary().removePropertyChangeListener(this);
            iter.removePropertyChangeListener(this);
        }
    }

    @Override
    public void preferenceChange(PreferenceChangeEvent evt) {
        if (evt.getKey().equals(DisplayConfigurationProperties.PROP_DISPLAY_NEXT_ANCHOR_ON_PRESENTATION)) {
            // Preference values arrive as strings, and Boolean.valueOf gives true only for "true"
            // in any letter case, so any other value hides the panel.
            setVisible(Boolean.valueOf(evt.getNewValue()));
        }
    }

    private void updateNavigationBreadcrumb() {
        // Clears the text when there is no iterator or it has no current anchor, so text about an
        // earlier anchor is not left showing.
        if (iter == null || iter.getCurrent() == null) {
            lblNavigationBreadcrumb.setText("");
            return;
        }

        String next;
        // peekNext is called only after hasNext confirms a next entry; at the end the localized
        // end label takes the name's place.
        if (iter.hasNext()) {
            next = iter.peekNext().getAnchor().getDisplayName();
        } else {
            next = Bundle.LBL_NavigationEnd();
        }

        lblNavigationBreadcrumb.setText(Bundle.LBL_NavigationBreadCrumb(next));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Traversal moves, reordering, removals and anchor name, page or position edits all
        // refresh the label; any other property is ignored.
        switch (evt.getPropertyName()) {
            case AnchorTraversalIterator.PROP_ANCHOR_TRAVERSAL_ITERATOR_CHANGED:
            case AnchorLibrary.PROP_ANCHOR_REFERENCE_POSITION_CHANGED:
            case AnchorLibrary.PROP_ANCHOR_REFERENCE_REMOVED:
            case "org.valnefen.chordmaestroapi.AnchorDisplayName":
            case "org.valnefen.chordmaestroapi.AnchorPageIndex":
            case "org.valnefen.chordmaestroapi.AnchorYValue":
                updateNavigationBreadcrumb();
                break;
            default:
        }
    }

    public void setTraversalIterator(AnchorTraversalIterator iter) {
        // Compares by reference, so passing the same iterator again does nothing and the listener
        // is never added twice.
        if (this.iter != iter) {
            if (this.iter != null) {
                this.iter.removePropertyChangeListener(this);
            }
            this.iter = iter;
            if (this.iter != null) {
                iter.addPropertyChangeListener(this);
            }
            // Refreshes at once, so the label matches the new iterator, or is cleared when it is
            // null.
            updateNavigationBreadcrumb();
        }
    }

}
