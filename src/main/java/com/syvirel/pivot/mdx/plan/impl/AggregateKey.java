/*
 * Builds a value key that pairs a sorted group of formula aggregates with the set of tuple members
 * those formulas depend on. The constructor computes the dependencies once from the tuple, and
 * equals and hashCode compare both fields. Two keys for the same aggregates are therefore equal
 * whenever their tuples agree on the positions the formulas depend on, whatever the tuples hold
 * elsewhere.
 */
package com.syvirel.pivot.mdx.plan.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

/**
 * Aggregate key entry.
 * 
 *
 */
public class AggregateKey  {

	/**
	 * Formula aggregates group.
	 */
	protected final SortedSet<IMdxFormulaMember> aggregates;
	/**
	 * Aggregates dependencies.
	 */
	protected final Set<IMdxMember> dependencies;
	
	/**
	 * Creates an aggregate key. 
	 * @param aggregates sub group of aggregates
	 * @param tuple current evaluation tuple
	 * @param hierarchyCount number of hierarchies
	 * @throws MdxException
	 */
	public AggregateKey(SortedSet<IMdxFormulaMember> aggregates, ITuple tuple, int hierarchyCount) throws MdxException {
		this.aggregates = aggregates;
		
		// Compute dependencies
		HashSet<IMdxMember> computedDependencies = null;
		// For each formula, ExecUtils.getDependencies gives indices into the tuple, and the member
		// at each index is collected; a member reached from several formulas is kept once by the
		// set.
		for(IMdxFormulaMember formula : aggregates) {
			int[] dependencies = ExecUtils.getDependencies(formula.getExpression(), hierarchyCount);
			for(int d = 0 ; d < dependencies.length ; d++) {
				IMdxMember member = tuple.getMember(dependencies[d]);
				// The set is created lazily, so dependencies stays null when the group is empty or
				// no formula reports any index.
				if(computedDependencies == null) {
					computedDependencies = new HashSet<IMdxMember>();
				}
				computedDependencies.add(member);
			}
		}
		this.dependencies = computedDependencies;
	}

	/**
	 * Get the dependencies.
	 * @return dependencies of the group.
	 */
	public Set<IMdxMember> getDependencies() {
		return dependencies;
	}

	/**
	 * Get the aggregates subset.
	 * @return aggregates subset.
	 */
	public SortedSet<IMdxFormulaMember> getAggregates() {
		return aggregates;
	}

	@Override
	public int hashCode() {
		// Combines the hashes of both fields, as equals compares, with a null field counting as 0.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((aggregates == null) ? 0 : aggregates.hashCode());
		result = prime * result
				+ ((dependencies == null) ? 0 : dependencies.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass never equals an
		// AggregateKey.
		if (getClass() != obj.getClass())
			return false;
		AggregateKey other = (AggregateKey) obj;
		if (aggregates == null) {
			if (other.aggregates != null)
				return false;
		} else if (!aggregates.equals(other.aggregates))
			return false;
		// A null dependency set equals only another null set.
		if (dependencies == null) {
			if (other.dependencies != null)
				return false;
		} else if (!dependencies.equals(other.dependencies))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Shows the hash in hex and the aggregates, but not the dependencies.
		builder.append("AggregateKey").append('@').append(Integer.toHexString(hashCode()));
		builder.append(" [aggregates=");
		builder.append(aggregates);
		builder.append(']');
		return builder.toString();
	}
}
