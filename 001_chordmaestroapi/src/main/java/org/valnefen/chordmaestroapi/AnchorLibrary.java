/*
 * Keeps the navigation anchors of one document, keyed by numeric ID, together with an ordered
 * traversal list of references to those anchors, and reports each change to registered listeners.
 * Anchors get IDs from a running counter in createNavigationAnchor and are stored only once passed
 * to addAnchor. References are placed in the traversal list and also indexed per anchor ID, so
 * removeAnchor can drop every reference that points at the removed anchor. Reference events carry
 * list positions as old and new values and the reference itself as propagation ID. The lock guards
 * only the ID counter; the collections are used without it.
 */
package org.valnefen.chordmaestroapi;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeMap;

public class AnchorLibrary {
  
  public static final String PROP_ANCHOR_ADDED = "org.valnefen.chordmaestroapi.AnchorAdded";
  
  public static final String PROP_ANCHOR_REMOVED = "org.valnefen.chordmaestroapi.AnchorRemoved";
  
  public static final String PROP_ANCHOR_REFERENCE_ADDED = "org.valnefen.chordmaestroapi.AnchorReferenceAdded";
  
  public static final String PROP_ANCHOR_REFERENCE_REMOVED = "org.valnefen.chordmaestroapi.AnchorReferenceRemoved";
  
  public static final String PROP_ANCHOR_REFERENCE_POSITION_CHANGED = "org.valnefen.chordmaestroapi.AnchorReferencePositionChanged";
  
  public static final String PROP_ANCHOR_REFERENCES_SWAPPED = "org.valnefen.chordmaestroapi.AnchorReferencesSwapped";
  
  private PropertyChangeSupport propChangeSupport;
  
  /**
   * Anchors by ID in ascending order; getAnchorIDs and getAnchors return live views of this map.
   */
  private TreeMap<Long, NavigationAnchor> anchorMap;
  
  /**
   * Order in which references are visited; positions reported in reference events are indices into
   * this list.
   */
  private LinkedList<NavigationAnchorReference> traversalList;
  
  /**
   * Index from an anchor ID to its references in the traversal list; an entry exists only while
   * its list is non-empty, since removeAnchorReference drops emptied lists.
   */
  private HashMap<Long, LinkedList<NavigationAnchorReference>> anchorToReferenceMap;
  
  /**
   * Next ID handed out by createNavigationAnchor; starts at 1 and is raised by addAnchor so it
   * stays above every added ID.
   */
  private long nextAnchorID;
  
  private final Object lock = new Object();
  
  public AnchorLibrary() {
    nextAnchorID = 1;
    anchorMap = new TreeMap<>();
    traversalList = new LinkedList<>();
    anchorToReferenceMap = new HashMap<>();
    propChangeSupport = new PropertyChangeSupport(this);
  }
  
  /**
   * Empties all three collections without firing events and without resetting nextAnchorID, so IDs
   * issued afterwards keep counting up.
   */
  public void clear() {
    anchorMap.clear();
    traversalList.clear();
    anchorToReferenceMap.clear();
  }
  
