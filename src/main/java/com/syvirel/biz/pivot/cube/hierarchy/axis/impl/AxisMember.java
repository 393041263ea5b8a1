package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;

import java.util.Objects;

/**
 * An immutable member of an axis hierarchy. Two members are equal when they have the same path of
 * discriminators in the same hierarchy.
 */
public class AxisMember implements IAxisMember {

	/** The discriminator of the member */
	protected final Object discriminator;

	/** The name of the member */
	protected final String name;

	/** The description of the level of the member */
	protected final ILevelInfo levelInfo;

	/** The parent of the member, <code>null</code> for a top member */
	protected final IAxisMember parent;

	/** The hash code, computed once */
	protected final int hashCode;

	/**
	 * @param discriminator the discriminator of the member
	 * @param name the name of the member
	 * @param levelInfo the description of the level of the member
	 * @param parent the parent of the member, <code>null</code> for a top member
	 */
	public AxisMember(Object discriminator, String name, ILevelInfo levelInfo, IAxisMember parent) {
		this.discriminator = discriminator;
		this.name = name;
		this.levelInfo = levelInfo;
		this.parent = parent;
		// The hash chains the parent's hash with the discriminator, and the hierarchy ordinal
		// seeds top members, so it covers the whole path. For example, a top member of hierarchy 2
		// whose discriminator hashes to 7 gets 31 * 2 + 7 = 69.
		this.hashCode = 31 * (null == parent ? levelInfo.getHierarchyInfo().getOrdinal() : parent.hashCode())
				+ Objects.hashCode(discriminator);
	}

	@Override
	public Object getDiscriminator() {
		return discriminator;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getDepth() {
		return levelInfo.getOrdinal();
	}

	@Override
	public IAxisMember getParent() {
		return parent;
	}

	@Override
	public ILevelInfo getLevelInfo() {
		return levelInfo;
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return levelInfo.getHierarchyInfo();
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof IAxisMember)) {
			return false;
		}
		final IAxisMember other = (IAxisMember) obj;
		// The stored hash and the depth are cheap, so they are checked first. Comparing the
		// parents recurses up the path, so members are equal only when the discriminators match at
		// every depth. Any IAxisMember is accepted, so another implementation must hash the same
		// way to ever compare equal.
		return hashCode == other.hashCode()
				&& getDepth() == other.getDepth()
				&& getHierarchyInfo().getOrdinal() == other.getHierarchyInfo().getOrdinal()
				&& Objects.equals(discriminator, other.getDiscriminator())
				&& Objects.equals(parent, other.getParent());
	}

	@Override
	public String toString() {
		return (null == parent ? "" : parent.toString() + "\\") + name;
	}

}
