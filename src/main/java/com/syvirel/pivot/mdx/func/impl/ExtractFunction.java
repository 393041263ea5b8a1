/*
 * Projects every tuple of a set onto a chosen list of hierarchies, in the order given, and keeps
 * each resulting tuple once. The outer class only registers one definition, which matches argument
 * types, plans, evaluates and reports dependencies. Planning and evaluation both raise the
 * DISTINCT flag while the source set is computed and then restore its earlier value. Both then
 * hand the set and hierarchies to the shared static extract method. Planning tries every
 * combination of candidate hierarchies and silently drops any the set cannot supply, whereas
 * evaluation throws for them.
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
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.SetBuilder;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.AFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.func.base.impl.MatchResult;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <code>Extract(&lt;Set&gt;, &lt;Hierarchy&gt;, ...)</code> returns a set of tuples from the cross
 * product without duplicates. The tuples contain only the members from the indicated hierarchies.
 */
public class ExtractFunction extends AFunction {

	private static final long serialVersionUID = 1227282113759597461L;

	/**
	 * Constructor
	 */
	public ExtractFunction() {
		super("Extract");

		registerDefinition(new ExtractFunctionDefinition());
	}

	/**
	 * Declares a single signature: a set followed by one or more hierarchies, returning a set.
	 */
	protected static class ExtractFunctionDefinition extends AFunctionDefinition {

		/**
		 * Constructor
		 */
		public ExtractFunctionDefinition() {
			super("Extract", FunctionCategory.Set, Syntax.Function, Type.SET);
		}

		/**
		 * The trailing " ..." marks the hierarchy parameter as repeatable after the set parameter.
		 */
		@Override
		public String getParametersSignature() {
			StringBuilder sb = new StringBuilder();
			sb.append(FunctionUtil.getSignatureName(Type.SET))
					.append(", ")
					.append(FunctionUtil.getSignatureName(Type.HIERARCHY))
					.append(" ...");
			return sb.toString();
		}

		public String getObjectSignature() {
			return null;
		}

		@Override
		public IMatchResult match(Type[] types) {
			// resultT starts as the caller's array and is cloned only when the first conversion is
			// needed, so the input array is never modified and an exact match returns it as it is.
			Type[] resultT = types;
			int totConvCost = 0;

			// At least one hierarchy must follow the set, so fewer than two arguments cannot
			// match.
			if (types.length < 2) {
				return MatchResult.FAILED_MATCH;
			} else {
				// Looks for the set
				int convCost = FunctionUtil.conversionCost(types[0], Type.SET);

				if (convCost < 0) {
					return MatchResult.FAILED_MATCH;
				} else if (convCost != 0) {
					resultT = types.clone();
					resultT[0] = Type.SET;
				}

				totConvCost += convCost;

				// Looks for all hierarchies
				for (int i = 1; i < types.length; i++) {
					convCost = FunctionUtil.conversionCost(types[i], Type.HIERARCHY);

					if (convCost < 0) {
						return MatchResult.FAILED_MATCH;
					} else if (convCost != 0) {
						// Clones only if the set argument did not already force a copy; otherwise
						// keeps writing into that clone.
						if (resultT == types) {
							resultT = types.clone();
						}
						resultT[i] = Type.HIERARCHY;
					}

					totConvCost += convCost;
				}
			}

			// The cost is the sum over all arguments; for example, a set cost of 0 plus two
			// hierarchy costs of 1 gives 2.
			return new MatchResult(resultT, totConvCost);
		}

		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner)
				throws MdxException {
			// Creates the collections and replaces the tuples by hierarchies
			// Indicate that there should not be duplicate tuples along this
			// expression execution path.
			final boolean was = ((IPlanContext) planner.getContext())
					.hasAndSet(ExecutionFlag.DISTINCT, true);
			final Collection<ISet> sets;
			// The finally block restores the previous DISTINCT value even if planning throws, so
			// the hierarchy arguments and enclosing expressions see the outer setting.
			try {
				sets = planner.planSet(getFirstArg(call));
			} finally {
				((IPlanContext) planner.getContext()).set(ExecutionFlag.DISTINCT, was);
			}
			// Holds one candidate collection per hierarchy argument, at index i-1 because argument
			// 0 is the set.
			@SuppressWarnings("unchecked")
			final Collection<IMdxHierarchy>[] hierarchies = new Collection[call.getArgs().size() - 1];

			for (int i = 1; i < call.getArgs().size(); i++) {
				hierarchies[i - 1] = planner.planHierarchy(call.getArgs().get(i));
			}

			// A single scratch array is reused by the recursion; each level overwrites its own
			// slot before descending.
			final IMdxHierarchy[] tmpPos = new IMdxHierarchy[hierarchies.length];
			final List<ISet> results = new ArrayList<>();

			// Each planned set is combined with each hierarchy combination; for example, 2 sets
			// with candidate counts 2 and 3 give at most 2*2*3 = 12 extracted sets.
			for (ISet set : sets) {
				iterativePlan(set, hierarchies, 0, tmpPos, results);
			}

			return results;
		}

