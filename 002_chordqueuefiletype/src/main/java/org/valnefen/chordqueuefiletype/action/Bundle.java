/*
 * Supplies localized UI strings for the action package. Each static method looks up the message
 * whose key equals the method name through NbBundle, which reads the Bundle properties of this
 * package. Methods that take arguments pass them on to fill the message's placeholders in order,
 * so callers never handle keys or formatting.
 */
package org.valnefen.chordqueuefiletype.action;

import org.openide.util.NbBundle;

/**
 * Externalized strings for the chordqueuefiletype.action package.
 */
class Bundle {

    /**
     * Private constructor: the class only holds static accessors.
     */
    private Bundle() {
    }

    static String LBL_AnnotationPanel() {
        return NbBundle.getMessage(Bundle.class, "LBL_AnnotationPanel");
    }

    static String LBL_DefineAnchorPoint() {
        return NbBundle.getMessage(Bundle.class, "LBL_DefineAnchorPoint");
    }

    static String LBL_DeleteAnnotation() {
        return NbBundle.getMessage(Bundle.class, "LBL_DeleteAnnotation");
    }

    static String LBL_DeleteAnnotationAction() {
        return NbBundle.getMessage(Bundle.class, "LBL_DeleteAnnotationAction");
    }

    static String LBL_DeleteAnnotationTitle() {
        return NbBundle.getMessage(Bundle.class, "LBL_DeleteAnnotationTitle");
    }

    /**
     * The anchor name is passed as the message's only argument.
     */
    static String LBL_DeleteNavigationAnchor(Object anchor_name) {
        return NbBundle.getMessage(Bundle.class, "LBL_DeleteNavigationAnchor", anchor_name);
    }

    static String LBL_DeleteNavigationAnchorAction() {
        return NbBundle.getMessage(Bundle.class, "LBL_DeleteNavigationAnchorAction");
    }

    static String LBL_DeleteNavigationAnchorTitle() {
        return NbBundle.getMessage(Bundle.class, "LBL_DeleteNavigationAnchorTitle");
    }

    /**
     * This title and LBL_SetAnchorId label the name dialog that DefineAnchorAction builds for its
     * Other... menu entry.
     */
    static String LBL_EnterAnchorPointDialogTitle() {
        return NbBundle.getMessage(Bundle.class, "LBL_EnterAnchorPointDialogTitle");
    }

    /**
     * Tooltip texts for the navigation buttons in AnchorNavigationControl; LBL_Navigation names
     * its toolbar.
     */
    static String LBL_JumpToFirstAnchor() {
        return NbBundle.getMessage(Bundle.class, "LBL_JumpToFirstAnchor");
    }

    static String LBL_JumpToLastAnchor() {
        return NbBundle.getMessage(Bundle.class, "LBL_JumpToLastAnchor");
    }

    static String LBL_Navigation() {
        return NbBundle.getMessage(Bundle.class, "LBL_Navigation");
    }

    /**
     * AnchorNavigationControl passes the previous, current and next anchor names, which fill
     * placeholders 0, 1 and 2. The start and end texts below take the place of a missing
     * neighbour.
     */
    static String LBL_NavigationBreadCrumb(Object prev_anchor, Object curr_anchor, Object next_anchor) {
        return NbBundle.getMessage(Bundle.class, "LBL_NavigationBreadCrumb", prev_anchor, curr_anchor, next_anchor);
    }

    static String LBL_NavigationEnd() {
        return NbBundle.getMessage(Bundle.class, "LBL_NavigationEnd");
    }

    static String LBL_NavigationStart() {
        return NbBundle.getMessage(Bundle.class, "LBL_NavigationStart");
    }

    static String LBL_NextAnchor() {
        return NbBundle.getMessage(Bundle.class, "LBL_NextAnchor");
    }

    static String LBL_PreviousAnchor() {
        return NbBundle.getMessage(Bundle.class, "LBL_PreviousAnchor");
    }

    static String LBL_RenameNavigationAnchorAction() {
        return NbBundle.getMessage(Bundle.class, "LBL_RenameNavigationAnchorAction");
    }

    static String LBL_RenameNavigationAnchorDialogTitle() {
        return NbBundle.getMessage(Bundle.class, "LBL_RenameNavigationAnchorDialogTitle");
    }

    static String LBL_RenameNavigationAnchorLabel() {
        return NbBundle.getMessage(Bundle.class, "LBL_RenameNavigationAnchorLabel");
    }

    static String LBL_SetAnchorId() {
        return NbBundle.getMessage(Bundle.class, "LBL_SetAnchorId");
    }

    static String LBL_ShowAnnotationPropertiesAction() {
        return NbBundle.getMessage(Bundle.class, "LBL_ShowAnnotationPropertiesAction");
    }
}
