/*
 * Defines the UnknownMember navigation function, written as a property, with two definitions: one
 * applied to a hierarchy and one applied to a member, both returning a member. Each definition has
 * two steps. Planning maps every planned argument candidate to its unknown member, using the cube
 * from the plan context. Evaluation does the same for the single evaluated argument, using the
 * cube from the evaluation context. Both steps return null for a null argument instead of asking
 * the cube. Dependency computation is shared in the abstract base.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.MdxRangeMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UnknownMemberFunction extends AFunction {
	
	/** Serial Version UID **/
	private static final long serialVersionUID = -8382842566753486499L;

	public UnknownMemberFunction() {
		super("UnknownMember");
		
		registerDefinition(new HierarchyUnknownMember());
		registerDefinition(new MemberUnknownMember());	
	}
	
	protected static abstract class AUnknownMemberFunctionDefinition extends AFixedFunctionDefinition {

		public AUnknownMemberFunctionDefinition(Type argType) {
			super("UnknownMember", FunctionCategory.Navigation, Syntax.Property, Type.MEMBER, argType);
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// Only argument 0 is visited, and its dependency is passed through the visitor's
			// produced-hierarchy expansion, so both definitions report the same kind of
			// dependency.
			return visitor.unsafeExpandProducedHierarchies(visitor.visitNthArg(call, 0));
		}
		
	}

	public static class HierarchyUnknownMember extends AUnknownMemberFunctionDefinition {

		public HierarchyUnknownMember() {
			super(Type.HIERARCHY);
		}

		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			Collection<IMdxHierarchy> hiers = planner.planHierarchy(getFirstArg(call));
			IMdxCube cube = ((IPlanContext) planner.getContext()).getCube();
			// The result is sized to the planned hierarchies and gets exactly one entry per
			// hierarchy, null included, so it lines up with the input position by position.
			List<IMdxMember> result = new ArrayList<IMdxMember>(hiers.size());
			for(IMdxHierarchy hier : hiers) {
				if(null == hier) {
					result.add(null);
				}
				else {
					result.add(cube.getUnknownMember(hier));
				}
			}
			return result;
		}

		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			IMdxHierarchy hier = evaluator.evaluateHierarchy(getFirstArg(call));
			// A null hierarchy short-circuits to null before the cube is fetched.
			if(null == hier) {
				return null;
			}
			IMdxCube cube = ((IEvaluationContext) evaluator.getContext()).getCube();
			return cube.getUnknownMember(hier);
		}
		
	}

	public static class MemberUnknownMember extends AUnknownMemberFunctionDefinition {

		public MemberUnknownMember() {
			super(Type.MEMBER);
		}
		
		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			Collection<IMdxMember> members = planner.planMember(getFirstArg(call));
			IMdxCube cube = ((IPlanContext) planner.getContext()).getCube();
			List<IMdxMember> result = new ArrayList<IMdxMember>(members.size());
			for(IMdxMember member : members) {
				if(member == null) {
					result.add(null);
				}
				else {
					// A range member is not looked up in the cube. Instead, a new range member is
					// wrapped with the unknown-member discriminator of the level one ordinal
					// deeper. For example, a range on level ordinal 2 uses the discriminator of
					// level 3, so the hierarchy must have that next level.
					if(member.isRange()) {
						// the unknown member of a range member lives on the next level
						int lvlOrdinal = member.getLevel().getOrdinal();
						Object discriminator = member.getHierarchy().getLevel(lvlOrdinal+1).getLevelInfo().getUnknownMemberDiscriminator();
						result.add(new MdxRangeMember(member, discriminator));
					}
					else {
						// Non-range members are cast to fixed members because the cube lookup here
						// takes a fixed member.
						result.add(cube.getUnknownMember((IMdxFixedMember)member));
					}					
				}
			}
			return result;
		}

		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			// Evaluation yields a single fixed member, so the range branch used in planning has no
			// counterpart here, and a null member returns null.
			IMdxFixedMember member = evaluator.evaluateMember(getFirstArg(call));
			if(null == member) {
				return null;
			}
			IMdxCube cube = ((IEvaluationContext) evaluator.getContext()).getCube();
			return cube.getUnknownMember(member);
		}
		
	}


}
