package com.syvirel.pivot.mdx.statement.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.meta.IMdxNamedSet;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;

/**
 * The standard implementation of {@link INamedSetReference}: a use of a named set in a statement.
 */
public class NamedSetReference extends AExpression implements INamedSetReference {

	/** The referenced named set */
	protected final IMdxNamedSet namedSet;

	/** Sets planned for the named set */
	protected Collection<ISet> plannedSet;

	/** Whether the planned sets are exactly the named set */
	protected boolean exactMatch;

	/** Last result of {@link #nonOptimizedEvaluate(IExpressionEvaluator, boolean)} */
	protected ISet evaluatedSet;

	/**
	 * Constructor.
	 * @param namedSet the referenced named set
	 */
	public NamedSetReference(IMdxNamedSet namedSet) {
		this.namedSet = namedSet;
	}

	@Override
	public IMdxNamedSet getNamedSet() {
		return namedSet;
	}

	@Override
	public String getName() {
		return namedSet.getName();
	}

	@Override
	public void plan(IExpressionPlanner planner) throws MdxException {
		// The EXACT_MATCH flag is read after planNamedSet, so it reflects the context that call
		// leaves behind.
		this.plannedSet = planner.planNamedSet(this);
		this.exactMatch = planner.getContext().has(ResultFlag.EXACT_MATCH);
	}

	@Override
	public Collection<ISet> getPlannedSet() {
		return plannedSet;
	}

	@Override
	public boolean isExactMatch() {
		return exactMatch;
	}

	@Override
	public ISet nonOptimizedEvaluate(IExpressionEvaluator evaluator, boolean reevaluate) throws MdxException {
		// The evaluated set is cached for later calls unless reevaluate is true. A null result is
		// never cached, so it is evaluated again on every call.
		if (null == evaluatedSet || reevaluate) {
			evaluatedSet = evaluator.evaluateSet(namedSet.getExpression());
		}
		return evaluatedSet;
	}

	@Override
	public Type getType() {
		return Type.SET;
	}

	@Override
	public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
		return visitor.visit(this);
	}

	@Override
	public String toMdx() {
		// Written as the quoted name of the set, not its expression, so the MDX still refers to
		// the named set.
		return MdxNamingUtil.quote(getName());
	}

}
