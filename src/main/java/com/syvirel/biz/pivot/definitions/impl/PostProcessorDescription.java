package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;

import java.util.Properties;

/**
 * A measure computed by a post processor plugin out of other aggregates.
 */
public class PostProcessorDescription implements IMeasureMemberDescription {

	private static final long serialVersionUID = 1L;

	/** The name of the measure */
	protected final String name;

	/** The key of the post processor plugin */
	protected final String pluginKey;

	/** The properties of the post processor */
	protected final Properties properties;

	/**
	 * @param name the name of the measure
	 * @param pluginKey the key of the post processor plugin
	 * @param properties the properties of the post processor, may be <code>null</code>
	 */
	public PostProcessorDescription(String name, String pluginKey, Properties properties) {
		this.name = name;
		this.pluginKey = pluginKey;
		// A null argument becomes an empty set of properties, so getProperties never returns null.
		// A given one is kept, not copied, so the caller's later changes show here.
		this.properties = null == properties ? new Properties() : properties;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return the key of the post processor plugin
	 */
	public String getPluginKey() {
		return pluginKey;
	}

	/**
	 * @return the properties of the post processor
	 */
	public Properties getProperties() {
		// This is the held object, so changing it changes this description.
		return properties;
	}

	@Override
	public String toString() {
		return "PostProcessor " + name + " (" + pluginKey + ", " + properties + ")";
	}

}
