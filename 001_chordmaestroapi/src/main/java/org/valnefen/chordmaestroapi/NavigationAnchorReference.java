package org.valnefen.chordmaestroapi;

/**
 * One entry of an anchor library's traversal list. An anchor may be referenced several times, and
 * references compare by identity, so each entry is told apart from the others.
 */
public class NavigationAnchorReference {

    private final NavigationAnchor anchor;

    public NavigationAnchorReference(NavigationAnchor anchor) {
        this.anchor = anchor;
    }

    public NavigationAnchor getAnchor() {
        return anchor;
    }
}
