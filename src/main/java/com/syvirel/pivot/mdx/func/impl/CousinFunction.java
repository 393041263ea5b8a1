/*
 * Implements Cousin(member, ancestor). For fixed members, the cube gives the member's descendant
 * index relative to the ancestor's level. The result is the descendant of the ancestor at the same
 * depth difference and that index. Range members instead drill down from the ancestor by the depth
 * difference. Planning crosses every candidate member with every candidate ancestor, skips
 * calculated ones, keeps nulls and collects errors. It fails only when no combination produced a
 * result.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CousinFunction extends AFixedFunction {

	/**
	 * Generated UID.
	 */
	private static final long serialVersionUID = 5925351342977077807L;

	public CousinFunction() {
		super("Cousin", FunctionCategory.Navigation,Syntax.Function,Type.MEMBER,Type.MEMBER,Type.MEMBER);
	}

	/**
	 * Explains a failed lookup: it returns an exception when either member is a data member or the
	 * hierarchies differ. Otherwise it returns null, and the caller then yields a null cousin.
	 */
	public MdxException getException(IMdxFixedMember m, IMdxFixedMember ancestor) {
		final String prefix = "In the Cousin function: ";


		if(Members.isDataMember(m) || Members.isDataMember(ancestor))
			return new MdxException(new IllegalArgumentException(prefix+"The Cousin function is not supported on data members, and the member "+(Members.isDataMember(m) ? m : ancestor)+" is a data member."));

		if(m.getHierarchy().getOrdinal()!=ancestor.getHierarchy().getOrdinal())
			return new MdxException(new IllegalArgumentException(prefix+"The member "+m+" is not in the same hierarchy as the member "+ancestor));

		return null;
	}


	public IMdxFixedMember cousin(IMdxFixedMember m, IMdxFixedMember ancestor) throws MdxException {
		IMdxCube cube = m.getLevel().getHierarchy().getCube();

		// Example: a member at depth 3 with an ancestor at depth 1 looks two levels below the
		// ancestor.
		int depth = m.getDepth() - ancestor.getDepth();

		// look for an ancestor of m in the depth of ancestor
		int index = cube.getDescendantIndex(m, ancestor.getLevel());
		// When the ancestor is a data member or no index was found, getException decides between
		// throwing and returning null.
		if(Members.isDataMember(ancestor) || index==-1) {
			MdxException e = getException(m, ancestor);
			if (e!=null) throw e;
			return null;
		}

		return cube.lookupDescendant(ancestor, depth,index);
	}

	public IMdxMember cousin(IMdxMember m, IMdxMember ancestor) throws MdxException {
		// No index lookup or hierarchy check is done here; in plan, the caller compares hierarchy
		// ordinals before calling this for ranges.
		return Members.quickDrilldown(ancestor, m.getDepth() - ancestor.getDepth());
	}


	@Override
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {

		Collection<IMdxMember> members =  planner.planMember(getFirstArg(call));
		Collection<IMdxMember> ancestors = planner.planMember(getSecondArg(call));

		Set<IMdxMember> results = new HashSet<IMdxMember>();
		List<MdxException> exceptions = new ArrayList<MdxException>();

		// A null member or ancestor adds a null result, while calculated ones are skipped and add
		// nothing.
		for(IMdxMember member : members) {
			if(member==null) {
				results.add(null);
			} else if(member.isCalculated()) continue;
			else
				for(IMdxMember ancestor : ancestors) {
					if(ancestor==null) {
						results.add(null);
					} else if(ancestor.isCalculated()) continue;
					else {
						IMdxMember res;
						if (member.isRange() || ancestor.isRange()) {
							// Handle ranges
							if(member.getHierarchy().getOrdinal() != ancestor.getHierarchy().getOrdinal()) {
								exceptions.add(new MdxException(new IllegalArgumentException("In the Cousin function: The member "+member+" is not in the same hierarchy as the member "+ancestor)));
								continue;
							} else
								res = cousin(member, ancestor);

						} else {
							// No ranges
							try {
							res = cousin((IMdxFixedMember)member,(IMdxFixedMember)ancestor);
							} catch (MdxException e) {
								exceptions.add(e);
								continue;
							}
						}

						results.add(res);
					}
				}
		}


		// An error is raised only if nothing was produced, with the first collected exception as
		// the cause. No results and no errors plan to a single null.
		if(results.isEmpty()) {
			if (!exceptions.isEmpty()) {
				throw new MdxException("The two expressions "+getFirstArg(call)+" and "+getSecondArg(call)+" are incompatible for the "+"Cousin"+" function. Are they on the same hierarchies?", exceptions.get(0));
			}
			return FunctionUtil.NULL_SINGLETON_COLLEC;
		}

		return results;
	}

	@Override
	public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		// A null member returns at once, so the second argument is not evaluated.
		IMdxFixedMember member = evaluator.evaluateMember(getFirstArg(call));
		if(member==null) return null;

		IMdxFixedMember ancestor = evaluator.evaluateMember(getSecondArg(call));
		if(ancestor==null) return null;

		return cousin(member, ancestor);
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		return visitor.unsafeExpandProducedHierarchies(visitor.visitNthArg(call, 0));
	}

}
