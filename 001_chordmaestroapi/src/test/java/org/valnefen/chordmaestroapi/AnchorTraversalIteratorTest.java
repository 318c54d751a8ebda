/*
 * Checks AnchorTraversalIterator against a real AnchorLibrary. It covers stepping, peeking and the
 * ends of the traversal list, the events that moves fire, and how the cursor follows its reference
 * or keeps its index when references are moved or removed.
 */
package org.valnefen.chordmaestroapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AnchorTraversalIteratorTest {

    private final AnchorLibrary library = new AnchorLibrary();

    /**
     * Each call makes a new anchor and a single reference to it; the tests rely on the references
     * landing in the list in call order.
     */
    private NavigationAnchorReference addReference(String name) {
        NavigationAnchor anchor = library.createNavigationAnchor(name, 0, 100f);
        library.addAnchor(anchor);
        NavigationAnchorReference ref = new NavigationAnchorReference(anchor);
        library.addAnchorReference(ref);
        return ref;
    }

    @Test
    public void stepsThroughTheTraversalListAndReportsMoves() {
        NavigationAnchorReference a = addReference("A");
        NavigationAnchorReference b = addReference("B");
        NavigationAnchorReference c = addReference("C");
        AnchorTraversalIterator iter = library.createAnchorTraversalIterator();
        List<Object> moves = new ArrayList<>();
        iter.addPropertyChangeListener(e -> moves.add(e.getPropertyName()));

        assertNull(iter.getCurrent());
        assertFalse(iter.hasPrev());
        assertSame(a, iter.peekNext());
        assertSame(a, iter.next());
        assertSame(b, iter.next());
        assertSame(c, iter.last());
        assertFalse(iter.hasNext());
        assertNull(iter.next());
        assertSame(b, iter.peekPrev());
        assertSame(a, iter.first());
        assertNull(iter.prev());
        assertSame(a, iter.getCurrent());
        // Four moves change the index: next to 0, next to 1, last to 2 and first to 0. The next at
        // the end and the prev at the start return null without moving and fire nothing.
        assertEquals(4, moves.size());
        assertEquals(AnchorTraversalIterator.PROP_ANCHOR_TRAVERSAL_ITERATOR_CHANGED, moves.get(0));
    }

    @Test
    public void followsItsReferenceWhenTheListChanges() {
        NavigationAnchorReference a = addReference("A");
        NavigationAnchorReference b = addReference("B");
        NavigationAnchorReference c = addReference("C");
        AnchorTraversalIterator iter = library.createAnchorTraversalIterator();
        iter.next();
        iter.next();

        // Moving b from index 1 to index 0 fires a position change, and the cursor looks b up
        // again and follows it to index 0.
        library.moveReferenceToPosition(b, 0);
        assertSame(b, iter.getCurrent());
        assertEquals(0, iter.getCurrentTraversalIndex());

        // Removing the current reference leaves the cursor on the one that took its place.
        library.removeAnchor(b.getAnchor());
        // The list was b, a, c; removing b's anchor is expected to drop b, leaving a, c with a at
        // index 0.
        assertSame(a, iter.getCurrent());

        // Removing the last one leaves the cursor past the end, one step after the new last.
        iter.last();
        // The cursor is on c at index 1; removing c leaves one entry, so index 1 is past the end
        // and prevIndex gives min(1, 1) - 1 = 0.
        library.removeAnchorReference(c);
        assertNull(iter.getCurrent());
        assertTrue(iter.hasPrev());
        assertSame(a, iter.prev());
    }
}
