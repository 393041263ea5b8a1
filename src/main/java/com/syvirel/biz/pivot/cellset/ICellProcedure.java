package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;

/**
 * A procedure called on the cells of an {@link ICellSet}.
 */
public interface ICellProcedure {

	/**
	 * @param location the location of the cell
	 * @param measure the measure of the cell
	 * @param value the value of the cell
	 * @return <code>true</code> to go on with the next cell
	 */
	boolean execute(ILocation location, String measure, Object value);

}
