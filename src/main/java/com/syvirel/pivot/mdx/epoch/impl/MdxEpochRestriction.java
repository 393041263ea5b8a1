package com.syvirel.pivot.mdx.epoch.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.pivot.mdx.epoch.IMdxEpochManager;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDynamicRangeMember;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.MdxCubeUtil;

import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TObjectLongHashMap;

import java.util.List;

/**
 * <p>
 * Algorithm handler of an epoch {@link IMdxMember} restriction on a cube.
 * </p>
 * 
 */
class MdxEpochRestriction extends AMdxVersionRestriction {

	/** Whether we handle a real time epoch or not */
	protected final boolean realTime;

	/**
	 * @param cube The MDX cube
	 * @param member The epoch member
	 */
	public MdxEpochRestriction(IMdxCube cube, IMdxMember member) {
		super(cube, member);

		assert !MdxCubeUtil.isBranchMember(member) : member.toString();
		// Real time means the member is not pinned to one epoch: it has no discriminator, or it is
		// a dynamic range.
		this.realTime = member.getDiscriminator() == null || (member instanceof IMdxDynamicRangeMember);
	}
	
	@Override
	public boolean isOnBranch() {
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void forEach(IMdxVersionConsumer proc) {
		final List<IMdxFixedMember> eMembers = cube.expandPivot(member);
		final IMdxEpochManager epochManager = cube.getEpochManager();
		// The map exists only in real-time mode. -1 is its no-entry value, so a branch not yet
		// looked up reads as negative.
		final TObjectLongMap<String> map = realTime ? new TObjectLongHashMap<>(10, 0.5f, -1L) : null;

		IEpoch epoch;
		String branch;
		IActivePivotVersion version;
		long latest;

		IMdxFixedMember eMember;
		for (int index = 0, size = eMembers.size(); index < size; index++) {
			eMember = eMembers.get(index);
			// Every expanded epoch member is expected to carry an IEpoch discriminator.
			epoch = (IEpoch) eMember.getDiscriminator();
			branch = epoch.getBranch();
			version = cube.getVersion(epoch);

			if (!realTime) {
				// With a fixed epoch, the member is never reported as the latest.
				proc.accept(version, eMember, false);
				continue;
			} else {

				// Found if the epoch is the latest of the current branch
				latest = map.get(branch);

				// The newest id is looked up once per branch; five members on one branch cost a
				// single getLatest call.
				if (latest < 0) {
					latest = epochManager.getLatest(branch).getId();
					map.put(branch, latest);
				}
				proc.accept(version, eMember, epoch.getId() == latest);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRealTime(String branch) {
		// A fixed epoch is selected
		if (!realTime) {
			return false;
		} else {
			// The epoch member's parent is the branch member, and expanding it lists the selected
			// branches.
			final List<IMdxFixedMember> bMembers = cube.expandPivot(this.member.getParent());
			final IMdxEpochManager epochManager = cube.getEpochManager();
			IMdxFixedMember bMember;
			String b;
			for (int index = 0, size = bMembers.size(); index < size; index++) {
				bMember = bMembers.get(index);
				b = MdxCubeUtil.getBranch(bMember);
				if (b.equals(branch)) {
					// Should exist as we have a selected branch member
					return epochManager.isLatestEpochGranted(branch);
				}
			}
	
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRealTimeOnNewBranches() {
		// A fixed epoch is selected
		if (!realTime) {
			return false;
		} else {
			// we are on the epoch level

			// check if a discriminator has been set on its parent branch member
			if (this.member.getParent().getDiscriminator() != null) {
				// A discriminator on the parent branch member pins the branch, so new branches
				// cannot be real time.
				return false;
			}

			return couldBeRealTimeOnNewBranches();
		}
	}

}
