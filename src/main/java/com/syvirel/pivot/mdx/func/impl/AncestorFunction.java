/*
 * Resolves Ancestor(member, level) and Ancestor(member, distance) by turning either second
 * argument into a count of parent steps and handing it to the shared _ancestor walk. Both
 * definitions share one base class that plans by crossing every candidate member with every
 * candidate second argument into a set, and evaluates by computing one member and one second
 * argument. The level form derives the distance from level ordinals within one hierarchy. The
 * numeric form uses the number directly and, when planning cannot fix the distance, adds every
 * possible ancestor.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements the MDX function Ancestor(Member, Level|Numeric)
 *
 */
public class AncestorFunction extends AFunction {

	/**a serial VersionUID matching separate compilations of this class*/
	private static final long serialVersionUID = 8563573506707790071L;

	/**
	 * Registers the level form and the numeric form under the single name Ancestor.
	 */
	public AncestorFunction() {
		super("Ancestor");
		registerDefinition(new AncestorLevel());
		registerDefinition(new AncestorNumeric());
	}

	/**
	 * Returns the member found distance steps up, or null when the member is null or the walk
	 * would reach or pass its depth; with depth 3, distances 0 to 2 go to Members.getParent and 3
	 * or more give null.
	 */
	protected static IMdxMember _ancestor(IMdxMember member, int distance) throws MdxException {
		if (member == null) {
			return null;
		}
		// A negative distance is an error rather than an empty result; the level form hits this
		// when the target level lies below the member's level.
		if (distance < 0) {
			throw new MdxException("activepivot-mdx", "ERR_ANCESTOR_NEGATIVE_DISTANCE", new Object[] {distance});
		}
		if (distance >= member.getDepth()) {
			return null;
		}
		return Members.getParent(member, distance);
	}

	/**
	 * Base for both definitions, generic in the Java class of the second argument; subclasses
	 * supply the ancestor step and say whether a null second argument is allowed while planning.
	 */
	protected abstract static class AAncestorFunctionDefinition<SecondArg> extends AFixedFunctionDefinition {

		protected final Type secondArgType;
		protected final Class<SecondArg> secondArgClass;

		public AAncestorFunctionDefinition(Type secondArgType, Class<SecondArg> secondArgClass) {
			super("Ancestor", FunctionCategory.Navigation, Syntax.Function, Type.MEMBER, Type.MEMBER, secondArgType);
			this.secondArgType = secondArgType;
			this.secondArgClass = secondArgClass;
		}

		protected abstract IMdxMember ancestor(IFunctionCall call, IMdxMember member, SecondArg secArg) throws MdxException;
		
		/**
		 * Plans every combination of possible members and second arguments; the HashSet drops
		 * ancestors reached more than once, such as one parent reached from two siblings, and a
		 * null member adds a single null entry.
		 */
		public Collection<IMdxMember> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			// We plan all operators
			Collection<IMdxMember> inputMembers = planner.planMember(getFirstArg(call));
			Collection<SecondArg> inputSecondArgs = planner.planType(getSecondArg(call), secondArgType, secondArgClass);
			
			Set<IMdxMember> result = new HashSet<IMdxMember>();
			for (IMdxMember member : inputMembers) {
				if (member == null) { // Special case when member is null. We are all set.
					result.add(null);
				} else {
					for(SecondArg secArg : inputSecondArgs){
						// A null second argument is rejected here only for definitions that cannot
						// plan it; the numeric form accepts it and plans all distances instead.
						if (!supportsNullSecondArgPlan()) {
							FunctionUtil.checkNotNull(secArg, call, 2);
						}
						planAscendants(call, member, secArg, result);
					}
				}
			}
			
			return result;
		}
		
		/**
		 * By default this adds the single ancestor for one known second argument; subclasses can
		 * widen what gets added.
		 */
		protected void planAscendants(IFunctionCall call, IMdxMember member, SecondArg secArg, Set<IMdxMember> results) throws MdxException {
			results.add(ancestor(call, member, secArg));
		}
		
		protected abstract boolean supportsNullSecondArgPlan();
		
