/*
 * Static accessors that each look up one key of this package's resource bundle through NbBundle,
 * so callers get localized text by calling a method instead of passing a string key.
 */
package org.valnefen.setlistfiletype;

import org.openide.util.NbBundle;

/**
 * Localized messages of this package, read from the package resource bundle.
 */
class Bundle {

    /**
     * Formats the breadcrumb message with next_anchor as its argument; the panel passes either the
     * next anchor's display name or the end label.
     */
    static String LBL_NavigationBreadCrumb(Object next_anchor) {
        return NbBundle.getMessage(Bundle.class, "LBL_NavigationBreadCrumb", next_anchor);
    }

    static String LBL_NavigationEnd() {
        return NbBundle.getMessage(Bundle.class, "LBL_NavigationEnd");
    }

    /**
     * Same key that the registration annotations of SetListDataObject reference as
     * #LBL_SetList_LOADER.
     */
    static String LBL_SetList_LOADER() {
        return NbBundle.getMessage(Bundle.class, "LBL_SetList_LOADER");
    }

    static String LBL_SetList_Next() {
        return NbBundle.getMessage(Bundle.class, "LBL_SetList_Next");
    }

    static String LBL_SetList_NextDetails() {
        return NbBundle.getMessage(Bundle.class, "LBL_SetList_NextDetails");
    }

    static String LBL_SetList_Present() {
        return NbBundle.getMessage(Bundle.class, "LBL_SetList_Present");
    }

    static String LBL_SetList_PresentDetails() {
        return NbBundle.getMessage(Bundle.class, "LBL_SetList_PresentDetails");
    }

    static String LBL_SetList_Prev() {
        return NbBundle.getMessage(Bundle.class, "LBL_SetList_Prev");
    }

    static String LBL_SetList_PrevDetails() {
        return NbBundle.getMessage(Bundle.class, "LBL_SetList_PrevDetails");
    }

    static String LBL_SetList_VISUAL() {
        return NbBundle.getMessage(Bundle.class, "LBL_SetList_VISUAL");
    }

    /**
     * Private constructor: the class only holds static methods.
     */
    private Bundle() {
    }
}
