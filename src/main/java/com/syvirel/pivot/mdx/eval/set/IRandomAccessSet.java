package com.syvirel.pivot.mdx.eval.set;

import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * A set whose tuples are accessed by their position.
 */
public interface IRandomAccessSet extends ISet {

	/**
	 * @return the number of tuples
	 */
	int size();

	/**
	 * @param index position of the tuple
	 * @return the tuple at that position
	 */
	ITuple getTuple(int index);

	/**
	 * @param index position of the tuple
	 * @param hierarchyIdx index of the hierarchy
	 * @return the member of the tuple at that position, on that hierarchy
	 */
	IMdxMember getMember(int index, int hierarchyIdx);

	/**
	 * Calls the procedure on the tuples between two positions, until it returns <code>false</code>.
	 *
	 * @param procedure the procedure
	 * @param ordered <code>true</code> to iterate in the order of the set
	 * @param from first position, inclusive
	 * @param to last position, exclusive
	 */
	void forEachTuple(IIterationProcedure<ITuple> procedure, boolean ordered, int from, int to);

	/**
	 * Calls the procedure on the members of the tuples between two positions, until it returns
	 * <code>false</code>.
	 *
	 * @param hierarchyIdx index of the hierarchy
	 * @param procedure the procedure
	 * @param ordered <code>true</code> to iterate in the order of the set
	 * @param from first position, inclusive
	 * @param to last position, exclusive
	 */
	void forEachMember(int hierarchyIdx, IIterationProcedure<IMdxMember> procedure, boolean ordered, int from, int to);

	/**
	 * @param fromIndex first position, inclusive
	 * @param toIndex last position, exclusive
	 * @return the tuples between the two positions
	 */
	IRandomAccessSet subSet(int fromIndex, int toIndex);

}
