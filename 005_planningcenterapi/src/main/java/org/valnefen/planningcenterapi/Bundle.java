/*
 * Typed accessors for this package's localized strings: each method passes its own name as the key
 * to NbBundle.getMessage, which looks it up in the package's Bundle resource bundle for the
 * current locale.
 */
package org.valnefen.planningcenterapi;

import org.openide.util.NbBundle;

class Bundle {

    /**
     * A key missing from the bundle makes getMessage throw MissingResourceException rather than
     * return null, so a key renamed here must also be renamed in the bundle.
     */
    static String CTL_PlanningCenterNavigatorAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_PlanningCenterNavigatorAction");
    }

    static String CTL_PlanningCenterNavigatorTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_PlanningCenterNavigatorTopComponent");
    }

    static String HINT_PlanningCenterNavigatorTopComponent() {
        return NbBundle.getMessage(Bundle.class, "HINT_PlanningCenterNavigatorTopComponent");
    }

    static String MSG_Connecting() {
        return NbBundle.getMessage(Bundle.class, "MSG_Connecting");
    }

    static String MSG_CouldNotStopReceiver() {
        return NbBundle.getMessage(Bundle.class, "MSG_CouldNotStopReceiver");
    }

    static String MSG_FailedToConnectToPlanningCenter() {
        return NbBundle.getMessage(Bundle.class, "MSG_FailedToConnectToPlanningCenter");
    }

    static String MSG_PlanningCenterLogin() {
        return NbBundle.getMessage(Bundle.class, "MSG_PlanningCenterLogin");
    }

    static String MSG_UnableToConnectToPlanningCenter() {
        return NbBundle.getMessage(Bundle.class, "MSG_UnableToConnectToPlanningCenter");
    }

    private void Bundle() {
    }
}
