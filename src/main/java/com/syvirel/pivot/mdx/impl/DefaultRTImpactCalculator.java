/*
 * Decides whether a realtime update affects a tuple or an expression dependency. It compares the
 * hierarchy ordinals that the update source reports as having new or removed members with the
 * tuple's range members or with the dependency's sensitive hierarchy sets. Epoch, previous
 * branches and pivot updates are read straight from the same update source.
 */
package com.syvirel.pivot.mdx.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.trove.impl.QIntSet;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.fwk.IPair;
import com.syvirel.pivot.mdx.IRTExpressionDependency;
import com.syvirel.pivot.mdx.IRTImpactCalculator;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.realtime.impl.RTUpdateSource;

import gnu.trove.set.TIntSet;

import java.util.BitSet;
import java.util.Map;

/**
 * Base implementation for the {@link IRTImpactCalculator} interface,
 * based on the hierarchies with new or removed members of an {@link RTUpdateSource}.
 */
public class DefaultRTImpactCalculator implements IRTImpactCalculator {

	/** Source of updates */
	protected final RTUpdateSource updateSource;
	
	/**
	 * Creates a {@link DefaultRTImpactCalculator}.
	 * @param updateSource
	 */
	public DefaultRTImpactCalculator(RTUpdateSource updateSource) {
		this.updateSource = updateSource;
	}

	@Override
	public boolean isRTImpacted(ITuple tuple)
	{
		// The sets are rebuilt from the update source on each call; a null array becomes an empty
		// set, so that kind of change can never produce a match.
		final int[] hierarchiesWithNewMembers = updateSource.getHierarchyWithNewMembers();
		final TIntSet newMembers;
		if(null!=hierarchiesWithNewMembers) {
			newMembers = createSet(hierarchiesWithNewMembers.length);
			newMembers.addAll(hierarchiesWithNewMembers);
		}
		else { newMembers = createSet(0); }

		final int[] hierarchiesWithRemovedMembers = updateSource.getHierarchiesWithRemovedMembers();
		final TIntSet removedMembers;
		if (null!=hierarchiesWithRemovedMembers) {
			removedMembers = createSet(hierarchiesWithRemovedMembers.length);
			removedMembers.addAll(hierarchiesWithRemovedMembers);
		}
		else { removedMembers = createSet(0); }

		int hierarchyCount = tuple.getHierarchyCount();
		for (int idx = 0; idx < hierarchyCount; ++idx)
		{
			IMdxMember m = tuple.getMember(idx);
			// Only range members are checked, and a tuple counts as impacted when the position idx
			// appears among the hierarchies with new or removed members. A tuple with no range
			// member always returns false.
			if (m.isRange())
			{
				if (newMembers.contains(idx)) {
					return true;
				}
				if (removedMembers.contains(idx)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isRTImpacted(
			IRTExpressionDependency dep,
			boolean measureValueChanged) {

		// new members
		if(!isEmptyIntersect(dep.getSensitiveToNewMembersHierarchies(),
				updateSource.getHierarchyWithNewMembers())) 
		{
			return true;
		}

		// removed members
		if(!isEmptyIntersect(dep.getSensitiveToRemovedMembersHierarchies(),
				updateSource.getHierarchiesWithRemovedMembers())) 
		{
			return true;
		}
		
		// Measure change and need to send back a value

		if(measureValueChanged) {
			if(dep.hasTupleEval()) {
				// Values requires evaluation but values has changed
				return true;
			}
		}

		// at this points no dimensions have changed.
		return false;
	}

	@Override
	public boolean needRestart(IRTExpressionDependency axisDep) {

		int[] hierWithNewMembers = updateSource.getHierarchyWithNewMembers();
		int[] hierWithRemovedMembers = updateSource.getHierarchiesWithRemovedMembers();
		IRTExpressionDependency asValueDep = axisDep.getAsValueDependency();

		// A restart is needed when the axis plan is sensitive to a hierarchy that gained or lost
		// members, or when its as-value dependency is sensitive to a hierarchy that lost members.
		return 
				!isEmptyIntersect(
						axisDep.getSensitiveToPlanHierarchies(),
						hierWithNewMembers)
				|| !isEmptyIntersect(
						axisDep.getSensitiveToPlanHierarchies(),
						hierWithRemovedMembers)
				|| !isEmptyIntersect(
						asValueDep.getSensitiveToRemovedMembersHierarchies(),
						hierWithRemovedMembers)
						;
	}

	private static boolean isEmptyIntersect(BitSet bitSet, int [] array) {
		// Walks the set bits in ascending order alongside the array, so the array must be sorted
		// ascending. For bits {2,5} and array [1,5] it skips 1, moves the bit cursor from 2 to 5
		// and finds the match. A null on either side counts as an empty intersection.
		if(bitSet!=null && array!=null) {
			int v1 = bitSet.nextSetBit(0);
			int j = 0;
			while(v1>=0 && j<array.length) {
				int v2 = array[j];
				if(v2==v1) { return false; }
				else if(v1<v2) { v1 = bitSet.nextSetBit(v1+1); }
				else { j++; }
			}
			return true;
		}
		return true;
	}

	@Override
	public IEpoch getEpoch() {
		return updateSource.getEpoch();
	}

	@Override
	public Map<String, IEpoch> getPreviousBranches() {
		return updateSource.getPreviousBranches();
	}

	@Override
	public IPair<ICellSet, ICellSet> getPivotUpdate(int dependencyId) {
		return updateSource.getPivotUpdate(dependencyId);
	}

	protected TIntSet createSet(int initial_capacity) {
		return new QIntSet(initial_capacity, -1);
	}
}
