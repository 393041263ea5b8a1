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
import com.syvirel.pivot.mdx.eval.impl.ATuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.SetBuilder;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of the <code>DrillupMember</code> function.<br/>
 * <p>
 * The <code>DrillupMember</code> function removes from a set the descendants of the given members.
 *
 *
 */
public class DrillupMemberFunction extends AFunction {

    /** Serial UID */
	private static final long serialVersionUID = -3826462081408566733L;

	
	/**
	 * Constructor
	 */
	public DrillupMemberFunction() {
		super("DrillupMember");
		this.registerDefinition(new DrillupMemberFunctionDefinition());
	}
	
	
	// =============================================================================================
	// FUNCTION DEFINITION
	// =============================================================================================
	
	
	/**
	 * Function definition of <code>DrillupMember</code> function.
	 *
	 */
	protected static class DrillupMemberFunctionDefinition extends AFixedFunctionDefinition {

		/**
		 * Constructor
		 */
		public DrillupMemberFunctionDefinition() {
			super("DrillupMember", FunctionCategory.UI, Syntax.Function, Type.SET, Type.SET, Type.SET);
		}

        @Override
		public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner)
			throws MdxException {
			
			// Plan the set that may be kept
			Collection<ISet> baseSet = planner.planSet(getFirstArg(call));

			// Plan the set of drill up members
			planner.planSet(getSecondArg(call));
		
			// Signal the function does not return exact sets
			((IPlanContext)planner.getContext()).set(ResultFlag.EXACT_MATCH,false);
			
			// The result is a subset of the base set, so the base set is returned as candidates
            List<ISet> result = new LinkedList<>();
			// Only the first argument yields candidates, because drilling up only removes tuples.
			// EXACT_MATCH is cleared since the real result may be smaller.
			result.addAll(baseSet);
			return result;
		}
        
        /**
         * Check that tuples can be evaluated on the set of bases tuples and return the index of the hierarchy to drill up
         * @param base base set
         * @param toDrillup set to drill up
         * @return index in <code>base</code> of the hierarchy of <code>toDrillup</code>
         * @throws MdxException if the coherence cannot be verified
         */
        protected int checkCoherence(IHasDimensionality base,IHasDimensionality toDrillup) throws MdxException {
            
            // Each base tuple is matched on one member only, so the second set must span a single
            // hierarchy.
            if (toDrillup.getHierarchyCount() > 1) {
                throw new MdxException("The second set of DrilldownMember must be a one-dimensional set:" + Arrays.toString(HaveDimensionality.extractHierarchies(toDrillup)));
            }
            // Find first the hierarchies
            int hierToDrillDown = Tuples.findHierarchyIndex(base,toDrillup.getHierarchy(0).getOrdinal()); 
            // A negative index means no hierarchy of the base tuples matches the drill-up
            // hierarchy, so nothing could be removed.
            if (hierToDrillDown < 0) {
                throw new MdxException(toDrillup.getHierarchy(0).getName()+" cannot be found in the tuples of the set to drilldown: " + Arrays.toString(HaveDimensionality.extractHierarchies(base)));
            }
            // The returned position is used for every base tuple, so all base tuples must share
            // this dimensionality.
            return hierToDrillDown;
        }

        @Override
        public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
            
            IEvaluationContext context = (IEvaluationContext)evaluator.getContext();
            
            // The base set is evaluated ordered and with duplicates, the caller's flags are remembered
            boolean wasOrdered = context.hasAndSet(ExecutionFlag.ORDERED, true);
            context.set(ExecutionFlag.NON_EMPTY, false);
            boolean wasDistinct = context.hasAndSet(ExecutionFlag.DISTINCT, false);
            
            // Get the set of tuple to possibly drill up
            ISet baseSet = evaluator.evaluateSet(getFirstArg(call));
            
