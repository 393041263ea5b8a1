/*
 * Removes from a set the tuples whose member on one hierarchy lies deeper than a target level,
 * implementing the MDX DrillupLevel function. Evaluation first gets the set in ordered mode, then
 * takes the target level either from the optional second argument or as one step above the deepest
 * level among the tuples' first members. Matching tuples are collected in iteration order into a
 * list, which is then wrapped into a set built with the input set passed along. Planning returns
 * the first argument's planned sets unchanged and marks the result as not an exact match.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.AOptionalArgumentsInSerieFunctionDefinition;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Implements the 'DrillupLevel' MDX function.
 *
 * @see AFunction
 */
public class DrillupLevelFunction extends AFunction {


	private static final long serialVersionUID = -3826462081408566733L;

	/** Constructor */
	public DrillupLevelFunction() {
		super("DrillupLevel");
		registerDefinition(new DrillupLevelFunctionDefinition());
	}

	/**
	 * definition of the DrillupLevel function
	 */
	protected static class DrillupLevelFunctionDefinition extends AOptionalArgumentsInSerieFunctionDefinition {


			/** Constructor */
			public DrillupLevelFunctionDefinition() {
				 super("DrillupLevel", FunctionCategory.UI, Syntax.Function,
							Type.SET, 1, Type.SET, Type.LEVEL);
			 }


			@Override
			public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
				return super.resolve(arguments, resolver);
			}

			@Override
			public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
				// The result is a subset of the first argument, so its planned sets are returned
				// as they are.
				Collection<ISet> baseSet = planner.planSet(getFirstArg(call));
				if(call.getArgs().size() > 1) {
					// The level argument is planned only for its own sake; its result is not used
					// here.
					planner.planLevel(getSecondArg(call));
				}
				((IPlanContext)planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
				return baseSet;
			}

			@Override
			public Object evaluate(final IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

				IEvaluationContext context = (IEvaluationContext) evaluator.getContext();
				context.set(ExecutionFlag.NON_EMPTY, false);

				// ORDERED is forced on only while the first argument is evaluated, and its
				// previous value is put back right after, so the filters below walk the tuples in
				// the set's order.
				boolean wasOrdered = context.hasAndSet(ExecutionFlag.ORDERED, true);
				// Get the set to drillup
				ISet baseSet = evaluator.evaluateSet(getFirstArg(call));

				context.set(ExecutionFlag.ORDERED, wasOrdered);


				IMdxLevel level;
				final int levelOrdinal;

				// The optional level argument is provided
				if(call.getArgs().size() > 1) {
					level = evaluator.evaluateLevel(getSecondArg(call));
					// With an explicit level, tuples lying on that level are kept as well, so the
					// cut-off is the level's own ordinal.
					levelOrdinal = level.getOrdinal();
				} else {
					level = getLowestLevel(baseSet);
					if(level == null) {
						// A set with no tuples has no deepest level, so an empty set derived from
						// it is returned.
						return Sets.emptySet(baseSet);
					}
					// Drills up one step from the deepest level: a deepest ordinal of 3 gives 2,
					// keeping members of levels 0 to 2. A deepest ordinal of 0 stays 0, so every
					// tuple is kept.
					levelOrdinal = level.getOrdinal() == 0 ? 0 : level.getOrdinal() - 1;
				}

				final int hierarchyToDrillup = level.getHierarchy().getOrdinal();
				// Position of the level's hierarchy inside the tuples; both filters read the
				// member at this position.
				final int hierarchyIndex = Tuples.findHierarchyIndex(baseSet, hierarchyToDrillup);
				final ArrayList<ITuple> tuplesToReturn = new ArrayList<ITuple>();

				if(call.getArgs().size() > 1) {

					final boolean[] memberOnLevel = new boolean[] {false};

					baseSet.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
						@Override
						public boolean execute(ITuple toDrillElement) {
							IMdxMember toDrillMember = toDrillElement.getMember(hierarchyIndex);
							int ordinal = toDrillMember.getLevel().getOrdinal();
							if(ordinal < levelOrdinal) {
								// Above the level, we keep the tuple (but we clone it to support cursor recycling)
								tuplesToReturn.add(toDrillElement.clone());

							} else if(ordinal == levelOrdinal) {
								// On the level, we keep it and remember that a member lies on the level
								tuplesToReturn.add(toDrillElement.clone());
								memberOnLevel[0] = true;

							}
							return true;
						}
					}, true);

					// When no member lies exactly on the requested level, the original set is
					// returned untouched, even if some of its tuples are deeper than that level.
					if(memberOnLevel[0]) {
						return Sets.safeFromRandomAccessList(tuplesToReturn, false, baseSet);
					} else {
						// If no member is on this level, we return the set
						return baseSet;
					}

				} else {

					baseSet.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
						@Override
						public boolean execute(ITuple toDrillElement) {
							IMdxMember toDrillMember = toDrillElement.getMember(hierarchyIndex);
							if(toDrillMember.getLevel().getOrdinal() <= levelOrdinal) {
								// Above the level, we keep the tuple (but we clone it to support cursor recycling)
								tuplesToReturn.add(toDrillElement.clone());
							}
							return true;
						}
					}, true);

					return Sets.safeFromRandomAccessList(tuplesToReturn, false, baseSet);

				}
			}

			/**
			 * Returns the deepest level among the first members of the tuples of the set,
			 * or null if the set is empty.
			 */
			protected IMdxLevel getLowestLevel(ISet set) {
				// Single-element array so the anonymous procedure can update the result it
				// returns.
				final IMdxLevel[] level = new IMdxLevel[] {null};
				set.forEachTuple(new AllowRecyclingProcedure<ITuple>() {

					@Override
					public boolean execute(ITuple toDrillElement) {
						// Only the first member of each tuple is examined. A later level replaces
						// the stored one only when its ordinal is strictly larger, so among equal
						// ordinals the first level found is kept.
						IMdxLevel levelMember = toDrillElement.getMember(0).getLevel();
						if(level[0] == null) {
							level[0] = levelMember;
						} else if(levelMember.getOrdinal() > level[0].getOrdinal()) {
							level[0] = levelMember;
						}
						return true;
					}
				}, false);
				return level[0];
			}

			@Override
			public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
					IExpressionDependencyVisitor<R> visitor) throws MdxException {

				R set = visitor.<R>visitNthArg(call, 0);
				// Only the first argument is visited, so the optional level argument adds no
				// dependency.
				return visitor.<R>union(Collections.singletonList(set));

			}

	}

}