		/**
		 * Walks the cross product of candidate hierarchies depth-first; current is the argument
		 * position being filled, and pos[0..current-1] hold the choices so far.
		 */
		protected void iterativePlan(ISet from,
				Collection<IMdxHierarchy>[] hierarchies,
				int current,
				IMdxHierarchy[] pos,
				List<ISet> results) throws MdxException {

			if (current == hierarchies.length) {
				// Once all positions are filled, extraction runs without throwing, so a
				// combination the set cannot provide yields null and is skipped.
				final ISet set = extract(from, pos, false);

				if (null != set) {
					results.add(set);
				}
			} else {
				for (IMdxHierarchy d : hierarchies[current]) {
					pos[current] = d;
					iterativePlan(from, hierarchies, current + 1, pos, results);
				}
			}
		}

		/**
		 * Extracts the members of the given hierarchies from the tuples of a set
		 * 
		 * @param from Set to extract tuples from
		 * @param hierarchies Hierarchies of the new set
		 * @param throwOnDimensionalityIncompatibility Whether to throw an exception on dimensionality
		 *            incompatibility
		 * 
		 * @return The set of distinct extracted tuples, or null if a hierarchy cannot be extracted
		 *         and no exception is thrown
		 * @throws MdxException If a hierarchy cannot be extracted and
		 *             throwOnDimensionalityIncompatibility is set
		 */
		protected static ISet extract(ISet from,
				final IMdxHierarchy[] hierarchies,
				boolean throwOnDimensionalityIncompatibility) throws MdxException {
			final IHasDimensionality extractDimensionality = HaveDimensionality
					.fromHierarchies(hierarchies);

			// A set that already has exactly the requested dimensionality is returned unchanged,
			// without any deduplication pass.
			if (HaveDimensionality.sameDimensionality(extractDimensionality, from)) {
				return from;
			} else if (from.getHierarchyCount() == 0) {
				// A set with no hierarchies yields an empty set typed with the target hierarchies.
				return Sets.emptySet(extractDimensionality);
			}
			// Find the target hierarchies in the set
			final int[] extractTemplate = new int[hierarchies.length];

			// extractTemplate[i] is the position, within from's tuples, of the i-th requested
			// hierarchy, found by ordinal; for example, from (A, B, C) and a request of (C, A)
			// give [2, 0].
			for (int i = 0; i < hierarchies.length; i++) {
				final int index = HaveDimensionality.findHierarchyIndex(from,
						hierarchies[i].getOrdinal());

				if (index < 0) {
					if (throwOnDimensionalityIncompatibility) {
						throw new MdxException("The hierarchy " + hierarchies[i]
								+ " cannot be extracted from the set with dimensionality "
								+ Arrays.toString(HaveDimensionality.extractHierarchies(from))
								+ '.');
					} else {
						return null;
					}
				}

				extractTemplate[i] = index;
			}
			// Deduplication matters when only the dropped hierarchies differed; for example, (a1,
			// b1) and (a1, b2) extracted on A both give (a1), which is kept once.
			final SetBuilder sb = Sets.createBuilder(extractDimensionality)
					.dontClone()
					.distinct();

			from.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
				@Override
				public boolean execute(ITuple element) {
					// A fresh array is built for each tuple because the builder is configured not
					// to clone what it receives.
					IMdxMember[] members = new IMdxMember[extractTemplate.length];
					boolean range = false;

					for (int t = 0; t < extractTemplate.length; t++) {
						final IMdxMember member = element.getMember(extractTemplate[t]);

						members[t] = member;
						// The new tuple is flagged as a range if any of its kept members is a
						// range.
						range |= member.isRange();
					}

					sb.add(new Tuple(members, range));
					return true;
				}
			}, false);

			return sb.finish();
		}

		@Override
		public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator)
				throws MdxException {
			// Indicate that duplicates should be removed
			final boolean was = ((IEvaluationContext) evaluator.getContext())
					.hasAndSet(ExecutionFlag.DISTINCT, true);
			final ISet set;
			try {
				// As in planning, DISTINCT covers only the set argument and is restored even on
				// failure.
				set = evaluator.evaluateSet(getFirstArg(call));
			} finally {
				((IEvaluationContext) evaluator.getContext()).set(ExecutionFlag.DISTINCT, was);
			}
			// Here each argument evaluates to exactly one hierarchy, unlike planning, which yields
			// candidate collections.
			final IMdxHierarchy[] hierarchies = new IMdxHierarchy[call.getArgs()
					.size() - 1];

			for (int i = 1; i < call.getArgs().size(); i++) {
				hierarchies[i - 1] = evaluator.evaluateHierarchy(call.getArgs().get(i));
			}

			// Passing true makes a hierarchy missing from the set raise an MdxException instead of
			// returning null.
			return extract(set, hierarchies, true);
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
				IExpressionDependencyVisitor<R> visitor) throws MdxException {
			final List<R> hierarchyDeps = new LinkedList<R>();
			final Iterator<IExpression> it = call.getArgs().iterator();
			final R dep;

			// Skips the set argument; this relies on the call having at least that argument, which
			// match requires.
			it.next();

			while (it.hasNext()) {
				hierarchyDeps.add(it.next().accept(visitor));
			}

			// Cannot be evaluated as a value due to the hierarchies
			dep = visitor.cannotBeEvaluatedAsValue(visitor.crossJoin(hierarchyDeps));

			// The hierarchy dependencies are cross-joined and marked as not evaluable as a value,
			// then unioned with the set argument's dependency.
			return visitor.union(dep, visitor.visitNthArg(call, 0));
		}

	} // class ExtractFunctionDefinition
}
