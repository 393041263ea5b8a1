package com.syvirel.pivot.mdx.impl;

import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.IRTExpressionDependency;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Default mutable implementation of {@link IRTExpressionDependency}.
 */
public class MutableRTExpressionDependency implements IRTExpressionDependency {

	/** @see #getProducedHierarchies() */
	protected int[] producedHierarchies;

	/** @see #getSensitiveToNewMembersHierarchies() */
	protected BitSet newMembersHierarchies;

	/** @see #getSensitiveToRemovedMembersHierarchies() */
	protected BitSet removedMembersHierarchies;

	/** @see #getSensitiveToPlanHierarchies() */
	protected BitSet sensitiveToPlanHierarchies;

	/** @see #hasTupleEval() */
	protected boolean hasTupleEval;

	/** @see #getAdditionalDependencies() */
	protected Set<String> additionalDependencies;

	/** Dependency as a value. Can be equal to this instance. */
	protected MutableRTExpressionDependency asValueDependency;

	/**
	 * Constructor. Builds a deep copy of the input instance, which thus can be modified without affecting it.
	 *
	 * @param dependency {@link IRTExpressionDependency} instance to copy.
	 */
	public MutableRTExpressionDependency(IRTExpressionDependency dependency) {

		// Copy hierarchies to produce
		int[] producedHierarchiesToCopy = dependency.getProducedHierarchies();
		// Null is kept as null rather than turned into an empty array, so "no produced
		// hierarchies" survives the copy.
		if (producedHierarchiesToCopy != null) {
			this.producedHierarchies = Arrays.copyOf(producedHierarchiesToCopy, producedHierarchiesToCopy.length);
		} else {
			this.producedHierarchies = null;
		}

		// Bit sets are cloned, so mutating this copy never changes the source.
		this.newMembersHierarchies = safeClone(dependency.getSensitiveToNewMembersHierarchies());

		this.removedMembersHierarchies = safeClone(dependency.getSensitiveToRemovedMembersHierarchies());

		this.sensitiveToPlanHierarchies = safeClone(dependency.getSensitiveToPlanHierarchies());

		this.hasTupleEval = dependency.hasTupleEval();

		// Copy additional dependencies
		this.additionalDependencies = new HashSet<>(dependency.getAdditionalDependencies());

		// Copy dependency in value
		IRTExpressionDependency asValueDepToCopy = dependency.getAsValueDependency();

		// The source's as-value must be non-null. Its produced hierarchies are not copied. Built
		// with the protected constructor, the copied as-value refers to itself. It is always a
		// separate object from this, even when the source's as-value was the source itself.
		this.asValueDependency = new MutableRTExpressionDependency(
			safeClone(asValueDepToCopy.getSensitiveToNewMembersHierarchies()),
			safeClone(asValueDepToCopy.getSensitiveToRemovedMembersHierarchies()),
			safeClone(asValueDepToCopy.getSensitiveToPlanHierarchies()),
			asValueDepToCopy.hasTupleEval(),
			new HashSet<>(asValueDepToCopy.getAdditionalDependencies()));
	}

	/**
	 * Protected constructor. Initializes all fields.
	 *
	 * @param newMembersHierarchies See {@link #getSensitiveToNewMembersHierarchies()}.
	 * @param removedMembersHierarchies See {@link #getSensitiveToRemovedMembersHierarchies()}.
	 * @param sensitiveToPlanHierarchies See {@link #getSensitiveToPlanHierarchies()}.
	 * @param hasTupleEval See {@link #hasTupleEval()}.
	 * @param additionalDependencies See {@link #getAdditionalDependencies()}.
	 */
	protected MutableRTExpressionDependency(
		final BitSet newMembersHierarchies,
		final BitSet removedMembersHierarchies,
		final BitSet sensitiveToPlanHierarchies,
		final boolean hasTupleEval,
		final Set<String> additionalDependencies
	) {
		this.newMembersHierarchies = newMembersHierarchies;
		this.removedMembersHierarchies = removedMembersHierarchies;
		this.sensitiveToPlanHierarchies = sensitiveToPlanHierarchies;
		this.hasTupleEval = hasTupleEval;
		// Null is rejected because union and the copy constructor call addAll and the copy
		// constructor on this set.
		if (additionalDependencies == null) {
			throw new QuartetRuntimeException("Invalid argument: additional dependencies cannot be null");
		}
		this.additionalDependencies = additionalDependencies;
		// A fresh instance is its own as-value. Union then updates the same fields twice, which is
		// harmless since OR and addAll are idempotent.
		this.asValueDependency = this;
	}

	@Override
	public int[] getProducedHierarchies() {
		return producedHierarchies;
	}

