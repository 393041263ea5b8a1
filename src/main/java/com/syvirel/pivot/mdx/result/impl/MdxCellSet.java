package com.syvirel.pivot.mdx.result.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import java.util.Iterator;
import java.util.List;

/**
 * Result of an MDX select statement: its axes, slicer axis, cell properties and cells.
 * <p>
 * This class is structurally immutable.
 */
public class MdxCellSet {

	/** The epoch against which the query was run */
	protected IEpoch epoch;

	/** The cube name */
	protected final String cubeName;

	/** The total number of cells in this cellset. */
	protected final int cellCount;

	/** The list of cell sets axes. */
	protected final List<IMdxCellSetAxis> axes;

	/** The cell sets slicer axis */
	protected final MdxCellSetAxis slicerAxis;

	/** The list of the cube's default members */
	protected final List<IMdxMember> defaultMembers;

	/** The cell set's properties */
	protected final IMdxCellProperty[] cellProperties;

	/** The cell set's values */
	protected final CellPlanResult.ICellPlanResultTupleCursor cellCursor;

	/** The statement producing this MDX Cell set */
	protected final ISelectStatement statement;

	protected final ISubCubeProperties subCubeProperties;

	/**
	 * Constructor with epoch.
	 * <p>
	 * The cell count is the product of the axes tuple counts, or 0 if the slicer axis is empty.
	 *
	 * @param slicerAxis the Slicer axis.
	 */
	public MdxCellSet(
			final IEpoch epoch,
			final String cubeName,
			final ISelectStatement statement,
			final List<IMdxCellSetAxis> axes,
			final MdxCellSetAxis slicerAxis,
			final List<IMdxMember> defaultMembers,
			final CellPlanResult.ICellPlanResultTupleCursor cellCursor,
			final IMdxCellProperty[] cellProperties,
			ISubCubeProperties subCubeProperties) {
		this.epoch = epoch;
		this.cubeName = cubeName;
		this.statement = statement;
		this.axes = axes;
		this.slicerAxis = slicerAxis;
		this.defaultMembers = defaultMembers;
		this.cellCursor = cellCursor;
		this.cellProperties = cellProperties;
		this.subCubeProperties = subCubeProperties;

		// Product of axes tuple count...
		if (slicerAxis != null && slicerAxis.getTupleCount() == 0) {
			cellCount = 0;
		}
		else if (axes != null) {
			// Starts at 1, so an empty axes list gives one cell; any axis with 0 tuples makes the
			// whole count 0.
			int tmpcc = 1;
			for (IMdxCellSetAxis axis : axes) {
				tmpcc *= axis.getTupleCount();
			}
			cellCount = tmpcc;
		} else {
			// A null axes list counts as no cells, unlike an empty list, which counts as one.
			cellCount = 0;
		}
	}

	/**
	 * Constructor.
	 *
	 * This constructor does not set an epoch and uses the given cell count.
	 *
	 * @param slicerAxis the Slicer axis.
	 */
	public MdxCellSet(
			final String cubeName,
			final int cellCount,
			final ISelectStatement statement,
			final List<IMdxCellSetAxis> axes,
			final MdxCellSetAxis slicerAxis,
			final List<IMdxMember> defaultMembers,
			final CellPlanResult.ICellPlanResultTupleCursor cellCursor,
			final IMdxCellProperty[] cellProperties,
			ISubCubeProperties subCubeProperties) {
		// epoch is left null here, so getEpoch returns null for cell sets built this way. The cell
		// count is taken as given and not recomputed from the axes.
		this.cubeName = cubeName;
		this.statement = statement;
		this.axes = axes;
		this.slicerAxis = slicerAxis;
		this.defaultMembers = defaultMembers;
		this.cellCursor = cellCursor;
		this.cellProperties = cellProperties;
		this.cellCount = cellCount;
		this.subCubeProperties = subCubeProperties;
	}

	/**
	 * Returns the epoch against which the query was run.
	 * <p>
	 * May be <code>null</code> if this cell set was built with the constructor
	 * that takes no epoch.
	 *
	 * @return the epoch, may be <code>null</code>.
	 */
	public IEpoch getEpoch() {
		return epoch;
	}

