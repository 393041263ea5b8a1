package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.SetBuilder;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements the MDX function Ascendants(Member)
 *
 */
public class AscendantsFunction extends AFixedFunction {

	/** serialVersionUID */
	private static final long serialVersionUID = 4531065499205586798L;

	public AscendantsFunction() {
		super("Ascendants", FunctionCategory.Navigation, Syntax.Function, Type.SET, Type.MEMBER);
	}

	/**
	 * Returns the member followed by each parent up to the root, as single-hierarchy tuples. A
	 * null member gives an empty set.
	 */
	protected ISet ascendants(IMdxMember member) throws MdxException {
		if (member == null) {
			return Sets.emptySet(); // Empty set
		}
		// The set's dimensionality is just the member's hierarchy, matching the single-hierarchy
		// tuples added below.
		SetBuilder sb = Sets.createBuilder(HaveDimensionality.fromHierarchies(member.getHierarchy())).dontClone();
		// Walk up from the member to the root, adding each member on the way
		do {
			sb.add(Tuples.singleHierarchyTuple(member));
			member = member.getParent();
		} while(member != null);
		return sb.finish();
	}
	
	@Override
	public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		// Inform the planner that we do not plan anything outside the declared dependencies.
		((IPlanContext)planner.getContext()).set(ResultFlag.EXACT_MATCH, true);
		// A list rather than a set: one planned result per planned member, including an empty set
		// for each null member.
		List<ISet> results = new ArrayList<ISet>();
		for (IMdxMember member : planner.planMember(getFirstArg(call))) {
			results.add(ascendants(member));
		}
		return results;
	}
	
	@Override
	public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		return ascendants(evaluator.evaluateMember(getFirstArg(call)));
	}
	
	@Override
    public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		return visitor.expandProducedHierarchies(// We expand as any descendant level might be on the path to the ancestor
			visitor.visitNthArg(call, 0) // We visit the inner member calculator to take in account dependencies
		);
	}
}
