/*
 * Extends a set on a single hierarchy with the calculated members that are siblings of its
 * members. Both plan, for each planned set, and evaluate go through addCalculatedMember. Before
 * evaluating the set argument, evaluate works out which hierarchies that argument produces and
 * uses this to decide whether the NON_EMPTY flag stays on.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IContextExpressionDependency;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.NoRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.SetBuilder;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.impl.ContextExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 
 * AddCalculatedMembers(<set>)
 * 
 * Returns the set specified and the siblings of set items that are calculated
 * members. Used explicitly, the AddCalculatedMembers function allows you to
 * include calculated members in a set without explicitly specifying them in
 * your query.
 * 
 */
public class AddCalculatedMembersFunction extends AFixedFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 1464568756646536451L;

	/**
	 * Constructor
	 */
	public AddCalculatedMembersFunction() {
		super("AddCalculatedMembers", FunctionCategory.Set, Syntax.Function, Type.SET, Type.SET);
	}

	/**
	 * Adds the calculated siblings of the members of the set.
	 * 
	 * @param call
	 * @param context
	 * @param set
	 * @return
	 * @throws MdxException
	 */
	protected final ISet addCalculatedMember(IFunctionCall call, IExecutionContext context, ISet set)
			throws MdxException {
		// An empty-dimensional set is returned unchanged, and a set spanning more than one
		// hierarchy is rejected.
		if (set.getHierarchyCount() == 0) {
			return set;
		}

		if (set.getHierarchyCount() > 1) {
			throw new MdxException("activepivot-mdx", "ERR_ADDCALCMEM_DIMENSIONALITY", call);
		}

		// Check if the hierarchy has calculated members
		if (!context.getCube().hasCalculated(set.getHierarchy(0).getOrdinal())) {
			return set;
		}
		

		// Collect members of the set
		final IWritableDictionary<IMdxMember> siblings = new Dictionary<>();
		final IWritableDictionary<IMdxMember> existingCalculated = new Dictionary<>();		
		
		// Walks the members of hierarchy 0. The dictionaries remove duplicates, so siblings shared
		// by several members are recorded once, and calculated members already in the set are
		// noted so that they are not added again.
		set.forEachMember(0, new NoRecyclingProcedure<IMdxMember>() {

			@Override
			public boolean execute(IMdxMember element) {
				siblings.map(Members.rangeSiblings(element));
				if(element.isCalculated()){
					existingCalculated.map(element);
				}
				// Returning true continues the walk over every member.
				return true;
			}
		}, false);
		if (siblings.size() > 0) {
			// The builder is distinct, so a calculated member reached from several siblings is
			// added only once.
			SetBuilder builder = Sets.createBuilder(set).dontClone().distinct();
			for (int i = 0; i < siblings.size(); i++) {
				// expandCalculated may return null, which means there is nothing to add for that
				// sibling.
				List<? extends IMdxMember> calcSiblings = context.getCube().expandCalculated(siblings.read(i));
				if(null != calcSiblings){
					for(IMdxMember m: calcSiblings){
						// A negative position means the calculated member was not already in the
						// input set.
						if(existingCalculated.getPosition(m)<0 ){
							builder.add(Tuples.singleHierarchyTuple(m));
						}
					}
				}
			}
			ISet calculated = builder.finish();
			if(null != calculated){
				// The input set comes first in the union; duplicates are kept unless DISTINCT is
				// set, and the result is ordered only under ORDERED.
				return Sets.union(Arrays.asList(set,builder.finish()), !context.has(ExecutionFlag.DISTINCT), context.has(ExecutionFlag.ORDERED), false);
			}
		}
		return set;
	}

	@Override
	public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		Collection<ISet> sets = planner.planSet(getFirstArg(call));
		List<ISet> result = new ArrayList<>(sets.size());
		for (ISet set : sets) {
			// Each planned set is extended in place of the original, so the result has as many
			// sets as the plan of the argument.
			result.add(addCalculatedMember(call, planner.getContext(), set));
		}
		return result;
	}

	@Override
	public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		IExecutionContext context = evaluator.getContext();
		ContextExpressionDependencyVisitor visitor = new ContextExpressionDependencyVisitor(context.getCube().getHierarchyCount());
		int[] producedHierarchies = ((IContextExpressionDependency) visitor.visitNthArg(call, 0)).getProducedHierarchies();

		boolean nonEmpty = false;
		// NON_EMPTY is kept only if the argument produces exactly one hierarchy and that hierarchy
		// has no calculated members; in every other case it is switched off before the set is
		// evaluated, and it stays switched off in the context afterwards.
		if (producedHierarchies != null && producedHierarchies.length == 1) {
			int ordinal =  producedHierarchies[0];
			if (!context.getCube().hasCalculated(ordinal)) {
				nonEmpty = context.has(ExecutionFlag.NON_EMPTY);
			}
		}
		context.set(ExecutionFlag.NON_EMPTY, nonEmpty);
		return addCalculatedMember(call, context, evaluator.evaluateSet(getFirstArg(call)));

	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
			IExpressionDependencyVisitor<R> visitor) throws MdxException {
		final R dep = visitor.visitNthArg(call, 0);
		// The function adds no dependency of its own beyond that of its set argument.
		return dep;
	}

	
}
