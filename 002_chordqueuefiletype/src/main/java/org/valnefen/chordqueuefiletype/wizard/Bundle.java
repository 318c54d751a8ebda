/*
 * Looks up the wizard's localized text, such as the invalid PDF message, through
 * NbBundle.getMessage with this package's bundle, one key per accessor.
 */
package org.valnefen.chordqueuefiletype.wizard;

import org.openide.util.NbBundle;

class Bundle {

    static String CTL_ChordQueueFileWizard_InvalidPDFReference()
    {
        return NbBundle.getMessage(Bundle.class, "CTL_ChordQueueFileWizard_InvalidPDFReference");
    }

    static String ChordQueueFileWizardIterator_displayName()
    {
        return NbBundle.getMessage(Bundle.class, "ChordQueueFileWizardIterator_displayName");
    }

    static String LBL_StepName()
    {
        return NbBundle.getMessage(Bundle.class, "LBL_StepName");
    }

    private Bundle() {
    }
}
