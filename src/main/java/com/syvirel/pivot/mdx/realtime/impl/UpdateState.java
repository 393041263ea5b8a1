package com.syvirel.pivot.mdx.realtime.impl;

/**
 * Enum of the different update states a Cell value can have.
 */
public enum UpdateState {
	
	/** No update state */
	NO_UPDATE(0),
	
	/** Change of value */
	VALUE_CHANGE(1),
	
	/** When the value goes from not-null to null */
	VALUE_TO_NULL(2),
	
	/** When the value goes from null to not-null */
	NULL_TO_VALUE(3);
	
	/**
	 * Priorities increase in declaration order, from 0 to 3. TOP must stay the state with the
	 * highest priority.
	 */
	public final static UpdateState TOP = NULL_TO_VALUE;
	
	protected final int priority;
	
	
	private UpdateState(int priority) {
		this.priority = priority;
	}
	
	
	public int getPriority() {
		return priority;
	}
}
