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
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.IncompatiblePathsException;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.InPlaceInserter;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AOptionalArgumentsInSerieFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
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
 * Base class for drill down functions.
 */
public abstract class ADrilldownLevelXFunctionDefinition extends AOptionalArgumentsInSerieFunctionDefinition {

	/**
	 * @param name function name
	 */
	protected ADrilldownLevelXFunctionDefinition(String name) {
		// Only the set and the count are mandatory. The level and the ranking value are optional
		// and may be passed as empty arguments.
		this(name, FunctionCategory.UI, Syntax.Function, Type.SET, 2, Type.SET, Type.NUMERIC, Type.LEVEL, Type.VALUE);
	}

	/**
	 * @param name function name
	 * @param category function category
	 * @param syntax function syntax
	 * @param resultType function return type
	 * @param nonOptionalArgs non optional args count
	 * @param argTypes types of expected arguments
	 */
	protected ADrilldownLevelXFunctionDefinition(
			String name,
			FunctionCategory category,
			Syntax syntax,
			Type resultType,
			int nonOptionalArgs,
			Type... argTypes) {
		super(name, category, syntax, resultType, nonOptionalArgs, argTypes);
	}

	/**
	 * Keep the top/bottom
	 *
	 * @param evaluator the expression evaluator
	 * @param set input children set
	 * @param count number of children to keep
	 * @param levelX numeric expression used to rank the children, may be null
	 * @return a subset of the input set
	 */
	protected abstract ISet subsetChildren(
			IExpressionEvaluator evaluator,
			ISet set,
			int count,
			IExpression levelX);

	/**
	 * @return <code>true</code> if the function is drilldownLevel, <code>false</code> otherwise
	 */
	protected boolean isSimpleDrilldownLevel() {
		// The simple form declares exactly a set and a level. The one-argument constructor
		// declares four argument types, so it always builds the ranked form.
		return argTypes.length == 2 && Type.LEVEL == argTypes[1];
	}