		/**
		 * A null member passes through to ancestor, which returns null, while a null second
		 * argument fails the check below.
		 */
		public IMdxMember evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			// Unwinding order here has no matter as we must get all operands for any member.
			// Finally we avoid calling Ancestors for any null member.
			IMdxMember member = evaluator.evaluateMember(getFirstArg(call));
			SecondArg secArg = evaluator.evaluateType(getSecondArg(call), secondArgType, secondArgClass);
			FunctionUtil.checkNotNull(secArg, call, 2);
			
			return ancestor(call, member, secArg);
		}

		/**
		 * Hash and equality add the second argument's class and type to the base definition, so
		 * the level and numeric definitions stay distinct from each other.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + ((secondArgClass == null) ? 0 : secondArgClass.hashCode());
			result = prime * result + ((secondArgType == null) ? 0 : secondArgType.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			AAncestorFunctionDefinition other = (AAncestorFunctionDefinition) obj;
			if (secondArgClass == null) {
				if (other.secondArgClass != null)
					return false;
			} else if (!secondArgClass.equals(other.secondArgClass))
				return false;
			if (secondArgType != other.secondArgType)
				return false;
			return true;
		}
	}

	/**
	 * Level form: the result is the member's ancestor that sits on the given level.
	 */
	protected static class AncestorLevel extends AAncestorFunctionDefinition<IMdxLevel> {
		public AncestorLevel() {
			super(Type.LEVEL, IMdxLevel.class);
		}
		
		protected boolean supportsNullSecondArgPlan() {
			return false;
		}

		protected IMdxMember ancestor(IFunctionCall call, IMdxMember member, IMdxLevel level) throws MdxException {
			if (member == null) {
				return null;
			}
			// Hierarchies are compared by ordinal, so a level from another hierarchy raises an
			// error instead of giving a null result.
			if (level.getHierarchy().getOrdinal() != member.getHierarchy().getOrdinal()) {
				throw new MdxException("activepivot-mdx", "ERR_INCOMP_HIER", new Object[] {member.getHierarchy(), level.getHierarchy(), call});
			}
			// The distance is the gap between level ordinals: a member on level ordinal 3 with
			// target level ordinal 1 walks up 2 steps, while a target level ordinal of 4 gives -1
			// and _ancestor throws.
			return _ancestor(member, member.getLevel().getOrdinal() - level.getOrdinal());
		}
		
		@Override
        public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			return visitor.expandProducedHierarchies(// We expand as any descendant level might be on the path to the ancestor
					visitor.union(// Hierarchy dependency is the union of all dependencies
						visitor.visitNthArg(call, 0),// We visit the inner member calculator to take in account dependencies
						visitor.visitNthArg(call, 1)// We visit the level argument
					));
		}
	}

	/**
	 * Numeric form: the second argument is the number of steps to walk up.
	 */
	protected static class AncestorNumeric extends AAncestorFunctionDefinition<Number> {
		public AncestorNumeric() {
			super(Type.NUMERIC, Number.class);
		}
		
		protected boolean supportsNullSecondArgPlan() {
			return true;
		}
		
		/**
		 * A null distance while planning means any distance is possible, so every distance from 0
		 * to depth minus 1 is added; a member of depth 3 adds the results for distances 0, 1 and
		 * 2.
		 */
		protected void planAscendants(IFunctionCall call, IMdxMember member, Number secArg, Set<IMdxMember> results) throws MdxException {
			if (secArg != null) {
				super.planAscendants(call, member, secArg, results);
			} else {
				if (member != null) {
					for (int i = 0; i < member.getDepth(); i++) {
						results.add(ancestor(call, member, i));
					}
				} else {
					results.add(null);
				}
			}
		}

		protected IMdxMember ancestor(IFunctionCall call, IMdxMember member, Number distance) throws MdxException {
			if (member == null) {
				return null;
			}
			// intValue truncates a fractional distance, so 1.9 walks 1 step; a negative result
			// throws in _ancestor.
			return _ancestor(member, distance.intValue());
		}
		
		@Override
        public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			return visitor.expandProducedHierarchies(// We expand as any descendant member might be on the path to the ancestor
					visitor.sideEval(// The inner member calculator must also be taken in account for dependencies
							visitor.visitNthArg(call, 0),// Visit non-atomic member argument
							visitor.visitNthArg(call, 1)// Visit fixed distance argument
					));
		}
	}

}
