/*
 * Holds the collaborators that serve one document view: the MIDI provider service, the PDF viewer
 * controller, the MIDI event queue, the anchor traversal iterator and the MTC message processor.
 * Each setter swaps in a new object and fires a property change naming that slot, with the old and
 * new objects as values. Listeners can then attach to the replacement and detach from the old one.
 */
package org.valnefen.chordmaestroapi;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.icepdf.ri.common.SwingController;
import org.valnefen.chordmaestroapi.services.MidiProviderService;

public class DocumentViewState {
  
  /**
   * One property name per slot; the MIDI provider slot is announced under PROP_SEQUENCER_SERVICE.
   */
  public static final String PROP_SEQUENCER_SERVICE = "org.valnefen.chordmaestroapi.SequencerService";
  
  public static final String PROP_VIEW_CONTROLLER = "org.valnefen.chordmaestroapi.ViewController";
  
  public static final String PROP_ANCHOR_TRAVERSAL_ITERATOR = "org.valnefen.chordmaestroapi.AnchorTraversalIterator";
  
  public static final String PROP_EVENT_QUEUE = "org.valnefen.chordmaestroapi.EventQueue";
  
  public static final String PROP_MTC_MESSAGE_PROCESSOR = "org.valnefen.chordmaestroapi.MTCMessageProcessor";
  
  /**
   * Listeners registered here receive changes for every slot, since there is no per-property
   * overload.
   */
  private PropertyChangeSupport changeSupport;
  
  private MidiProviderService midiProviderService;
  
  private SwingController viewController;
  
  private MidiEventQueue eventQueue;
  
  private AnchorTraversalIterator anchorTraversalIterator;
  
  private MTCMessageProcessor mtcMessageProcessor;
  
  public DocumentViewState() {
    changeSupport = new PropertyChangeSupport(this);
  }
  
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }
  
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }
  
  public MidiProviderService getMidiProviderService() {
    return midiProviderService;
  }
  
  /**
   * Compares by identity, so setting the same object again fires nothing.
   */
  public void setMidiProviderService(MidiProviderService sequencer) {
    if (midiProviderService != sequencer) {
      MidiProviderService oldService = midiProviderService;
      midiProviderService = sequencer;
      changeSupport.firePropertyChange(PROP_SEQUENCER_SERVICE, oldService, sequencer);
    }
  }
  
  public SwingController getViewController() {
    return viewController;
  }
  
  /**
   * Same identity check as the other setters; passing null is accepted and reported as a change
   * from the old controller to null.
   */
  public void setViewController(SwingController controller) {
    if (viewController != controller) {
      SwingController oldController = viewController;
      viewController = controller;
      changeSupport.firePropertyChange(PROP_VIEW_CONTROLLER, oldController, controller);
    }
  }
  
  public MidiEventQueue getEventQueue() {
    return eventQueue;
  }
  
  public void setEventQueue(MidiEventQueue eventQueue) {
    if (this.eventQueue != eventQueue) {
      MidiEventQueue oldQueue = this.eventQueue;
      this.eventQueue = eventQueue;
      changeSupport.firePropertyChange(PROP_EVENT_QUEUE, oldQueue, eventQueue);
    }
  }
  
  public AnchorTraversalIterator getAnchorTraversalIterator() {
    return anchorTraversalIterator;
  }
  
  public void setAnchorTraversalIterator(AnchorTraversalIterator iter) {
    if (anchorTraversalIterator != iter) {
      AnchorTraversalIterator oldIter = anchorTraversalIterator;
      anchorTraversalIterator = iter;
      changeSupport.firePropertyChange(PROP_ANCHOR_TRAVERSAL_ITERATOR, oldIter, anchorTraversalIterator);
    }
  }
  
  public MTCMessageProcessor getMtcMessageProcessor() {
    return mtcMessageProcessor;
  }
  
  public void setMtcMessageProcessor(MTCMessageProcessor mtcMessageProcessor) {
    if (this.mtcMessageProcessor != mtcMessageProcessor) {
      MTCMessageProcessor oldProcessor = this.mtcMessageProcessor;
      this.mtcMessageProcessor = mtcMessageProcessor;
      changeSupport.firePropertyChange(PROP_MTC_MESSAGE_PROCESSOR, oldProcessor, mtcMessageProcessor);
    }
  }
}
