/*
 * Looks up the localized songs-folder label from this package's resource bundle.
 */
package org.valnefen.chordqueuelibrary.nodes;

import org.openide.util.NbBundle;

class Bundle {
    static String LBL_SongsFolder() {
        return NbBundle.getMessage(Bundle.class, "LBL_SongsFolder");
    }
    private void Bundle() { }
}
