/*
 * Exposes one standard member property, looked up by name, as an MDX function taking a single
 * member, optionally registered under extra aliases. The value is produced along three paths.
 * `resolve` folds a known member expression into a constant literal through `createLiteral`.
 * `plan` collects the property value of each member the planner yields. `evaluate` reads the
 * property of the member evaluated in the current context. The result depends only on the member
 * argument.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.IUnknownMemberExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generic adapter which maps one function per standard MDX property defined in {@link IMdxMemberProperty}
 */
public abstract class AMdxMemberPropertyFunctionAdapter<T> extends AFixedFunction {
	private static final long serialVersionUID = 1L;

	protected final IMdxMemberProperty memberProperty;
	
	/**
	 * A null `aliases` array is tolerated and simply registers no alias.
	 */
	public AMdxMemberPropertyFunctionAdapter(Type resultType, String propertyName, String functionName, String... aliases) {
		super(functionName, FunctionCategory.Metadata, Syntax.Property, resultType, Type.MEMBER);
		
		// An unknown property name fails at construction, so a misconfigured function never
		// reaches query time.
		memberProperty = MdxMemberProperties.getProperty(propertyName);
		if(memberProperty == null) {
			throw new IllegalArgumentException("Unknown member property: "+propertyName);
		}
		
		if(aliases != null)
		for(int i = 0; i <aliases.length;i++) {
			addAlias(aliases[i]);
		}
	}
	
	protected T evaluateMember(IMdxFixedMember member) throws MdxException {
		// The cast to `T` is unchecked and erased, so a property value whose type does not match
		// `T` is not caught here. Any mismatch surfaces later, where the value is used as `T`.
		T value = (T) memberProperty.getValue(member);
		return value;
	}
	
	/**
	 * Returning null declines constant folding, and `resolve` then falls back to the default
	 * resolution.
	 */
	protected abstract ILiteral<T> createLiteral(IMdxFixedMember member) throws MdxException;

	@SuppressWarnings("rawtypes")
	@Override
	public Collection<? extends T> plan(IFunctionCall call, IExpressionPlanner planner)throws MdxException {
		((IPlanContext)planner.getContext()).set(ResultFlag.EXACT_MATCH, true);
		// The set is created lazily. If the planner yields no members, the loop never runs and
		// null is returned rather than an empty set.
		Set<T> results = null;
		final Collection<IMdxMember> members = planner.planMember(getFirstArg(call));
		for(IMdxMember member:members) {
			// A null or range member has no single property value, so the whole plan collapses to
			// the null singleton and any values gathered so far are dropped.
			if((null == member) || member.isRange()){
				return FunctionUtil.getNullSingletonCollection();
			}
			else {
				if(null == results) {
					// Values are kept in a set, so two members with equal property values
					// contribute one entry.
					results = new HashSet<T>(members.size());
				}
				results.add(evaluateMember((IMdxFixedMember) member));
			}
		}
		
		return results;
	}
	
	@Override
	public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		final IMdxFixedMember member = evaluator.evaluateMember(getFirstArg(call));
		// Evaluation reads the property directly from the member the current context resolves to.
		return evaluateMember(member);
	}
	
	@Override
	public IExpression resolve(List<IExpression> arguments,IExpressionResolver resolver) throws MdxException {
		IExpression arg = arguments.get(0);
		// Only members already known at resolve time are folded; unknown member expressions go
		// through normal resolution.
		if((arg instanceof IMemberExpression) && !(arg instanceof IUnknownMemberExpression)) {
			IMdxFixedMember member = (IMdxFixedMember) ((IMemberExpression)arg).getOlapElement();
			ILiteral<T> literal = createLiteral(member);
			if(null != literal) {
				return literal;
			}
		}
		// Folding is skipped either because the argument is not a known member or because
		// `createLiteral` returned null.
		return super.resolve(arguments, resolver);
	}
	
	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		return visitor.toValue(visitor.visitNthArg(call,0));
	}
}
