package com.syvirel.pivot.mdx.epoch.impl;

import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.pivot.mdx.epoch.IMdxVersionRestriction;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * <p>
 * Base class for restriction.
 * </p>
 *
 */
abstract class AMdxVersionRestriction implements IMdxVersionRestriction {

	/** The cube */
	protected final IMdxCube cube;
	/** The member */
	protected final IMdxMember member;
	/** Whether the restriction can only select on branch per restricted hierarchy */
	protected final boolean isBranchRestricted;

	/**
	 * @param cube The cube
	 * @param member The member
	 */
	public AMdxVersionRestriction(IMdxCube cube, IMdxMember member) {
		// Only members of the cube's epoch hierarchy are accepted; any other member is rejected
		// with its own text as the message.
		if (cube.getEpochHierarchyOrdinal() != member.getHierarchy().getOrdinal()) {
			throw new IllegalArgumentException(member.toString());
		}

		// Calculated members are rejected too, so subclasses always work on members that can be
		// expanded.
		if (member.isCalculated()) {
			throw new IllegalArgumentException("The member is calculated: " + member.toString());
		}

		this.cube = cube;
		this.member = member;

		// The restriction counts as branch-restricted only when the version context holds a branch
		// with a non-null name; a missing entry or a null name leaves it false.
		final IBranch branch = (IBranch) cube.getVersion().getContext().get(IBranch.class);

		if (null != branch) {
			this.isBranchRestricted = branch.getName() != null;
		} else {
			this.isBranchRestricted = false;
		}
	}

	/**
	 * @return Whether the current restriction could select a future real time
	 */
	protected boolean couldBeRealTimeOnNewBranches() {
		// Branch restriction
		if (isBranchRestricted) {
			return false;
		}

		// No branch and epoch restriction
		final ISubCubeProperties sc = (ISubCubeProperties) cube.getVersion().getContext().get(ISubCubeProperties.class);
		// Real time remains possible when there are no sub-cube properties or when the Epoch/Epoch
		// hierarchy check returns a negative value.
		return null == sc || 0 > sc.isHierarchyRestricted("Epoch", "Epoch");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName())
		.append(" [").append(member).append(']');
		return b.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses; the cube is left out here, matching
		// equals.
		result = prime * result + (isBranchRestricted ? 1231 : 1237);
		result = prime * result + member.hashCode();
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison keeps a branch restriction and an epoch restriction on the same
		// member from ever being equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AMdxVersionRestriction other = (AMdxVersionRestriction) obj;
		if (isBranchRestricted != other.isBranchRestricted) {
			return false;
		}
		if (!member.equals(other.member)) {
			return false;
		}
		return true;
	}

}
