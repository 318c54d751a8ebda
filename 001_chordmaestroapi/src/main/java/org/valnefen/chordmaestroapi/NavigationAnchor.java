package org.valnefen.chordmaestroapi;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import org.icepdf.core.pobjects.Destination;
import org.icepdf.core.pobjects.Name;
import org.icepdf.core.pobjects.PageTree;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.core.pobjects.annotations.AnnotationFactory;
import org.icepdf.core.pobjects.annotations.BorderStyle;
import org.icepdf.ri.common.SwingController;

/**
 * A named position in a document: a page and a point on it in page units, with yValue measured
 * up from the page's bottom edge. Anchors compare by identity.
 */
public class NavigationAnchor {

    /**
     * Key under which an anchor's link annotation carries the anchor itself in its entries.
     */
    public static final Name NAVIGATION_ANCHOR_KEY = new Name("org.valnefen.chordmaestroapi.NavigationAnchor");

    /**
     * Height, in page units, of the marker a link annotation draws above the anchor's position.
     */
    private static final int LINK_HEIGHT = 4;

    private final long id;
    private String displayName;
    private int pageIndex;
    private float yValue;
    private float xValue;
    private float zoom;

    public NavigationAnchor(long id, String displayName, int pageIndex, float yValue, float xValue, float zoom) {
        this.id = id;
        this.displayName = displayName;
        this.pageIndex = pageIndex;
        this.yValue = yValue;
        this.xValue = xValue;
        this.zoom = zoom;
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public float getyValue() {
        return yValue;
    }

    public void setyValue(float yValue) {
        this.yValue = yValue;
    }

    public float getxValue() {
        return xValue;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * A destination that shows the anchor's page with yValue at the top of the view. The zoom is
     * left out, so jumping keeps the viewer's current zoom.
     */
    public Destination toDestination(SwingController controller) {
        PageTree pageTree = controller.getPageTree();
        return new Destination(pageTree.getLibrary(), Destination.destinationSyntax(
                pageTree.getPageReference(pageIndex), Destination.TYPE_XYZ, xValue, yValue, null));
    }

    /**
     * A link annotation across the anchor's page whose rectangle starts at yValue, carrying this
     * anchor under NAVIGATION_ANCHOR_KEY.
     */
    public Annotation toLinkAnnotation(PageTree pageTree, Color color) {
        Rectangle2D.Float mediaBox = pageTree.getPage(pageIndex).getMediaBox();
        Rectangle2D.Float bounds = new Rectangle2D.Float(mediaBox.x, yValue, mediaBox.width, LINK_HEIGHT);
        Annotation annotation = AnnotationFactory.buildAnnotation(pageTree.getLibrary(), Annotation.SUBTYPE_LINK,
                bounds.getBounds());
        annotation.setUserSpaceRectangle(bounds);
        BorderStyle borderStyle = new BorderStyle();
        borderStyle.setStrokeWidth(1);
        annotation.setBorderStyle(borderStyle);
        annotation.setColor(color);
        annotation.getEntries().put(NAVIGATION_ANCHOR_KEY, this);
        return annotation;
    }
}
