package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link IActivePivotContext} whose values are held per thread: each thread reads and writes its own values.
 * The same instance is shared by a cube and all its versions.
 */
public class ActivePivotContext implements IActivePivotContext {

	/** The values of each thread, by context interface */
	protected final ThreadLocal<Map<Class<? extends IContextValue>, IContextValue>> values =
			ThreadLocal.withInitial(LinkedHashMap::new);

	/**
	 * Constructor of a context without values.
	 */
	public ActivePivotContext() {
		super();
	}

	@Override
	public <T extends IContextValue> T get(Class<T> contextInterface) {
		// Class.cast passes null through, so an interface with no value on this thread gives null.
		return contextInterface.cast(values.get().get(contextInterface));
	}

	@Override
	public <T extends IContextValue> void set(Class<T> contextInterface, T value) {
		// A null value removes the entry rather than storing null, so get and snapshots never see
		// a null value.
		if (value == null) {
			values.get().remove(contextInterface);
		} else {
			values.get().put(contextInterface, value);
		}
	}

	@Override
	public void clear() {
		values.get().clear();
	}

	@Override
	public IContextSnapshot getAllUser() {
		// The snapshot copies the map, so later set or clear calls on this thread leave it
		// unchanged.
		return new ContextSnapshot(values.get());
	}

	@Override
	public void setAll(IContextSnapshot snapshot) {
		if (snapshot != null) {
			// Merges over the current values: entries absent from the snapshot stay. To restore
			// exactly, clear first, as ContextUtils.restoreContext does. A null snapshot changes
			// nothing.
			values.get().putAll(snapshot.getContextValues());
		}
	}

	/**
	 * @param context a context
	 * @param excluded the interfaces of the values to leave out
	 * @return a snapshot of the values of the current thread in the context, without the excluded ones
	 */
	public static IContextSnapshot getAllUserExcept(IContext context, Class<?>... excluded) {
		// Copied before removing, since the map of a ContextSnapshot is unmodifiable.
		final Map<Class<? extends IContextValue>, IContextValue> all =
				new LinkedHashMap<>(context.getAllUser().getContextValues());
		for (Class<?> e : excluded) {
			all.remove(e);
		}
		return new ContextSnapshot(all);
	}

	@Override
	public String toString() {
		// Shows only the values of the calling thread.
		return getClass().getSimpleName() + values.get();
	}

	/**
	 * An immutable {@link IContextSnapshot}.
	 */
	public static class ContextSnapshot implements IContextSnapshot {

		private static final long serialVersionUID = 4290226839637758162L;

		/** The values, by context interface */
		protected final Map<Class<? extends IContextValue>, IContextValue> contextValues;

		/**
		 * @param contextValues the values, by context interface (copied)
		 */
		public ContextSnapshot(Map<Class<? extends IContextValue>, IContextValue> contextValues) {
			// Copied into a HashMap and wrapped read-only, so the insertion order of the source is
			// not kept.
			this.contextValues = Collections.unmodifiableMap(new HashMap<>(contextValues));
		}

		@Override
		public <T extends IContextValue> T get(Class<T> contextInterface) {
			return contextInterface.cast(contextValues.get(contextInterface));
		}

		@Override
		public Map<Class<? extends IContextValue>, IContextValue> getContextValues() {
			return contextValues;
		}

		@Override
		public String toString() {
			return "ContextSnapshot" + contextValues;
		}
	}

}
