package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * This member refers to the active measure in measure hierarchy (the '[Measures].BidPrice')
 * In the filters field, if only one measure is active it is actually a selection on this measure.
 *
 *
 */
public class MdxActiveMeasureMember extends AMdxFixedMember<IMdxFixedMember> {

	/**
	 * The measure name, also used as the discriminator of this member
	 */
	protected final String name;

	/** The hashcode */
	protected final int hashcode;

	/**
	 * @param hierarchy hierarchy. Needs to be a 'Measures' hierarchy.
	 * @param name name of the active measure
	 */
	public MdxActiveMeasureMember(IMdxHierarchy hierarchy, String name) {
		// The check runs after super, but a hierarchy that is not a measures hierarchy still
		// throws before the member can be used.
		super(hierarchy);
		if (!MdxUtil.isMeasureHierarchy(hierarchy)) {
			throw new IllegalArgumentException(
					"The hierarchy must be a measure hierarchy. Was " + hierarchy);
		} else {
			this.name = name;
			// Computed once, after name is assigned, and returned by hashCode; equals still goes
			// through Members.equals.
			hashcode = Members.hashcode(this);
		}
	}

	/**
	 * 
	 * @param m member
	 * @return True if the member is a {@link MdxActiveMeasureMember}
	 */
	public static boolean isMdxActiveMeasureMember(IMdxMember m) {
		return m instanceof MdxActiveMeasureMember;
	}

	@Override
	public IMdxFixedMember getParent() {
		// Always without a parent, since this member is built through the hierarchy constructor at
		// depth 1.
		return null;
	}

	@Override
	public Object getDiscriminator() {
		return name;
	}

	@Override
	public boolean isCalculated() {
		return false;
	}

	@Override
	public int hashCode() {
		return hashcode;
	}
}
