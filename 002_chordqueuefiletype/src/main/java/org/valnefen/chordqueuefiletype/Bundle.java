/*
 * Static accessors that fetch this package's localized strings through NbBundle, each using the
 * key that matches the method's name; the private constructor keeps the class from being
 * instantiated.
 */
package org.valnefen.chordqueuefiletype;

import org.openide.util.NbBundle;

class Bundle {

    static String LBL_AnchorCreationToolbar() {
        return NbBundle.getMessage(Bundle.class, "LBL_AnchorCreationToolbar");
    }

    static String LBL_AnnotationToolbar() {
        return NbBundle.getMessage(Bundle.class, "LBL_AnnotationToolbar");
    }

    static String LBL_ChordQueue_EVENT() {
        return NbBundle.getMessage(Bundle.class, "LBL_ChordQueue_EVENT");
    }

    static String LBL_ChordQueue_LOADER() {
        return NbBundle.getMessage(Bundle.class, "LBL_ChordQueue_LOADER");
    }

    static String LBL_ChordQueue_VISUAL() {
        return NbBundle.getMessage(Bundle.class, "LBL_ChordQueue_VISUAL");
    }

    static String LBL_RecordToolbar() {
        return NbBundle.getMessage(Bundle.class, "LBL_RecordToolbar");
    }

    /**
     * The argument is handed to NbBundle as a message format parameter, which fills the
     * placeholder in this key's resource text.
     */
    static String LBL_ToggleTargetDisplay(java.lang.Object toggle_selected) {
        return NbBundle.getMessage(Bundle.class, "LBL_ToggleTargetDisplay", toggle_selected);
    }

    private Bundle() {
    }
}
