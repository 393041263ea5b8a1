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
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.MutableMaskTuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Implementation of the <code>NON EMPTY</code> function.
 * 
 */
public class NonEmptyFunction extends AFunction {

  private static final long serialVersionUID = 146448125284901322L;

  public NonEmptyFunction() {
    super("NonEmpty");

    registerDefinition(new SimpleNonEmptyFunction());
    registerDefinition(new CrossjoinNonEmptyFunction());
  }

  /**
   * Implementation of the <code>NON EMPTY(I_SET)</code> function.
   * 
   */
  public static class SimpleNonEmptyFunction extends AFixedFunctionDefinition {

    public SimpleNonEmptyFunction() {
      super("NonEmpty", FunctionCategory.Set, Syntax.Function, Type.SET, Type.SET);
    }

    @Override
    public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
      // Each planned set is also planned for evaluation of the current cell, matching the
      // per-tuple evaluateCurrent() done in evaluate().
      Collection<ISet> sets = planner.planSet(getFirstArg(call));

      for (ISet set : sets) {
    	  FunctionUtil.planEvaluateCurrentForEach(planner, set);
      }
      
      // Planned result no more guarantees exact match because of the post-evaluation filter
      ((IPlanContext)planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
      // The planned sets are returned unfiltered; empty tuples are dropped only at evaluation.
      return sets;
    }

    @Override
    public ISet evaluate(
        final IFunctionCall call,
        final IExpressionEvaluator evaluator)
            throws MdxException {
      final IEvaluationContext context = (IEvaluationContext)evaluator.getContext();

      // Propagate non emptiness to the getSetArg only if we are in an axis and outside the
      // AXIS( dimension = A ) sub-statement. Auto trigger the axis side evaluation of the
      // set argument (to enable spanning), but NOT the side evaluation inside the sub select
      boolean isNonEmptyBackup = context.hasAndSet(ExecutionFlag.NON_EMPTY,
          context.has(ExecutionFlag.AXIS) && !context.has(ExecutionFlag.SUB_SELECT));

      // Evaluate the getSetArg
      final ISet set = evaluator.evaluateSet(getFirstArg(call));

      // Reset the non-emptiness flag
      context.set(ExecutionFlag.NON_EMPTY, isNonEmptyBackup);

      // Capacity is unknown -> default
      final ArrayList<ITuple> tuples = new ArrayList<ITuple>();
      // Range flag : has the function done an intersection on some column ?
      final boolean[] isRange = { false };

      // Modify to store the current tuple
      context.push();
      try {
        // The result list follows the visiting order, which keeps set order only when ORDERED is
        // set.
        set.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
          @Override
          public boolean execute(ITuple tuple) {
            context.setMembersQuick(tuple);
            try {
              if (evaluator.evaluateCurrent() != null) {
                // Clone element because tuple is allowed to be recycled by the underlying set
                tuples.add(tuple.clone());
                // A single range tuple marks the whole result as a range; a one-element array is
                // used because the anonymous class cannot assign a local.
                isRange[0] |= tuple.isRange();
              }
              return true;
            } catch (MdxException e) {
              // execute() declares no checked exception, so the MdxException is rethrown
              // unchecked.
              throw new MdxRuntimeException(e);
            }
          }
        }, context.has(ExecutionFlag.ORDERED));
      } finally {
        // Restore the original tuple
        context.pop();
      }

