/*
 * Implements Count with three overloads: a set used as a property, a set used as a function with
 * an optional ExcludeEmpty or IncludeEmpty keyword, and a tuple used as a property, which returns
 * its hierarchy count. At resolve time the ExcludeEmpty form is rewritten into Count over an
 * internal NonEmpty call, so evaluation only ever counts a plain set. Before the set argument is
 * planned or evaluated, the set definition clears the ordering, non-empty and distinct flags on
 * the context. It then takes the size directly from random-access sets, or walks other sets with a
 * counting procedure.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.CountProcedure;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.AFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionCall;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.func.base.impl.MatchResult;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class CountFunction extends AFunction {

	/**
	 * Generated UID.
	 */
	private static final long serialVersionUID = 5802785116308116451L;

	/**
	 * The order matters: resolve treats index 0 as ExcludeEmpty and index 1 as IncludeEmpty.
	 */
	protected static final IFunctionKeyword[] KEYWORDS = { CoreFunctionKeyword.EXCLUDEEMPTY, CoreFunctionKeyword.INCLUDEEMPTY };

	public CountFunction() {
		super("Count");

		// Register Property: Count(Set)
		registerDefinition(new SetCountFunctionDefinition(Syntax.Property));

		// Register Function: Count(Set, ([Include|Exclude]Empty)?)
		registerDefinition(new SetCountFunctionDefinition(Syntax.Function));

		// Register Property: Count(Tuple)
		registerDefinition(new TupleCountFunctionDefinition());
	}

	/**
	 * Definition of the function:
	 *
	 *  {@code Count(Tuple):Numeric}
	 */
	protected static class TupleCountFunctionDefinition extends AFixedFunctionDefinition {

		public TupleCountFunctionDefinition() {
			super("Count", FunctionCategory.Metadata, Syntax.Property, Type.NUMERIC, Type.TUPLE);
		}

		/**
		 * @param tuple
		 * @return 0 if the tuple is a NULL tuple, otherwise the number of hierarchies of the tuple
		 */
		protected Number tupleCount(ITuple tuple) {
			return tuple == null ? 0 : tuple.getHierarchyCount();
		}



		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			// Each tuple the argument may produce maps to its hierarchy count, and a null tuple
			// maps to 0. The HashSet collapses equal counts, so candidates with two, two and three
			// hierarchies plan to {2, 3}.
			Collection<ITuple> tuples = planner.planTuple(getFirstArg(call));

			HashSet<Number> results = new HashSet<Number>();
			for (ITuple t : tuples) {
				results.add(tupleCount(t));
			}

			return results;
		}

		@Override
		public Number evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			return tupleCount(evaluator.evaluateTuple(getFirstArg(call)));
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			return visitor.toValue(visitor.visitNthArg(call, 0));
		}

	}

	/**
	 * Definition of the function(s):
	 *
	 * {@code Count(Set):Numeric} (Syntax.PROPERTY)
	 *
	 * and
	 *
	 * {@code Count(Set, [Include|Exclude]Empty):Numeric} (Syntax.FUNCTION)
	 */
	protected static class SetCountFunctionDefinition extends AFunctionDefinition {

		public SetCountFunctionDefinition(Syntax syntax) {
			super("Count", FunctionCategory.Statistical, syntax, Type.NUMERIC);
		}

		@Override
		public String getParametersSignature() {
			// The property form has no parameters beyond its object. The function form shows the
			// set followed by the bracketed optional keyword choice.
			if (syntax == Syntax.Property) {
				return "(none)";
			} else {

				StringBuilder sb = new StringBuilder();
				sb.append(FunctionUtil.getSignatureName(Type.SET));
				sb.append("[, ").append(CoreFunctionKeyword.EXCLUDEEMPTY).append('|').append(CoreFunctionKeyword.INCLUDEEMPTY).append(']');
				return sb.toString();
			}
		}

		public String getObjectSignature() {
			// The function has a Syntax.FUNCTION, its signature is not defined for the object type
			return syntax == Syntax.Property ? FunctionUtil.getSignatureName(Type.SET) : null;
		}

		@Override
		public IMatchResult match(Type[] types) {
			// The property form accepts exactly one argument convertible to a set. The function
			// form accepts one or two arguments: a set plus an optional keyword. Conversion costs
			// are summed, so a set costing 0 and a keyword costing 1 match with cost 1. Any other
			// syntax never matches.
			if (syntax == Syntax.Property) {
				// Construction
				if (types.length != 1) {
					return MatchResult.FAILED_MATCH;
				}

				// Argument cast evaluation.
				int conv = FunctionUtil.conversionCost(types[0], Type.SET);
				if (conv < 0) {
					return MatchResult.FAILED_MATCH;
				}
				// Match!
				return new MatchResult(new Type[] { Type.SET }, conv);
			} else if (syntax == Syntax.Function) {
				// Construction
				if (types.length < 1 || types.length > 2) {
					return MatchResult.FAILED_MATCH;
				}

				// First argument
				int conv = FunctionUtil.conversionCost(types[0], Type.SET);
				if (conv < 0) {
					return MatchResult.FAILED_MATCH;
				}

				// Optional keyword
				if (types.length == 2) {
					int conv2 = FunctionUtil.conversionCost(types[1], Type.KEYWORD);
					if (conv2 < 0) {
						return MatchResult.FAILED_MATCH;
					}
					// Match!
					return new MatchResult(new Type[] { Type.SET, Type.KEYWORD }, conv + conv2);

				} else {
					// Match!
					return new MatchResult(new Type[] { Type.SET }, conv);
				}
			} else {
				return MatchResult.FAILED_MATCH;
			}
		}

		/**
		 * Both plan and evaluate call this before touching the set argument, so the set is planned
		 * and produced under these flags.
		 */
		void setExecutionFlags(IExecutionContext context) {
			// Disable ordering of the set
			context.set(ExecutionFlag.ORDERED, false);

            // Disable non-empty filtering
            context.set(ExecutionFlag.NON_EMPTY, false);

            // Disable path distinction
            context.set(ExecutionFlag.DISTINCT, false);
		}



		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			// Only the two-argument function form carries a keyword; every other call resolves
			// normally.
			if(this.syntax!=Syntax.Function || arguments.size()!=2)
				return super.resolve(arguments, resolver);

			switch (FunctionUtil.whichKeyword(arguments.get(1), KEYWORDS, "Count")) {
			case 0:{
				// For ExcludeEmpty, the set is wrapped in a NonEmpty call resolved through the
				// same resolver, and the keyword is dropped. The resulting call has a single
				// argument. A null result means NonEmpty could not be resolved.
				IExpression nonEmptySet = resolver.resolve( new UnresolvedFunctionCall("NonEmpty", Collections.singletonList(arguments.get(0)), Syntax.Function) );
				if(null==nonEmptySet)
					throw new MdxException("Cannot produce internal non empty call for count function");
				return new FunctionCall(this, Collections.singletonList( nonEmptySet ));
			}
			// IncludeEmpty keeps both arguments. Evaluation reads only the first argument, so the
			// keyword has no further effect.
			case 1: return super.resolve(arguments, resolver);
			default:
				throw new IllegalArgumentException();
			}

		}

		@Override
		public Collection<Number> plan(IFunctionCall call, IExpressionPlanner executor) throws MdxException {
			setExecutionFlags((IExecutionContext) executor.getContext());
			executor.planSet(getFirstArg(call));
			// The count is unknown while planning, so a single null stands for the result once the
			// set has been planned.
			return Collections.<Number> singleton(null);
		}

		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			setExecutionFlags((IExecutionContext) evaluator.getContext());

			ISet set = evaluator.evaluateSet(getFirstArg(call));
			// Random-access sets report their size directly. Any other set is walked once with a
			// counting procedure.
			if (set instanceof IRandomAccessSet) {
				IRandomAccessSet fastSet = (IRandomAccessSet)set;
				return fastSet.size();
			}

			CountProcedure<ITuple> proc = new CountProcedure<ITuple>();
			set.forEachTuple(proc, false);

			return proc.getCount();
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// The count depends only on the set argument, turned into a value dependency.
			return visitor.toValue(visitor.visitNthArg(call, 0));
		}

	}
}
