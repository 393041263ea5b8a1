package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;

/**
 * Helpers to save and restore the values of a context around a temporary change.
 */
public class ContextUtils {

	/**
	 * @param context a context
	 * @return a snapshot of the values of the current thread in the context
	 */
	public static IContextSnapshot snapshotUserContext(IContext context) {
		return context.getAllUser();
	}

	/**
	 * Puts back the values of a snapshot: the current values of the thread are dropped and replaced by those of
	 * the snapshot.
	 *
	 * @param context a context
	 * @param snapshot the values to restore, <code>null</code> to only clear the context
	 */
	public static void restoreContext(IContext context, IContextSnapshot snapshot) {
		// Cleared first so the result is exactly the snapshot. setAll only adds over the current
		// values, so values set since the snapshot would otherwise survive.
		context.clear();
		if (snapshot != null) {
			context.setAll(snapshot);
		}
	}

}
