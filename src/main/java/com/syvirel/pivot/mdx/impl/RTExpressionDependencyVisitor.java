/*
 * Computes, by visiting an MDX expression tree, which cube hierarchies an expression depends on at
 * read time. Each result records the hierarchy ordinals it produces, bit sets of hierarchy
 * ordinals sensitive to new members, removed members and the plan, a tuple-eval flag, extra string
 * dependencies, and a nested "as value" dependency holding the same kinds of data. Leaf visits
 * (literals, members, levels, hierarchies, dimensions, keywords) build RTExpressionDependency
 * objects directly. The combinators (union, crossJoin, generateSet, joinedEvalAsValue,
 * evalAsValue, expansion) derive new results, mostly through MutableRTExpressionDependency.
 * Calculated members are resolved by recursing into their formula through visitFormulaExpression,
 * guarded by isBeingVisited; static helpers print, compare and hash a dependency together with its
 * as-value part.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.IRTExpressionDependency;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.IUnknownMemberExpression;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Constructs the read time dependency of an expression on hierarchies.
 *
 * @see IRTExpressionDependency for an overview of dependency.
 *
 */
public class RTExpressionDependencyVisitor extends AExpressionDependencyVisitor<IRTExpressionDependency> {

	/** Constant to represent an empty dependency */
	protected static final IRTExpressionDependency EMPTY_DEPENDENCY = new RTExpressionDependency((int[]) null);

	/**
	 * Constructor.
	 *
	 * @param hierarchyCount: the total number of hierarchies in the cube, to create bit sets.
	 */
	public RTExpressionDependencyVisitor(int hierarchyCount) {
		super(hierarchyCount);
	}

	/**
	 * Returned for an empty list in union or crossJoin, for function keywords, for literals that
	 * are neither tuple nor set, and by generateSet when the generated set produces no
	 * hierarchies.
	 */
	public IRTExpressionDependency getEmptyDependency() {
		return EMPTY_DEPENDENCY;
	}

	/**
	 * Folds the list from left to right: the first element seeds a mutable copy and every later
	 * element is merged into it, so [A, B, C] gives (A ∪ B) ∪ C. An empty list yields the shared
	 * empty dependency instead of a new object.
	 */
	public IRTExpressionDependency union(List<IRTExpressionDependency> deps) {
		Iterator<IRTExpressionDependency> it = deps.iterator();
		if (it.hasNext()) {
			MutableRTExpressionDependency result = new MutableRTExpressionDependency(it.next());
			while (it.hasNext()) {
				result.union(it.next());
			}
			return result;
		} else {
			return getEmptyDependency();
		}
	}

	/**
	 * Delegates to the list form, so even the union of two dependencies comes back as a new
	 * mutable result.
	 */
	public IRTExpressionDependency union(IRTExpressionDependency dep1, IRTExpressionDependency dep2) {
		return union(Arrays.asList(dep1, dep2));
	}

	public IRTExpressionDependency crossJoin(IRTExpressionDependency dep1, IRTExpressionDependency dep2) {
		return crossJoin(Arrays.asList(dep1, dep2));
	}

	/**
	 * Same left fold as union, but each later element is merged with
	 * MutableRTExpressionDependency.crossJoin instead of union.
	 */
	public IRTExpressionDependency crossJoin(List<IRTExpressionDependency> deps) {
		Iterator<IRTExpressionDependency> it = deps.iterator();
		if (it.hasNext()) {
			MutableRTExpressionDependency result = new MutableRTExpressionDependency(it.next());
			while (it.hasNext()) {
				result.crossJoin(it.next());
			}
			return result;
		} else {
			return getEmptyDependency();
		}
	}

	/**
	 * If set2 produces no hierarchies, the result is empty whatever set1 holds. Otherwise set2 is
	 * merged with set1, and set1 enters only through its as-value part when set2 has tuple eval.
	 */
	public IRTExpressionDependency generateSet(IRTExpressionDependency set1, IRTExpressionDependency set2) {
		if (set2.getProducedHierarchies() == null) {
			return getEmptyDependency();
		} else {
			return union(set2, set2.hasTupleEval() ? set1.getAsValueDependency() : set1);
		}
	}

