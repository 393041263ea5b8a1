package com.syvirel.pivot.mdx;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.fwk.IPair;
import com.syvirel.pivot.mdx.eval.ITuple;

import java.util.Map;

/**
 * Tells which parts of a continuous query an update of the cube impacts.
 */
public interface IRTImpactCalculator {

	/**
	 * @param tuple a tuple of the query
	 * @return whether the update changes the cells under this tuple
	 */
	boolean isRTImpacted(ITuple tuple);

	/**
	 * @param dep the real-time dependency of an expression
	 * @param measureValueChanged whether measure values changed
	 * @return whether the update changes the expression
	 */
	boolean isRTImpacted(IRTExpressionDependency dep, boolean measureValueChanged);

	/**
	 * @param axisDep the real-time dependency of an axis
	 * @return whether the update requires computing the query again from the start
	 */
	boolean needRestart(IRTExpressionDependency axisDep);

	/**
	 * @return the epoch of the update
	 */
	IEpoch getEpoch();

	/**
	 * @return the previous epoch of each branch
	 */
	Map<String, IEpoch> getPreviousBranches();

	/**
	 * @param dependencyId id of a pivot query the continuous query depends on
	 * @return the cells removed and added by the update for that query
	 */
	IPair<ICellSet, ICellSet> getPivotUpdate(int dependencyId);

}
