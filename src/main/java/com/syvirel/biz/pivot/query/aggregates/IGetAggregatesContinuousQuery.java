package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;
import com.syvirel.fwk.query.IContinuousQuery;

/**
 * An {@link com.syvirel.biz.pivot.query.IGetAggregatesQuery} registered as a continuous query on a cube.
 */
public interface IGetAggregatesContinuousQuery extends IContinuousQuery<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>> {

}
