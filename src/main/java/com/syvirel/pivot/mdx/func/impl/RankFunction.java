package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.IncompatiblePathsException;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class RankFunction extends AFunction {

	private static final long serialVersionUID = 1296192323941559137L;

	protected static class RankFunctionDefinition extends ASingleOptionalArgFunctionDefinition {

		/**
		 * Ranks start at 1, so 0 means the tuple is absent or cannot be ranked.
		 */
		protected static final int NOT_FOUND_RANK = 0;

		public RankFunctionDefinition() {
			super("Rank", FunctionCategory.Statistical, Syntax.Function, Type.NUMERIC, Type.TUPLE, Type.SET, Type.NUMERIC);
		}

		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			// The tuple is only planned here; its planned value is not used.
			planner.planTuple(getFirstArg(call));

			Collection<ISet> sets = planner.planSet(getSecondArg(call));

			if (call.getArgs().size() > 2) {
				IExpression numericExpression = getThirdArg(call);

				// Plan evaluation of the numeric expression on each tuple
				// of the set.

				for (ISet set : sets) {
					// The numeric expression is evaluated once per tuple of the set, so it is
					// planned against each planned set.
					FunctionUtil.planEvaluateValueForEach(planner, set, numericExpression);
				}
			}
			return FunctionUtil.NULL_SINGLETON_COLLEC;
		}

		@Override
		public Integer evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			((IEvaluationContext) evaluator.getContext()).set(ExecutionFlag.ORDERED, true);

			ITuple tuple = evaluator.evaluateTuple(getFirstArg(call));

			if (tuple == null) {
				return NOT_FOUND_RANK;
			}

			// The ORDERED flag set on entry makes set builders such as the range operator keep
			// their order. Positions found below therefore follow the set's own order.
			ISet set = evaluator.evaluateSet(getSecondArg(call));

			// A set with no hierarchies gives 0 here, before the dimensionality check can throw.
			if (set.getHierarchyCount() == 0) {
				return NOT_FOUND_RANK;
			}
			if (!HaveDimensionality.sameDimensionality(set, tuple)) {
				throw new IncompatiblePathsException("activepivot-mdx", "NOT_SAME_DIMENTIONALITY", new Object[] { Arrays.toString(HaveDimensionality.extractHierarchies(set)),
						Arrays.toString(HaveDimensionality.extractHierarchies(tuple)) });
			}

			if (call.getArgs().size() > 2) {
				// Rank is computed from the values of the numeric expression
				// over the tuples of the set.

				IExpression exp = getThirdArg(call);
				((IEvaluationContext) evaluator.getContext()).push();
				try {
					RankProcedure proc = new RankProcedure(evaluator, exp, tuple);
					set.forEachTuple(proc, true);
					return proc.getRank();
				} finally {
					((IEvaluationContext) evaluator.getContext()).pop();
				}
			} else {
				// Rank is defined by the position of the element in the set
				int index = Sets.indexOf(tuple, set);
				if (index < 0) {
					// can't find the tuple in the set
					return NOT_FOUND_RANK;
				} else {
					// MDX Ranks start from 1 (not 0)
					return index + 1;
				}
			}
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			R tuple = visitor.visitNthArg(call, 0);
			R set = visitor.visitNthArg(call, 1);
			R ed;
			if (call.getArgs().size() > 2) {
				R value = visitor.visitNthArg(call, 2);
				// The value depends on the third argument evaluated over the set's tuples and over
				// the ranked tuple.
				R ed1 = visitor.joinedEvalAsValue(set, value);
				R ed2 = visitor.joinedEvalAsValue(tuple, value);
				ed = visitor.union(ed1, ed2);
			} else {
				ed = visitor.union(tuple, set);
			}

			return visitor.toValue(ed);
		}
	}

	/**
	 * Tuple procedure which calculates the rank of a tuple (given its evaluated value) in a set (the evaluated value of each tuple of the set is used for the evaluation).
	 */
	protected static class RankProcedure extends AllowRecyclingProcedure<ITuple> {
		// TODO optimize using an HppcMap?
		/** Structure used to calculate the rank of an element */
		protected LinkedHashMap<Object, Integer> valuesAndCount;
		/** Is the tuple found in the recursive procedure */
		protected boolean found;
		/**
		 * Contains the value of the searched tuple for evaluation only (avoids hashing the tuple and searching the valuesAndCount structure)
		 */
		protected Object elementValue;

		/**
		 * Evaluator used on each tuple of the set.
		 * 
		 */
		protected final IExpressionEvaluator evaluator;

		/** The expression to evaluate in the set */
		protected final IExpression exp;

		/**
		 * Tuple whose rank is sought; it is matched with equals.
		 */
		protected final ITuple ranked;

		public RankProcedure(IExpressionEvaluator evaluator, IExpression exp, ITuple ranked) {
			found = false;
			valuesAndCount = new LinkedHashMap<Object, Integer>();
			elementValue = null;
			this.evaluator = evaluator;
			this.exp = exp;
			this.ranked = ranked;
		}

		@Override
		public boolean execute(ITuple element) {
			((IEvaluationContext) evaluator.getContext()).setMembersQuick(element);
			try {
				Object v = evaluator.evaluateValue(exp);
				// The map keeps values in order of first appearance, each with its count. Once the
				// ranked tuple is found, new values are skipped because they would come after its
				// value, but values already present keep counting. Example: values 5, 3, 5, 7
				// (ranked), 3 give {5:2, 3:2, 7:1} and rank 2+2+1 = 5. Tied tuples share the rank
				// of their value's first appearance.
				Integer cnt = valuesAndCount.get(v);
				if (cnt != null) {
					valuesAndCount.put(v, cnt + 1);
				} else if (!found) {
					valuesAndCount.put(v, 1);
				}

				// Value of the searched tuple is recorded
				if (!found && element.equals(this.ranked)) {
					elementValue = v;
					found = true;
				}

				return true;
			} catch (MdxException e) {
				// execute cannot throw checked exceptions, so MdxException is wrapped.
				throw new MdxRuntimeException(e);
			}
		}

		/**
		 * Get the rank of the searched tuple from the values recorded by this procedure.
		 * 
		 * @return Its rank
		 */
		public int getRank() {
			if (!found)
				return RankFunctionDefinition.NOT_FOUND_RANK;

			int rank = 0;

			for (Map.Entry<Object, Integer> entry : valuesAndCount.entrySet()) {
				Object key = entry.getKey();
				// Equality is null-safe because a null value is a valid key.
				if (key == elementValue || (key != null && key.equals(elementValue))) {
					// MDX Ranks start from 1, so at least +1
					return rank + 1;
				}
				// Ranking is relative to the first element.
				// This algorithm works even for non-comparable elements

				// Positive integer: cannot overflow (unless the MDX cube contains more than 2147483647 tuples...)
				rank += entry.getValue();
			}

			// The value of the searched tuple was not recorded
			throw new IllegalStateException();
		}
	}

	public RankFunction() {
		super("Rank");

		registerDefinition(new RankFunctionDefinition());
	}
}
