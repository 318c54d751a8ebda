package org.valnefen.chordmaestroapi;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

/**
 * A cursor over an anchor library's traversal list. It starts before the first reference. The
 * moving methods return the reference moved to, or null where there is none, and leave the cursor
 * in place then. When the list changes the cursor follows its current reference; when that
 * reference is removed it stays at the same index. Every change of index or current reference
 * fires PROP_ANCHOR_TRAVERSAL_ITERATOR_CHANGED with the old and new index.
 */
public class AnchorTraversalIterator implements PropertyChangeListener {

    public static final String PROP_ANCHOR_TRAVERSAL_ITERATOR_CHANGED = "org.valnefen.chordmaestroapi.AnchorTraversalIteratorChanged";

    private final AnchorLibrary anchorLibrary;

    private final PropertyChangeSupport propChangeSupport = new PropertyChangeSupport(this);

    private int currentIndex = -1;

    private NavigationAnchorReference currentRef;

    public AnchorTraversalIterator(AnchorLibrary anchorLibrary) {
        this.anchorLibrary = anchorLibrary;
        anchorLibrary.addPropertyChangeListener(this, AnchorLibrary.PROP_ANCHOR_REFERENCE_ADDED,
                AnchorLibrary.PROP_ANCHOR_REFERENCE_REMOVED, AnchorLibrary.PROP_ANCHOR_REFERENCE_POSITION_CHANGED,
                AnchorLibrary.PROP_ANCHOR_REFERENCES_SWAPPED);
    }

    public AnchorLibrary getAnchorLibrary() {
        return anchorLibrary;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propChangeSupport.removePropertyChangeListener(listener);
    }

    private List<NavigationAnchorReference> list() {
        return anchorLibrary.getTraversalList();
    }

    private NavigationAnchorReference at(int index) {
        return index >= 0 && index < list().size() ? list().get(index) : null;
    }

    public NavigationAnchorReference getCurrent() {
        return at(currentIndex);
    }

    public int getCurrentTraversalIndex() {
        return currentIndex;
    }

    public void setCurrentTraversalIndex(int index) {
        int oldIndex = currentIndex;
        NavigationAnchorReference oldRef = currentRef;
        currentIndex = index;
        currentRef = at(index);
        if (oldIndex != currentIndex || oldRef != currentRef) {
            propChangeSupport.firePropertyChange(new PropertyChangeEvent(this, PROP_ANCHOR_TRAVERSAL_ITERATOR_CHANGED,
                    oldIndex, currentIndex));
        }
    }

    /**
     * A cursor past the end counts as just after the last reference.
     */
    private int prevIndex() {
        return Math.min(currentIndex, list().size()) - 1;
    }

    public boolean hasPrev() {
        return prevIndex() >= 0;
    }

    public boolean hasNext() {
        return currentIndex + 1 < list().size();
    }

    public NavigationAnchorReference peekPrev() {
        return at(prevIndex());
    }

    public NavigationAnchorReference peekNext() {
        return at(currentIndex + 1);
    }

    private NavigationAnchorReference moveTo(int index) {
        NavigationAnchorReference ref = at(index);
        if (ref != null) {
            setCurrentTraversalIndex(index);
        }
        return ref;
    }

    public NavigationAnchorReference prev() {
        return moveTo(prevIndex());
    }

    public NavigationAnchorReference next() {
        return moveTo(currentIndex + 1);
    }

    public NavigationAnchorReference first() {
        return moveTo(0);
    }

    public NavigationAnchorReference last() {
        return moveTo(list().size() - 1);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        int index = currentIndex;
        int refIndex = currentRef == null ? -1 : list().indexOf(currentRef);
        if (refIndex >= 0) {
            index = refIndex;
        } else if (AnchorLibrary.PROP_ANCHOR_REFERENCE_ADDED.equals(evt.getPropertyName())
                && (Integer) evt.getNewValue() <= currentIndex) {
            // The cursor had no reference (before the start or past the end) and the insertion
            // happened before it.
            index++;
        }
        setCurrentTraversalIndex(index);
    }
}