	/**
	 * The tuple eval is forced when other has tuple eval or produces hierarchies. For example, a
	 * member expression producing [3] forces it. The result always contains dep and the as-value
	 * part of other. When forced, it also takes in dep's own as-value part, and the tuple-eval
	 * flag is set on both the result and its as-value dependency.
	 */
	public IRTExpressionDependency joinedEvalAsValue(IRTExpressionDependency dep, IRTExpressionDependency other) {
		boolean forceTupleEval = hasTupleEvalWhenEvalAsValue(other);

		MutableRTExpressionDependency result = new MutableRTExpressionDependency(dep);

		result.union(other.getAsValueDependency());

		if (forceTupleEval) {
			result.union(dep.getAsValueDependency());
			result.setHasTupleEval(true);

			// evalAsValue
			result.getAsValueDependency().setHasTupleEval(true);
		}

		return result;
	}

	/**
	 * A context lookup leaves the dependency unchanged and returns the same instance.
	 */
	public IRTExpressionDependency contextLookup(IRTExpressionDependency dep) {
		return dep;
	}

	/**
	 * Flattens dep into a dependency with no produced hierarchies, built from clones of its
	 * as-value bit sets and a copy of its as-value extra dependencies. The tuple-eval flag is
	 * taken from dep itself, not from its as-value part: it is true when dep produces hierarchies
	 * or already has tuple eval.
	 */
	public IRTExpressionDependency evalAsValue(IRTExpressionDependency dep) {
		IRTExpressionDependency asValueDep = dep.getAsValueDependency();
		return new RTExpressionDependency(
				safeClone(asValueDep.getSensitiveToNewMembersHierarchies()), safeClone(asValueDep.getSensitiveToRemovedMembersHierarchies()), safeClone(asValueDep.getSensitiveToPlanHierarchies()),
				(dep.getProducedHierarchies() != null) || dep.hasTupleEval(), new HashSet<String>(asValueDep.getAdditionalDependencies()));
	}

	/**
	 * The safe form leaves plan sensitivity untouched; the unsafe form below also marks the
	 * expanded hierarchies as sensitive to the plan.
	 */
	public IRTExpressionDependency expandProducedHierarchies(IRTExpressionDependency dep) {
		return expandProducedHierarchies(dep, true);
	}
	
	public IRTExpressionDependency unsafeExpandProducedHierarchies(IRTExpressionDependency dep) {
		return expandProducedHierarchies(dep, false);
	}
	
	/**
	 * @param dep the dependency to expand
	 * @param safe false to also make the expanded hierarchies sensitive to the plan
	 * @return the dependency, expanded to its produced hierarchies
	 */
	protected IRTExpressionDependency expandProducedHierarchies(IRTExpressionDependency dep, boolean safe) {
		int[] producedHierarchies = dep.getProducedHierarchies();
		// With nothing produced there is nothing to expand, and the very same instance is
		// returned.
		if (producedHierarchies == null) {
			return dep;
		} else {
			MutableRTExpressionDependency result = new MutableRTExpressionDependency(dep);

			// Indicates the sensitivity to produced hierarchies through tuple
			// evaluation
			BitSet hierarchyExpansion = new BitSet(producedHierarchies.length);
			for (int ordinal : producedHierarchies) {
				// Hierarchies sensitivity to their members becomes sensitivity
				// to the dimension through tuple
				// The rest is unchanged.
				hierarchyExpansion.set(ordinal);
			}

			// Final dependency is a union of the original and the expanded
			result.union(new MutableRTExpressionDependency(
					hierarchyExpansion, 
					hierarchyExpansion,
					safe ? null : hierarchyExpansion, 
					false /* hasTupleEval */, new HashSet<>(1))
			);
			return result;
		}
	}

	/**
	 * Rebuilds dep from its own produced hierarchies, cloned bit sets, tuple-eval flag and copied
	 * extra dependencies, without passing on the separate as-value part it carried.
	 */
	public IRTExpressionDependency cannotBeEvaluatedAsValue(IRTExpressionDependency dep) {
		return new RTExpressionDependency(dep.getProducedHierarchies(), 
				safeClone(dep.getSensitiveToNewMembersHierarchies()), 
				safeClone(dep.getSensitiveToRemovedMembersHierarchies()), 
				safeClone(dep.getSensitiveToPlanHierarchies()),
				dep.hasTupleEval(), new HashSet<String>(dep.getAdditionalDependencies()));

	}

