package com.syvirel.fwk.logging.impl;

/**
 * Timing of an MDX query.
 */
public class MdxTiming extends ATiming {

	/** Whether the query ran on the real-time part of the pivot */
	protected boolean realtime;

	/** The MDX of the query */
	protected String mdx;

	/**
	 * @param realtime whether the query ran on the real-time part of the pivot
	 */
	public void setRealtime(boolean realtime) {
		this.realtime = realtime;
	}

	/**
	 * @param mdx the MDX of the query
	 */
	public void setMdx(String mdx) {
		this.mdx = mdx;
	}

	@Override
	public String toString() {
		// The suffix appears only for real-time queries, and an unset MDX shows as "null".
		return super.toString() + (realtime ? " (real-time)" : "") + ": " + mdx;
	}
}
