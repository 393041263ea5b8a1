/*
 * Maps a member to its data member. Planning plans the argument into members and rewrites each
 * one: null entries stay null, range members go through the range rewrite, calculated members pass
 * unchanged, and fixed members are replaced by the cube's data member. Evaluation only handles the
 * fixed-member case, using the cube of the evaluation context. The planned list can be longer than
 * its input, because one range member may yield two entries.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxRangeMember;
import com.syvirel.pivot.mdx.meta.impl.MdxRangeMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DataMemberFunction extends AFixedFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 1417708148495386939L;

	/** Name of the member referring to the data member */
	public static final String DATA_MEMBER_NAME = "_DATAMEMBER_".toString();
	
	public DataMemberFunction() {
		super("DataMember", FunctionCategory.Navigation, Syntax.Property, Type.MEMBER, Type.MEMBER);
	}
	
	protected List<? extends IMdxMember> rewrite(IMdxRangeMember member) {
		
		// Replace intermediate range member where last (ALL) level is not "_DATAMEMBER_"
		IMdxHierarchy hier = member.getHierarchy();
		Object disc;
		// Because of short-circuiting, disc is assigned only when the depth test passes, and it is
		// read only inside this branch. Example: with 3 levels, a depth-1 member with a plain
		// discriminator gives just the new data member, while a range discriminator gives the
		// member and the data member; a depth-3 member, or one whose discriminator is already the
		// data-member name, comes back unchanged.
		if (hier.getLevelCount() != member.getDepth() && !DATA_MEMBER_NAME.equals(disc = member.getDiscriminator())) {
			IMdxMember dataMember = new MdxRangeMember(member, DATA_MEMBER_NAME);
			if (!Members.isRangeDiscriminator(disc)) {
				return Collections.singletonList(dataMember);
			}
			return Arrays.asList(member, dataMember);
		} else {
			return Collections.singletonList(member);
		}
	}

	protected IMdxMember rewrite(IMdxFixedMember member, IMdxCube cube) {
		return cube.getDataMember(member);
	}

	@Override
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		
		Collection<IMdxMember> members = planner.planMember(getFirstArg(call));
		IMdxCube cube = ((IPlanContext)planner.getContext()).getCube();
		// The capacity is only a starting size; a range rewrite may add two entries for one
		// member.
		List<IMdxMember> result = new ArrayList<IMdxMember>(members.size());
		
		// Replace intermediate range member where last (ALL) level is not "_DATAMEMBER_"
		for (IMdxMember member : members) {
			if (null == member) {
				// Null planned members are kept as null entries rather than dropped.
				result.add(null);
				continue;
			}

			if (member.isRange()) {
				result.addAll(rewrite((IMdxRangeMember)member));
			} else if (member.isCalculated()) {
				result.add(member);
			} else {
				result.add(rewrite((IMdxFixedMember)member, cube));
			}
		}
		
		return result;
	}

	@Override
	public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		IMdxFixedMember member = evaluator.evaluateMember(getFirstArg(call));
		if (null == member) {
			return null;
		}
		return rewrite(member, ((IEvaluationContext)evaluator.getContext()).getCube());
	}
	
	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// Visit the first argument of the function
		return visitor.visitNthArg(call, 0);
	}
}
