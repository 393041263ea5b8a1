package com.syvirel.pivot.mdx;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;

/**
 * Expands tuples and sets, that may hold non leaf or wildcard members, into the set of the
 * tuples they stand for.
 */
public interface ISetExpander {

	/**
	 * @param tuple the tuple to expand
	 * @param ordered whether the order of the result matters
	 * @return the expanded set
	 */
	ISet expand(ITuple tuple, boolean ordered);

	/**
	 * @param set the set to expand
	 * @param keepDuplicates whether duplicate tuples are kept
	 * @param ordered whether the order of the result matters
	 * @return the expanded set
	 */
	ISet expand(ISet set, boolean keepDuplicates, boolean ordered);

}
