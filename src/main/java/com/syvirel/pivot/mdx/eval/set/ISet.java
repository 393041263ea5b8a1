package com.syvirel.pivot.mdx.eval.set;

import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * A set of tuples sharing the same dimensionality, that can be iterated.
 */
public interface ISet extends IHasDimensionality {

	/**
	 * @return <code>true</code> if the set contains at least one range member
	 */
	boolean isRange();

	/**
	 * Calls the procedure on each tuple of the set, until it returns <code>false</code>.
	 *
	 * @param procedure the procedure
	 * @param ordered <code>true</code> to iterate the tuples in the order of the set
	 */
	void forEachTuple(IIterationProcedure<ITuple> procedure, boolean ordered);

	/**
	 * Calls the procedure on the member of each tuple on a hierarchy, until it returns <code>false</code>.
	 *
	 * @param hierarchyIdx index of the hierarchy in the set
	 * @param procedure the procedure
	 * @param ordered <code>true</code> to iterate in the order of the set
	 */
	void forEachMember(int hierarchyIdx, IIterationProcedure<IMdxMember> procedure, boolean ordered);

}
