/*
 * Each static method returns the localized text stored under the key matching its own name, looked
 * up through NbBundle in this class's package resource bundle. The transport actions use these
 * strings for their names and tooltips.
 */
package org.valnefen.chordmaestroapi.action;

import org.openide.util.NbBundle;

class Bundle {

    static String CTL_EventTransportControlAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_EventTransportControlAction");
    }

    static String LBL_ClearEventQueueAction() {
        return NbBundle.getMessage(Bundle.class, "LBL_ClearEventQueueAction");
    }

    static String LBL_PlayAction() {
        return NbBundle.getMessage(Bundle.class, "LBL_PlayAction");
    }

    static String LBL_RecordAction() {
        return NbBundle.getMessage(Bundle.class, "LBL_RecordAction");
    }

    static String LBL_StopAction() {
        return NbBundle.getMessage(Bundle.class, "LBL_StopAction");
    }

    private void Bundle() {
    }
}
