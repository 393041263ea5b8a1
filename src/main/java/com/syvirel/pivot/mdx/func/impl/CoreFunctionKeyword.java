package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.types.IPlugin;
import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.Type;

/**
 * Core MDX Keywords main elements.
 *
 */
public enum CoreFunctionKeyword implements IFunctionKeyword {
	/**
	 * ALL function keyword.
	 */
	ALL,
	/**
	 * ASC sort order
	 */
	ASC,

	/**
	 * DESC sort order.
	 */
	DESC,

	/**
	 * Basc sort order.
	 */
	BASC,

	/**
	 * BDESC sort order.
	 */
	BDESC,

	/**
	 * POST position.
	 */
	POST,

	/**
	 * AFTER position.
	 */
	AFTER,

	/**
	 * BEFORE position.
	 */
	BEFORE,

	/**
	 * BEFORE_AND_AFTER keyword.
	 */
	BEFORE_AND_AFTER,
	
	/**
	 * LEAVES keyword.
	 */
	LEAVES,

	/**
	 * SELF position.
	 */
	SELF,

	/**
	 * SELF_AND_AFTER keyword.
	 */
	SELF_AND_AFTER,

	/**
	 * SELF_AND_BEFORE keyword.
	 */
	SELF_AND_BEFORE,

	/**
	 * SELF_BEFORE_AFTER keyword.
	 */
	SELF_BEFORE_AFTER,

	/**
	 * EXCLUDEEMPTY INCLUDING.
	 */
	EXCLUDEEMPTY,

	/**
	 * INCLUDEEMPTY INCLUDING.
	 */
	INCLUDEEMPTY,

	/**
	 * RECURSIVE keyword
	 */
	RECURSIVE,

	/**
	 * INCLUDE_CALC_MEMBERS keyword
	 */
	INCLUDE_CALC_MEMBERS,

	/**
	 * CONSTRAINED KEYWORD
	 */
	CONSTRAINED,

	/**
	 * Typed keyword
	 */
	TYPED;

	/**
	 * Each constant is a single instance, so a plugin set here is seen by every user of that
	 * constant.
	 */
	protected IPlugin<?> plugin;

	@Override
	public com.syvirel.pivot.mdx.statement.Type getType() {
		return Type.KEYWORD;
	}

	@Override
	public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
		// The visitor result is cast to R unchecked.
		return (R) visitor.visit(this);
	}

	public String description() {
		return this.name();
	}

	@Override
	public Object key() {
		// The key, keyword and MDX text are all the constant's name, so renaming a constant
		// changes the keyword parsed and written.
		return this.name();
	}

	public IPlugin<?> getPlugin() {
		return plugin;
	}

	public void setPlugin(IPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public String getKeyword() {
		return this.name();
	}

	@Override
	public String toMdx() {
		return this.name();
	}

	@Override
	public String toString() {
		// toString gives the MDX text.
		return toMdx();
	}
}
