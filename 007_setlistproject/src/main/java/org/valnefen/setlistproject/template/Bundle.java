/*
 * Reads the localized set list display name from this package's message bundle.
 */
package org.valnefen.setlistproject.template;

import org.openide.util.NbBundle;

class Bundle {
    static String SetList_displayName() {
        return NbBundle.getMessage(Bundle.class, "SetList_displayName");
    }

    private void Bundle(){}
}
