/*
 * Implements the MDX Dimension property, which maps a member or a level to the hierarchy that
 * holds it. Two definitions are registered under the same name, one per argument type. When the
 * argument is already a member or level expression, each definition folds the call at resolve time
 * into a hierarchy expression named by one quoted identifier; otherwise it uses the default
 * resolution. Planning collects the hierarchies of every planned argument, and evaluation reads
 * the hierarchy of the evaluated argument. Only the member form passes planned and evaluated
 * members to FunctionUtil.checkNotNull.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.AOlapElementExpression;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;
import com.syvirel.pivot.mdx.statement.impl.Identifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Returns the hierarchy that contains a specified member or level.
 *
 *
 */
public class DimensionFunction extends AFunction {

	private static final long serialVersionUID = 1724854399428838048L;

	public DimensionFunction() {
		super("Dimension");
		// The two definitions share the name "Dimension" and differ only by their argument type,
		// LEVEL or MEMBER.
		registerDefinition(new LevelDimensionFunctionDefinition());
		registerDefinition(new MemberDimensionFunctionDefinition());
	}

	protected static class MemberDimensionFunctionDefinition extends AFixedFunctionDefinition {

		public MemberDimensionFunctionDefinition() {
			// Property syntax, HIERARCHY result, one MEMBER argument.
			super("Dimension", FunctionCategory.Metadata, Syntax.Property, Type.HIERARCHY, Type.MEMBER);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			IExpression first = arguments.get(0);
			// A member expression already carries its element, so the hierarchy is known now and
			// the call is replaced by a constant hierarchy expression; the cast requires that
			// element to be an IMdxFixedMember.
			if (first instanceof IMemberExpression) {
				IMemberExpression<?> memExpression = (IMemberExpression<?>) first;
				IMdxHierarchy mdxHierarchy = ((IMdxFixedMember) memExpression.getOlapElement()).getHierarchy();
				return new AOlapElementExpression.HierarchyExpression(new CompoundIdentifier(Arrays.<IIdentifier>asList(new Identifier(mdxHierarchy.getName(), IIdentifier.Quoting.QUOTED))), mdxHierarchy);
			}
			return super.resolve(arguments, resolver);
		}

		@Override
		public Collection<IMdxHierarchy> plan(IFunctionCall call, IExpressionPlanner planner)
				throws MdxException {
			// A set merges duplicates, so several planned members of the same hierarchy yield one
			// entry.
			Set<IMdxHierarchy> results = new HashSet<IMdxHierarchy>();
			// Plan type
			for(IMdxMember mem : planner.planMember(getFirstArg(call))) {
				FunctionUtil.checkNotNull(mem, call, 0);
				results.add(mem.getHierarchy());
			}
			return results;
		}

		@Override
		public IMdxHierarchy evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			// Evaluate member
			final IMdxMember member = evaluator.evaluateMember(getFirstArg(call));
			FunctionUtil.checkNotNull(member, call, 0);
			return member.getHierarchy();
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
				IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// Takes the dependencies of the member argument and marks the result as not usable as
			// a value.
			return visitor.cannotBeEvaluatedAsValue(visitor.visitNthArg(call, 0));
		}
	}

	protected static class LevelDimensionFunctionDefinition extends AFixedFunctionDefinition {

		public LevelDimensionFunctionDefinition() {
			super("Dimension", FunctionCategory.Metadata, Syntax.Property, Type.HIERARCHY, Type.LEVEL);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			IExpression first = arguments.get(0);
			// Same folding as the member form, but the element is read as an IMdxLevel.
			if (first instanceof ILevelExpression) {
				ILevelExpression<?> lvlExpression = (ILevelExpression<?>) first;
				IMdxHierarchy mdxHierarchy = ((IMdxLevel)lvlExpression.getOlapElement()).getHierarchy();
				return new AOlapElementExpression.HierarchyExpression(new CompoundIdentifier(Arrays.<IIdentifier>asList(new Identifier(mdxHierarchy.getName(), IIdentifier.Quoting.QUOTED))), mdxHierarchy);
			}
			return super.resolve(arguments, resolver);
		}

		@Override
		public Collection<IMdxHierarchy> plan(IFunctionCall call, IExpressionPlanner planner)
				throws MdxException {
				Set<IMdxHierarchy> results = new HashSet<IMdxHierarchy>();
	
				// Plan type
				for(IMdxLevel level : planner.planLevel(getFirstArg(call))) {
					// No null check is made here, unlike the member form.
					results.add(level.getHierarchy());
				}
				
				return results;
		}

		@Override
		public IMdxHierarchy evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			// Evaluate level and get hierarchy
			return evaluator.evaluateLevel(getFirstArg(call)).getHierarchy();
		}
		
		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
				IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// The dependency is exactly that of the level argument, without the not-as-value
			// marking of the member form.
			return visitor.visitNthArg(call, 0);
		}

	}
}