      // Here "set" should be a sideset, to avoid creating intersections with NullMember and
      // filtered members.
      return Sets.safeFromRandomAccessList(tuples, isRange[0], set);
    }
    
    @Override
    public <R extends IExpressionDependency> R computeDependency(
        IFunctionCall call,
        IExpressionDependencyVisitor<R> visitor) throws MdxException {
      
      // The result is the first argument, side-evaluated against itself.
      R set = visitor.visitNthArg(call, 0);
      // One side-evaluated axis
      return visitor.sideEval(set, set);
    }
    
  }

  /**
   * Implementation of the <code>NON EMPTY( SET, I_SET )</code> function.
   * 
   */
  public static class CrossjoinNonEmptyFunction extends AFixedFunctionDefinition {

    public CrossjoinNonEmptyFunction() {
      super("NonEmpty", FunctionCategory.Set, Syntax.Function, Type.SET, Type.SET, Type.SET);
    }

    @Override
    public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
      Collection<ISet> sets1 = planner.planSet(getFirstArg(call));
      Collection<ISet> sets2 = planner.planSet(getSecondArg(call));
      
      for(ISet set2 : sets2) {
    	  for(ISet set1 : sets1) {
    		  // The crossjoin is planned only so its cells are planned; the result keeps just the
    		  // first argument's columns, so sets1 is returned.
    		  ISet cj = Sets.crossjoinForNonEmptyFunction(set1, set2, false);
    		  FunctionUtil.planEvaluateCurrentForEach(planner, cj);
    	  }
      }
      
      // Planned result no more guarantees exact match because of the post-evaluation filter
      ((IPlanContext)planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
      return sets1;
    }

    @Override
    public ISet evaluate(
        final IFunctionCall call,
        final IExpressionEvaluator evaluator)
            throws MdxException {
      
      final IEvaluationContext context = (IEvaluationContext)evaluator.getContext();

      // Propagate non emptiness to the left set (just like the SimpleNonEmpty's set arg)
      boolean isNonEmptyBackup = context.hasAndSet(ExecutionFlag.NON_EMPTY,
          context.has(ExecutionFlag.AXIS) && !context.has(ExecutionFlag.SUB_SELECT));

      // Evaluate the passed expressions
      final ISet s0 = evaluator.evaluateSet(getFirstArg(call)); // Set returned by this function
      context.set(ExecutionFlag.NON_EMPTY, isNonEmptyBackup);
      // ORDERED is cleared for the second argument and the crossjoin walk; its earlier value only
      // orders the final walk over s0.
      boolean wasOrdered = context.hasAndSet(ExecutionFlag.ORDERED, false);

      context.set(ExecutionFlag.DISTINCT,true);
      final ISet s1 = evaluator.evaluateSet(getSecondArg(call));

      // Store all non-empty columns masks
      // -Join s0 * s1 (it is used to get the tuple masks from the evaluation tuples)
      final ISet res = Sets.crossjoinForNonEmptyFunction(s0, s1, false);
      // - Create a dico to store all the column masks of non empty values (populated below)
      final MutableMaskTuple mask = new MutableMaskTuple(res, s0);
      final IWritableDictionary<ITuple> dico = new Dictionary();

      // Modify context to store the current tuple
      context.push();
      try {
        res.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
          @Override
          public boolean execute(ITuple tuple) {
            mask.setCurrentTuple(tuple);

            // If this tuple is already mapped it is not necessary to evaluate it again
            if (dico.getPosition(mask) < 0) {
              context.setMembersQuick(tuple);

              try {
                if (evaluator.evaluateCurrent() != null) {
                  // The mask is reused for every tuple, so a copy is stored.
                  dico.map(mask.clone());
                }
              } catch (MdxException e) {
                throw new MdxRuntimeException(e);
              }
            }

            return true;
          }
        }, false);
      } finally {
        // Restore the original tuple
        context.pop();
      }

      // Capacity is unknown -> default
      final ArrayList<ITuple> tuples = new ArrayList<ITuple>();
      final boolean[] isRange = { false };
      // Here we can assume that the dico contains unique getSetArg column tuples, therefore, it is
      // safe to directly use an ArrayList for the creation of the result set.
      // Also, as only the "s0" columns have to stay in the resulting columns, the iteration is done
      // directly on the originary "s0" set rather than on the "res" crossjoin set.
      s0.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
        @Override
        public boolean execute(ITuple tuple) {
          // Keeps each s0 tuple whose projection was recorded as non-empty, in the order s0 is
          // visited.
          if (dico.getPosition(tuple) >= 0) {
            tuples.add(tuple.clone());
            isRange[0] |= tuple.isRange();
          }
          return true;
        }
      }, wasOrdered);

      // Here "s0" should be a sideset, to avoid creating intersections with NullMember and
      // filtered members.
      return Sets.safeFromRandomAccessList(tuples, isRange[0], s0);
    }
    
    @Override
    public <R extends IExpressionDependency> R computeDependency(
        IFunctionCall call,
        IExpressionDependencyVisitor<R> visitor) throws MdxException {
      
      // The first argument is side-evaluated against its crossjoin with the second, so both
      // arguments affect which tuples remain.
      R set = visitor.visitNthArg(call, 0);
      R set2 = visitor.visitNthArg(call, 1);
      R cj = visitor.crossJoin(set, set2);
      // One synchronized axis
      return visitor.sideEval(set, cj);
    }
    
  }
}
