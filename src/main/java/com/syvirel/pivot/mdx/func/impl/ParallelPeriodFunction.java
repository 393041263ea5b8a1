/*
 * Implements ParallelPeriod only by rewriting. resolve fills in missing arguments and replaces the
 * call with Cousin(member, Lag(Ancestor(member, level), index)), which the resolver then handles
 * as a whole. Because the resolved expression is that rewrite, this definition's own plan,
 * evaluate and computeDependency only throw. With no arguments, the first time dimension supplies
 * the member and level, and the index defaults to one.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.AOptionalArgumentsInSerieFunctionDefinition;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.AOlapElementExpression;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;
import com.syvirel.pivot.mdx.statement.impl.Identifier;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * {@link IFunction} implementation for ParallelPeriod.
 */
public class ParallelPeriodFunction extends AFunction {

	private static final long serialVersionUID = -7120610925653232973L;

	/** Constructor a ParallelPeriodFunction. */
	public ParallelPeriodFunction() {
		super("ParallelPeriod");
		registerDefinition(new ParallelPeriodFunctionDefinition());
	}
	
	/**
	 * {@link IFunctionDefinition} implementation for ParallelPeriod function.
	 */
	protected static class ParallelPeriodFunctionDefinition extends AOptionalArgumentsInSerieFunctionDefinition {
	
		/** Constructor for ParallelPeriod. */
		public ParallelPeriodFunctionDefinition() {
			// Returns a member from a level, a numeric index and a member, in that order.
			super("ParallelPeriod", FunctionCategory.Navigation, Syntax.Function, Type.MEMBER, 0, Type.LEVEL, Type.NUMERIC, Type.MEMBER);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments,
				IExpressionResolver resolver)
				throws MdxException {
			// The rewritten expression is resolved as a whole
			return resolver.resolve(rewrite(resolver.getContext().getCube(), arguments));
		}

		/** Rewrite as Cousin(mem,Lag(Ancestor(mem,lev),ind)) */
		protected IExpression rewrite(IMdxCube cube, List<IExpression> arguments) throws MdxException {
			// Yields a three-element list ordered level, index, member, or throws.
			final List<IExpression> resolvedArgs = getDefaultArguments(cube, arguments);
			final IExpression level = resolvedArgs.get(0);
			final IExpression index = resolvedArgs.get(1);
			final IExpression member = resolvedArgs.get(2);
			// Example: level L, index 2 and member M give Cousin(M, Lag(Ancestor(M, L), 2)); Lag
			// is built with method syntax and the other calls with function syntax.
			return new UnresolvedFunctionCall("Cousin", 
					Arrays.asList(member,
							new UnresolvedFunctionCall("Lag", Arrays.asList(new UnresolvedFunctionCall("Ancestor", Arrays.asList(member, level), Syntax.Function), index), Syntax.Method)), Syntax.Function);
		}
		
		
		protected List<IExpression> getDefaultArguments(IMdxCube cube, List<IExpression> arguments) throws MdxException {
			final int argc = arguments.size();
			IExpression level;
			IExpression index;
			IExpression member;
			
			// With three arguments, all are used as given.
			if (argc == 3) {
				level = arguments.get(0);
				index = arguments.get(1);
				member = arguments.get(2);
			} else if (argc > 0) {
				level = arguments.get(0);
				index = argc == 2 ? arguments.get(1) : Literal.createNumeric(Integer.valueOf(1));
				member = new UnresolvedFunctionCall("CurrentMember", Collections.singletonList(new UnresolvedFunctionCall("Hierarchy", Collections.singletonList(level), Syntax.Property)), Syntax.Property);
			} else if (argc == 0) {
				// Level is the level of the parent of the current member in the time dimension
				final IMdxDimension timeDim = MdxUtil.getFirstTimeDimension(cube);
				// Without a time dimension there is nothing to default to, so the call fails with
				// an MdxException.
				if (timeDim == null) {
					throw new MdxException(new IllegalStateException("A time dimension needs to be defined to "
							+ "be able to use ParallelPeriod without arguments."));
				}
				final IMdxHierarchy timeHier = timeDim.getDefaultHierarchy();
				// The hierarchy expression names the dimension and hierarchy with quoted
				// identifiers and is bound directly to the default hierarchy object.
				final IExpression hierExpr = new AOlapElementExpression.HierarchyExpression(
						new CompoundIdentifier(
								Arrays.asList(new Identifier(timeDim.getName(), IIdentifier.Quoting.QUOTED),
										new Identifier(timeHier.getName(), IIdentifier.Quoting.QUOTED))),
						timeHier);
				member = new UnresolvedFunctionCall("CurrentMember", Collections.singletonList(hierExpr), Syntax.Property);
				index = Literal.createNumeric(1);
				// The level is built as CurrentMember.Parent.Level, so the lag of 1 moves the
				// parent back one member on its own level, and the result is the current member's
				// counterpart under that earlier member.
				level = new UnresolvedFunctionCall("Level", Collections.singletonList(
						new UnresolvedFunctionCall("Parent", Collections.singletonList(member), Syntax.Property)),
						Syntax.Property);
			} else {
				throw new MdxException(new IllegalStateException("ParallelPeriod has maximum three arguments, was " + argc));
			}
			return Arrays.asList(level,index,member);
		}

		/**
		 * Fails
		 */
		@Override
		public Collection<?> plan(IFunctionCall call,
				IExpressionPlanner planner) throws MdxException {
			// Calls are replaced by their rewrite in resolve, so reaching plan is treated as an
			// error, reported with the call's text.
			throw new IllegalStateException(call.toString());
		}

		/**
		 * Fails
		 */
		@Override
		public Object evaluate(IFunctionCall call,
				IExpressionEvaluator evaluator) throws MdxException {
			// Evaluation is likewise never meant to reach this definition; it throws with the
			// call's text.
			throw new IllegalStateException(call.toString());
		}
		
		/**
		 * Fails
		 */
		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// Dependencies are computed on the rewritten expression, so this throws too.
			throw new IllegalStateException(call.toString());
		}
	}

}
