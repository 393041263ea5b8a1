package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;

import java.util.Properties;

/**
 * A drillthrough column computed by a plugin value from other columns.
 */
public class CalculatedDrillthroughColumnDescription implements ICalculatedDrillthroughColumnDescription {

	/**
	 * Needed because IDescription is Serializable. Changing it makes forms serialized earlier
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The key of the plugin value */
	protected final String pluginKey;

	/** The name of the column */
	protected final String name;

	/** The underlying columns, separated by commas */
	protected final String underlyingFields;

	/** The properties of the plugin value */
	protected final Properties properties;

	/**
	 * @param pluginKey the key of the plugin value that computes the column
	 * @param name the name of the column
	 * @param underlyingFields the columns the column is computed from, separated by commas
	 * @param properties the properties given to the plugin value, may be <code>null</code>
	 */
	public CalculatedDrillthroughColumnDescription(String pluginKey, String name, String underlyingFields, Properties properties) {
		this.pluginKey = pluginKey;
		this.name = name;
		this.underlyingFields = underlyingFields;
		// A null set of properties becomes an empty one. A given instance is kept, not copied.
		this.properties = null == properties ? new Properties() : properties;
	}

	@Override
	public String getPluginKey() {
		return pluginKey;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUnderlyingFields() {
		// Returned as given: not split or trimmed here.
		return underlyingFields;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return "CalculatedDrillthroughColumn " + name + " (" + pluginKey + " on " + underlyingFields + ")";
	}

}
