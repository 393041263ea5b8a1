/*
 * Groups MDX member-property functions as nested classes. Each class only passes a result adapter
 * (string, numeric, object or boolean) and one or more property names to its superclass, so
 * evaluation lives in those adapters. IsDataMemberFunction is the one class here with its own
 * methods. It turns a fixed member into a boolean literal and, at planning time, lists the boolean
 * results the member argument can produce. Range members go through MdxMemberProperties, because
 * they cannot be evaluated like fixed members.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxRangeMember;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.Collection;
import java.util.HashSet;

public class MembersPropertyFunctions {

	/**
	 * Properties for querying members
	 */

	public static class IsDataMemberFunction extends AMdxMemberPropertyFunctionAdapter<Boolean> {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public IsDataMemberFunction() {
			// Declares a boolean result type and passes the names under which the adapter exposes
			// this property.
			super(Type.BOOLEAN, "IS_DATAMEMBER", "Is_DataMember");
		}

		@Override
		protected ILiteral<Boolean> createLiteral(IMdxFixedMember member) throws MdxException {
			// Wraps the adapter's evaluation of a concrete member into a boolean literal for
			// constant results.
			return Literal.createBoolean(evaluateMember(member));
		}

		/**
		 * Planning walks every member the first argument can plan to and gathers the possible
		 * answers. A null member, or a range member whose status cannot be decided, turns the
		 * whole answer into the null singleton at once. Otherwise the answers collect in a set, so
		 * at most true and false remain. If the planner yields no members, result is still null
		 * when the loop ends and null is returned.
		 */
		@Override
		public Collection<? extends Boolean> plan(IFunctionCall call, IExpressionPlanner planner)
				throws MdxException {
			Collection<Boolean> result = null;
			for (IMdxMember member : planner.planMember(getFirstArg(call))) {
				if (null == member) {
					return FunctionUtil.getNullSingletonCollection();
				} else {
					if (null == result) {
						// Capacity 2 because only the two Boolean values can ever be added.
						result = new HashSet<>(2);
					}
					if (member.isRange()) {
						// A range member stands for several members and cannot be passed to
						// evaluateMember; the helper returns null when it cannot give one answer
						// for the whole range.
						Boolean r = MdxMemberProperties.IsDataMemberProperty.isDataMember((IMdxRangeMember) member);
						if (null == r) {
							return FunctionUtil.getNullSingletonCollection();
						} else {
							result.add(r);
						}
					} else {
						// A fixed member is evaluated exactly as it would be at execution time.
						result.add(evaluateMember((IMdxFixedMember) member));
					}
				}
			}
			return result;
		}

	}

	/**
	 * Function to get Level Number
	 */
	public static class LevelNumberFunction extends MdxMemberNumericPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public LevelNumberFunction() {
			super("LEVEL_NUMBER", "LEVEL_NUMBER");
		}

	}

	/**
	 * Function to get Member Key
	 */
	public static class MemberKeyFunction extends MdxMemberStringPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public MemberKeyFunction() {
			super("MEMBER_KEY", "MEMBER_KEY");
		}

	}

	public static class MemberUniqueNameFunction extends MdxMemberStringPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public MemberUniqueNameFunction() {
			super("MEMBER_UNIQUE_NAME", "MEMBER_UNIQUE_NAME");
		}

	}

	public static class MemberTypeFunction extends MdxMemberNumericPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public MemberTypeFunction() {
			super("MEMBER_TYPE", "MEMBER_TYPE");
		}

	}

	public static class MemberNameFunction extends MdxMemberStringPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public MemberNameFunction() {
			super("MEMBER_NAME", "MEMBER_NAME");
		}

	}

	/**
	 * Unlike its siblings, this constructor passes three names to the string adapter instead of
	 * two.
	 */
	public static class MemberCaptionFunction extends MdxMemberStringPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public MemberCaptionFunction() {
			super("MEMBER_CAPTION", "Caption", "MEMBER_CAPTION");
		}

	}

	/**
	 * Uses the object adapter rather than the string or numeric one, so no conversion is asked for
	 * here.
	 */
	public static class MemberValueFunction extends MdxMemberObjectPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public MemberValueFunction() {
			super("MEMBER_VALUE", "MemberValue", "member_value");
		}

	}

	public static class ChildrenCardinalityFunction extends MdxMemberNumericPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public ChildrenCardinalityFunction() {
			super("CHILDREN_CARDINALITY", "CHILDREN_CARDINALITY");
		}

	}

	public static class ParentLevelFunction extends MdxMemberNumericPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public ParentLevelFunction() {
			super("PARENT_LEVEL", "PARENT_LEVEL");
		}

	}

	public static class ParentUniqueNameFunction extends MdxMemberStringPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public ParentUniqueNameFunction() {
			super("PARENT_UNIQUE_NAME", "PARENT_UNIQUE_NAME");
		}

	}

	public static class ParentCountFunction extends MdxMemberNumericPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public ParentCountFunction() {
			super("PARENT_COUNT", "PARENT_COUNT");
		}

	}
}
