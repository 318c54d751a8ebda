/*
 * Holds one fixed list of display resolution strings, sorted by width and then by height, and
 * returns that same list object to every caller.
 */
package org.valnefen.chordqueuefiletype;

import java.util.Arrays;
import java.util.List;

/**
 * Target display resolutions offered in the presentation options, as WIDTHxHEIGHT strings.
 */
public abstract class DisplayResolutions {

    private static final List<String> RESOLUTIONS = Arrays.asList(
            "640x480", "800x600", "1024x768", "1152x864", "1280x720", "1280x800", "1280x1024",
            "1366x768", "1440x900", "1600x900", "1600x1200", "1680x1050", "1920x1080",
            "1920x1200", "2560x1440", "3840x2160");

    public static List<String> getDisplayResolutions() {
        return RESOLUTIONS;
    }
}
