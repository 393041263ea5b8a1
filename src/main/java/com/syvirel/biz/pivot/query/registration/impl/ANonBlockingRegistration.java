package com.syvirel.biz.pivot.query.registration.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.fwk.QuartetException;

/**
 * A registration of continuous queries on a cube that does not block the commits of the cube while it registers.
 * <p>
 * {@link NonBlockingRegistrationUtil#register(IMultiVersionActivePivot, ANonBlockingRegistration, int, int)}
 * drives it: {@link #doInit(IActivePivotVersion) computes} the initial result on the head, {@link #doRegister
 * registers} the continuous queries (whose listeners record the updates of the commits that happen meanwhile),
 * {@link #doValidateDependencies checks} the dependencies on the latest head, then
 * {@link #doCompleteRegistration completes} the registration by replaying the recorded updates that the validated
 * version does not contain.
 */
public abstract class ANonBlockingRegistration extends ACancellableRegistration {

	/**
	 * Computes the initial result on a version and prepares the continuous queries and their listeners.
	 *
	 * @param pivotVersion the version
	 * @throws QuartetException if the computation fails
	 */
	protected abstract void doInit(IActivePivotVersion pivotVersion) throws QuartetException;

	/**
	 * Registers the prepared continuous queries on the cube.
	 *
	 * @param pivot the cube
	 * @param context the context of the cube
	 * @throws QuartetException if the registration fails
	 */
	public abstract void doRegister(IMultiVersionActivePivot pivot, IActivePivotContext context)
			throws QuartetException;

	/**
	 * Checks that the registered continuous queries are still the right ones for the latest head of the cube.
	 *
	 * @param pivot the cube
	 * @return the version on which the check was made, <code>null</code> if the continuous queries were prepared
	 *         again and must be registered again
	 * @throws QuartetException if the check fails
	 */
	protected abstract IActivePivotVersion doValidateDependencies(IMultiVersionActivePivot pivot)
			throws QuartetException;

	/**
	 * Completes the registration: the recorded updates not contained in the validated version are replayed.
	 *
	 * @param validatedVersion the version returned by {@link #doValidateDependencies(IMultiVersionActivePivot)}
	 * @return <code>true</code> if the registration is complete, <code>false</code> if it must start again
	 */
	protected abstract boolean doCompleteRegistration(IActivePivotVersion validatedVersion);

	/**
	 * Called when the registration stops trying: all the attempts failed.
	 */
	protected abstract void onStop();

	/**
	 * Called when an asynchronous step of the registration fails.
	 *
	 * @param epoch the epoch that was processed
	 * @param e the failure
	 */
	public abstract void onAsyncException(IEpoch epoch, Exception e);

}
