package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.IRTExpressionDependency;

import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of {@link IRTExpressionDependency}
 *
 */
@SuppressWarnings("deprecation")
public class RTExpressionDependency implements IRTExpressionDependency {

	/**
	 * The hierarchies to which members an expression produces.
	 */
	protected final int[] producedHierarchies;

	/**
	 * The hierarchies which member the expression depends on. This dependency is one level up the hierarchy, meaning the expression
	 * is only sensitive to new members and not new members' siblings.
	 */
	protected final BitSet newMembersHierarchies;

	/**
	 * The hierarchies which member the expression depends on. This dependency is one level up the hierarchy, meaning the expression
	 * is only sensitive to removed members and not removed members' siblings.
	 */
	protected final BitSet removedMembersHierarchies;
	
	/**
	 * Hierarchies (as a {@link BitSet}) on which an expression is sensitive to the underlying cube measure aggregation plan.
	 */
	protected final BitSet sensitiveToPlanHierarchies;
	
	/**
	 * Whether the expression depends on the tuple context.
	 */
	protected final boolean hasTupleEval;

	/**
	 * Set of additional dependencies, like measure names.
	 */
	protected final Set<String> additionalDependencies;

	/**
	 * The dependencies if the expression is used as a {@link TypeId#MEMBER_VALUE}.
	 */
	protected final IRTExpressionDependency asValueDependency;

	/**
	 * Constructor - no dependency of the expression.
	 *
	 * @param producedHierarchies  The hierarchies to which members this expressions can produce.
	 */
	public RTExpressionDependency(final int[] producedHierarchies) {
		// No dependency means null bit sets, no tuple evaluation and an empty set of additional
		// dependencies. A value dependency is still created through the six-argument constructor.
		this(producedHierarchies, null, null, null, false, (Set<String>) null);
	}

	/**
	 * Constructor.
	 *
	 * @param producedHierarchies  The hierarchies to which members this expressions can produce.
	 * @param hierNewMembers The hierarchies to which members this expressions is sensitive to new members
	 * @param hierRemovedMembers The hierarchies to which members this expressions is sensitive to removed members
	 * @param sensitiveToPlanHierarchies The hierarchies to which members this expression is sensitive to plan updates
	 * @param tupleEval Whether the expression depends on the tuple context
	 * @param additionalDependencies Set of additional dependencies, like measure names
	 */
	public RTExpressionDependency(
			final int[] producedHierarchies,
			final BitSet hierNewMembers,
			final BitSet hierRemovedMembers,
			final BitSet sensitiveToPlanHierarchies,
			final boolean tupleEval,
			final Set<String> additionalDependencies) {
		// The value dependency is built from the same bit sets. Each new-members or
		// removed-members set passed here must therefore be null or have at least one bit set to
		// pass the assertions below.
		this(producedHierarchies, hierNewMembers, hierRemovedMembers, 
			sensitiveToPlanHierarchies,
			/* value dependencies if the expression is detected as MEMBER_VALUE */ new RTExpressionDependency(hierNewMembers, hierRemovedMembers, sensitiveToPlanHierarchies,
						tupleEval, additionalDependencies),
			tupleEval, additionalDependencies);
	}

	/**
	 * Constructor for a {@link TypeId#MEMBER_VALUE} dependency (hierarchy information is irrelevant)
	 * @param hierNewMembers
	 * @param hierRemovedMembers
	 * @param sensitiveToPlanHierarchies
	 * @param tupleEval
	 * @param additionalRTDependencies
	 */
	public RTExpressionDependency(
			final BitSet hierNewMembers,
			final BitSet hierRemovedMembers,
			final BitSet sensitiveToPlanHierarchies,
			final boolean tupleEval,
			final Set<String> additionalRTDependencies) {
		// A value dependency produces no hierarchy members, so getProducedHierarchies returns null
		// for it.
		this.producedHierarchies = null;
		this.newMembersHierarchies = hierNewMembers;
		this.removedMembersHierarchies = hierRemovedMembers;
		this.sensitiveToPlanHierarchies = sensitiveToPlanHierarchies;
		this.hasTupleEval = tupleEval;
		if(additionalRTDependencies != null) {
			this.additionalDependencies = new HashSet<String>(additionalRTDependencies);
		} else {
			// Null becomes an immutable empty set, so getAdditionalDependencies never returns
			// null.
			this.additionalDependencies = Collections.emptySet();
		}
		// A value dependency is its own value dependency, so calling getAsValueDependency on it
		// always returns the same object.
		this.asValueDependency = this;
	}