	/**
	 * First drops the separate as-value part, then clears the produced hierarchies, so the result
	 * no longer produces any hierarchies.
	 */
	public IRTExpressionDependency toValue(IRTExpressionDependency dep) {
		return setProducedHierarchies(cannotBeEvaluatedAsValue(dep), null);
	}

	/**
	 * Arrays.equals treats two null arrays as equal, so asking for null on a dependency that
	 * already has none returns it unchanged. Otherwise both levels are deep-copied, cloning bit
	 * sets and copying sets, and only the produced hierarchies are replaced.
	 */
	protected IRTExpressionDependency setProducedHierarchies(IRTExpressionDependency dep, int[] producedHierarchies) {
		if (Arrays.equals(producedHierarchies, dep.getProducedHierarchies())) {
			return dep;
		} else {
			// Copy the dependency with the new produced hierarchies
			IRTExpressionDependency oldAsValue = dep.getAsValueDependency();
			RTExpressionDependency newAsValueDependency = new RTExpressionDependency(
					safeClone(oldAsValue.getSensitiveToNewMembersHierarchies()),
					safeClone(oldAsValue.getSensitiveToRemovedMembersHierarchies()), 
					safeClone(oldAsValue.getSensitiveToPlanHierarchies()), 
					oldAsValue.hasTupleEval(),
					new HashSet<String>(oldAsValue.getAdditionalDependencies()));
			return new RTExpressionDependency(
					producedHierarchies, 
					safeClone(dep.getSensitiveToNewMembersHierarchies()), 
					safeClone(dep.getSensitiveToRemovedMembersHierarchies()), 
					safeClone(dep.getSensitiveToPlanHierarchies()), 
					newAsValueDependency,
					dep.hasTupleEval(), 
					new HashSet<String>(dep.getAdditionalDependencies()));
		}
	}

