/*
 * Presents one MIDI event of a queue as an editable row whose MetaMessage is decoded into a
 * GuiInteraction command with parameters. Each setter that changes something removes the current
 * event from the shared queue, changes or rebuilds it, and adds it back. The setters return
 * whether anything changed.
 */
package org.valnefen.chordqueuefiletype;

import java.util.Arrays;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;

import org.valnefen.chordmaestroapi.GuiInteraction;
import org.valnefen.chordmaestroapi.MidiEventQueue;

public class EventRow {

	private MidiEventQueue midiEventQueue;
	private MidiEvent midiEvent;
	private GuiInteraction guiInteraction;
	
	public EventRow(MidiEvent event, MidiEventQueue midiEventQueue) throws GuiInteraction.InvalidMessageException {
		this.midiEvent = event;
		// The cast means an event whose message is not a MetaMessage fails with ClassCastException
		// rather than InvalidMessageException.
		this.guiInteraction = GuiInteraction.fromMetaMessage((MetaMessage) event.getMessage());
		this.midiEventQueue = midiEventQueue;
	}
    
	public long getEventTime() {
		return this.midiEvent.getTick();
	}
	
	public MidiEvent getMidiEvent() {
		return this.midiEvent;
	}
	
	public GuiInteraction getGuiInteraction() {
		return this.guiInteraction;
	}
	
	public String getCommand() {
		return this.guiInteraction.getCommand();
	}
	
	/**
	 * Joins the parameters with "|", so {"C", "E", "G"} gives "C|E|G" and an empty array gives "".
	 */
	public String getParameters() {
		StringBuilder builder = new StringBuilder();
		
		for (int i = 0; i < this.guiInteraction.getParameters().length; i++) {
			builder.append(this.guiInteraction.getParameters()[i]);
		
			if (i < this.guiInteraction.getParameters().length - 1) {
				builder.append("|");
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * The event leaves the queue before its tick changes and rejoins after, so the queue holds it
	 * under the new tick. For example, moving from tick 480 to 960 removes it at 480 and adds it
	 * at 960. An equal value leaves the queue untouched.
	 */
	public boolean setEventTime(long timeInMilliseconds) {
		if (timeInMilliseconds != this.midiEvent.getTick()) {
			this.midiEventQueue.removeEvent(this.midiEvent);
			this.midiEvent.setTick(timeInMilliseconds);
			this.midiEventQueue.addEvent(this.midiEvent);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * A changed command builds a new message that keeps the old parameters and the same tick. The
	 * midiEvent field then refers to a new MidiEvent, so earlier results of getMidiEvent no longer
	 * match the queued event.
	 */
	public boolean setCommand(String command) {
		if (!this.guiInteraction.getCommand().equals(command)) {
			this.guiInteraction = new GuiInteraction(command, this.guiInteraction.getParameters());
			this.midiEventQueue.removeEvent(this.midiEvent);
			this.midiEvent = new MidiEvent(this.guiInteraction.getMessage(), this.midiEvent.getTick());
			this.midiEventQueue.addEvent(this.midiEvent);
			
			return true;
		}
	
		return false;
	}
	
	public boolean setParameters(String[] params) {
		// Arrays.equals compares element by element, so an array with the same contents counts as
		// unchanged and nothing is replaced.
		if (!Arrays.equals(params, this.guiInteraction.getParameters())) {
			this.guiInteraction = new GuiInteraction(this.guiInteraction.getCommand(), params);
			this.midiEventQueue.removeEvent(this.midiEvent);
			this.midiEvent = new MidiEvent(this.guiInteraction.getMessage(), this.midiEvent.getTick());
			this.midiEventQueue.addEvent(this.midiEvent);
			
			return true;
		}
		
		return false;
	}
}
