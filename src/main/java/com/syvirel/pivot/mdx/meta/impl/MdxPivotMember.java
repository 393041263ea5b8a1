/*
 * Adapts an engine IMember to the MDX fixed-member model, either at the top of a hierarchy or
 * under a parent member. Its name comes from the wrapped member. Its discriminator depends on
 * whether the hierarchy holds measures. Its hash code is computed once in each constructor and
 * cached.
 */
package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;

/**
 * A {@link AMdxFixedMember fixed member} embedding an internal ActivePivot {@link IMember}
 * 
 * 
 */
public class MdxPivotMember extends AMdxFixedMember<IMdxPivotMember> implements IMdxPivotMember {

	/** An {@link IMember} */
	protected final IMember activePivotMember;

	protected final int hashcode;
	
	/**
	 * @param hierarchy
	 * @param activePivotMember
	 */
	public MdxPivotMember(IMdxHierarchy hierarchy, IMember activePivotMember) {
		super(hierarchy);
		this.activePivotMember = activePivotMember;
		// The hash is computed last in each constructor, after activePivotMember is assigned, and
		// is never recomputed.
		this.hashcode = Members.hashcode(this);
	}

	/**
	 * @param parentMember
	 * @param activePivotMember
	 */
	public MdxPivotMember(IMdxPivotMember parentMember, IMember activePivotMember) {
		super(parentMember);
		this.activePivotMember = activePivotMember;
		this.hashcode = Members.hashcode(this);
	}

	@Override
	public Object getDiscriminator() {
		// Measure members use their name as the discriminator. Other members must be IAxisMember
		// instances, and their own discriminator is returned.
		return MdxUtil.isMeasureHierarchy(hierarchy) ? activePivotMember.getName() : ((IAxisMember) activePivotMember)
				.getDiscriminator();

	}

	@Override
	public boolean isCalculated() {
		return false;
	}

	public boolean isAll() {
		return Members.isAll(this);
	}

	@Override
	public IMember getActivePivotMember() {
		return activePivotMember;
	}

	@Override
	public String getName() {
		return activePivotMember.getName();
	}
	
	@Override
	public int hashCode(){
		return hashcode;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null) return false;
		
		// Instances of the same class are equal when they wrap the same IMember or equal ones.
		// Objects of any other class are left to the superclass comparison.
		if (obj.getClass() == this.getClass()) {
			final IMember otherMember = ((MdxPivotMember) obj).activePivotMember;
			return otherMember == this.activePivotMember
					|| (otherMember != null && otherMember.equals(this.activePivotMember));
		}
		else {
			return super.equals(obj);
		}
	}

}
