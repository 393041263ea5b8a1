package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxCellIterator;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;

/**
 * Iterator over cells in a result.
 * 
 */
public class MdxCellIterator implements IMdxCellIterator {
	
	/**
	 * Cursor on the cube.
	 */
	protected final CellPlanResult.ICellPlanResultTupleCursor cursor;
	
	/**
	 * Current value of the cell
	 */
	protected Object currValue;
	
	/**
	 * Last read ordinal of the cell
	 */
	protected int currOrdinal = -1;
	
	/**
	 * The axes iterators
	 */
	protected final IMdxCellSetAxis.IMdxCellSetAxisIterator[] axisIterators;
	
	/**
	 * The number of cells through the entire cellset
	 */
	protected final int nbCells;
	
	/**
	 * Constructor
	 * 
	 * @param cellset
	 */
	public MdxCellIterator(MdxCellSet cellset) {
		this.cursor = cellset.getCellCursor();
		this.nbCells = cellset.getCellCount();
		
		// With no cells there are no axis iterators, so increaseIndexOnAxis does nothing.
		if(nbCells <=0) {
			this.axisIterators = new IMdxCellSetAxis.IMdxCellSetAxisIterator[0];
		} else {
			// Axis 0 is left unpositioned so the first nextCell moves it to its first tuple; every
			// other axis starts on its first tuple.
			this.axisIterators = new IMdxCellSetAxis.IMdxCellSetAxisIterator[cellset.getAxes().size()];
			for (int i = 0; i < axisIterators.length; i++) {
				axisIterators[i] = cellset.getAxes().get(i).iterator();
				if (i > 0) {
					cursor.setTuple(i, axisIterators[i].next());
				}
			}
		}
	}
	
	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellIterator#getCellIsNull()
	 */
	@Override
	public boolean getCellIsNull() {
		return currValue == null;
	}

	/**
	 * Returns the ordinal of the last read cell.
	 */
	public int getCellOrdinal() {
		return currOrdinal;
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellIterator#hasNextCell()
	 */
	@Override
	public boolean hasNextCell() {
		return currOrdinal + 1 < nbCells;
	}

	/**
	 * Increase the current index along one axis.
	 * 
	 * @param axis the axis along which we must increase the coordinates.
	 */
	protected void increaseIndexOnAxis(int axis) {
		// Works like an odometer: axis 0 moves fastest, and an exhausted axis resets and carries
		// into the next one. With 2 columns and 3 rows, ordinals 0..5 visit (c0,r0), (c1,r0),
		// (c0,r1) and so on.
		if (axis < axisIterators.length) {
			if (!axisIterators[axis].hasNext()) {
				axisIterators[axis].reset(); // Reset the iterator
				increaseIndexOnAxis(axis + 1);
			}
			cursor.setTuple(axis, axisIterators[axis].next());
		}
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellIterator#nextCell()
	 */
	@Override
	public void nextCell() {
		// Null cells are skipped, except that the cell at ordinal 0 and the last cell are returned
		// even when null. currOrdinal also counts skipped cells, so it stays the position in the
		// whole cell set.
		do {
			increaseIndexOnAxis(0);
			++currOrdinal;
			currValue = cursor.getValue();
		} while(currValue == null && currOrdinal != 0 && hasNextCell());
		
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellIterator#getPropertyValue(java.lang.String)
	 */
	@Override
	public Object getPropertyValue(String property) {
		// Value and ordinal come from this iterator's own state; any other property is read from
		// the cursor.
		if (MdxCellProperty.VALUE.name().equals(property)) {
			return currValue;
		} else if (MdxCellProperty.CELL_ORDINAL.name().equals(property)) {
			return currOrdinal;
		}
		return cursor.getPropertyValue(property);
	}
}
