/*
 * Computes a member's siblings: with a parent, the parent's children from Members.quickDrilldown;
 * without one, an MdxRangeMember on the member's hierarchy with a null second argument.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.MdxRangeMember;

/**
 * Siblings Function.
 *
 *
 */
public class SiblingsFunction extends AFamilyFunction {

	/** serialVersionUID */
	private static final long serialVersionUID = -7493669318110082599L;

	public SiblingsFunction() {
		super("Siblings");
	}

	@Override
	protected IMdxMember familyCalculation(IMdxMember member) {
		if (member.getParent() != null) {
			return Members.quickDrilldown(member.getParent());
		} else {
			return new MdxRangeMember(member.getHierarchy(), null);
		}
	}

	@Override
	protected boolean customCondition(IMdxMember member) {
		// Always false, so no member takes a custom path.
		return false;
	}

}
