package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxRangeMember;

/**
 * {@link IMdxMember} implementation.
 */
public class MdxRangeMember extends AMdxMember<IMdxMember> implements IMdxRangeMember {

	/** discriminator of the range member */
	protected final Object discriminator;

	// ------------------------------------------------------------
	// CONSTRUCTORS
	// ------------------------------------------------------------

	/** Constructor for the root range member. */
	public MdxRangeMember(IMdxHierarchy hierarchy, Object discriminator) {
		super(hierarchy);

		// The root has no parent to inherit range status from, so it must carry a range
		// discriminator itself.
		if (!Members.isRangeDiscriminator(discriminator)) {
			throw new IllegalStateException(String.valueOf(discriminator));
		}

		this.discriminator = discriminator;
	}

	/** Constructor for all but the root range member. */
	public MdxRangeMember(IMdxMember parent, Object discriminator) {
		super(parent);

		this.discriminator = discriminator;

		// A child may hold a non-range discriminator only when its parent is a range member;
		// otherwise construction fails.
		if (!Members.isRangeDiscriminator(discriminator)) {
			// A member without a range discriminator must have a range parent
			if (!parent.isRange()) {
				throw new IllegalStateException(toString());
			}
		}
	}

	@Override
	public boolean isRange() {
		// Always true, even for a child whose own discriminator is not a range discriminator.
		return true;
	}

	@Override
	public boolean isCalculated() {
		return false;
	}

	@Override
	public Object getDiscriminator() {
		return this.discriminator;
	}

}
