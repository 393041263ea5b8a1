package com.syvirel.pivot.mdx.eval;

/**
 * A procedure called on each element of an iteration.
 *
 * @param <T> type of the iterated elements
 */
public interface IIterationProcedure<T> {

	/**
	 * @param element the current element
	 * @return <code>true</code> to go on with the iteration, <code>false</code> to stop it
	 */
	boolean execute(T element);

	/**
	 * @return <code>true</code> if the procedure does not keep the elements after {@link #execute(Object)}
	 *         returns, so that the iterator may reuse (recycle) the same mutable element
	 */
	boolean allowCursorRecycling();

}
