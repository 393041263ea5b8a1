package com.syvirel.pivot.mdx;

/**
 * A component registered in the plan context by a function while a query is planned. A
 * continuous query builds the registration decorator named by each addon.
 */
public interface IMdxAddon {

	/**
	 * @return the plugin key of the registration decorator this addon needs, <code>null</code> if none
	 */
	String getDecoratorPluginKey();

}
