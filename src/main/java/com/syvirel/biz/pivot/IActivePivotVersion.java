package com.syvirel.biz.pivot;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.query.IDrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.fwk.query.QueryException;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * One committed version of a cube: its hierarchies at one epoch, and the queries on its data.
 */
public interface IActivePivotVersion extends IVersion {

	/**
	 * @return the id of the cube
	 */
	String getId();

	/**
	 * @return the epoch of this version
	 */
	@Override
	IEpoch getEpoch();

	/**
	 * @return the id of the epoch of this version
	 */
	long getEpochId();

	/**
	 * @return the context of the cube, that holds the context values of the current user
	 */
	IActivePivotContext getContext();

	/**
	 * @return the dimensions of the cube, the measure dimension first
	 */
	List<? extends IDimension<? extends IHierarchy>> getDimensions();

	/**
	 * @return the hierarchies of the cube in dimension order, the measure hierarchy first (ordinal 0)
	 */
	List<? extends IHierarchy> getHierarchies();

	/**
	 * @return <code>true</code> if the cube holds no data in this version
	 */
	boolean isEmpty();

	/**
	 * Starts computing the aggregates asked by a query.
	 *
	 * @param completer the task that waits for the result: it is told when the result is ready
	 * @param query the locations and measures to aggregate
	 * @return the future cell set of the aggregates
	 */
	Future<ICellSet> executeAsync(CountedCompleter<?> completer, IGetAggregatesQuery query);

	/**
	 * @param query a drillthrough query
	 * @return the rows of facts under the locations of the query
	 * @throws QueryException if the query fails
	 */
	List<IDrillthroughRow> execute(IDrillthroughQuery query) throws QueryException;

	/**
	 * @param query a query of drillthrough headers
	 * @return the headers of the columns a drillthrough returns
	 * @throws QueryException if the query fails
	 */
	List<IDrillthroughHeader> execute(IDrillthroughHeadersQuery query) throws QueryException;

}
