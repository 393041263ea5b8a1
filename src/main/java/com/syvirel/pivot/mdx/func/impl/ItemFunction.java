/*
 * Provides the Item function in two overloads on one function name. One takes a set and a numeric
 * index and returns a tuple; the other takes a tuple and an index and returns a member. Each
 * definition plans the possible results, evaluates a concrete call, and declares its dependency as
 * a side evaluation of both arguments. The tuple overload counts positions over an ordered
 * evaluation that keeps empty tuples and answers null when out of range. The member overload
 * throws on an out-of-range index instead.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of the <code>Item</code> MDX function, in its
 * tuple and member versions.
 */
public class ItemFunction extends AFunction {

	private static final long serialVersionUID = -5749975711323144391L;

	/**
	 * Constructor.
	 */
	public ItemFunction() {
		super("Item");
		// The tuple overload is registered before the member overload.
		registerDefinition(new ItemTupleFunctionDefinition());
		registerDefinition(new ItemMemberFunctionDefinition());
	}

	/**
	 * Alternative implementation of the <code>Item</code> MDX function.
	 * Returns a member of a tuple.
	 */
	protected static class ItemMemberFunctionDefinition extends AFixedFunctionDefinition {

		/**
		 * Constructor.
		 */
		public ItemMemberFunctionDefinition() {
            // Method syntax, member result, arguments tuple then numeric.
            super("Item", FunctionCategory.Other, Syntax.Method, Type.MEMBER, Type.TUPLE, Type.NUMERIC);
		}

		/**
		 * Returns the item of the tuple at the given index, or null if the tuple or the index is null.
		 * 
		 * @param tuple
		 * @param nb
		 * @return
		 * @throws MdxException if the index is out of the tuple's bounds
		 */
		public IMdxMember item(ITuple tuple, Number nb) throws MdxException {
			if (null == tuple || null == nb) {
				return null;
			}

			// Truncates fractional values, so 1.7 selects position 1.
			int iNb = nb.intValue();

			// For a tuple spanning 3 hierarchies, indexes 0 to 2 are accepted and 3 throws.
			if (iNb < 0 || iNb >= tuple.getHierarchyCount()) {
				throw new MdxException("Invalid value for item index " + iNb + " should be >= 0 and < " + tuple.getHierarchyCount());
			}

			return tuple.getMember(iNb);
		}

		@Override
		public Collection<IMdxMember> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			// Numeric candidates are planned once and reused for every candidate tuple.
			Collection<Number> nbs = planner.planNumeric(getSecondArg(call));

			Set<IMdxMember> results = new HashSet<IMdxMember>();

			// Every tuple is combined with every index candidate, and duplicate members collapse
			// in the hash set.
			for (ITuple tuple : planner.planTuple(getFirstArg(call))) {
				for (Number nb : nbs) {
					if (nb == null) {
						// In this case, the raw tuple could return any of its
						// members
						for (int i = 0; i < tuple.getHierarchyCount(); i++) {
							results.add(tuple.getMember(i));
						}
					} else if (FunctionUtil.isInt(nb)) {
						// Only integral indexes reach item, which can still throw when the index
						// is outside the tuple.
						results.add(item(tuple, nb));
					} else {
						// Non-integer index
						throw new MdxException("Ambiguity leads to invalid case");
					}
				}
			}

			return results;
		}

		@Override
		public IMdxMember evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			// Null tuple or index comes back as null through item.
			return item(evaluator.evaluateTuple(getFirstArg(call)), evaluator.evaluateNumeric(getSecondArg(call)));
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			return (R) visitor.sideEval(visitor.visitNthArg(call, 0), visitor.visitNthArg(call, 1));
		}

	}

	/**
	 * Default implementation of <code>Item</code>.
	 */
	protected static class ItemTupleFunctionDefinition extends AFixedFunctionDefinition {

		/**
		 * Constructor.
		 */
		public ItemTupleFunctionDefinition() {
			// Method syntax, tuple result, arguments set then numeric.
			super("Item", FunctionCategory.Other, Syntax.Method, Type.TUPLE, Type.SET, Type.NUMERIC);
		}

		@Override
		public Collection<ITuple> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			// We plan the required values. Here, we consider that no member can
			// be accessed via the Item function on tuples, we will always have
			// a partial aggregation.
			planner.planNumeric(getSecondArg(call));

			Collection<ISet> sets = planner.planSet(getFirstArg(call));

			// Every tuple of every candidate set is a possible answer, so the plan is a superset.
			Set<ITuple> results = new HashSet<ITuple>();
			for (ISet set : sets) {
				Sets.fill(results, set, false);
			}

			((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
			// The flag is cleared because the returned tuples over-approximate the real single
			// result.
			return results;
		}

		@Override
		public ITuple evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			((IEvaluationContext) evaluator.getContext()).set(ExecutionFlag.NON_EMPTY, false);
			((IEvaluationContext) evaluator.getContext()).set(ExecutionFlag.ORDERED, true);

			// Evaluated after the flags are set, so positions are counted over an ordered set that
			// still includes empty tuples.
			ISet set = evaluator.evaluateSet(getFirstArg(call));

			Number nIndex = evaluator.evaluateNumeric(getSecondArg(call));
			if (nIndex == null) {
				return null;
			}

			// Fractional indexes are truncated, for example 2.9 becomes 2.
			Integer index = nIndex.intValue();
			// A negative index yields null here, unlike the member overload, which throws.
			if (index < 0) {
				return null;
			} else if (set instanceof IRandomAccessSet) {
				IRandomAccessSet rSet = (IRandomAccessSet) set;

				int size = rSet.size();
				// For a 3-tuple random-access set, index 3 or more yields null.
				if (index >= size) {
					return null;
				} else {
					return rSet.getTuple(index);
				}
			} else {
				// A one-element array lets the anonymous procedure hand its match back to this
				// method.
				final ITuple[] result = new ITuple[1];
				set.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
					int i = 0;
					@Override
					public boolean execute(ITuple element) {
						// Returns false on the match and true otherwise to keep walking.
						if (i == index) {
							result[0] = element;
							return false;
						}
						i++;
						return true;
					}

				}, true);
				// Remains null when the set has fewer than index + 1 tuples.
				return result[0];
			}
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			return (R) visitor.sideEval(visitor.visitNthArg(call, 0), visitor.visitNthArg(call, 1));
		}

	}

}
