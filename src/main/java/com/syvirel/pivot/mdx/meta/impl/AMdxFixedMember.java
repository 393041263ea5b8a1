package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;

/**
 * Abstract class implementing an {@link IMdxFixedMember}.
 *
 * @param <P> Type of the parent member
 *
 */
@SuppressWarnings("rawtypes")
public abstract class AMdxFixedMember<P extends IMdxFixedMember>  extends AMdxMember<P> implements IMdxFixedMember {

	/**
	 *
	 * Constructor.
	 *
	 * @param h
	 *          hierarchy
	 */
	public AMdxFixedMember(IMdxHierarchy h) {
		super(h);
	}

	/**
	 * Constructor.
	 *
	 * @param parent Parent of this member.
	 */
	public AMdxFixedMember(P parent) {
		super(parent);
	}

	/**
	 * Returns true if this member is a range of members (and then not a member...).
	 *
	 * @return False.
	 */
	@Override
	public boolean isRange() {
		// Fixed members are never ranges, so this skips the Members.isRange check done by the base
		// class.
		return false;
	}
}