  public boolean hasAnchorWithID(long id) {
    return anchorMap.containsKey(id);
  }
  
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    propChangeSupport.addPropertyChangeListener(listener);
  }
  
  public void addPropertyChangeListener(PropertyChangeListener listener, String property) {
    propChangeSupport.addPropertyChangeListener(property, listener);
    
  }
  
  public void addPropertyChangeListener(PropertyChangeListener listener, String... properties) {
    for (String property : properties) {
      addPropertyChangeListener(listener, property);
    }
  }
  
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    propChangeSupport.removePropertyChangeListener(listener);
  }
  
  public void removePropertyChangeListener(PropertyChangeListener listener, String property) {
    propChangeSupport.removePropertyChangeListener(property, listener);
    
  }
  
  public void removePropertyChangeListener(PropertyChangeListener listener, String... properties) {
    for (String eventName : properties) {
      removePropertyChangeListener(listener, eventName);
    }
  }
  
  /**
   * Does nothing if either reference is absent. The event's values are the two indices; for the
   * same reference both are equal and PropertyChangeSupport fires nothing.
   */
  public void swap(NavigationAnchorReference ref1, NavigationAnchorReference ref2) {
    int index1 = traversalList.indexOf(ref1);
    int index2 = traversalList.indexOf(ref2);
    
    if (index1 >= 0 && index2 >= 0) {
      Collections.swap(traversalList, index1, index2);
      propChangeSupport.firePropertyChange(PROP_ANCHOR_REFERENCES_SWAPPED, index1, index2);
    }
  }
  
  /**
   * Inserts first, then removes the old copy, whose index shifts by one if the insert landed
   * before it; the reference ends just ahead of the element that was at newPos. In [A,B,C,D]
   * moving B (1) to 3 gives [A,B,C,B,D], then removing index 1 gives [A,C,B,D]; moving C (2) to 0
   * gives [C,A,B,C,D], then removing index 3 gives [C,A,B,D]. Equal positions fire no event.
   */
  public void moveReferenceToPosition(NavigationAnchorReference ref, int newPos) {
    int currPos = traversalList.indexOf(ref);
    if (currPos >= 0 && newPos <= traversalList.size()) {
      traversalList.add(newPos, ref);
      
      if (currPos < newPos) {
        traversalList.remove(currPos);
      } else {
        traversalList.remove(currPos + 1);
      }
      PropertyChangeEvent propChangeEvent = new PropertyChangeEvent(this, PROP_ANCHOR_REFERENCE_POSITION_CHANGED, currPos, newPos);
      propChangeEvent.setPropagationId(ref);
      propChangeSupport.firePropertyChange(propChangeEvent);
    }
  }
  
  public NavigableSet<Long> getAnchorIDs() {
    return anchorMap.navigableKeySet();
  }
  
  public NavigationAnchor getAnchor(long id) {
    return anchorMap.get(id);
  }
  
  /**
   * Raises the counter to one past the given ID if needed: with the counter at 5, adding ID 9
   * makes it 10, and adding ID 3 later leaves it at 10. An existing ID is replaced in the map.
   */
  public void addAnchor(NavigationAnchor anchor) {
    synchronized (lock) {
      nextAnchorID = (anchor.getId() >= nextAnchorID ? anchor.getId() + 1 : nextAnchorID);
    }
    anchorMap.put(anchor.getId(), anchor);
    propChangeSupport.firePropertyChange(PROP_ANCHOR_ADDED, null, anchor);
  }
  
  /**
   * Relays a change on an anchor through this library's listeners under the caller's property
   * name, with the anchor as propagation ID.
   */
  public void fireAnchorPropertyChanged(NavigationAnchor anchor, String propName, Object oldVal, Object newVal) {
    PropertyChangeEvent propChangeEvent = new PropertyChangeEvent(this, propName, oldVal, newVal);
    propChangeEvent.setPropagationId(anchor);
    propChangeSupport.firePropertyChange(propChangeEvent);
  }
  
  /**
   * The removal event fires before the anchor's references are taken out, and each of those
   * removals then fires its own event.
   */
  public void removeAnchor(NavigationAnchor anchor) {
    anchorMap.remove(anchor.getId());
    
    propChangeSupport.firePropertyChange(PROP_ANCHOR_REMOVED, anchor, null);
    
    if (anchorToReferenceMap.containsKey(anchor.getId())) {
      // Copied because removeAnchorReference edits this list and drops the map entry once it
      // empties; iterating the live list would fail.
      ArrayList<NavigationAnchorReference> anchorRefs = new ArrayList<>(anchorToReferenceMap.get(anchor.getId()));
      for (NavigationAnchorReference anchorRef : anchorRefs) {
        removeAnchorReference(anchorRef);
      }
    }
  }
  
  public void addAnchorReference(NavigationAnchorReference anchorRef) {
    addAnchorReference(anchorRef, traversalList.size());
  }
  
  /**
   * An index outside 0..size is ignored with no event, and size appends. The anchor is not checked
   * against anchorMap. The old value -1 marks an insertion.
   */
  public void addAnchorReference(NavigationAnchorReference anchorRef, int index) {
    if (index < 0 || index > traversalList.size()) {
      return;
    }
    
    traversalList.add(index, anchorRef);
    
    if (!anchorToReferenceMap.containsKey(anchorRef.getAnchor().getId())) {
      anchorToReferenceMap.put(anchorRef.getAnchor().getId(), new LinkedList<>());
    }
    anchorToReferenceMap.get(anchorRef.getAnchor().getId()).add(anchorRef);
    PropertyChangeEvent event = new PropertyChangeEvent(this, PROP_ANCHOR_REFERENCE_ADDED, -1, index);
    event.setPropagationId(anchorRef);
    
    propChangeSupport.firePropertyChange(event);
  }
  
  /**
   * Only a reference found in the traversal list is removed; the event's old value is its former
   * index and the new value is -1.
   */
  public void removeAnchorReference(NavigationAnchorReference anchorRef) {
    int index = traversalList.indexOf(anchorRef);
    
    if (index >= 0) {
      traversalList.remove(index);
      
      if (anchorToReferenceMap.containsKey(anchorRef.getAnchor().getId())) {
        anchorToReferenceMap.get(anchorRef.getAnchor().getId()).remove(anchorRef);
        
        if (anchorToReferenceMap.get(anchorRef.getAnchor().getId()).isEmpty()) {
          anchorToReferenceMap.remove(anchorRef.getAnchor().getId());
        }
      }
      
      PropertyChangeEvent event = new PropertyChangeEvent(this, PROP_ANCHOR_REFERENCE_REMOVED, index, -1);
      event.setPropagationId(anchorRef);
      
      propChangeSupport.firePropertyChange(event);
    }
  }
  
  /**
   * Returns the live list; changes made through it skip the per-anchor index and fire no events.
   */
  public LinkedList<NavigationAnchorReference> getTraversalList() {
    return traversalList;
  }
  
  /**
   * Returns the live per-anchor list, or the shared immutable empty list when the anchor has no
   * references.
   */
  public List<NavigationAnchorReference> getReferencesForAnchor(NavigationAnchor anchor) {
    if (anchorToReferenceMap.containsKey(anchor.getId())) {
      return anchorToReferenceMap.get(anchor.getId());
    } else {
      return Collections.EMPTY_LIST;
    }
  }
  
  /**
   * Takes the next ID under the lock so concurrent callers never share one; the anchor is not
   * stored until addAnchor is called.
   */
  public NavigationAnchor createNavigationAnchor(String displayName, int pageIndex, float yValue, float xValue, float zoom) {
    NavigationAnchor retVal;
    synchronized (lock) {
      retVal = new NavigationAnchor(nextAnchorID++, displayName, pageIndex, yValue, xValue, zoom);
    }
    return retVal;
  }
  
  public NavigationAnchor createNavigationAnchor(String displayName, int pageIndex, float yValue, float xValue) {
    return createNavigationAnchor(displayName, pageIndex, yValue, xValue, 1.0f);
  }
  
  public NavigationAnchor createNavigationAnchor(String displayName, int pageIndex, float yValue) {
    return createNavigationAnchor(displayName, pageIndex, yValue, 0f, 1.0f);
  }
  
  public Collection<NavigationAnchor> getAnchors() {
    return anchorMap.values();
  }
  
  public AnchorTraversalIterator createAnchorTraversalIterator() {
    return new AnchorTraversalIterator(this);
  }
}
