package com.syvirel.pivot.mdx.eval;

/**
 * A filter on tuples, used during one filtering pass between {@link #beginFilter()} and {@link #endFilter()}.
 */
public interface IFilter {

	/** Called before the first check of a pass. */
	void beginFilter();

	/**
	 * @param tuple a tuple
	 * @return <code>true</code> to keep the tuple
	 */
	boolean check(ITuple tuple);

	/** Called after the last check of a pass. */
	void endFilter();

}
