/*
 * Offers six document-navigation commands to a MIDI command service and runs them against the
 * active window. Each command is a fixed id string paired with a display label. getMidiCommands
 * hands out that table, and executeMidiCommand finds the activated TopComponent's
 * DocumentViewState and dispatches the id to DocumentNavigationUtils, which scrolls the view or
 * jumps to a navigation anchor. Nothing happens when no window is active, when the active one has
 * no DocumentViewState, or when the id matches none of the six.
 */
package org.valnefen.chordqueuefiletype;

import org.valnefen.chordmaestroapi.DocumentViewState;
import org.valnefen.chordmaestroapi.services.MidiCommandProvider;
import org.openide.windows.TopComponent;

public class DocumentNavigationMidiCommandProvider implements MidiCommandProvider {

    /**
     * These ids are the exact strings matched in executeMidiCommand, so whatever sends a command
     * must use the same value.
     */
    public static final String COMMAND_SCROLL_UP = "org.valnefen.chordqueuefiletype.ScrollUp";
    public static final String COMMAND_SCROLL_DOWN = "org.valnefen.chordqueuefiletype.ScrollDown";
    public static final String COMMAND_PREV_ANCHOR = "org.valnefen.chordqueuefiletype.PrevAnchor";
    public static final String COMMAND_NEXT_ANCHOR = "org.valnefen.chordqueuefiletype.NextAchor";
    public static final String COMMAND_FIRST_ANCHOR = "org.valnefen.chordqueuefiletype.FirstAnchor";
    public static final String COMMAND_LAST_ANCHOR = "org.valnefen.chordqueuefiletype.LastAnchor";

    public static final String COMMAND_SCROLL_UP_DESC = "Scroll Up";
    public static final String COMMAND_SCROLL_DOWN_DESC = "Scroll Down";
    public static final String COMMAND_PREV_ANCHOR_DESC = "Prev Anchor";
    public static final String COMMAND_NEXT_ANCHOR_DESC = "Next Anchor";
    public static final String COMMAND_FIRST_ANCHOR_DESC = "First Anchor";
    public static final String COMMAND_LAST_ANCHOR_DESC = "Last Anchor";

    /**
     * Built once and shared, and getMidiCommands returns this same array instance rather than a
     * copy.
     */
    private static final MidiCommandDescriptor[] ACTION_COMMANDS =
            new MidiCommandDescriptor[] {
        new MidiCommandDescriptor(COMMAND_SCROLL_UP, COMMAND_SCROLL_UP_DESC),
        new MidiCommandDescriptor(COMMAND_SCROLL_DOWN, COMMAND_SCROLL_DOWN_DESC),
        new MidiCommandDescriptor(COMMAND_PREV_ANCHOR, COMMAND_PREV_ANCHOR_DESC),
        new MidiCommandDescriptor(COMMAND_NEXT_ANCHOR, COMMAND_NEXT_ANCHOR_DESC),
        new MidiCommandDescriptor(COMMAND_FIRST_ANCHOR, COMMAND_FIRST_ANCHOR_DESC),
        new MidiCommandDescriptor(COMMAND_LAST_ANCHOR, COMMAND_LAST_ANCHOR_DESC)};

    @Override
    public MidiCommandDescriptor[] getMidiCommands() {
        return ACTION_COMMANDS;
    }

    @Override
    public void executeMidiCommand(String actionName) {
        // The activated TopComponent is the window that currently has focus in the NetBeans window
        // system, so commands act on whichever document view the user last activated.
        TopComponent tc = TopComponent.getRegistry().getActivated();
        // Windows whose lookup has no DocumentViewState are ignored, which makes commands harmless
        // when a non-document window is focused.
        if (tc != null && tc.getLookup().lookup(DocumentViewState.class) != null) {
            DocumentViewState chordViewState = tc.getLookup().lookup(DocumentViewState.class);
            // The switch has no default branch, so an unrecognised id is silently ignored.
            switch (actionName) {
                case COMMAND_SCROLL_DOWN:
                    DocumentNavigationUtils.scrollDown(chordViewState.getViewController());
                    break;
                case COMMAND_SCROLL_UP:
                    DocumentNavigationUtils.scrollUp(chordViewState.getViewController());
                    break;
                case COMMAND_PREV_ANCHOR:
                    // The anchor iterator may be null. prev and next are called only when the
                    // iterator reports a neighbour, so Prev Anchor does nothing while already at
                    // the first anchor.
                    if (chordViewState.getAnchorTraversalIterator() != null
                            && chordViewState.getAnchorTraversalIterator().hasPrev()) {
                        DocumentNavigationUtils.jumpToAnchor(
                                chordViewState.getAnchorTraversalIterator().prev(),
                                chordViewState.getViewController());
                    }
                    break;
                case COMMAND_NEXT_ANCHOR:
                    if (chordViewState.getAnchorTraversalIterator() != null
                            && chordViewState.getAnchorTraversalIterator().hasNext()) {
                        DocumentNavigationUtils.jumpToAnchor(
                                chordViewState.getAnchorTraversalIterator().next(),
                                chordViewState.getViewController());
                    }
                    break;
                case COMMAND_FIRST_ANCHOR:
                    // First and last need only a non-null iterator, and jumpToAnchor ignores any
                    // null anchor they return.
                    if (chordViewState.getAnchorTraversalIterator() != null) {
                        DocumentNavigationUtils.jumpToAnchor(
                                chordViewState.getAnchorTraversalIterator().first(),
                                chordViewState.getViewController());
                    }
                    break;
                case COMMAND_LAST_ANCHOR:
                    if (chordViewState.getAnchorTraversalIterator() != null) {
                        DocumentNavigationUtils.jumpToAnchor(
                                chordViewState.getAnchorTraversalIterator().last(),
                                chordViewState.getViewController());
                    }
                    break;
            }
        }
    }
}
