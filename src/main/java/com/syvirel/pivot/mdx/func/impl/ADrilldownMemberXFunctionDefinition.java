/*
 * Implements a DrilldownMember-style set function. For tuples of a first set whose member on one
 * hierarchy matches a second, one-hierarchy set, it adds that member's drilled-down children,
 * capped by a count and optionally guided by a fourth numeric expression. plan walks every
 * combination of planned argument values through planDrilldownMemberX, which approximates the
 * result by adding one drilled tuple per matching input tuple and marks the plan as inexact.
 * evaluate does the real pass: it evaluates both sets under adjusted context flags, then feeds the
 * expanded children of each matching tuple to the subclass's subsetChildren and inserts what it
 * returns. computeDependency describes how the four arguments feed that result.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.InPlaceInserter;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * DrilldownMemberX
 * <p>
 *
 */
public abstract class ADrilldownMemberXFunctionDefinition extends ASingleOptionalArgFunctionDefinition {

	/**
	 * Constructor
	 * @param name name of the function
	 */
	public ADrilldownMemberXFunctionDefinition(String name) {
		// Result type first, then the argument types: set to drill, one-hierarchy set of members
		// to drill, count, numeric expression; the code treats the fourth as present only when the
		// call has four arguments.
		super(name, FunctionCategory.UI, Syntax.Function, Type.SET, Type.SET, Type.SET, Type.NUMERIC , Type.NUMERIC);
	}

	/**
	 * Receives the expanded children of one drilled tuple, the count from the third argument and
	 * the fourth argument or null, and returns the set that evaluate inserts for that tuple.
	 */
	protected abstract ISet subsetChildren(IExpressionEvaluator evaluator, ISet set, int count,
			IExpression numericExpression);

