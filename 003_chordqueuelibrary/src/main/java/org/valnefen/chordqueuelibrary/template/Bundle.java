/*
 * Looks up the localized display name for a song queue template.
 */
package org.valnefen.chordqueuelibrary.template;

import org.openide.util.NbBundle;

class Bundle {
    static String SongQueue_displayName() {
        return NbBundle.getMessage(Bundle.class, "SongQueue_displayName");
    }
    private void Bundle() { }
}
