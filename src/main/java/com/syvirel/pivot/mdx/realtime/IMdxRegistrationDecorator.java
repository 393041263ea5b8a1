package com.syvirel.pivot.mdx.realtime;

import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.fwk.query.IContinuousQuery;

import java.io.Serializable;

/**
 * Decorator of the registration of a continuous MDX query, notified around its registration
 * and around each update of its view. Decorators are plugin values created for the addons
 * that the query planning registered.
 */
public interface IMdxRegistrationDecorator extends Serializable {

	/**
	 * Called once the underlying continuous query is registered.
	 *
	 * @param continuousQuery the continuous query
	 */
	void postRegistration(IContinuousQuery<? extends int[], ? extends IContinuousQueryUpdateWithBranches<int[]>> continuousQuery);

	/**
	 * Called once the underlying continuous query is deregistered.
	 *
	 * @param continuousQuery the continuous query
	 */
	void postDeregistration(IContinuousQuery<? extends int[], ? extends IContinuousQueryUpdateWithBranches<int[]>> continuousQuery);

	/**
	 * Called before the query result is updated.
	 *
	 * @param update the update of the view
	 */
	void preViewUpdated(IContinuousQueryUpdateWithBranches<int[]> update);

	/**
	 * Called after the query result is updated.
	 *
	 * @param update the update of the view
	 */
	void postViewUpdated(IContinuousQueryUpdateWithBranches<int[]> update);

}