	/**
	 * Only tuple and set literals carry hierarchy dependencies; every other literal type returns
	 * the empty dependency. The bit sets start empty and are passed to onTuple to accumulate into.
	 */
	@Override
	public <T> IRTExpressionDependency visit(final ILiteral<T> literal) throws MdxException {
		// Dependency to hierarchies
		final BitSet removedMembersHierarchies = new BitSet();
		final BitSet asValueNewMembersHierarchies = new BitSet();
		final BitSet asValueRemovedMembersHierarchies = new BitSet();
		final BitSet sensitivityToPlanHierarchies = new BitSet();
		final BitSet asValueSensitivityToPlanHierarchies = new BitSet();
		final Set<String> asValueAdditionalDependencies = new HashSet<String>();

		// Produced hierarchies
		final int[] producedHierarchies;

		// Other properties
		final boolean[] asValueTupleEval = new boolean[] { false };

		switch (literal.getType()) {
		case TUPLE:
			final ITuple t = (ITuple) literal.getValue();
			producedHierarchies = producedHierarchy(t);
			onTuple(asValueNewMembersHierarchies, removedMembersHierarchies, asValueRemovedMembersHierarchies, sensitivityToPlanHierarchies, asValueSensitivityToPlanHierarchies, asValueTupleEval, asValueAdditionalDependencies, t);
			break;
		case SET:
			final ISet set = (ISet) literal.getValue();
			producedHierarchies = producedHierarchy(set);

			try {
				// MdxException is checked and cannot leave execute, so it is wrapped with the
				// "it_fail" marker and unwrapped in the catch below.
				set.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
					@Override
					public boolean execute(ITuple t) {
						try {
							onTuple(asValueNewMembersHierarchies, removedMembersHierarchies, asValueRemovedMembersHierarchies, sensitivityToPlanHierarchies, asValueSensitivityToPlanHierarchies, asValueTupleEval, asValueAdditionalDependencies, t);
						} catch (MdxException e) {
							throw new MdxRuntimeException("it_fail", e);
						}
						return true;
					}
				}, false);
			} catch (MdxRuntimeException e) {
				// Only the marked wrapper carrying an MdxException is unwrapped; any other runtime
				// exception from the iteration propagates as it is.
				if ("it_fail".equals(e.getMessage()) && (e.getCause() instanceof MdxException)) {
					throw (MdxException) e.getCause();
				} else {
					throw e;
				}
			}
			break;
		default:
			return getEmptyDependency();
		}

		// Empty bit sets are stored as null, which equal and hashCode treat differently from an
		// empty set, so this normalisation keeps results comparable.
		IRTExpressionDependency asValueDependency = new RTExpressionDependency(
				asValueNewMembersHierarchies.isEmpty() ? null : asValueNewMembersHierarchies,
				asValueRemovedMembersHierarchies.isEmpty() ? null : asValueRemovedMembersHierarchies,
				asValueSensitivityToPlanHierarchies.isEmpty() ? null : asValueSensitivityToPlanHierarchies,
				asValueTupleEval[0], 
				asValueAdditionalDependencies);

		// The direct part never records new-member sensitivity, tuple eval or extra dependencies
		// for a literal; these are reflected only through its as-value part.
		IRTExpressionDependency dep = new RTExpressionDependency(
				producedHierarchies, 
				null,
				removedMembersHierarchies.isEmpty() ? null : removedMembersHierarchies, 
				sensitivityToPlanHierarchies.isEmpty() ? null : sensitivityToPlanHierarchies, 
				asValueDependency, 
				false,
				null);

		return dep;
	}

	/**
	 * Accumulates the dependencies of the members of a tuple into the given bit sets.
	 */
	protected void onTuple(
			final BitSet asValueNewMembersHierarchies,
			final BitSet removedMembersHierarchies,
			final BitSet asValueRemovedMembersHierarchies,
			final BitSet sensitivityToPlanHierarchies,
			final BitSet asValueSensitivityToPlanHierarchies,
			final boolean[] asValueTupleEval,
			final Set<String> asValueAdditionalDependencies,
			final ITuple tuple)
					throws MdxException {
		// For each member of the tuple, a fixed member marks its hierarchy as sensitive to removed
		// members, both directly and as a value. A calculated member instead merges its formula's
		// as-value dependency into the as-value sets.
		final int hierCount = tuple.getHierarchyCount();
		for (int i = 0; i < hierCount; i++) {
			IMdxMember m = tuple.getMember(i);
			int ordinal = m.getHierarchy().getOrdinal();
			// Unknown members are not expected inside a resolved tuple.
			assert (!(m instanceof OlapElementLookup.IUnknownMdxMember)) : m.toString();

			if (!m.isCalculated()) {
				// The dependency to the hierarchy is admitted only for non
				// calculated members (fixed members)
				removedMembersHierarchies.set(ordinal, true);
				asValueRemovedMembersHierarchies.set(ordinal, true);

			} else {
				IMdxFormulaMember f = (IMdxFormulaMember) m;

				// isBeingVisited stops the recursion when a formula refers back to a member
				// already under evaluation; such a member then adds nothing.
				if (!isBeingVisited(f)) {
					final IRTExpressionDependency formulaDependency = visitFormulaExpression(f);

					// calculated members dependency to hierarchies is always
					// computed using this method
					// --> apply a roll up on the eval part
					final IRTExpressionDependency asValueFormulaDep = evalAsValue(formulaDependency);
					MutableRTExpressionDependency.doOr(asValueNewMembersHierarchies, asValueFormulaDep.getSensitiveToNewMembersHierarchies());
					MutableRTExpressionDependency.doOr(asValueRemovedMembersHierarchies, asValueFormulaDep.getSensitiveToRemovedMembersHierarchies());
					// The formula's plan sensitivity is recorded in both the direct and the
					// as-value plan sets, unlike its new- and removed-member sensitivity, which
					// only reaches the as-value sets.
					MutableRTExpressionDependency.doOr(sensitivityToPlanHierarchies, asValueFormulaDep.getSensitiveToPlanHierarchies());
					MutableRTExpressionDependency.doOr(asValueSensitivityToPlanHierarchies, asValueFormulaDep.getSensitiveToPlanHierarchies());
					asValueAdditionalDependencies.addAll(asValueFormulaDep.getAdditionalDependencies());

					//the formula as value as tuple eval at read time : pull the tuple eval to the tuple eval of the set
					asValueTupleEval[0] |= asValueFormulaDep.hasTupleEval();
				}
			}
		}
	}

	@Override
	public IRTExpressionDependency visit(IMemberExpression member) throws MdxException {
		int ordinal;
		BitSet hierNewMembers;
		BitSet asValueHierNewMembers;
		BitSet hierRemovedMembers;
		BitSet asValueHierRemovedMembers;
		BitSet sensitiveToPlanHierarchies;
		BitSet asValueSensitiveToPlanHierarchies;
		final Set<String> asValueAdditionalDependencies = new HashSet<String>();
		boolean asValueTupleEval = false;

		// An unknown member takes its hierarchy from its level. For ordinal 2 the result is
		// new-member and plan sensitivity on {2}, both directly and as a value, with no
		// removed-member sensitivity. The direct and as-value new-member sensitivity share the
		// same BitSet instance.
		if (member instanceof IUnknownMemberExpression) {
			IUnknownMemberExpression m = (IUnknownMemberExpression) member;
			ordinal = m.getLevel().getHierarchy().getOrdinal();

			hierNewMembers = new BitSet(ordinal + 1);
			hierNewMembers.set(ordinal);
			asValueHierNewMembers = hierNewMembers;

			hierRemovedMembers = null;
			asValueHierRemovedMembers = null;

			sensitiveToPlanHierarchies = new BitSet(ordinal + 1);
			sensitiveToPlanHierarchies.set(ordinal);
			asValueSensitiveToPlanHierarchies = new BitSet(ordinal + 1);
			asValueSensitiveToPlanHierarchies.set(ordinal);

		} else {
			IMdxFixedMember m = (IMdxFixedMember) member.getOlapElement();
			ordinal = m.getHierarchy().getOrdinal();

			// A fixed member depends only on its own hierarchy losing members. For ordinal 5 the
			// removed-member sensitivity is {5} and every other set is null.
			if (!m.isCalculated()) {
				// The dependency to the hierarchy is admitted only for non
				// calculated members (fixed members)
				hierRemovedMembers = new BitSet(ordinal + 1);
				hierRemovedMembers.set(ordinal);
				asValueHierRemovedMembers = hierRemovedMembers;

				hierNewMembers = null;
				asValueHierNewMembers = null;

				sensitiveToPlanHierarchies = null;
				asValueSensitiveToPlanHierarchies = null;

			} else {
				IMdxFormulaMember f = (IMdxFormulaMember) m;

				// A calculated member's direct sensitivity to new or removed members stays null,
				// while its as-value part, plan sensitivity, extra dependencies and tuple eval
				// come from the flattened formula dependency.
				if (!isBeingVisited(f)) {
					IRTExpressionDependency dep = visitFormulaExpression(f);
					dep = evalAsValue(dep);

					// produced hiers already computed by formula
					hierNewMembers = null;
					hierRemovedMembers = null;
					// We don't want to reach the irrelevant hierarchy on which the calculated member depends
					asValueHierNewMembers = dep.getSensitiveToNewMembersHierarchies();
					asValueHierRemovedMembers = dep.getSensitiveToRemovedMembersHierarchies();
					sensitiveToPlanHierarchies= dep.getSensitiveToPlanHierarchies();
					asValueSensitiveToPlanHierarchies = dep.getSensitiveToPlanHierarchies();
					asValueAdditionalDependencies.addAll(dep.getAdditionalDependencies());
					asValueTupleEval = dep.hasTupleEval();

				} else {
					// produced hiers already computed by formula
					hierNewMembers = null;
					hierRemovedMembers = null;
					asValueHierNewMembers = null;
					asValueHierRemovedMembers = null;
					sensitiveToPlanHierarchies = null;
					asValueSensitiveToPlanHierarchies = null;
				}
			}
		}

		RTExpressionDependency asValueDep = new RTExpressionDependency(
				asValueHierNewMembers, 
				asValueHierRemovedMembers, 
				asValueSensitiveToPlanHierarchies,
				asValueTupleEval,
				asValueAdditionalDependencies);
		// Whatever the case, a member expression produces exactly its own hierarchy ordinal, has
		// no direct tuple eval and no direct extra dependencies.
		RTExpressionDependency dep = new RTExpressionDependency(
				new int[] { ordinal }, 
				hierNewMembers, 
				hierRemovedMembers,
				sensitiveToPlanHierarchies,
				asValueDep,
				false,
				null);

		return dep;

	}

	@Override
	public IRTExpressionDependency visit(ILevelExpression level) throws MdxException {
		// A level, hierarchy or dimension produces the single ordinal of its hierarchy, with no
		// sensitivities.
		return new RTExpressionDependency(new int[] { ((IMdxLevel) level.getOlapElement()).getHierarchy().getOrdinal() });
	}

	@Override
	public IRTExpressionDependency visit(IHierarchyExpression hier) throws MdxException {
		return new RTExpressionDependency(new int[] { ((IMdxHierarchy) hier.getOlapElement()).getOrdinal() });
	}

	@Override
	public IRTExpressionDependency visit(IDimensionExpression dim) throws MdxException {
		// A dimension resolves to its default hierarchy.
		return new RTExpressionDependency(new int[] { ((IMdxDimension) dim.getOlapElement()).getDefaultHierarchy().getOrdinal() });
	}

	@Override
	public IRTExpressionDependency visit(IFunctionKeyword keyword) throws MdxException {
		return getEmptyDependency();
	}

	/**
	 * Merges the given strings into the extra dependencies. For example, {"a"} plus {"b"} gives
	 * {"a", "b"}.
	 */
	@Override
	public IRTExpressionDependency withAdditionalDependencies(IRTExpressionDependency dep, Set<String> additionalDependencies) {
		// Dependency
		Set<String> aggregatedDependencies = new HashSet<String>(dep.getAdditionalDependencies());
		aggregatedDependencies.addAll(additionalDependencies);
		final IRTExpressionDependency depAsValueDependency = dep.getAsValueDependency();
		IRTExpressionDependency newDep;
		// Identity check: when the as-value part is dep itself, a single flat dependency is
		// rebuilt. Otherwise the as-value part gets its own merged copy of the extra strings and
		// is nested into a rebuilt dependency that keeps the produced hierarchies.
		if(depAsValueDependency == dep) {
			newDep = new RTExpressionDependency(
			safeClone(dep.getSensitiveToNewMembersHierarchies()), 
			safeClone(dep.getSensitiveToRemovedMembersHierarchies()), 
			safeClone(dep.getSensitiveToPlanHierarchies()),
			dep.hasTupleEval(), aggregatedDependencies);
		} else {
			// Aggregate dependency as value
			Set<String> aggregatedAsValueDependency = new HashSet<String>(additionalDependencies);
			aggregatedAsValueDependency.addAll(depAsValueDependency.getAdditionalDependencies());
			final IRTExpressionDependency newAsValueDep =  new RTExpressionDependency(
					safeClone(depAsValueDependency.getSensitiveToNewMembersHierarchies()), 
					safeClone(depAsValueDependency.getSensitiveToRemovedMembersHierarchies()), 
					safeClone(depAsValueDependency.getSensitiveToPlanHierarchies()),
					depAsValueDependency.hasTupleEval(), aggregatedAsValueDependency);
	
			newDep = new RTExpressionDependency(
				dep.getProducedHierarchies(), 
				safeClone(dep.getSensitiveToNewMembersHierarchies()), 
				safeClone(dep.getSensitiveToRemovedMembersHierarchies()),
				safeClone(dep.getSensitiveToPlanHierarchies()),
				newAsValueDep,
				dep.hasTupleEval(), aggregatedDependencies);
		}
		return newDep;
	}

	/**
	 * The nested as-value part is printed only one level deep, for example "[1, 3] | eval: false |
	 * {2}, null | null | additional dependencies [] | asValueDependency:[ ... ]".
	 */
	public static String toString(final IRTExpressionDependency dep) {
		return toString(new StringBuilder(), dep, true).toString();
	}

	private static StringBuilder toString(StringBuilder b, IRTExpressionDependency dep, boolean rec) {
		b.append(Arrays.toString(dep.getProducedHierarchies()));
		b.append(" | eval: ").append(dep.hasTupleEval());
		b.append(" | ").append(dep.getSensitiveToNewMembersHierarchies());
		b.append(", ").append(dep.getSensitiveToRemovedMembersHierarchies());
		b.append(" | ").append(dep.getSensitiveToPlanHierarchies());
		b.append(" | additional dependencies ").append(dep.getAdditionalDependencies());
		if(rec) {
			b.append(" | asValueDependency:[ ");
			toString(b, dep.getAsValueDependency(), false);
			b.append(']');
		}
		return b;
	}

	/**
	 * Compares the top level and the as-value part, each without recursing further. Null and
	 * non-null fields are always unequal, even when the non-null value is empty.
	 */
	public static boolean equal(final IRTExpressionDependency dep, final IRTExpressionDependency other) {
		return equal_not_rec(dep, other) && equal_not_rec(dep.getAsValueDependency(), other.getAsValueDependency());
	}

	private static boolean equal_not_rec(final IRTExpressionDependency dep, final IRTExpressionDependency other) {
		if (!Arrays.equals(dep.getProducedHierarchies(), other.getProducedHierarchies())) {
			return false;
		}
		if (dep.hasTupleEval() != other.hasTupleEval()) {
			return false;
		}
		final Set<String> depAdditionalDependencies= dep.getAdditionalDependencies();
		final Set<String> otherAdditionalDependencies= other.getAdditionalDependencies();
		if(depAdditionalDependencies != null) {
			if(otherAdditionalDependencies == null) {
				return false;
			} else if(!depAdditionalDependencies.equals(otherAdditionalDependencies)) {
				return false;
			}
		} else if (otherAdditionalDependencies != null) {
			return false;
		}


		if (dep.getSensitiveToNewMembersHierarchies() == null) {
			if (other.getSensitiveToNewMembersHierarchies() != null) {
				return false;
			}
		} else if (!dep.getSensitiveToNewMembersHierarchies().equals(other.getSensitiveToNewMembersHierarchies())) {
			return false;
		}

		if (dep.getSensitiveToRemovedMembersHierarchies() == null) {
			if (other.getSensitiveToRemovedMembersHierarchies() != null) {
				return false;
			}
		} else if (!dep.getSensitiveToRemovedMembersHierarchies().equals(other.getSensitiveToRemovedMembersHierarchies())) {
			return false;
		}
		
		if (dep.getSensitiveToPlanHierarchies() == null) {
			if (other.getSensitiveToPlanHierarchies() != null) {
				return false;
			}
		} else if (!dep.getSensitiveToPlanHierarchies().equals(other.getSensitiveToPlanHierarchies())) {
			return false;
		}

		return true;
	}

	/**
	 * Extra dependencies are compared by equal but left out of the hash, so equal dependencies
	 * still hash alike.
	 */
	public static int hashCode(IRTExpressionDependency dep) {
		final int prime = 31;
		return  prime * hashcode_not_rec(dep) + hashcode_not_rec(dep.getAsValueDependency());
	}

	private static int hashcode_not_rec(IRTExpressionDependency dep) {
		final int prime = 31;
		int result = 1;
		result = prime * result
		+ ((dep.getSensitiveToNewMembersHierarchies() == null) ? 0 : dep.getSensitiveToNewMembersHierarchies().hashCode());
		result = prime * result
				+ ((dep.getSensitiveToRemovedMembersHierarchies() == null) ? 0 : dep.getSensitiveToRemovedMembersHierarchies().hashCode());
		result = prime * result
				+ ((dep.getSensitiveToPlanHierarchies() == null) ? 0 : dep.getSensitiveToPlanHierarchies().hashCode());
		result = prime * result + Arrays.hashCode(dep.getProducedHierarchies());
		// The constants are the values Boolean.hashCode returns for true and false.
		result = prime * result + (dep.hasTupleEval() ? 1231 : 1237);
		// Additional dependencies are left out: they change the hash code at each set update
		return  result;
	}

	private static boolean hasTupleEvalWhenEvalAsValue(IRTExpressionDependency dep) {
		// An expression that produces hierarchies, or already has tuple eval, needs a tuple
		// evaluation once read as a value.
		return dep.hasTupleEval() || dep.getProducedHierarchies() != null;
	}
	
	/**
	 * Copies a bit set so results do not share it with their source, and passes null through,
	 * since null means "no sensitivity" throughout this class.
	 */
	private static BitSet safeClone(BitSet toClone) {
		if (toClone == null) {
			return null;
		}
		return (BitSet) toClone.clone();
	}

}
