package com.syvirel.biz.pivot.context;

/**
 * The context of the current thread: one value per context interface, each thread seeing its own values. A
 * contextual task takes a snapshot of the submitter's values and sets it on the worker thread that runs it.
 */
public interface IContext {

	/**
	 * @param <T> the type of the value
	 * @param contextInterface the interface of the value
	 * @return the value of the current thread for that interface, <code>null</code> if none
	 */
	<T extends IContextValue> T get(Class<T> contextInterface);

	/**
	 * Sets the value of the current thread for an interface.
	 *
	 * @param <T> the type of the value
	 * @param contextInterface the interface of the value
	 * @param value the new value, <code>null</code> to remove the current one
	 */
	<T extends IContextValue> void set(Class<T> contextInterface, T value);

	/**
	 * Removes all the values of the current thread.
	 */
	void clear();

	/**
	 * @return a snapshot of all the values of the current thread
	 */
	IContextSnapshot getAllUser();

	/**
	 * Sets all the values of a snapshot on the current thread (the other values are kept).
	 *
	 * @param snapshot the values to set
	 */
	void setAll(IContextSnapshot snapshot);

}