	/**
	 * @return the cell properties of this cell set.
	 */
	public IMdxCellProperty[] getCellProperties() {
		return cellProperties;
	}

	/**
	 * Cell cursor.
	 *
	 * @return the cell cursor over all computed cells.
	 */
	public CellPlanResult.ICellPlanResultTupleCursor getCellCursor() {
		return cellCursor;
	}

	/**
	 * @return the list of cell set axes.
	 */
	public List<IMdxCellSetAxis> getAxes() {
		return axes;
	}

	/**
	 * @return the slicer axis.
	 */
	public IMdxCellSetAxis getSlicerAxis() {
		return slicerAxis;
	}

	/**
	 * @return the list of the cube's default members
	 */
	public List<IMdxMember> getDefaultMembers() {
		return defaultMembers;
	}

	/**
	 * @return the cube represented by this <code>ICellSet</code> instance.
	 */
	public String getCube() {
		return cubeName;
	}

	/**
	 * @return the MDX statement that generates this <code>ICellSet</code> instance
	 */
	public ISelectStatement getStatement() {
		return statement;
	}

	/**
	 * The total number of cells.
	 *
	 * @return the number of cells in the cube.
	 */
	public int getCellCount() {
		return cellCount;
	}

	public ISubCubeProperties getSubCubeProperties() {
		return subCubeProperties;
	}


	/**
	 * Checks whether the two lists of axes contain the same tuples. It is pretty expensive.
	 * A <code>null</code> list is considered equal to an empty one.
	 * @param axes1 the first list of axes
	 * @param axes2 the second list of axes
	 * @return <code>true</code> if the axes are equal
	 */
	public static boolean areAxesEqual(List<IMdxCellSetAxis> axes1, List<IMdxCellSetAxis> axes2) {
		if (null == axes1) {
			if (null == axes2) {
				return true;
			}
			return axes2.isEmpty();
		}
		else if (null == axes2) {
			return axes1.isEmpty();
		}

		// Once the null cases are handled, lists of different sizes can never match.
		if (axes1.size() != axes2.size()) {
			return false;
		}
		if (axes1.isEmpty()) {
			return true;
		}

		// Check if cell set contain the same intra axes dimensionality (hierarchies + members)
		Iterator<IMdxCellSetAxis> it1 = axes1.iterator();
		Iterator<IMdxCellSetAxis> it2 = axes2.iterator();
		while (it1.hasNext()) {
			IMdxCellSetAxis axis1 = it1.next();
			IMdxCellSetAxis axis2 = it2.next();

			if (axis1.getTupleCount() != axis2.getTupleCount()) {
				return false;
			}
			if (!HaveDimensionality.sameDimensionality(axis1.getDimensionality(), axis2.getDimensionality())) {
				return false;
			}
		}

		// Check if axes contain the same tuples
		it1 = axes1.iterator();
		it2 = axes2.iterator();
		while (it1.hasNext()) {
			IMdxCellSetAxis axis1 = it1.next();
			IMdxCellSetAxis axis2 = it2.next();
			IMdxCellSetAxis.IMdxCellSetAxisIterator iter1 = axis1.iterator();
			IMdxCellSetAxis.IMdxCellSetAxisIterator iter2 = axis2.iterator();

			while (iter1.hasNext()) {
				ITuple t1 = iter1.next();
				ITuple t2 = iter2.next();

				if (!fastSDTupleEquals(t1, t2)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * This method should be used to compare tuples that are known to be in the same dimension
	 */
	private static boolean fastSDTupleEquals(ITuple tuple1, ITuple tuple2) {
		// Identity shortcut before the per-member loop.
		if (tuple1 == tuple2) {
			return true;
		}
		// Only tuple1's hierarchy count is used. tuple2 must have the same hierarchies in the same
		// order, which the dimensionality check in areAxesEqual ensures.
		final int size = tuple1.getHierarchyCount();
		for (int i = 0; i < size; i++) {
			if (!tuple1.getMember(i).equals(tuple2.getMember(i))) {
				return false;
			}
		}
		return true;
	}

}
