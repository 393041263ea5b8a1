package com.syvirel.biz.pivot;

import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersionHistory;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuouslyQueryable;
import com.syvirel.fwk.query.QueryException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A cube of the cube server with all its versions: one {@link IActivePivotVersion} per committed
 * epoch, the head of each branch being the most recent one.
 */
public interface IMultiVersionActivePivot extends IContinuouslyQueryable {

	/**
	 * @return the id of the cube
	 */
	String getId();

	/**
	 * @return the context of the cube, that holds the context values of the current user
	 */
	IActivePivotContext getContext();

	/**
	 * @return the description of the cube
	 */
	IActivePivotDescription getDescription();

	/**
	 * @return the head version of the master branch
	 */
	IActivePivotVersion getHead();

	/**
	 * @param branch the name of a branch
	 * @return the head version of that branch, <code>null</code> if there is no such branch
	 */
	IActivePivotVersion getHead(String branch);

	/**
	 * @return the head of each branch, indexed by branch name
	 */
	Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads();

	/**
	 * @return the multi-version hierarchies of the cube, in the order of
	 *         {@link IActivePivotVersion#getHierarchies()}
	 */
	List<? extends IMultiVersionHierarchy> getHierarchies();

	/**
	 * @return the versions the cube keeps
	 */
	IVersionHistory<? extends IActivePivotVersion> getVersionHistory();

	/**
	 * Registers a query whose result is kept up to date: the listeners are told of each change of
	 * its result when new versions are committed.
	 *
	 * @param id the name of the continuous query
	 * @param query the query to register
	 * @param properties the properties of the registration, may be <code>null</code>
	 * @param listeners the listeners of the query
	 * @return the registered continuous query
	 * @throws QueryException if the query cannot be registered
	 */
	IContinuousQuery<?, ?> registerContinuousQuery(
			String id,
			Object query,
			Properties properties,
			Collection<?> listeners) throws QueryException;

	/**
	 * @param id the name of a registered continuous query
	 */
	void unregisterContinuousQuery(String id);

}
