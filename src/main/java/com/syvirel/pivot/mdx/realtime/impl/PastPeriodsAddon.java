package com.syvirel.pivot.mdx.realtime.impl;

import com.syvirel.pivot.mdx.IMdxAddon;

/**
 * Provides {@link PastMdxContinuousDecorator} as a decorator
 */
public class PastPeriodsAddon implements IMdxAddon {

	@Override
	public String getDecoratorPluginKey() {
		// The decorator is registered under this key.
		return PastMdxContinuousDecorator.PLUGIN_KEY;
	}
}
