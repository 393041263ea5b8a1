package com.syvirel.pivot.mdx.impl;

import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IContextBase;
import com.syvirel.pivot.mdx.IMdxAddon;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.utils.impl.IdentifierDictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation of an execution context that is used when creating the plan.
 *
 */
public class PlanContext extends ARootExecutionContext implements IPlanContext {

	/**
	 * The set of unresolved identifiers gathered while decomposing a filter.
	 */
	protected IdentifierDictionary unresolved = null;

	/**
	 * Keyed by reference identity, so two equal but distinct expression objects get separate cache
	 * entries.
	 */
	protected Map<IExpression, CachedPlan> planCache = new IdentityHashMap<IExpression, CachedPlan>();
	/** The "per measure" cell properties */
	protected final IMdxCellProperty[] cellProperties;

	protected final Map<String, IMdxAddon> addons = new HashMap<String, IMdxAddon>();

	/**
	 * Creates a plan context
	 */
	public PlanContext(IContextBase otherContext, IMdxCellProperty[] cellProperties) {
		super(otherContext);
		this.cellProperties = cellProperties;
	}

	@Override
	public void registerUnresolvedIdentifier(ICompoundIdentifier unresolvedId) {
		if (null == unresolved) {
			// Created on the first unresolved identifier, so it stays null when none is ever
			// registered.
			unresolved = new IdentifierDictionary(4);
		}
		unresolved.map(unresolvedId);
	}

	@Override
	public void cachePlan(final IExpression exp, final ISet set, final boolean isExactMatch) {
		// Only the first plan for an expression is stored. A later call with the same flag keeps
		// the stored set, and a call with a different exact-match flag throws.
		if (!planCache.containsKey(exp)) {
			planCache.put(exp, new CachedPlan(set, isExactMatch));
		} else {
			final CachedPlan storedCPlan = planCache.get(exp);
			if (storedCPlan.isExactMatch != isExactMatch) {
				throw new MdxRuntimeException(
						MessageUtil.formMessage("activepivot-mdx", "ERR_EXACT_MATCH_FLAG_CHANGE", exp.toString(),
								storedCPlan.isExactMatch, isExactMatch));
			}
		}
	}

	public static class CachedPlan {
		protected final ISet set;
		protected final boolean isExactMatch;

		public CachedPlan(final ISet set, final boolean isExactMatch) {
			super();
			this.set = set;
			this.isExactMatch = isExactMatch;
		}

		public ISet getSet() {
			return set;
		}

		public boolean isExactMatch() {
			return isExactMatch;
		}
	}

	@Override
	public IMdxCellProperty[] getCellProperties() {
		return cellProperties;
	}
	
	@Override
	public void clearOptimizationExecutionFlags() {
		set(ExecutionFlag.DISTINCT, false);
		set(ExecutionFlag.NON_EMPTY, false);
		set(ExecutionFlag.ORDERED, true);
	}

	@Override
	public ISet getPlan(final IExpression expression, final boolean exactMatch) {
		// Retrieve cached plan for the given expression
		final CachedPlan plan = planCache.get(expression);
		// Return the given plan only if the plan was found in the cache (not null)
		// and that it is the result of an exact match (if exactMatch is true)
		if (null != plan && (!exactMatch || plan.isExactMatch())) {
			return plan.getSet();
		}
		// Else return that no plan is available
		return null;
	}

	/**
	 * Assumes the current pool state is an ExecContextState; any other state type fails the cast.
	 */
	@Override
	public void incrementCallStackDepth() {
		((ExecContextState) getContextPool().current()).incrementCallStackDepth();
	}

	@Override
	public void decrementCallStackDepth() {
		((ExecContextState) getContextPool().current()).decrementCallStackDepth();
	}

	@Override
	public String toString() {
		return "PlanContext " + currentTupleContext();
	}

	@Override
	public void registerAddon(final String key, final IMdxAddon addon) {
		// Registering an existing key replaces the earlier addon.
		addons.put(key, addon);
	}

	@Override
	public <T extends IMdxAddon> T getAddon(final String key, final Class<T> clazz) {
		// A missing key yields null. An addon registered under the key but not of the requested
		// type raises ClassCastException.
		return clazz.cast(addons.get(key));
	}

	@Override
	public List<IMdxAddon> getAddons() {
		// Returns a copy, so changes to the list do not alter the registered addons.
		return new ArrayList<>(addons.values());
	}
}