            // Get the set of member to drill up
            context.set(ExecutionFlag.DISTINCT, true);
            // The drill-up set is only used for membership lookups, so its order is irrelevant and
            // duplicates are dropped.
            context.set(ExecutionFlag.ORDERED, false);
            ISet _toDrillup = evaluator.evaluateSet(getSecondArg(call));
            
            // Index the set of tuple to drill
            final IIndexedSet toDrillup = Sets.index(_toDrillup,false);
            
            // Shortcut if there are no member to drill up
            if (toDrillup.size() == 0) {
                // An empty drill-up set removes nothing. The base set is returned as evaluated,
                // without the caller's ORDERED or DISTINCT handling below.
                return baseSet;
            }
            
            // Check coherence between both sets
            final int hierToDrillDown = checkCoherence(baseSet,toDrillup);

            // Build the resulting set
            final SetBuilder builder = Sets.createBuilder(baseSet);
            // The caller's ORDERED and DISTINCT requests were overridden for the base evaluation,
            // so they are applied to the result here.
            if(wasOrdered) {
                builder.preserveOrder();
            }
            if(wasDistinct) {
                builder.distinct();
            }
            
            // The scan relies on the base set being ordered, so that a member's descendants follow
            // it directly. A run of skipped tuples ends at the first tuple that is not a
            // descendant. Example: base (A, A1, A2, B) with toDrillup {A} keeps A, skips A1 and
            // A2, then keeps B.
            baseSet.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
                    
                    /** If not null, the last value we drilled up */
                    protected IMdxMember drilledUp;
                    
                    /** Tuple used for lookup in the set of tuple to drill up */
                    protected final MutableSingleDimensionTuple t = new MutableSingleDimensionTuple();
                    
					public boolean execute(ITuple baseElement) {
					    
					    // Get the corresponding base member
					    IMdxMember baseMember = baseElement.getMember(hierToDrillDown);
					    
                        // Check if we are still drilling up
                        if (null != drilledUp) {
                            
                            // Check if we can skip the tuple because of coherence with the drilled tuple
                            if (Members.quickIsDescendant(drilledUp, baseMember)) {
                                // This tuple is a descendant of the member being drilled up, so it
                                // is left out of the result.
                                return true;
                            } else {
                                // The run of descendants has ended, and this tuple is checked like
                                // any other below.
                                drilledUp = null;
                            }
                        } 
                        
					    // A drill-up member itself is always kept; only the tuples after it that
					    // are its descendants are dropped.
					    builder.add(baseElement);
					    // One mutable tuple is reused for every lookup, so no tuple is allocated
					    // per base element.
					    t.setMember(baseMember);
					    if(toDrillup.contains(t)) {
					        // Only the member on the drilled hierarchy is compared. The other
					        // members of the tuple play no part in the match.
					        drilledUp = baseMember;
					    } 
						return true;
					}
				},true);
			
			// Return the built set
			return builder.finish();
        }

        @Override
        public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
            R set = (R) visitor.visitNthArg(call, 0);
            // The second argument is only used for membership, so its dependency is marked as not
            // evaluable as a value.
            R membersToDrillup = (R) visitor.cannotBeEvaluatedAsValue(visitor.visitNthArg(call, 1));
            return (R) visitor.union(set, membersToDrillup);
        }
	}

    /**
     * A tuple of size 1 designed to be modified in loop to lookup a single value 
     *
     */
    protected static class MutableSingleDimensionTuple extends ATuple {
        
        /** The single member */
        protected IMdxMember member;
        
        @Override
        public IMdxMember getMember(int index) {
            // Only index 0 exists. The assertion runs only when assertions are enabled.
            assert index == 0 : index;
            return member;
        }

        /**
         * This is replaced before each lookup, so a reference to the tuple must not be kept across
         * iterations.
         */
        public void setMember(IMdxMember member) {
            this.member = member;
        }

        @Override
        public int getHierarchyCount() {
            return 1;
        }
        
    }
}
