package com.syvirel.biz.pivot.cellset;

/**
 * The aggregates computed for a query: one value per location and measure.
 */
public interface ICellSet {

	/**
	 * @return the measures that have values in this cell set
	 */
	String[] availableMeasures();

	/**
	 * Calls the procedure on each cell of the given measures, until it returns <code>false</code>.
	 *
	 * @param procedure the procedure to call
	 * @param measures the measures whose cells are visited
	 * @return <code>false</code> if the procedure stopped the visit
	 */
	boolean forEachCell(ICellProcedure procedure, String... measures);

}
