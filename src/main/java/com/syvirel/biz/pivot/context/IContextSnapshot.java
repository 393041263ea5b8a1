package com.syvirel.biz.pivot.context;

import java.io.Serializable;
import java.util.Map;

/**
 * An immutable copy of the values that an {@link IContext} held for a thread, to be set again later, possibly on
 * another thread.
 */
public interface IContextSnapshot extends Serializable {

	/**
	 * @param <T> the type of the value
	 * @param contextInterface the interface under which the value was stored
	 * @return the value stored under that interface, <code>null</code> if none
	 */
	<T extends IContextValue> T get(Class<T> contextInterface);

	/**
	 * @return the values of the snapshot, by interface (unmodifiable)
	 */
	Map<Class<? extends IContextValue>, IContextValue> getContextValues();

}