	@Override
	public BitSet getSensitiveToNewMembersHierarchies() {
		return newMembersHierarchies;
	}

	@Override
	public BitSet getSensitiveToRemovedMembersHierarchies() {
		return removedMembersHierarchies;
	}

	@Override
	public MutableRTExpressionDependency getAsValueDependency() {
		return asValueDependency;
	}

	@Override
	public BitSet getSensitiveToPlanHierarchies() {
		return sensitiveToPlanHierarchies;
	}

	@Override
	public boolean hasTupleEval() {
		return hasTupleEval;
	}

	@Override
	public Set<String> getAdditionalDependencies() {
		return additionalDependencies;
	}

	/**
	 * Null-tolerant clone: null in gives null out.
	 */
	protected BitSet safeClone(BitSet toClone) {
		if (toClone == null) {
			return null;
		}

		return (BitSet) toClone.clone();
	}

	/* Mutators */

	/**
	 * Sets the value of {@link #getProducedHierarchies()} for this instance.
	 *
	 * @param producedHierarchies A sorted array containing the ordinals of the hierarchies that can be produced by this
	 *            dependency (see {@link #getProducedHierarchies()}).
	 */
	public void setProducedHierarchies(int[] producedHierarchies) {
		this.producedHierarchies = producedHierarchies;
	}

	/**
	 * Sets the value of {@link #getSensitiveToNewMembersHierarchies()} for this instance.
	 *
	 * @param newMembersHierarchies A bit set containing the ordinals of the hierarchies for which this
	 *            {@link IRTExpressionDependency} is sensible to the addition of new members.
	 */
	public void setNewMembersHierarchies(BitSet newMembersHierarchies) {
		this.newMembersHierarchies = newMembersHierarchies;
	}

	/**
	 * Sets the value of {@link #getSensitiveToRemovedMembersHierarchies()} for this instance.
	 *
	 * @param removedMembersHierarchies A bit set containing the ordinals of the hierarchies for which this
	 *            {@link IRTExpressionDependency} is sensible to the removal of members.
	 */
	public void setRemovedMembersHierarchies(BitSet removedMembersHierarchies) {
		this.removedMembersHierarchies = removedMembersHierarchies;
	}

	/**
	 * Sets the value of {@link #getSensitiveToPlanHierarchies()} for this instance.
	 *
	 * @param sensitiveToPlanHierarchies A bit set containing the ordinals of the hierarchies for which this
	 *            {@link IRTExpressionDependency} is sensible to an update operation that affected a bitmap intersecting
	 *            with the query plan for the execution of the calculation.
	 */
	public void setSensitiveToPlanHierarchies(BitSet sensitiveToPlanHierarchies) {
		this.sensitiveToPlanHierarchies = sensitiveToPlanHierarchies;
	}

	/**
	 * Sets the value of {@link #hasTupleEval()} for this instance.
	 *
	 * @param hasTupleEval {@code true} if the related expression depends on a
	 *            {@link com.syvirel.pivot.mdx.eval.ITupleEval ITupleEval}.
	 */
	public void setHasTupleEval(boolean hasTupleEval) {
		this.hasTupleEval = hasTupleEval;
		// Setting true also raises the as-value's flag. Setting false leaves a separate as-value
		// unchanged.
		this.asValueDependency.hasTupleEval |= hasTupleEval;
	}

	/**
	 * Sets the values for {@link #getAdditionalDependencies()} for this instance.
	 * @param additionalDependencies the set of additional dependencies to be set.
	 */
	public void setAdditionalDependencies(Set<String> additionalDependencies) {
		// Same non-null rule as the protected constructor.
		if (additionalDependencies == null) {
			throw new QuartetRuntimeException("Invalid argument: additional dependencies cannot be null");
		}
		this.additionalDependencies = additionalDependencies;
	}

	/**
	 * Sets the value of {@link #getAsValueDependency()} for this instance.
	 *
	 * @param asValueDependency {@link MutableRTExpressionDependency} instance.
	 */
	public void setAsValueDependency(MutableRTExpressionDependency asValueDependency) {
		// The given instance is stored, not copied. Later unions mutate it.
		this.asValueDependency = asValueDependency;
	}

	/* Utilities */

