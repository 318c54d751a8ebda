/*
 * Defines the preference keys for the presentation display options, and reads the default anchor
 * names back from the module preferences as a list.
 */
package org.valnefen.chordqueuefiletype.option;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbPreferences;

public abstract class DisplayConfigurationProperties
{
    public static final String PROP_PRESENTATION_DISPLAY = "org.valnefen.chordqueuefiletype.option.PresentationDisplay";
    public static final String PROP_INVERT_COLORS = "org.valnefen.chordqueuefiletype.option.InvertColors";
    public static final String PROP_PAGE_BACKGROUND_COLOR = "org.valnefen.chordqueuefiletype.option.PageBackgroundColor";
    public static final String PROP_NAVIGATION_ANCHOR_COLOR = "org.valnefen.chordqueuefiletype.option.NavigationAnchorColor";
    public static final String PROP_DISPLAY_ANCHORS_ON_PRESENTATION = "org.valnefen.chordqueuefiletype.option.DisplayAnchorsOnPresentation";
    public static final String PROP_DISPLAY_NEXT_ANCHOR_ON_PRESENTATION = "org.valnefen.chordqueuefiletype.option.DisplayNextAnchorOnPresentation";
    public static final String PROP_TARGET_DISPLAY_BOUNDS_COLOR = "org.valnefen.chordqueuefiletype.option.TargetDisplayBoundsColor";
    public static final String PROP_DEFAULT_TARGET_RESOLUTION = "org.valnefen.chordqueuefiletype.option.DefaultTargetResolution";
    public static final String PROP_DEFAULT_ANCHOR_NAMES = "org.valnefen.chordqueuefiletype.option.DefaultAnchorNames";

    public static List<String> getDefaultAnchorNames()
    {
        List<String> retVal = new ArrayList<String>();
        // Preferences are read under PresentationDisplayPanel's module. When nothing is stored
        // under the key, PresentationDisplayPanel.DEFAULT_ANCHOR_NAMES is used instead.
        String anchorNames = NbPreferences.forModule(PresentationDisplayPanel.class).get(DisplayConfigurationProperties.PROP_DEFAULT_ANCHOR_NAMES, PresentationDisplayPanel.DEFAULT_ANCHOR_NAMES);
        // split takes a regex, so the pipe must be escaped. A stored "Verse|Chorus" yields [Verse,
        // Chorus], and "A||B" yields A, an empty name and B.
        for (String anchorName : anchorNames.split("\\|"))
            retVal.add(anchorName);
        return retVal;
    }
}
