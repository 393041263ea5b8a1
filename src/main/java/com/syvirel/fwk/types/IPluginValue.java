package com.syvirel.fwk.types;

import java.io.Serializable;

/**
 * A value registered in an {@link IPlugin}, under its {@link #key() key}.
 */
public interface IPluginValue extends Serializable {

	/**
	 * @return the key under which this value is registered in its plugin
	 */
	Object key();
}