	/**
	 * Performs the union of this instance with the {@code dependency} given in parameters.
	 * <p>
	 * The 'asValue' instance of this object is itself merged to the 'asValue' instance of the input {@code dependency}.
	 *
	 * @param dependency The {@link IRTExpressionDependency} instances with which to perform the union.
	 */
	public void union(IRTExpressionDependency dependency) {

		// Update simple dependencies
		this.newMembersHierarchies = doOr(this.newMembersHierarchies, dependency.getSensitiveToNewMembersHierarchies());
		// This instance's bit sets are modified in place. The argument's sets are never modified
		// or shared, because doOr clones the value when this side is null.
		this.removedMembersHierarchies = doOr(this.removedMembersHierarchies, dependency.getSensitiveToRemovedMembersHierarchies());
		this.sensitiveToPlanHierarchies = doOr(this.sensitiveToPlanHierarchies, dependency.getSensitiveToPlanHierarchies());
		this.hasTupleEval |= dependency.hasTupleEval();
		// Modified in place, so any holder of the same set sees the additions.
		this.additionalDependencies.addAll(dependency.getAdditionalDependencies());

		// Merge nested dependencies
		IRTExpressionDependency otherDependencyAsValue = dependency.getAsValueDependency();

		// Update sub dependencies
		// Update as value new members hierarchies
		BitSet asValueNewMembersHierarchies = doOr(this.asValueDependency.getSensitiveToNewMembersHierarchies(), otherDependencyAsValue.getSensitiveToNewMembersHierarchies());
		// When the as-value is this, its getters already return the merged sets above. They are
		// then ORed with the other as-value.
		this.asValueDependency.setNewMembersHierarchies(asValueNewMembersHierarchies);

		// Update as value removed members hierarchies
		BitSet asValueRemovedMembersHierarchies = doOr(this.asValueDependency.getSensitiveToRemovedMembersHierarchies(), otherDependencyAsValue.getSensitiveToRemovedMembersHierarchies());
		this.asValueDependency.setRemovedMembersHierarchies(asValueRemovedMembersHierarchies);

		// Update as value plan hierarchies
		BitSet asValueSensitiveToPlanHierarchies = doOr(this.asValueDependency.getSensitiveToPlanHierarchies(), otherDependencyAsValue.getSensitiveToPlanHierarchies());
		this.asValueDependency.setSensitiveToPlanHierarchies(asValueSensitiveToPlanHierarchies);

		// Update as value additional dependencies
		Set<String> asValueAdditionalDependencies = this.asValueDependency.getAdditionalDependencies();
		asValueAdditionalDependencies.addAll(otherDependencyAsValue.getAdditionalDependencies());

		// Update as value has tupleEval
		this.asValueDependency.setHasTupleEval(this.asValueDependency.hasTupleEval() | otherDependencyAsValue.hasTupleEval());
	}

	/**
	 * Realises a "crossjoin" operator in the "MDX calculus" between this dependency and the argument (same meaning as
	 * {@link #union(IRTExpressionDependency)}: also unions on the 'produced hierarchies'.
	 *
	 * @param dependency The {@link IRTExpressionDependency} instance with which to perform the crossjoin operator.
	 */
	public void crossJoin(IRTExpressionDependency dependency) {
		union(dependency);
		// Produced hierarchies are merged only here, never in union.
		this.producedHierarchies = unionHierarchiesSets(this.producedHierarchies, dependency.getProducedHierarchies());
	}

	/**
	 * As {@link AExpressionDependencyVisitor#unionNonNullHierarchiesSets(int[], int[])} but handles null sets.
	 */
	protected int[] unionHierarchiesSets(int[] set1, int[] set2) {
		// Either side null returns the other array itself, not a copy, so this may then share the
		// argument's array. Both null gives null.
		if (null == set1) {
			return set2;
		}
		if (null == set2) {
			return set1;
		}
		return AExpressionDependencyVisitor.unionNonNullHierarchiesSets(set1, set2);
	}

	/**
	 * Unions {@code value} into {@code member}, handling null bit sets.
	 *
	 * @param member {@code BitSet} where to apply the union.
	 * @param value {@code BitSet} with the values to be inserted in {@code member}.
	 * @return The {@code member} parameter modified, or a copy of {@code value} if {@code member} is null.
	 */
	public static BitSet doOr(BitSet member, BitSet value) {
		// With member {1} and value {3}, member becomes {1,3} and is returned. With member null
		// and value {2}, a new copy {2} is returned.
		if (null != member) {
			if (null != value) {
				member.or(value);
			}

			return member;
		} else if (null != value) {
			return (BitSet) value.clone();
		} else {
			return null;
		}
	}

	/* Standard */

	@Override
	public String toString() {
		return RTExpressionDependencyVisitor.toString(this);
	}

	@Override
	public int hashCode() {
		// Delegates to the same visitor as equality, so equal instances hash alike. The hash
		// follows the mutable state.
		return RTExpressionDependencyVisitor.hashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Any IRTExpressionDependency implementation may compare equal, not only this class.
		if (!(obj instanceof IRTExpressionDependency)) {
			return false;
		}

		return RTExpressionDependencyVisitor.equal(this, (IRTExpressionDependency) obj);
	}

}
