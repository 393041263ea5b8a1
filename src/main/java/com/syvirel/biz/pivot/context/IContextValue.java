package com.syvirel.biz.pivot.context;

import java.io.Serializable;

/**
 * A value held by an {@link IContext}, such as a sub cube, a branch or the MDX context. A context holds at most one
 * value per context interface.
 */
public interface IContextValue extends Serializable, Cloneable {

	/**
	 * @return the interface under which this value is stored in a context
	 */
	Class<? extends IContextValue> getContextInterface();

	/**
	 * @return a copy of this value
	 */
	IContextValue clone();

}
