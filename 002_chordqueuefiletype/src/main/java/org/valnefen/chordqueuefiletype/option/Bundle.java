/*
 * Looks up the localized text for the presentation display options: each accessor passes its own
 * key to NbBundle.getMessage with Bundle.class, so the text comes from this package's bundle
 * resource. The private constructor keeps the holder from being instantiated.
 */
package org.valnefen.chordqueuefiletype.option;

import org.openide.util.NbBundle;

class Bundle {

    static String AdvancedOption_DisplayName_PresentationDisplay()
    {
        return NbBundle.getMessage(Bundle.class, "AdvancedOption_DisplayName_PresentationDisplay");
    }

    static String AdvancedOption_Keywords_PresentationDisplay()
    {
        return NbBundle.getMessage(Bundle.class, "AdvancedOption_Keywords_PresentationDisplay");
    }

    static String LBL_ColorChooserBackgroundColor()
    {
        return NbBundle.getMessage(Bundle.class, "LBL_ColorChooserBackgroundColor");
    }

    static String LBL_ColorChooserNavigationAnchorColor()
    {
        return NbBundle.getMessage(Bundle.class, "LBL_ColorChooserNavigationAnchorColor");
    }

    static String LBL_ColorChooserTargetDisplayBoundsColor()
    {
        return NbBundle.getMessage(Bundle.class, "LBL_ColorChooserTargetDisplayBoundsColor");
    }

    private Bundle() {
    }
}
