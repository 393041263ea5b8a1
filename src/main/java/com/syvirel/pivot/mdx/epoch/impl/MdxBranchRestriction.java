package com.syvirel.pivot.mdx.epoch.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.pivot.mdx.epoch.IMdxEpochManager;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.MdxCubeUtil;

import java.util.List;

/**
 * <p>
 * Algorithm handler of a branch {@link IMdxMember} restriction on a cube.
 * </p>
 * 
 */
class MdxBranchRestriction extends AMdxVersionRestriction {

	/**
	 * @param cube The MDX cube
	 * @param member The branch member
	 */
	public MdxBranchRestriction(IMdxCube cube, IMdxMember member) {
		super(cube, member);
		// This is checked only when assertions are enabled; the superclass has already checked the
		// hierarchy.
		assert MdxCubeUtil.isBranchMember(member) : member.toString();
	}
	
	@Override
	public boolean isOnBranch() {
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void forEach(IMdxVersionConsumer proc) {
		// Each fixed branch member is resolved to its latest granted epoch, not to the branch's
		// newest stored epoch.
		final List<IMdxFixedMember> bMembers = cube.expandPivot(member);
		final IMdxEpochManager epochManager = cube.getEpochManager();
		IMdxFixedMember bMember;
		IActivePivotVersion version;
		IEpoch epoch;
		String branch;
		for (int index = 0, size = bMembers.size(); index < size; index++) {
			bMember = bMembers.get(index);
			branch = MdxCubeUtil.getBranch(bMember);
			epoch = epochManager.getLatestGranted(branch);

			// Not existing branch or branch of future epoch
			if (null != epoch) {
				// Branches without a granted epoch are skipped, so the consumer may be called
				// fewer times than there are members.
				version = cube.getVersion(epoch);
				// The flag tells the consumer whether the granted epoch is also the branch's
				// newest.
				proc.accept(version, bMember, epochManager.isLatestInBranch(epoch));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRealTime(String branch) {
		final List<IMdxFixedMember> bMembers = cube.expandPivot(member);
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

		// A branch that is not among the selected members is never real time.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRealTimeOnNewBranches() {
		// A discriminator has been set
		if (member.getDiscriminator() != null) {
			// A member with a discriminator never reports real time on new branches.
			return false;
		}

		return couldBeRealTimeOnNewBranches();
	}

}
