package com.syvirel.pivot.mdx.realtime.impl;

import com.syvirel.pivot.mdx.INamedSetReference;

import java.util.HashSet;
import java.util.Set;

/**
 * POJO Class containing data describing an event during a real time update.
 */
public class MdxEvent {
	
	/** Set of updated named sets */
	protected Set<INamedSetReference> updatedNamedSets;
	/** Update state. Default to no update. */
	protected UpdateState state = UpdateState.NO_UPDATE;

	/** Default Constructor */
	public MdxEvent() {
		// Do nothing
	}
	
	/**
	 * Adds an updated named set to the list of updated named sets for this event.
	 * 
	 * @param namedSet the named set that has been updated for this event
	 */
	public void addUpdatedNamedSet(INamedSetReference namedSet) {
		// The set is created lazily, so getUpdatedNamedSets returns null until the first add or
		// merge.
		if(null == this.updatedNamedSets) {
			this.updatedNamedSets = new HashSet<>();
		}
		this.updatedNamedSets.add(namedSet);
	}

	/**
	 * @return the updatedNamedSets
	 */
	public Set<INamedSetReference> getUpdatedNamedSets() {
		// Returns the internal set itself, or null.
		return this.updatedNamedSets;
	}

	/**
	 * @return Current update state for this event
	 */
	public UpdateState getState() {
		return this.state;
	}

	/**
	 * Update the update state for this event
	 * 
	 * @param state The new state for this event
	 */
	public void setState(UpdateState state) {
		// State is never null; merge reads the priority of both states.
		if(state == null) {
			throw new IllegalArgumentException("null");
		}
		
		this.state = state;
	}
	
	/**
	 * Merge the given event into the current one
	 * 
	 * @param event The event to merge into the current one
	 */
	public void merge(MdxEvent event) {
		if(event == null) {
			return;
		}
		
		// Merge the named set updates. 
		if(null != event.updatedNamedSets) {
			if(null == this.updatedNamedSets) {
				this.updatedNamedSets = new HashSet<>();
			}
			this.updatedNamedSets.addAll(event.updatedNamedSets);
		}
		
		// Take the highest priority for the merged state
		if(event.state.getPriority() > this.state.getPriority()) {
			this.state = event.state;
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("MdxEvent [state=");
		builder.append(this.state);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Merge the two input events and returns a new one (without modifying inputs).
	 * 
	 * @param event1 The first event to merge
	 * @param event2 The second event to merge
	 * @return a new merged event
	 */
	public static MdxEvent merge(MdxEvent event1, MdxEvent event2) {
		if(event1 == null) {
			// When one side is null, the other argument itself is returned, not a copy; two nulls
			// give null.
			return event2;
		}
		if(event2 == null) {
			return event1;
		}
		
		final MdxEvent newEvent = new MdxEvent();
		// event2 is merged first, so on equal priority its state wins over event1's.
		newEvent.merge(event2);
		newEvent.merge(event1);
		
		return newEvent;
	}
}
