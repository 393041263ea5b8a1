package com.syvirel.pivot.mdx.plan.impl;

import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.SubCubeProperties;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Utility class to convert a list of {@link ISet}s to {@link ISubCubeProperties}.
 */
public class VisualTotalsContainer {
	
	/**
	 * Null until a build with at least one set; stays null when no set was added.
	 */
	protected ISubCubeProperties subCube;
	protected boolean isBuilt = false;
	
	/**
	 * All set provided for {@link #addVisualTotals(ISet)} calls.
	 */
	protected final List<ISet> vtSets = new LinkedList<ISet>();
	
	/**
	 * Constructor.
	 */
	public VisualTotalsContainer() {}

	/**
	 * Copy constructor.<br>
	 * <b>The container must not be built ({@link #build()} must not have been called).</b>
	 * @param toCopy {@link VisualTotalsContainer} to copy.
	 */
	public VisualTotalsContainer(VisualTotalsContainer toCopy) {
		// Copies only the set list, so the copy is unbuilt and can still take new sets.
		vtSets.addAll(toCopy.vtSets);
	}
	
	/**
	 * Tells whether no set has been added.
	 * @return <code>true</code> if no set has been added.
	 */
	public boolean isEmpty() {
		return vtSets.isEmpty();
	}
	
	/**
	 * Getter for the built subcube.<br>
	 * <b>No other method must be called after this one.</b>
	 * @return the built {@link ISubCubeProperties}.
	 */
	public ISubCubeProperties getSubCube() {
		build();
		return subCube;
	}
	
	/**
	 * Add a new set of tuples that will be used for restricting the evaluation area.
	 * @param inputSet the set to add.
	 */
	public void addVisualTotals(ISet inputSet) {
		if(isBuilt)
			throw new IllegalStateException();
		// A set on the measures hierarchy alone restricts nothing, so it is dropped and does not
		// make isEmpty false.
		if(inputSet.getHierarchyCount() == 1 && MdxUtil.isMeasureHierarchy(inputSet.getHierarchy(0)))
			return;
		synchronized (vtSets) {
			vtSets.add(inputSet);
		}
	}
	
	/**
	 * Actually creates the subcube based on the list of inputSets.
	 */
	protected void build() {
		// doBuild runs at most once. isBuilt is set only after doBuild returns, so if doBuild
		// throws, a later call retries.
		if(!isBuilt) {
			synchronized (this) {
				if(!isBuilt) {
					doBuild();
				isBuilt = true;
				}
			}
		}
	}
	
	/**
	 * Actually computes the subcube.
	 */
	protected void doBuild() {
		if(vtSets.isEmpty()) {
			return;
		}
		// Members are pooled by hierarchy ordinal across all sets, so two sets on the same
		// hierarchy grant the union of their members.
		final TIntObjectMap<Set<IMdxMember>> vtMembersPerHier = new TIntObjectHashMap<Set<IMdxMember>>();
		for(ISet set : vtSets) {
			set.forEachTuple(new RetrieveMembersProcedure(set, vtMembersPerHier), false);
		}
		final ISubCubeProperties sc = new SubCubeProperties(true);
		subCube = sc;
		vtMembersPerHier.forEachValue(new TObjectProcedure<Set<IMdxMember>>() {
			@Override
			public boolean execute(Set<IMdxMember> members) {
				// The measures hierarchy's entry is always empty, because measure members are
				// never collected.
				if(members.isEmpty())
					return true;
				// All members in one entry share a hierarchy because entries are keyed by ordinal,
				// so the first member names it.
				IMdxHierarchy hierarchy = members.iterator().next().getHierarchy();
				String dim = hierarchy.getDimension().getName();
				String hier = hierarchy.getName();
				for(IMdxMember member : members) {
					// Each member is granted on its own, by its path as a list of strings.
					sc.grantMembers(dim, hier, Members.convertToStringList(member));
				}
				return true;
			}
		});
	}

	/**
	 * Procedure used for removing the measure hierarchy in visual totals sets.
	 */
	protected static class RetrieveMembersProcedure extends AllowRecyclingProcedure<ITuple> {
		
		protected final int hierCount;
		protected final int measureIndex;
		
		final Set<IMdxMember>[] grantedMembersPerIndex;
		
		public RetrieveMembersProcedure(ISet set, TIntObjectMap<Set<IMdxMember>> membersPerHier) {
			this.hierCount = set.getHierarchyCount();
			// Generic arrays cannot be created directly, hence the raw array.
			this.grantedMembersPerIndex = new Set[hierCount];
			int mIndex = -1;
			for(int i=0; i<hierCount; i++) {
				int ordinal = set.getHierarchy(i).getOrdinal();
				// Ordinal 0 is the measures hierarchy
				if(ordinal == 0) {
					mIndex = i;
				}
				// Holds the map's own set, so members added in execute land straight in
				// membersPerHier.
				Set<IMdxMember> s = membersPerHier.get(ordinal);
				if(null == s) {
					s = new HashSet<IMdxMember>();
					membersPerHier.put(ordinal, s);
				}
				grantedMembersPerIndex[i] = s;
				
			}
			// Stays -1 when the set has no measures hierarchy, so no position is skipped.
			measureIndex = mIndex;
		}
		
		@Override
		public boolean execute(ITuple t) {
			for(int i=0; i<hierCount; i++) {
				if(measureIndex != i) {
					// The measure member of each tuple is not granted.
					grantedMembersPerIndex[i].add(t.getMember(i));
				}
			}
			return true;
		}
	}

}
