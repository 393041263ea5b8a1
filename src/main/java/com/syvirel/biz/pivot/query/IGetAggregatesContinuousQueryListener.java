package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.cellset.ICellSet;

/**
 * Listener of a continuous {@link IGetAggregatesQuery}: the cube calls it with the update of the cells of the query
 * after each commit that changes them.
 */
public interface IGetAggregatesContinuousQueryListener {

	/**
	 * @param update the added (changed) and removed cells
	 */
	void viewUpdated(IVersionedContinuousQueryUpdate<ICellSet> update);

}
