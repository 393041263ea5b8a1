package com.syvirel.biz.pivot.definitions;

import java.util.Properties;

/**
 * The description of a drillthrough column computed from other columns.
 */
public interface ICalculatedDrillthroughColumnDescription extends IDescription {

	/**
	 * @return the key of the plugin value that computes the column
	 */
	String getPluginKey();

	/**
	 * @return the name of the column
	 */
	String getName();

	/**
	 * @return the columns the column is computed from, separated by commas
	 */
	String getUnderlyingFields();

	/**
	 * @return the properties given to the plugin value
	 */
	Properties getProperties();

}
