/*
 * Gives typed access to localized messages. Each method passes its key to NbBundle, which reads
 * the Bundle properties resource in this package and fills {0} and {1} with the arguments, as with
 * the starting and ending keys of an arrangement key label.
 */
package org.valnefen.planningcenterapi.nodes;

import org.openide.util.NbBundle;

class Bundle {
    /**
     * @param arrangement_key Arrangement key
     */
    static String LBL_ArrangmentKeyNode_DisplayName(Object arrangement_key) {
        return NbBundle.getMessage(Bundle.class, "LBL_ArrangmentKeyNode_DisplayName", new Object[] {arrangement_key});
    }
    /**
     * @param arrangement_starting_key Starting
     * @param arrangment_ending_key Ending
     */
    static String LBL_ArrangmentKeyNode_EndingKey_DisplayName(Object arrangement_starting_key, Object arrangment_ending_key) {
        return NbBundle.getMessage(Bundle.class, "LBL_ArrangmentKeyNode_EndingKey_DisplayName", new Object[] {arrangement_starting_key, arrangment_ending_key});
    }
    static String LBL_ChordQueueTemplate() {
        return NbBundle.getMessage(Bundle.class, "LBL_ChordQueueTemplate");
    }
    private void Bundle() {}
}