	@Override
	public Collection<ISet> plan(final IFunctionCall call,
            final IExpressionPlanner planner) throws MdxException {

		// Each planner call may yield several candidate values, so the loops below plan every
		// drillIn × toDrill × count combination; with 2, 1 and 3 candidates that gives 6 planned
		// sets.
		Collection<ISet> drillIns = planner.planSet(getFirstArg(call));
		Collection<ISet> toDrills = planner.planSet(getSecondArg(call));
		Collection<Number> counts = planner.planNumeric(getThirdArg(call));

		final IExpression numericExpression;

		if (call.getArgs().size() == 4) {
			numericExpression = call.getArgs().get(3);
		} else {
			numericExpression = null;
		}

		List<ISet> result = new ArrayList<ISet>();

		for(ISet drillIn :drillIns ) {
			for(ISet toDrill :toDrills ) {
				for(Number count :counts ) {

					result.add(planDrilldownMemberX(call, planner, drillIn, toDrill, count,
							numericExpression));
				}
			}
		}

		((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, false);

        return result;
	}



	/**
	 * Plans the drilldownmember.
	 * @param call
	 * @param planner
	 * @param drillIn
	 * @param toDrill
	 * @param count
	 * @param numericExpression
	 * @return the result set
	 * @throws MdxException
	 */
	public ISet planDrilldownMemberX(final IFunctionCall call, final IExpressionPlanner planner, final ISet drillIn, final ISet toDrill, final Number count, final IExpression numericExpression)
			throws MdxException {
		// With no hierarchy on either side there is nothing to match, so the input set is returned
		// unchanged; a zero count below does the same.
		if(toDrill.getHierarchyCount() == 0 || drillIn.getHierarchyCount() == 0   ) {
			return drillIn;
		}

		if(toDrill.getHierarchyCount()>1) {
			throw new MdxException("The second set of DrilldownMember must contain a one-dimensional set");
		}

		if(count != null && count.intValue() == 0 ) {
			return drillIn;
		}

		// Position of the drilled hierarchy inside drillIn's tuples; every later member lookup on
		// drillIn uses this index.
		final int hierToDrillDown = Tuples.findHierarchyIndex(drillIn, toDrill.getHierarchy(0).getOrdinal());

		if(hierToDrillDown < 0 ) {
			throw new MdxException(toDrill.getHierarchy(0).getName()  + " cannot be found in the tuples of the set to drilldown");
		}

		// Members whose depth reaches the hierarchy's level count are neither collected as
		// candidates nor drilled.
		final int maxDepth = toDrill.getHierarchy(0).getLevelCount();

		// candidatesToDrilldown holds the members of toDrill; dLocs collects the drilled tuples,
		// mapped into a dictionary so several input tuples drilling to the same tuple add it once.
		final IWritableDictionary<IMdxMember> candidatesToDrilldown = new Dictionary<IMdxMember>();
		final IWritableDictionary<ITuple> dLocs = new Dictionary<ITuple>();

		//Build dico of candidates to drill
		toDrill.forEachTuple(new IIterationProcedure<ITuple>() {

			@Override
			public boolean execute(final ITuple element) {
				final IMdxMember dLoc = element.getMember(0);

				if (dLoc.getDepth() >= maxDepth) {
					return true; // continue to iterate as we miss some values
				}
				candidatesToDrilldown.map(dLoc);
				return true;
			}

			@Override
			public boolean allowCursorRecycling() {
				return true;
			}

		}, false);

		Sets.specialIteration(drillIn, new Sets.ISpecialIterationProcedure<ITuple>() {

			@Override
			public boolean execute(
					final ITuple prev,
					final ITuple current,
					final ITuple next) {

				IMdxMember dLoc;
				IMdxMember toDrill = current.getMember(hierToDrillDown);

				if (toDrill.getDepth() >= maxDepth) {
					return true;
				}

				// When the tuple's member is not itself a candidate, the first candidate that
				// Members.quickIntersect returns a member for is drilled instead; the tuple is
				// skipped if there is none.
				if(candidatesToDrilldown.getPosition(current.getMember(hierToDrillDown)) == -1 ) {
					final int dicSize = candidatesToDrilldown.size();

					dLoc = current.getMember(hierToDrillDown);
					boolean found = false;
					//There is no exact match. Let's find a hierarchy to drill into.
					for (int j = 0; j < dicSize; j++) {
						IMdxMember drillCandidate = Members.quickIntersect(dLoc, candidatesToDrilldown.read(j), false);

						if(null != drillCandidate) {
							toDrill = drillCandidate;
							found = true;
							break;
						}
					}

					// No candidate matches this tuple: nothing to drill
					if (!found) {
						return true;
					}

				}
				/* Allocate a new array */
				final IMdxMember[] drilled = current.arrayCopy();

				// The copy keeps the members of the other hierarchies and replaces only the
				// drilled position, leaving the input tuple untouched.
				drilled[hierToDrillDown] = Members.quickDrilldown(toDrill);

				final ITuple tuple = new Tuple(drilled,true);
				dLocs.map(tuple);

				if (numericExpression != null) {
					// execute cannot throw the checked MdxException, so planning failures of the
					// fourth argument are rethrown wrapped in MdxRuntimeException.
					try {
						FunctionUtil.planEvaluateValueForEach(planner, Sets.singletonSet(tuple), numericExpression);
					} catch (MdxException e) {
						throw new MdxRuntimeException(e);
					}
				}

				return true;
			}
		});

		if (dLocs.size() > 0) {
			// The drilled tuples are merged into drillIn rather than replacing it.
			return Sets.union(drillIn, Sets.fromDictionary(dLocs,true),false,false,true);
		} else {
			return drillIn;
		}


	}


	@Override
	public Object evaluate(final IFunctionCall call,
			final IExpressionEvaluator evaluator) throws MdxException {

		IEvaluationContext context = (IEvaluationContext) evaluator.getContext();

		// NON_EMPTY is off and ORDERED on while the first set is evaluated, DISTINCT on and
		// ORDERED off for the second; the values hasAndSet returns restore NON_EMPTY and DISTINCT
		// afterwards, and wasOrdered is later passed to the inserter.
		final boolean wasNonEmpty = context.hasAndSet(ExecutionFlag.NON_EMPTY, false);
		final boolean wasOrdered = context.hasAndSet(ExecutionFlag.ORDERED, true);
		ISet baseSet = evaluator.evaluateSet(getFirstArg(call));

		final boolean distinct = context.hasAndSet(ExecutionFlag.DISTINCT, true);
		context.set(ExecutionFlag.ORDERED, false);
		ISet toDrill = evaluator.evaluateSet(getSecondArg(call));
		context.set(ExecutionFlag.NON_EMPTY, wasNonEmpty);
		context.set(ExecutionFlag.DISTINCT, distinct);

		if(toDrill.getHierarchyCount() == 0) {
			return baseSet;
		}

		final Number count = evaluator.evaluateNumeric(getThirdArg(call));

		if(count != null && count.intValue() == 0 ) {
			return baseSet;
		}

		final IExpression numericExpression;

		if (call.getArgs().size() == 4) {
			numericExpression = call.getArgs().get(3);
		} else {
			numericExpression = null;
		}

		// From here ORDERED is true only when there is no fourth argument.
		context.set(ExecutionFlag.ORDERED, numericExpression == null);


		// Candidate collection mirrors the one in planDrilldownMemberX.
		final int maxDepth = toDrill.getHierarchy(0).getLevelCount();

		final IWritableDictionary<IMdxMember> candidatesToDrilldown = new Dictionary<IMdxMember>();

		toDrill.forEachTuple(new IIterationProcedure<ITuple>() {

			@Override
			public boolean execute(final ITuple element) {
				final IMdxMember dLoc = element.getMember(0);

				if (dLoc.getDepth() >= maxDepth) {
					return true; // continue to iterate as we miss some values
				}
				candidatesToDrilldown.map(dLoc);
				return true;
			}

			@Override
			public boolean allowCursorRecycling() {
				return true;
			}

		}, false);


		final int hierToDrillDown = Tuples.findHierarchyIndex(baseSet, toDrill.getHierarchy(0).getOrdinal());

		// One-element array so the anonymous callback can update the previous tuple; each build
		// call decides for the tuple before current, since only then is it known whether the
		// following tuple already descends from it.
		final ITuple [] previous = new ITuple [] {null};


		InPlaceInserter inserter = new InPlaceInserter(baseSet, new InPlaceInserter.ITupleToSet() {
			@Override
			public ISet build(ITuple current) {
				//First tuple: nothing to compare with yet
				if(previous[0] == null) {
					previous[0] = current;
					return null;
				}
				ITuple prev = previous[0];

				// Example: for input {A, B} with A in toDrill and count 2, the call with current B
				// finds A is a candidate and B is not under A, so A is drilled, expanded and
				// passed to subsetChildren, whose result is returned for insertion; for input {A,
				// A.c1, B} the call with current A.c1 returns null because A is already drilled.
				if(candidatesToDrilldown.getPosition(prev.getMember(hierToDrillDown)) > -1) {
					//If it is not already drilled
					if(!Tuples.quickIsDescendant(prev, current, hierToDrillDown)) {
						final IMdxMember[] drilled = prev.arrayCopy();
						drilled[hierToDrillDown] = Members.quickDrilldown(drilled[hierToDrillDown]);
						previous[0] = current;
						ISet expanded = evaluator.expandTuple(new Tuple(drilled, true));
						return subsetChildren(evaluator, expanded, count.intValue(), numericExpression);
					}
				}
				previous[0] = current;
				return null;
			}

			@Override
			public boolean allowCursorRecycling() {
				// false because the current tuple is kept in previous[0] after the call returns.
				return false;
			}
		}, wasOrdered == false, true);

		baseSet = inserter.run();

		// The last tuple has no following tuple to trigger the callback, so it is drilled here if
		// it is a candidate, and its chosen children are unioned into the result.
		ITuple prev = previous[0];
		if(null != prev && candidatesToDrilldown.getPosition(prev.getMember(hierToDrillDown)) > -1) {
			final IMdxMember[] drilled = prev.arrayCopy();
			drilled[hierToDrillDown] = Members.quickDrilldown(drilled[hierToDrillDown]);
			ISet expanded = evaluator.expandTuple(new Tuple(drilled, true));
			baseSet = Sets.union(baseSet, subsetChildren(evaluator, expanded, count.intValue(), numericExpression), true, true,false);
		}

		return baseSet;
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(
			final IFunctionCall call,
			final IExpressionDependencyVisitor<R> visitor)
					throws MdxException {

		// The dependency starts from the first argument, widened to the hierarchies the drilldown
		// can produce.
		R set = visitor.visitNthArg(call, 0);

		set = visitor.expandProducedHierarchies(set);

		// The fourth argument is evaluated as a value jointly with those tuples.
		if(call.getArgs().size()> 3) {
			R numericExpression = visitor.visitNthArg(call,3);
			set = visitor.joinedEvalAsValue(set, numericExpression);
		}

		// The second set is only matched against, so it is marked as not evaluable as a value; the
		// count is added as a side evaluation.
		set = visitor.union(set, visitor.cannotBeEvaluatedAsValue(visitor.visitNthArg(call, 1)));

		return visitor.sideEval(set, visitor.visitNthArg(call, 2));
	}
}
