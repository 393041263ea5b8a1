/*
 * Represents a query result with no cells: the cell set reports zero cells and, on each getAxes
 * call, builds one tuple-less axis per axis specification of its statement, keeping only the axis
 * name. Each such axis reports an empty dimensionality and hands out the shared
 * EmptyMdxCellSetAxisIterator, whose hasNext is false and whose tuple and hierarchy accessors
 * throw IllegalStateException. The iterator holds no position, so one instance serves every axis
 * and every caller.
 */
package com.syvirel.pivot.mdx.result.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.statement.IAxisName;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A Cellset that has no cells and whose axes are also empty.
 * 
 */
public class EmptyMdxCellSet extends MdxCellSet {

	/**
	 * Constructor
	 * 
	 * @param epoch
	 * @param cubeName
	 * @param statement
	 * @param cellProperties
	 * @param properties
	 */
	public EmptyMdxCellSet(
			IEpoch epoch,
			String cubeName,
			ISelectStatement statement,
			IMdxCellProperty[] cellProperties,
			ISubCubeProperties properties
	) {
		// Empty lists and nulls fill the parent's remaining arguments; callers see axes through
		// the getAxes override below rather than through these.
		super(
				epoch,
				cubeName,
				statement,
				Collections.EMPTY_LIST,
				null,
				Collections.EMPTY_LIST,
				null,
				cellProperties,
				properties
		);
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellSet#getCellCount()
	 */
	public int getCellCount() {
		// MdxCellIterator reads this count and, at zero, creates no axis iterators, so its
		// hasNextCell is false from the start.
		return 0;
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellSet#getAxes()
	 */
	@Override
	public List<IMdxCellSetAxis> getAxes() {
		// A new list is built on every call, and only statement.getAxes() is read, so no slicer
		// axis appears here.
		List<IMdxCellSetAxis> result = new LinkedList<>();
		for (IAxisSpecification axis: statement.getAxes()) {
			// Keeping the axis name lets name translation still work, e.g. ROWS becomes Axis1
			// through AMdxCellSetInfo.xmlaTranslate.
			result.add(new EmptyMdxCellSetAxis(axis.getAxisName()));
		}
		return result;
	}

	/**
	 * IAxis with no tuple
	 *
	 */
	public static class EmptyMdxCellSetAxis implements IMdxCellSetAxis {

		/**
		 * The name of the axis
		 */
		protected final IAxisName name;
		
		/**
		 * Constructor
		 * 
		 * @param name
		 */
		public EmptyMdxCellSetAxis(IAxisName name) {
			this.name = name;
		}

		/**
		 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis#iterator()
		 */
		@Override
		public IMdxCellSetAxis.IMdxCellSetAxisIterator iterator() {
			return EmptyMdxCellSetAxisIterator.INSTANCE;
		}

		/**
		 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis#getTupleCount()
		 */
		@Override
		public int getTupleCount() {
			return 0;
		}

		/**
		 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis#getName()
		 */
		@Override
		public IAxisName getName() {
			return name;
		}
		
		/**
		 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis#getDimensionality()
		 */
		@Override
		public IHasDimensionality getDimensionality() {
			// Zero hierarchies, so the per-hierarchy loops in AMdxCellSetInfo run zero times for
			// these axes.
			return HaveDimensionality.EMPTY_DIMENSIONALITY;
		}
	}

	/**
	 * IMdxCellSetAxisIterator on an empty set of tuples
	 *
	 */
	public static class EmptyMdxCellSetAxisIterator implements IMdxCellSetAxis.IMdxCellSetAxisIterator {

		/**
		 * The unique instance
		 */
		public static final EmptyMdxCellSetAxisIterator INSTANCE = new EmptyMdxCellSetAxisIterator();

		/**
		 * The private constructor leaves INSTANCE as the only iterator; sharing it works because
		 * the class has no fields.
		 */
		private EmptyMdxCellSetAxisIterator() {
		}
		
		/**
		 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis.IMdxCellSetAxisIterator#getHierarchyCount()
		 */
		@Override
		public int getHierarchyCount() {
			return 0;
		}

		/**
		 * Always throws, there is no hierarchy.
		 */
		public IMdxHierarchy getHierarchy(int index) throws IllegalStateException {
			throw new IllegalStateException();
		}
		
		/**
		 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis.IMdxCellSetAxisIterator#reset()
		 */
		@Override
		public void reset() {
		}

		/**
		 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis.IMdxCellSetAxisIterator#peek()
		 */
		@Override
		public ITuple peek() throws IllegalStateException {
			// A caller that checks hasNext first, which is always false here, never reaches this
			// throw.
			throw new IllegalStateException();
		}

		/**
		 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis.IMdxCellSetAxisIterator#next()
		 */
		@Override
		public ITuple next() throws IllegalStateException {
			throw new IllegalStateException();
		}

		/**
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() throws IllegalStateException {
			return false;
		}
		
	}
}
