package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.result.IMdxAxesIterator;
import com.syvirel.pivot.mdx.result.IMdxCellIterator;
import com.syvirel.pivot.mdx.result.IMdxInfo;
import com.syvirel.pivot.mdx.result.IMdxResult;

import java.util.List;

/**
 * Implementation of the {@link IMdxResult} interface
 */
public class MdxResult implements IMdxResult {

	/** The source MDX cell set */
	protected final MdxCellSet cellSet;

	/** Information, metadata about the MDX CellSet */
	protected final IMdxInfo info;


	/**
	 * Constructor.
	 *
	 * @param cellSet the MDX Cell Set.
	 */
	public MdxResult(final MdxCellSet cellSet) {
		// Defaults to keeping only the mandatory member properties intrinsic.
		this(cellSet, AMdxCellSetInfo.MANDATORY_MEMBER_PROPERTIES);
	}

	/**
	 * Constructor with additional list of member properties to keep intrinsic.
	 *
	 * @param cellSet The MDX Cell Set.
	 * @param additionalIntrinsicMemberProperties List of member Properties to keep intrinsic
	 */
	public MdxResult(final MdxCellSet cellSet,
			final List<String> additionalIntrinsicMemberProperties) {
		this.cellSet = cellSet;
		this.info = new MdxCellSetInfo(cellSet, additionalIntrinsicMemberProperties);
	}

	// Inherit documentation
	@Override
	public IMdxInfo getInfo() {
		return info;
	}

	// Inherit documentation
	@Override
	public IMdxAxesIterator<IMdxMemberProperty> axesIterator() {
		return new MdxCellSetAxesIterator(info, cellSet);
	}

	// Inherit documentation
	@Override
	public IMdxCellIterator cellDataIterator() {
	    // A zero count, for example from an empty slicer or an axis with no tuples, returns the
	    // shared empty iterator without building an MdxCellIterator.
	    if (cellSet.getCellCount() == 0) {
	        return INSTANCE;
	    }
		return new MdxCellIterator(cellSet);
	}

    /** An iterator to iterate over no cells */
    protected static final EmptyCellIterator INSTANCE = new EmptyCellIterator();

    /**
     * {@link IMdxCellIterator} implementation that iterates over no cells.
     */
    protected static class EmptyCellIterator implements IMdxCellIterator {

        /**
         * Stateless, so one shared instance serves every empty result. hasNextCell is always
         * false, so there is never a current cell and every accessor throws IllegalStateException.
         */
        @Override
        public void nextCell() {
            throw new IllegalStateException();
        }

        @Override
        public boolean hasNextCell() {
            return false;
        }

        @Override
        public Object getPropertyValue(final String property) {
            throw new IllegalStateException();
        }

        public int getCellOrdinal() {
            throw new IllegalStateException();
        }

        @Override
        public boolean getCellIsNull() {
            throw new IllegalStateException();
        }

    }
}
