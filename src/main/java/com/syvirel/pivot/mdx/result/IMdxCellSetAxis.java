package com.syvirel.pivot.mdx.result;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.statement.IAxisName;

import java.util.Iterator;

/**
 * An axis of an MDX cell set: a list of tuples.
 */
public interface IMdxCellSetAxis {

	/**
	 * An iterator over the tuples of an axis that can look ahead and start again.
	 */
	interface IMdxCellSetAxisIterator extends Iterator<ITuple> {

		/**
		 * @return the number of hierarchies of the tuples
		 */
		int getHierarchyCount();

		/**
		 * @return the tuple that {@link #next()} returns, without moving
		 */
		ITuple peek();

		/**
		 * Goes back before the first tuple.
		 */
		void reset();
	}

	/**
	 * @return the name of the axis
	 */
	IAxisName getName();

	/**
	 * @return the number of tuples of the axis
	 */
	int getTupleCount();

	/**
	 * @return the hierarchies of the tuples of the axis
	 */
	IHasDimensionality getDimensionality();

	/**
	 * @return a new iterator over the tuples of the axis
	 */
	IMdxCellSetAxisIterator iterator();

}
