/*
 * Looks up the sets folder label from this package's localized message bundle.
 */
package org.valnefen.setlistproject.nodes;

import org.openide.util.NbBundle;

class Bundle {
    private void Bundle(){}

static String LBL_SetsFolder() {
        return NbBundle.getMessage(Bundle.class, "LBL_SetsFolder");
    }

}
