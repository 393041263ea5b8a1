package com.syvirel.biz.pivot.security;

import com.syvirel.biz.pivot.context.IContextValue;

/**
 * The store of the context values of the sessions: the values that the queries of a session run with, per cube.
 */
public interface IContextValueManager {

	/**
	 * Sets context values on a session for a cube. An {@link com.syvirel.biz.pivot.context.IMdxContext} is merged
	 * into the MDX context of the session (its entries are added to those the session already has); any other
	 * value replaces the value of the session for its {@link IContextValue#getContextInterface() interface}.
	 *
	 * @param sessionId the id of the session
	 * @param pivotId the id of the cube
	 * @param values the values to set
	 */
	void setSessionContextValues(String sessionId, String pivotId, IContextValue... values);

	/**
	 * @param <T> the type of the value
	 * @param sessionId the id of the session
	 * @param pivotId the id of the cube
	 * @param contextInterface the interface of the value
	 * @return the value of the session for the cube and that interface, <code>null</code> if none
	 */
	<T extends IContextValue> T getContextValue(String sessionId, String pivotId, Class<T> contextInterface);

	/**
	 * Removes an element (calculated member or named set) from the MDX context of the current session for a cube.
	 *
	 * @param pivotId the id of the cube
	 * @param elementName the unique name of the element
	 * @param type the type of the element: <code>member</code> or <code>set</code> (case ignored)
	 */
	void dropElement(String pivotId, String elementName, String type);

}
