package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IFutureQueryResult;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.fwk.QuartetException;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs actions in a session on a version of a cube, either on the calling thread or asynchronously.
 * <p>
 * The session of a version is the version itself: the versions of the cube implement {@link IActivePivotSession}.
 */
public class ActivePivotSyncUtils {

	/**
	 * An action run in a session, with an argument.
	 *
	 * @param <R> the type of the result
	 * @param <A> the type of the argument
	 */
	public abstract static class AAction<R, A> {

		/**
		 * @param session the session
		 * @param argument the argument
		 * @return the result
		 * @throws QuartetException if the action fails
		 */
		public abstract R execute(IActivePivotSession session, A argument) throws QuartetException;
	}

	/**
	 * An action run in a session, without argument nor result.
	 */
	public abstract static class ANoArgAction extends AAction<Void, Object> {

		/**
		 * @param session the session
		 * @throws QuartetException if the action fails
		 */
		public abstract void execute(IActivePivotSession session) throws QuartetException;

		@Override
		public Void execute(IActivePivotSession session, Object argument) throws QuartetException {
			// The result is always null, the only value of Void.
			execute(session);
			return null;
		}
	}

	/**
	 * Runs an action on the calling thread, in a session on a version.
	 *
	 * @param <R> the type of the result
	 * @param <A> the type of the argument
	 * @param pivot the version
	 * @param action the action
	 * @param argument the argument of the action
	 * @return the result of the action
	 * @throws QuartetException if the action fails or no session can be opened on the version
	 */
	public static <R, A> R activePivotSyncExec(IActivePivotVersion pivot, AAction<R, A> action, A argument)
			throws QuartetException {
		// getSession throws before the action runs when the version is not a session, so the
		// action never sees a missing session.
		return action.execute(getSession(pivot), argument);
	}

	/**
	 * Runs an action asynchronously (in the common fork join pool), in a session on a version, with the context
	 * values of the calling thread.
	 *
	 * @param <R> the type of the result
	 * @param completer the task that waits for the action, may be <code>null</code>; its cancellation cancels the
	 *        action
	 * @param pivot the version
	 * @param action the action
	 * @param argument the argument of the action (of the type the action expects)
	 * @return the future result of the action
	 * @throws QuartetException if no session can be opened on the version
	 */
	public static <R> IFutureQueryResult<R> activePivotAsyncExec(
			CountedCompleter<?> completer,
			IActivePivotVersion pivot,
			AAction<R, ?> action,
			Object argument) throws QuartetException {
		// The session is resolved before anything is forked or counted, so a version without
		// sessions fails on the calling thread and leaves the completer's pending count untouched.
		final AsyncActionTask<R> task = new AsyncActionTask<>(completer, pivot, getSession(pivot), action, argument);
		if (completer != null) {
			// Raised before the fork so the completer cannot complete while this task still runs;
			// complete(result) in afterCompute brings the count back down through tryComplete on
			// the completer.
			completer.addToPendingCount(1);
		}
		task.fork();
		return task;
	}

	/**
	 * @param pivot a version of a cube
	 * @return the session on it
	 * @throws QuartetException if the version does not provide sessions
	 */
	protected static IActivePivotSession getSession(IActivePivotVersion pivot) throws QuartetException {
		if (pivot instanceof IActivePivotSession) {
			return (IActivePivotSession) pivot;
		}
		throw new QuartetException("Cannot open a session on " + pivot + ": the version is not an "
				+ IActivePivotSession.class.getSimpleName());
	}

	/**
	 * The task running an action asynchronously.
	 *
	 * @param <R> the type of the result
	 */
	protected static class AsyncActionTask<R> extends ContextualCancellableCountedCompleter<R>
			implements IFutureQueryResult<R> {

		private static final long serialVersionUID = 2217785484962706734L;

		/** The session */
		protected final transient IActivePivotSession session;

		/** The action */
		protected final transient AAction<R, ?> action;

		/** The argument */
		protected final transient Object argument;

		/** The result */
		protected R result;

		/**
		 * @param completer the task waiting for this one, may be <code>null</code>
		 * @param pivot the version
		 * @param session the session
		 * @param action the action
		 * @param argument the argument
		 */
		protected AsyncActionTask(
				CountedCompleter<?> completer,
				IActivePivotVersion pivot,
				IActivePivotSession session,
				AAction<R, ?> action,
				Object argument) {
			super(completer, pivot.getContext());
			this.session = session;
			this.action = action;
			this.argument = argument;
		}

		@Override
		public boolean isInterrupted() {
			// Cancelling the waiting completer also interrupts this action, so an abandoned wait
			// stops the work it was waiting for.
			return super.isInterrupted() || (getCompleter() != null && getCompleter().isCancelled());
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void computeSafely() throws Throwable {
			// The argument's type is not checked here: the caller must pass what the action
			// expects, or the action fails inside execute.
			result = ((AAction<R, Object>) action).execute(session, argument);
		}

		/**
		 * Completes this task (so that its {@link #get()} returns) and then its completer;
		 * {@link #tryComplete()} would only complete the root of the completers.
		 */
		@Override
		protected void afterCompute(Throwable failure) {
			// Only a successful run completes here; complete(result) also stores the result
			// through setRawResult.
			if (failure == null) {
				complete(result);
			}
		}

		@Override
		public R getRawResult() {
			return result;
		}

		@Override
		protected void setRawResult(R value) {
			result = value;
		}

		@Override
		public R getWithQueriesTimeLimit() throws QuartetException {
			// With no context snapshot or no time limit in it, the wait has no bound.
			final IQueriesTimeLimit limit = contextSnapshotToSet == null
					? null
					: contextSnapshotToSet.get(IQueriesTimeLimit.class);
			try {
				// A limit of zero or less means no limit.
				if (limit != null && limit.getTimeLimitInSeconds() > 0) {
					return get(limit.getTimeLimitInSeconds(), TimeUnit.SECONDS);
				}
				return get();
			} catch (TimeoutException e) {
				// A TimeoutException only comes from the timed get, so limit is non-null here; the
				// task is cancelled so the action does not keep running after the caller gives up.
				cancel(true);
				throw new QuartetException("The query exceeded its time limit of " + limit.getTimeLimitInSeconds()
						+ " seconds: " + action, e);
			} catch (ExecutionException e) {
				final Throwable cause = e.getCause();
				// The action's own QuartetException is rethrown unchanged; other causes are
				// wrapped.
				if (cause instanceof QuartetException) {
					throw (QuartetException) cause;
				}
				throw new QuartetException("The query failed: " + action, cause);
			} catch (CancellationException e) {
				throw new QuartetException("The query was cancelled: " + action, e);
			} catch (InterruptedException e) {
				// The interrupt flag is restored so callers higher up still see the interruption.
				Thread.currentThread().interrupt();
				throw new QuartetException("Interrupted while waiting for the query: " + action, e);
			}
		}

		@Override
		public String toString() {
			return "AsyncActionTask [" + action + "]";
		}
	}

}
