package com.syvirel.pivot.mdx.epoch.impl;

import com.selsaren.fwk.ordering.impl.EpochComparator;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersion;
import com.syvirel.pivot.mdx.epoch.IMdxEpochManager;
import com.syvirel.pivot.mdx.epoch.IMdxVersionRestriction;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.MdxCube;
import com.syvirel.pivot.mdx.meta.impl.MdxCubeUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <p>
 * Implementation of {@link IMdxEpochManager}.
 * </p>
 */
public class MdxEpochManager implements IMdxEpochManager {

	/**
	 * Branch name to epoch mapping.
	 */
	protected final Map<String, NavigableSet<IEpoch>> mapping;

	/**
	 * The cube.
	 */
	protected final IMdxCube cube;

	/**
	 * Mapping to find the parent branch of a given branch
	 */
	protected final Map<String, String> parentBranchMapping;

	/**
	 * @param cube                    the cube
	 * @param epochs                  the epochs
	 * @param parentBranchMapping not-null mapping for the current epoch manager. Can be empty in the case of
	 *        master.
	 */
	public MdxEpochManager(MdxCube cube, Set<IEpoch> epochs, Map<String, String> parentBranchMapping) {
		this.cube = cube;
		this.parentBranchMapping = parentBranchMapping;

		// Build the mapping
		mapping = new HashMap<>();
		IEpoch epoch;
		String branch;
		NavigableSet<IEpoch> set;
		// Epochs are grouped by branch, and each group is sorted by EpochComparator, so first()
		// and last() give its oldest and newest. A branch with no epochs gets no key, and epochs
		// the comparator ranks equal collapse into one.
		for (Iterator<IEpoch> it = epochs.iterator(); it.hasNext();) {
			epoch = it.next();
			branch = epoch.getBranch();
			set = mapping.get(branch);
			if (null == set) {
				set = new TreeSet<>(EpochComparator.INSTANCE);
				mapping.put(branch, set);
			}
			set.add(epoch);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IEpoch getLatest(String branch) {
		final SortedSet<IEpoch> epochs = mapping.get(branch);
		if (null == epochs) {
			throw new IllegalStateException(branch);
		}
		return epochs.last();
	}

	/**
	 * @param branch the branch
	 * @return the oldest epoch of the branch
	 */
	public IEpoch getOldest(String branch) {
		final SortedSet<IEpoch> epochs = mapping.get(branch);
		if (null == epochs) {
			throw new IllegalStateException(branch);
		}
		return epochs.first();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLatestInBranch(IEpoch epoch) {
		final IEpoch latest = getLatest(epoch.getBranch());
		// Epochs are compared by id, not by identity.
		return latest.getId() == epoch.getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IEpoch getLatestGranted(String branch) {
		final int ordinal = cube.getEpochHierarchyOrdinal();

		// No Epoch hierarchy
		if (0 > ordinal) {
			assert IEpoch.MASTER_BRANCH_NAME.equals(branch) : branch;
			return cube.getVersion().getEpoch();
		}

		final IMdxMember branchMember = MdxCubeUtil.getBranchMember(cube, branch);

		// No branch member
		if (null == branchMember) {
			// Callers treat null as a branch that does not exist or cannot be seen.
			return null;
		}

		// Each epoch member under the branch carries its IEpoch as discriminator, and the highest
		// id wins: ids 3, 7 and 5 give 7. An empty expansion returns null.
		final List<IMdxFixedMember> epochs = cube.expandPivot(Members.quickDrilldown(branchMember));

		// Selected latest epoch
		IEpoch epoch = null;
		IEpoch mEpoch;
		IMdxFixedMember epochMember;
		for (int index = 0, size = epochs.size(); index < size; ++index) {
			epochMember = epochs.get(index);
			mEpoch = (IEpoch) epochMember.getDiscriminator();
			if (null == epoch || mEpoch.getId() > epoch.getId()) {
				epoch = mEpoch;
			}
		}

		return epoch;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLatestEpochGranted(String branch) {
		final IEpoch epoch = getLatestGranted(branch);
		// getLatest throws if the branch has no stored epochs.
		return null != epoch && getLatest(branch).getId() == epoch.getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> getBranches() {
		// This is a copy, so callers cannot alter the mapping's keys.
		return new HashSet<>(mapping.keySet());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NavigableSet<IEpoch> getEpochs(String branch) {
		final NavigableSet<IEpoch> epochs = mapping.get(branch);
		if (null == epochs) {
			throw new IllegalStateException(branch);
		}
		// The internal set itself is returned, not a copy.
		return epochs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IMdxVersionRestriction asRestriction(IMdxMember m) {
		// The cube comes from the member's hierarchy, not from this manager's cube field.
		final IMdxCube cube = m.getHierarchy().getCube();

		if (MdxCubeUtil.isBranchMember(m)) {
			return new MdxBranchRestriction(cube, m);
		} else {
			return new MdxEpochRestriction(cube, m);
		}
	}

	@Override
	public String getParentBranch(String branch) {
		return parentBranchMapping.get(branch);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " on cube '" + cube + "' with branches " + getBranches();
	}

	/**
	 * @param infos all the head infos of the branches of the manager
	 * @return the branch mapping according to the heads infos
	 */
	public static Map<String, String> parentBranchMapping(Collection<? extends IHeadInfo<? extends IVersion>> infos) {
		if (infos.isEmpty()) {
			// An empty input gives an immutable empty map. Otherwise, a later info with the same
			// branch overwrites an earlier one.
			return Collections.emptyMap();
		}

		final Map<String, String> mapping = new HashMap<>(infos.size());
		for (IHeadInfo<? extends IVersion> info : infos) {
			mapping.put(info.getBranch(), info.getParentBranch());
		}
		return mapping;
	}
}
