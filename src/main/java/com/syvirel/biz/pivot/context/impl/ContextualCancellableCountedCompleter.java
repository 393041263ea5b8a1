package com.syvirel.biz.pivot.context.impl;

import com.selsaren.concurrent.cancellable.ICancellableTask;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CountedCompleter;

/**
 * A {@link CountedCompleter} that runs its work ({@link #computeSafely()}) with the context values of the thread
 * that created the root task, and stops when it (or the task it was started from) is cancelled.
 * <p>
 * A task completes once its own work and all the children it {@link #addChild(CountedCompleter) added} have
 * completed; {@link #afterCompute(Throwable)} usually calls {@link #tryComplete()}. A failure of the work or of
 * {@link #onRegularCompletion(CountedCompleter)} completes the task exceptionally, and its completers with it.
 *
 * @param <T> the type of the result
 */
public abstract class ContextualCancellableCountedCompleter<T> extends CountedCompleter<T> implements ICancellableTask {

	private static final long serialVersionUID = -6999813651283735082L;

	/** The task whose cancellation also cancels this one, may be <code>null</code> */
	protected final ICancellableTask previousTask;

	/** The context to set, <code>null</code> to run without changing any context */
	protected final IContext contextToSet;

	/** The values to set on the context */
	protected final IContextSnapshot contextSnapshotToSet;

	/** The values that the running thread had before {@link #setContext()} (one per nested call) */
	protected final transient Deque<IContextSnapshot> previousSnapshots = new ArrayDeque<>(1);

	/**
	 * Constructor of a root task.
	 *
	 * @param interruptor the task whose cancellation also cancels this one, may be <code>null</code>
	 * @param contextToSet the context whose current values the task runs with, may be <code>null</code>
	 */
	protected ContextualCancellableCountedCompleter(ICancellableTask interruptor, IContext contextToSet) {
		super();
		this.previousTask = interruptor;
		this.contextToSet = contextToSet;
		// Captured now, on the creating thread, because the task may run on another thread with
		// different values.
		this.contextSnapshotToSet = contextToSet == null ? null : contextToSet.getAllUser();
	}

	/**
	 * Constructor of a child task.
	 *
	 * @param completer the parent task
	 * @param contextToSet the context whose current values the task runs with, may be <code>null</code>
	 */
	protected ContextualCancellableCountedCompleter(CountedCompleter<?> completer, IContext contextToSet) {
		super(completer);
		// A cancellable parent is the interruptor; otherwise the interruptor that
		// CancellationUtils reports for the creating thread.
		this.previousTask = completer instanceof ICancellableTask
				? (ICancellableTask) completer
				: CancellationUtils.getCurrentInterruptor();
		this.contextToSet = contextToSet;
		this.contextSnapshotToSet = contextToSet == null ? null : contextToSet.getAllUser();
	}

	/**
	 * Constructor of a child task running with the context values of its parent.
	 *
	 * @param completer the parent task
	 */
	protected ContextualCancellableCountedCompleter(ContextualCancellableCountedCompleter<?> completer) {
		// Reuses the parent's captured values instead of reading the context again, so the whole
		// tree runs with the values the root captured.
		super(completer);
		this.previousTask = completer;
		this.contextToSet = completer.contextToSet;
		this.contextSnapshotToSet = completer.contextSnapshotToSet;
	}

	@Override
	public boolean isInterrupted() {
		// Walks up the chain of previous tasks: cancelling any ancestor interrupts this task.
		return isCancelled() || (null != previousTask && previousTask.isInterrupted());
	}

	/**
	 * Runs {@link #computeSafely()} with the context set, then {@link #afterCompute(Throwable)}.
	 */
	@Override
	public final void compute() {
		Throwable failure = null;
		// The current task is set before the context and restored after it, in reverse order, so
		// nested runs on one thread unwind correctly.
		final ICancellableTask previous = CancellationUtils.setCurrentTask(this);
		setContext();
		try {
			// Checked before the work so an interrupted task does not run it; whatever this throws
			// is handled like a failure of the work.
			CancellationUtils.checkCurrentInterruption();
			computeSafely();
		} catch (Throwable t) {
			failure = t;
			// Catching Throwable includes Errors, so a failure always completes the task and its
			// completers rather than leaving a join waiting.
			completeExceptionally(t);
		} finally {
			restoreContext();
			CancellationUtils.setCurrentTask(previous);
		}
		// Runs after the context and the current task are put back, so afterCompute and any
		// completion it triggers see the thread's own values.
		afterCompute(failure);
	}

	/**
	 * The work of the task, run with the context set.
	 *
	 * @throws Throwable if the work fails
	 */
	protected abstract void computeSafely() throws Throwable;

	/**
	 * Called after the work of the task, on the same thread, usually to {@link #tryComplete()}.
	 *
	 * @param failure the failure of the work, <code>null</code> if it succeeded
	 */
	protected abstract void afterCompute(Throwable failure);

	/**
	 * Called when the task and all its children have completed without failure.
	 *
	 * @param caller the task that triggered the completion
	 * @throws Throwable if the completion fails
	 */
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		// Nothing by default
	}

	@Override
	public void onCompletion(CountedCompleter<?> caller) {
		// A task already failed or cancelled skips onRegularCompletion.
		if (isCompletedAbnormally()) {
			return;
		}
		try {
			onRegularCompletion(caller);
		} catch (Throwable t) {
			// A failing completion hook fails the task instead of throwing into the thread that
			// completed it.
			completeExceptionally(t);
		}
	}

	/**
	 * Registers a child: this task waits for its completion before completing.
	 *
	 * @param child a task whose completer is this task
	 */
	protected void addChild(CountedCompleter<?> child) {
		// Call before forking the child: if the child completed first, its decrement could bring
		// the pending count to zero and complete this task early.
		addToPendingCount(1);
	}

	/**
	 * Sets the values of the task on the current thread, saving the values it had.
	 */
	protected synchronized void setContext() {
		if (contextToSet != null) {
			// A stack, so a thread that runs this task again while nested inside it restores each
			// level in turn.
			previousSnapshots.push(contextToSet.getAllUser());
			ContextUtils.restoreContext(contextToSet, contextSnapshotToSet);
		}
	}

	/**
	 * Puts back the values that the current thread had before {@link #setContext()}.
	 */
	protected synchronized void restoreContext() {
		// An empty stack means setContext saved nothing, so there is nothing to put back.
		if (contextToSet != null && !previousSnapshots.isEmpty()) {
			ContextUtils.restoreContext(contextToSet, previousSnapshots.pop());
		}
	}

}
