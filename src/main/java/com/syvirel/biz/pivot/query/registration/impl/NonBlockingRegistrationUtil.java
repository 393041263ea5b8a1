package com.syvirel.biz.pivot.query.registration.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.fwk.QuartetException;

import java.util.concurrent.ForkJoinPool;

/**
 * Drives the registration of an {@link ANonBlockingRegistration} on a cube.
 */
public class NonBlockingRegistrationUtil {

	/**
	 * Registers a registration on a cube. The first attempts run on the calling thread, the next ones
	 * asynchronously; each attempt initializes the registration on the head of the cube, registers its continuous
	 * queries, validates them on the latest head and completes the registration. When every attempt fails, the
	 * registration is {@link ANonBlockingRegistration#onStop() stopped}. The asynchronous attempts run with the
	 * context values that the calling thread has on the cube.
	 *
	 * @param pivot the cube
	 * @param registration the registration
	 * @param numSyncAttempts the number of attempts made on the calling thread
	 * @param numAsyncAttempts the number of attempts made asynchronously afterwards
	 * @throws QuartetException if a synchronous attempt fails
	 */
	public static void register(
			final IMultiVersionActivePivot pivot,
			final ANonBlockingRegistration registration,
			int numSyncAttempts,
			final int numAsyncAttempts) throws QuartetException {
		// With zero or fewer synchronous attempts, the attempts go straight to the asynchronous
		// phase. A synchronous failure propagates and ends all attempts without calling onStop.
		for (int i = 0; i < numSyncAttempts; i++) {
			// A cancelled registration returns without onStop.
			if (registration.isCancelled() || attempt(pivot, registration)) {
				return;
			}
		}
		if (numAsyncAttempts <= 0) {
			registration.onStop();
			return;
		}
		// The asynchronous attempts run with the context values of the calling thread
		final IActivePivotContext context = pivot.getContext();
		// Captured on the calling thread, since the pool thread does not carry the caller's
		// context values.
		final IContextSnapshot contextValues = context == null ? null : context.getAllUser();
		ForkJoinPool.commonPool().execute(new Runnable() {

			@Override
			public void run() {
				// The pool thread's own values are saved and restored in finally, so the pooled
				// thread does not keep the caller's values after this task.
				final IContextSnapshot previous = context == null ? null : context.getAllUser();
				if (context != null) {
					ContextUtils.restoreContext(context, contextValues);
				}
				try {
					for (int i = 0; i < numAsyncAttempts; i++) {
						if (registration.isCancelled() || attempt(pivot, registration)) {
							return;
						}
					}
					registration.onStop();
				} catch (QuartetException | RuntimeException e) {
					final IActivePivotVersion head = pivot.getHead();
					final IEpoch epoch = head == null ? null : head.getEpoch();
					registration.onAsyncException(epoch, e);
				} finally {
					if (context != null) {
						ContextUtils.restoreContext(context, previous);
					}
				}
			}

			@Override
			public String toString() {
				return "Registration of " + registration;
			}
		});
	}

	/**
	 * One attempt to register.
	 *
	 * @param pivot the cube
	 * @param registration the registration
	 * @return whether the registration is complete
	 * @throws QuartetException if a step fails
	 */
	protected static boolean attempt(IMultiVersionActivePivot pivot, ANonBlockingRegistration registration)
			throws QuartetException {
		// The result is computed on the head at this moment; commits after it reach the listeners
		// as recorded updates once the queries are registered.
		registration.doInit(pivot.getHead());
		registration.doRegister(pivot, pivot.getContext());
		IActivePivotVersion validated = registration.doValidateDependencies(pivot);
		// Only one more register-and-validate round is made; a second null ends this attempt.
		if (validated == null && !registration.isCancelled()) {
			// The continuous queries were prepared again on a newer head: register and check them again
			registration.doRegister(pivot, pivot.getContext());
			validated = registration.doValidateDependencies(pivot);
		}
		if (validated == null || registration.isCancelled()) {
			// A cancelled registration counts as done so the caller stops trying; otherwise false
			// asks for another attempt.
			return registration.isCancelled();
		}
		return registration.doCompleteRegistration(validated);
	}

}