	/**
	 * Constructor for the one level up dependencies of a {@link TypeId#MEMBER_VALUE}.
	 * @param producedHierarchies The hierarchies to which members this expressions can produce.
	 * @param hierNewMembers The hierarchies to which members this expressions is sensitive to new members
	 * @param hierRemovedMembers The hierarchies to which members this expressions is sensitive to removed members
	 * @param sensitiveToPlanHierarchies The hierarchies to which members this expression is sensitive to plan updates
	 * @param asValueDependency The dependency if the expression is used as a {@link TypeId#MEMBER_VALUE}.
	 * @param tupleEval Whether the expression depends on the tuple context
	 * @param additionalRTDependencies Set of additional dependencies, like measure names
	 *
	 * @note: the value dependency MUST be dependent on the same hierarchies (or with at least one hierarchy)
	 */
	public RTExpressionDependency(
			final int[] producedHierarchies,
			final BitSet hierNewMembers,
			final BitSet hierRemovedMembers,
			final BitSet sensitiveToPlanHierarchies,
			final IRTExpressionDependency asValueDependency,
			final boolean tupleEval,
			final Set<String> additionalRTDependencies) {
		this.producedHierarchies = producedHierarchies;
		this.newMembersHierarchies = hierNewMembers;
		this.removedMembersHierarchies = hierRemovedMembers;
		this.sensitiveToPlanHierarchies = sensitiveToPlanHierarchies;
		this.hasTupleEval = tupleEval;
		this.asValueDependency = asValueDependency;
		if(additionalRTDependencies != null) {
			// The value-dependency constructor copies the set, but this one keeps the caller's
			// set. Later changes to that set are visible through getAdditionalDependencies.
			this.additionalDependencies = additionalRTDependencies;
		} else {
			this.additionalDependencies = Collections.emptySet();
		}
		// Checked only with assertions enabled. A non-null new-members set needs a non-null value
		// dependency whose new-members set shares at least one hierarchy with it. An empty set
		// never intersects anything, so it fails here.
		assert newMembersHierarchies == null || this.asValueDependency.getSensitiveToNewMembersHierarchies() != null && this.asValueDependency.getSensitiveToNewMembersHierarchies().intersects(newMembersHierarchies);
		// The same rule applies to removed members: a non-null set needs a value dependency whose
		// removed-members set overlaps it.
		assert removedMembersHierarchies == null || this.asValueDependency.getSensitiveToRemovedMembersHierarchies() != null && this.asValueDependency.getSensitiveToRemovedMembersHierarchies().intersects(removedMembersHierarchies);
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
	public BitSet getSensitiveToPlanHierarchies() {
		return sensitiveToPlanHierarchies;
	}
	
	@Override
	public boolean hasTupleEval() {
		return hasTupleEval;
	}

	@Override
	public IRTExpressionDependency getAsValueDependency() {
		return asValueDependency;
	}

	@Override
	public Set<String> getAdditionalDependencies() {
		return additionalDependencies;
	}

	@Override
	public String toString() {
		return RTExpressionDependencyVisitor.toString(this);
	};

	@Override
	public int hashCode(){
		return RTExpressionDependencyVisitor.hashCode(this);
	};

	/**
	 * Compares against any IRTExpressionDependency implementation. Equality and hashCode both
	 * delegate to RTExpressionDependencyVisitor and must stay consistent with each other.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (obj==null) {
			return false;
		} else if(!(obj instanceof IRTExpressionDependency)) {
			return false;
		} else {
			return RTExpressionDependencyVisitor.equal(this, (IRTExpressionDependency) obj);
		}
	}

}
