package com.syvirel.pivot.mdx.meta.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * This class defines an {@link IMdxMember}
 */
public abstract class AMdxMember<P extends IMdxMember> implements IMdxMember {

	/** Hierarchy of the member (or children's hierarchy if there is no parent) */
	protected final IMdxHierarchy hierarchy;

	/** Parent of this member */
	protected final P            parent;

	/** depth of the member */
	protected final int          depth;

	/**
	 * Constructor.
	 *
	 * @param h hierarchy
	 */
	public AMdxMember(IMdxHierarchy h) {
		this.hierarchy = h;
		this.parent = null;
		// A member without a parent sits at depth 1, just under the ALL member at depth 0.
		this.depth = 1; // depth 0 is the ALL member
	}

	/**
	 * Constructor.
	 *
	 * @param p Parent of this member.
	 */
	public AMdxMember(P p) {
		this.hierarchy = p.getHierarchy();
		this.parent = p;
		// Depth grows by one per ancestor: a child of a depth-1 member has depth 2.
		this.depth = p.getDepth() + 1;
	}

	@Override
	public P getParent() {
		return parent;
	}

	@Override
	public IMdxHierarchy getHierarchy() {
		return hierarchy;
	}

	@Override
	public IMdxLevel getLevel() {
		// The level index is depth minus one, so a depth-1 member maps to level 0 of its
		// hierarchy.
		return hierarchy.getLevel(getDepth() - 1);
	}

	@Override
	public int getDepth() {
		// depth 0 is the ALL member
		return depth;
	}

	@Override
	public StringBuilder appendQuotedName(StringBuilder sb) {
		return MdxNamingUtil.quoteAndAppend(getName(), sb);
	}

	@Override
	public boolean isRange() {
		return Members.isRange(this);
	}

	@Override
	public Object[] arrayCopy() {
		return Members.arrayCopy(this);
	}

	@Override
	public String toString() {
		return Members.toCharSequence(this).toString();
	}

	@Override
	public int locationHashCode() {
		return Members.locationHashcode(this);
	}

	@Override
	public String getName() {
		// The name is the discriminator as text; a null discriminator gives the string "null".
		return String.valueOf(getDiscriminator());
	}

	@Override
	public int hashCode() {
		// hashCode and equals both go through Members so that they stay consistent with each
		// other.
		return Members.hashcode(this);
	}

	@Override
	public boolean equals(Object obj) {
		return Members.equals(this, obj);
	}

}
