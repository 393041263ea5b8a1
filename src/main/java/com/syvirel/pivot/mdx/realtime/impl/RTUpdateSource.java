package com.syvirel.pivot.mdx.realtime.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.fwk.IPair;

import gnu.trove.map.TIntObjectMap;

import java.util.Arrays;
import java.util.Map;

/**
 * Holds what one change in a source pivot produced: the (old, new) cellsets per dependency id and
 * the hierarchies whose members were added or removed. The arrays and maps are kept as given, and
 * the getters return them without copying.
 */
public class RTUpdateSource {
		
	/**
	 * Epoch from the source pivot which triggered updates.
	 */
	protected final IEpoch epoch;
	
	/**
	 * Branches in the previous versions from the current epoch.
	 */
	protected final Map<String, IEpoch> previousBranches;
	
	/**
	 * Map from concerned pivots ids to the pair (old cellset, new cellset).
	 */
	protected final TIntObjectMap<IPair<ICellSet, ICellSet>> updates;
	
	/**
	 * Hierarchies dependencies for which new members have been created.
	 */
	protected final int[] hierarchyWithNewMembers;
	
	/**
	 * Hierarchies dependencies from which some members have been removed.
	 */
	protected final int[] hierarchyWithRemovedMembers;
	
	/**
	 * Constructor.
	 * 
	 * @param epoch
	 *            The source epoch.
	 */
	public RTUpdateSource(IEpoch epoch, Map<String, IEpoch> previousBranches, int[] hierarchyWithNewMembers, int[] hierarchyWithRemovedMembers, TIntObjectMap<IPair<ICellSet, ICellSet>> updates) {
		this.epoch = epoch;
		
		this.previousBranches = previousBranches;
		
		this.hierarchyWithNewMembers = hierarchyWithNewMembers;
		
		this.hierarchyWithRemovedMembers = hierarchyWithRemovedMembers;

		this.updates = updates;
	}


	public IEpoch getEpoch() {
		return epoch;
	}

	/**
	 * @return the previousBranches
	 */
	public Map<String, IEpoch> getPreviousBranches() {
		return previousBranches;
	}

	/**
	 * @return the hierarchyWithNewMembers
	 */
	public int[] getHierarchyWithNewMembers() {
		return hierarchyWithNewMembers;
	}

	/**
	 * @return the hierarchyWithRemovedMembers
	 */
	public int[] getHierarchiesWithRemovedMembers() {
		return hierarchyWithRemovedMembers;
	}

	public IPair<ICellSet, ICellSet> getPivotUpdate(int dependencyId) {
		// Returns null when the dependency id has no entry in the updates map.
		return this.updates.get(dependencyId);
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// previousBranches and updates are left out of the text.
		builder.append("RTUpdateSource [epoch=");
		builder.append(this.epoch);
		builder.append(", hierarchyWithNewMembers=");
		builder.append(Arrays.toString(this.hierarchyWithNewMembers));
		builder.append(", hierarchyWithRemovedMembers=");
		builder.append(Arrays.toString(this.hierarchyWithRemovedMembers));
		builder.append(']');
		return builder.toString();
	}
}
