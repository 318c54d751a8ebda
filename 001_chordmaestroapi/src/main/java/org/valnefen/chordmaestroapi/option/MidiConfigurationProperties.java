package org.valnefen.chordmaestroapi.option;

/**
 * The PROP_ constants are the preference keys of the MIDI settings, kept in the node of
 * Preferences.userNodeForPackage of this package. The command keys hold a MIDI short message as
 * channel:command:data1:data2, for example "0:176:64:127".
 */
public abstract class MidiConfigurationProperties {
    public static final String PROP_SYNC_SOURCE = "org.valnefen.chordmaestroapi.option.SyncSource";
    public static final String PROP_CONTROL_SOURCE = "org.valnefen.chordmaestroapi.option.ControlSource";
    public static final String PROP_NEXT_SONG = "org.valnefen.chordmaestroapi.option.NextSong";
    public static final String PROP_SCROLL_UP = "org.valnefen.chordmaestroapi.option.ScrollUp";
    public static final String PROP_SCROLL_DOWN = "org.valnefen.chordmaestroapi.option.ScrollDown";
    public static final String PROP_PREV_ANCHOR = "org.valnefen.chordmaestroapi.option.PrevAnchor";
    public static final String PROP_NEXT_ANCHOR = "org.valnefen.chordmaestroapi.option.NextAnchor";
    public static final String PROP_FIRST_ANCHOR = "org.valnefen.chordmaestroapi.option.FirstAnchor";
    public static final String PROP_LAST_ANCHOR = "org.valnefen.chordmaestroapi.option.LastAnchor";

    /**
     * The command keys in the order the options panel shows them.
     */
    static final String[] COMMAND_KEYS = {PROP_NEXT_SONG, PROP_SCROLL_UP, PROP_SCROLL_DOWN, PROP_PREV_ANCHOR,
        PROP_NEXT_ANCHOR, PROP_FIRST_ANCHOR, PROP_LAST_ANCHOR};
}
