package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.fwk.query.IContinuousQuery;

/**
 * A {@link com.syvirel.biz.pivot.query.impl.MultiGetAggregatesNotificationQuery} registered as a continuous query
 * on a cube: one notification per commit that impacts any of the underlying continuous queries.
 */
public interface IMultiGetAggregatesNotificationContinuousQuery
		extends IContinuousQuery<int[], IContinuousQueryUpdateWithBranches<int[]>> {

}