	@Override
	public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner)
			throws MdxException {

		int argCount = call.getArgs().size();
		Collection<ISet> setsToDrilldown = planner.planSet(getFirstArg(call));
		// Without EXACT_MATCH from the caller, every drillable member is planned, not only the
		// deepest ones.
		boolean expandAllMembers = !((IPlanContext<?>)planner.getContext()).has(ResultFlag.EXACT_MATCH);

		Collection<IMdxLevel> levels = null;
		IExpression numericExpression = null;
		Collection<Number> counts;
		if(isSimpleDrilldownLevel()){
			if (argCount>1) {
				levels = planner.planLevel(getSecondArg(call));
			}
            // The simple form has no count argument. A single null count gives exactly one
            // planning pass that drills.
            counts = (Collection<Number>) FunctionUtil.NULL_SINGLETON_COLLEC;
		} else{
			counts = planner.planNumeric(getSecondArg(call));
            if(argCount > 2){
                IExpression e = getThirdArg(call);
                if (e.getType()!= Type.EMPTY_ARG)
                    levels = planner.planLevel(e);
                if(argCount > 3) {
                    e = call.getArgs().get(3);
                    if (e.getType() != Type.EMPTY_ARG)
                        numericExpression = e;
                }
            }
        }
        boolean countWasNotZero=false;
        boolean countWasZero = false;

		List<ISet> result = new ArrayList<ISet>();
		for (Number count: counts){
            // Counts only matter here as zero or non-zero, since planDrilldownLevelX looks at
            // nothing else. So at most one zero pass and one non-zero pass are planned. A null
            // count is treated as non-zero. A non-zero count sets both flags, so the loop stops
            // after the first one.
            if(null != count && count.intValue()==0){
                if(countWasZero)
                    continue;
                countWasZero=true;
            }else{
                if(countWasNotZero)
                    continue;
                countWasNotZero=true;
                countWasZero=true;
            }
			for (ISet setToDrilldown:setsToDrilldown){
				if(null == levels){
					result.add(planDrilldownLevelX(call, planner, setToDrilldown, count, null, numericExpression, expandAllMembers));
				} else{
					for (IMdxLevel level: levels) {
						result.add(planDrilldownLevelX(call, planner, setToDrilldown, count, level, numericExpression, expandAllMembers));
					}
				}
			}
            if(countWasNotZero && countWasZero){
                break;
            }
        }

        //The result is exact match only if we do not need to go to expands all the members
        ((IPlanContext<?>) planner.getContext()).set(ResultFlag.EXACT_MATCH, !expandAllMembers && call.getArgs().size() == 1);
		return result;
	}

	protected ISet planDrilldownLevelX(IFunctionCall call, IExpressionPlanner planner, ISet setToDrilldown, Number count, IMdxLevel level, IExpression numericExpression, boolean expandAllMembers) throws MdxException{
		if(count != null && count.intValue()==0){
			return setToDrilldown;
		}

		if(setToDrilldown.getHierarchyCount() == 0){
			return setToDrilldown;
		}

		IWritableDictionary<ITuple> dLocs = new Dictionary<ITuple>();

		if(level == null) {
            int maxDepth = setToDrilldown.getHierarchy(0).getLevelCount();
            // With a single level there is no deeper level to drill into.
            if(maxDepth > 1){
                if(expandAllMembers){
                    setToDrilldown.forEachTuple(new DrilldownAllMembersPlanProcedure(0, maxDepth, dLocs), false);
                }else{
                    setToDrilldown.forEachTuple(new DrilldownDeepestPlanProcedure(0, maxDepth, dLocs), false);
                }
            }
		} else{
			//let's find the hierarchy and the level given in the arguments
			int hierarchyIdx = Tuples.findHierarchyIndex(setToDrilldown, level.getHierarchy().getOrdinal());
			if(hierarchyIdx<0){
				throw new IncompatiblePathsException(level.getName());
			}
			// Same offset as in evaluate. Ordinal 1 of 3 levels gives levelDepth 2 against
			// maxDepth 3. At ordinal 2 the two are equal and nothing is drilled.
			int levelDepth = level.getOrdinal() + 1;
			int maxDepth = level.getHierarchy().getLevelCount();

			// The given level is the deepest one, nothing to drill
			if(levelDepth == maxDepth){
				return setToDrilldown;
			}
			setToDrilldown.forEachTuple(new DrilldownAtDepthPlanProcedure(hierarchyIdx, levelDepth, dLocs), false);
		}
		if (dLocs.size()>0) {
            if(numericExpression != null){
                // The numeric expression is planned against the drilled tuples, because
                // subsetChildren ranks the children with it.
                FunctionUtil.planEvaluateValueForEach(planner, Sets.fromDictionary(dLocs, true), numericExpression);
            }
			return Sets.union(setToDrilldown, Sets.fromDictionary(dLocs, true), false, false, true);
		}
		return setToDrilldown;
	}

	@Override
	public ISet evaluate(final IFunctionCall call, final IExpressionEvaluator evaluator) throws MdxException {

		int argCount = call.getArgs().size();
		int count;
		boolean rankOperator;
		final IMdxLevel level;

		IExpression numericExpression = null;

		if(isSimpleDrilldownLevel()){
			count = -1;
			rankOperator = false;
			if (argCount>1) {
				level = evaluator.evaluateLevel(getSecondArg(call));
			} else{
				level = null;
			}
		} else{
			rankOperator = true;
			count = evaluator.evaluateNumeric(getSecondArg(call)).intValue();

			if(argCount > 2){
				IExpression e = getThirdArg(call);
				if (e.getType()!= Type.EMPTY_ARG)
					level = evaluator.evaluateLevel(e);
				else{
					level = null;
				}
				if(argCount > 3) {
					e = call.getArgs().get(3);
					if (e.getType() != Type.EMPTY_ARG)
						numericExpression = e;
				}
			}else{
				level = null;
			}
		}

		final IExpression numExpression = numericExpression;
		IEvaluationContext context = (IEvaluationContext) evaluator.getContext();
        // The caller's NON_EMPTY flag is kept in wasNonEmpty and turned off while the input set is
        // evaluated. It is restored further down only for the plain drilldown form.
        boolean wasNonEmpty = context.hasAndSet(ExecutionFlag.NON_EMPTY, false);

		boolean wasOrdered = context.has(ExecutionFlag.ORDERED);
        // If a level is set we do not need to apply TopCount to the whole set. Therefore we can order the inputs to make lookups.
        if(!wasOrdered && level != null){
            //We need to have an ordered input to lookup the member
            context.set(ExecutionFlag.ORDERED, true);
        }
        final ISet setToDrilldown = evaluator.evaluateSet(getFirstArg(call));
		//no drill required, quick exit
		if((rankOperator && count <=0) || setToDrilldown.getHierarchyCount() == 0){
            //Here we still have a guarantee on empty but it did not shrink the size, so we don't propagate
			return setToDrilldown;
		}
		final int drilledDepth;
		final int hierarchyIdx;
		final int maxDepth;

		if(level == null) {
			hierarchyIdx = 0;
			maxDepth = setToDrilldown.getHierarchy(0).getLevelCount();
			//first we have to find the depth of the deepest member of the axis
			FindMaxDepthPlanProcedure proc = new FindMaxDepthPlanProcedure(maxDepth);
			setToDrilldown.forEachMember(0, proc, false);
			drilledDepth = proc.getMaxDepth();
		} else{
			//let's find the hierarchy and the level given in the arguments
			hierarchyIdx = Tuples.findHierarchyIndex(setToDrilldown, level.getHierarchy().getOrdinal());
			if(hierarchyIdx<0){
				throw new IncompatiblePathsException(level.getName());
			}
			maxDepth = setToDrilldown.getHierarchy(hierarchyIdx).getLevelCount();
			// Level ordinals start at 0 while member depths start at 1. Example: level ordinal 1
			// in a 3-level hierarchy gives drilledDepth 2, so members of depth 2 are drilled to
			// depth 3.
			drilledDepth = level.getOrdinal() + 1;
		}

		// The depth to drill is already the deepest one, nothing to drill
		if(drilledDepth >= maxDepth){
			return setToDrilldown;
		}
        if(rankOperator){
            // The children are evaluated ordered only for ranking without a numeric expression.
            // Otherwise the caller's ORDERED flag is put back.
            context.set(ExecutionFlag.ORDERED, numericExpression==null);
        }else{
            context.set(ExecutionFlag.ORDERED, wasOrdered);
        }

        //For all drill down mode we collapse consecutive members of the same parents so the result is never empty
        if(wasNonEmpty && !rankOperator) {
            context.set(ExecutionFlag.NON_EMPTY, wasNonEmpty);
        }
        //Here we reach the deepest member, so we can force the cursor into ascending order to avoid creation of temporary lists.
        if(level == null){
            InPlaceInserter inserter = new InPlaceInserter(setToDrilldown, new InPlaceInserter.ITupleToSet(){
                @Override
                public ISet build(ITuple from) {
                    //Get the member of the dimension from the axis
                    IMdxMember toDrill = from.getMember(hierarchyIdx);
                    //Check if the deepest member of the input set is found
                    if(toDrill.getDepth() == drilledDepth){
                        IMdxMember[] drilled = from.arrayCopy();
                        //Add the drilldown children
                        drilled[hierarchyIdx] = Members.quickDrilldown(toDrill);
                        ISet children = evaluator.expandTuple(new Tuple(drilled, true));
                        if(rankOperator) {
                            return subsetChildren(evaluator, children, count, numExpression);
                        }
                        return children;
                    }
                    return null;
                }
                // Recycling is allowed because the tuple is copied with arrayCopy and never kept
                // after build returns.
                @Override
                public boolean allowCursorRecycling() {
                    return true;
                }
            }, !wasOrdered);

            //The new axis is sorted with already sorted children, so we don't need to apply distinct
            return inserter.run();
        } else{
		    // A one-element array lets the callback keep state. Each tuple is decided one call
		    // late, because the tuple that follows it is needed to see whether it has already been
		    // drilled.
		    final ITuple[] previous = new ITuple[1];
            InPlaceInserter inserter = new InPlaceInserter(setToDrilldown, new InPlaceInserter.ITupleToSet(){
                @Override
                public ISet build(ITuple from) {
                    //The first tuple is only kept until the next one is known
                    if(previous[0] == null) {
                        previous[0] = from;
                        return null;
                    }
                    ITuple prev = previous[0];
                    previous[0] = from;

                    //Get the member of the dimension from the axis
                    IMdxMember toDrill = prev.getMember(hierarchyIdx);
                    //Drill the member at the requested depth unless it is already followed by one of its descendants
                    if(toDrill.getDepth() == drilledDepth && !Members.quickIsDescendant(toDrill, from.getMember(hierarchyIdx))){
                        IMdxMember[] drilled = prev.arrayCopy();
                        //Add the drilldown children
                        drilled[hierarchyIdx] = Members.quickDrilldown(toDrill);
                        ISet children = evaluator.expandTuple(new Tuple(drilled, true));
                        if(rankOperator) {
                            return subsetChildren(evaluator, children, count, numExpression);
                        }
                        return children;
                    }
                    return null;
                }
                // The previous tuple is held across calls, so the cursor must not be recycled.
                @Override
                public boolean allowCursorRecycling() {
                    return false;
                }
            }, !wasOrdered, true);

            ISet result = inserter.run();
            // The last tuple has no successor, so the callback never decides it. It is handled
            // here, without the descendant check, and its children are merged into the result.
            ITuple prev = previous[0];
            if(prev != null) {
                //Get the member of the dimension from the axis
                IMdxMember toDrill = prev.getMember(hierarchyIdx);
                //Check if the last tuple has a member at the requested depth
                if (toDrill.getDepth() == drilledDepth) {
                    IMdxMember[] drilled = prev.arrayCopy();
                    //Add the drilldown children
                    drilled[hierarchyIdx] = Members.quickDrilldown(toDrill);
                    ISet children = evaluator.expandTuple(new Tuple(drilled, true));
                    if (rankOperator) {
                        children = subsetChildren(evaluator, children, count, numExpression);
                    }
                    result = Sets.union(
                            result, children,
                            !context.has(ExecutionFlag.DISTINCT),
                            wasOrdered, false);
                }
            }
            return result;
        }
	}

	@Override
	public  <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
			IExpressionDependencyVisitor<R> visitor)
			throws MdxException {
		// The set argument comes first and then its produced hierarchies are expanded, because
		// drilling adds members of those hierarchies.
		R set = visitor.visitNthArg(call, 0);
		set = visitor.expandProducedHierarchies(set);
		int size = call.getArgs().size();

		if(size > 2){
			if(size > 3){
				// The fourth argument is evaluated as a value jointly with the set, once per
				// drilled tuple.
				R numericExpression = visitor.visitNthArg(call, 3);
				set = visitor.joinedEvalAsValue(set, numericExpression);
			}
			IExpression levelExpression = getThirdArg(call);
			if (levelExpression.getType()!= Type.EMPTY_ARG) {
				set = visitor.union(set, levelExpression.accept(visitor));
			}
		}
		// The second argument (a count, or the level in the simple form) is evaluated on the side
		// and adds no hierarchy to the result.
		return visitor.sideEval(set, visitor.visitNthArg(call, 1));
	}



	/** Base procedure collecting the drilled tuples */
	protected static abstract class ADrilldownProcedure extends AllowRecyclingProcedure<ITuple> {

		protected final int hierarchyIdx;
		protected final int maxDepth;
		protected final IWritableDictionary<ITuple> dLocs;

		public ADrilldownProcedure(int hierarchyIdx, int maxDepth, IWritableDictionary<ITuple> dLocs) {
			super();
			this.hierarchyIdx = hierarchyIdx;
			this.maxDepth = maxDepth;
			this.dLocs = dLocs;
		}

	}

	/** Drills all members that are not at the deepest level */
	protected static class DrilldownAllMembersPlanProcedure extends ADrilldownProcedure{

		public DrilldownAllMembersPlanProcedure(int hierarchyIdx, int maxDepth, IWritableDictionary<ITuple> dLocs) {
			super(hierarchyIdx, maxDepth, dLocs);
		}


		@Override
		public boolean execute(ITuple element) {
			IMdxMember toDrill = element.getMember(hierarchyIdx);
			int depth = toDrill.getDepth();
			// Members already at the deepest level have no children and are skipped.
			if(maxDepth <= depth){
				return true;
			}
			//Duplicate the tuple and drill the member
			IMdxMember[] drilled = element.arrayCopy();
			drilled[hierarchyIdx] = Members.quickDrilldown(toDrill);

			dLocs.map(new Tuple(drilled, true));

			return true;
		}
	}

	/** Drills the members at the given depth */
	protected static class DrilldownAtDepthPlanProcedure extends ADrilldownProcedure{

		public DrilldownAtDepthPlanProcedure(int hierarchyIdx, int levelDepth, IWritableDictionary<ITuple> dLocs) {
			// The maxDepth field holds the requested level depth here, not the hierarchy's level
			// count.
			super(hierarchyIdx, levelDepth, dLocs);
		}

		@Override
		public boolean execute(ITuple element) {

			IMdxMember toDrill = element.getMember(hierarchyIdx);
			int toDrillDepth = toDrill.getDepth();
			//Check if the member is at the good level for this procedure
			if(toDrillDepth == maxDepth){
				IMdxMember[] drilled = element.arrayCopy();
				drilled[hierarchyIdx] = Members.quickDrilldown(toDrill);
				dLocs.map(new Tuple(drilled, true));
			} //Else skip it
			return true;
		}
	}

	/** Finds deepest member and drill it */
	protected static class DrilldownDeepestPlanProcedure extends ADrilldownProcedure{

		/**
		 * Starting at -1 makes the first tuple always set the current deepest depth.
		 */
		protected int drilledDepth = -1;

		public DrilldownDeepestPlanProcedure(int hierarchyIdx, int maxDepth, IWritableDictionary<ITuple> dLocs) {
			super(hierarchyIdx, maxDepth, dLocs);
		}

		@Override
		public boolean execute(ITuple element) {
			IMdxMember toDrill = element.getMember(hierarchyIdx);
			int toDrillDepth = toDrill.getDepth();
			// A tuple at the deepest level means the deepest members cannot be drilled. Everything
			// collected so far is dropped and the traversal stops, matching
			// FindMaxDepthPlanProcedure in evaluate.
			if(maxDepth <= toDrillDepth){
                dLocs.clear();
                return false;
			}
			//Check if we went deeper than the current deepest
			if(toDrillDepth > drilledDepth){
				//We can then clear the current mapping because they where not at the max depth anymore
				dLocs.clear();
				drilledDepth = toDrillDepth;
			}

			//Check if the member is at the good level for this procedure
			if(toDrillDepth == drilledDepth){
				IMdxMember[] drilled = element.arrayCopy();
				drilled[hierarchyIdx] = Members.quickDrilldown(toDrill);
				dLocs.map(new Tuple(drilled, true));
			} //Else skip it
			return true;
		}
	}

	/** Finds the depth of the deepest member */
	protected static class FindMaxDepthPlanProcedure extends AllowRecyclingProcedure<IMdxMember>{

		protected int drilledDepth = -1;
		protected final int maxDepth;

		public FindMaxDepthPlanProcedure(int maxDepth) {
			super();
			this.maxDepth = maxDepth;
		}

		@Override
		public boolean execute(IMdxMember member) {

			int depth = member.getDepth();
			if(maxDepth <= depth){
				// Reporting maxDepth makes evaluate skip drilling, and returning false ends the
				// scan early.
				drilledDepth = maxDepth;
				return false;
			}
			//Keep the deepest depth seen so far
			if(depth > drilledDepth){
				drilledDepth = depth;
			}
			return true;
		}

		public int getMaxDepth() {
			return drilledDepth;
		}
	}
}
