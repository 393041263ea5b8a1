package com.syvirel.pivot.mdx.eval.impl;

import com.syvirel.pivot.mdx.eval.IOrder;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxMember;

public class HierarchizeOrder implements IOrder {

	/**
	 * When true, descendants sort before their ancestors (post order). The default, false, puts
	 * ancestors first.
	 */
	protected final boolean post;
	
	public HierarchizeOrder() {
		this(false);
	}
	
	public HierarchizeOrder(boolean post) {
		this.post = post;
	}
	
	@Override
	public void beginSort() {}

	@Override
	public void endSort() {}

	/**
	 * Compare two non-range tuples belonging to the same hierarchies
	 * @see com.syvirel.pivot.mdx.eval.IOrder#compare(com.syvirel.pivot.mdx.eval.ITuple, com.syvirel.pivot.mdx.eval.ITuple)
	 */
	@Override
	public int compare(ITuple o1, ITuple o2) {
		if(o1.isRange() || o2.isRange()){
			// Hierarchize comparison can only be performed on single tuples.
			throw new IllegalArgumentException("Hierarchize order cannot operated on range tuples");
		}
		
		int hierCount = o1.getHierarchyCount();
		//Both tuples are assumed to be built on the same hierarchies, in the same order,
		//so the compared members are always comparable.
		for(int i = 0; i<hierCount; i++){
			final IMdxMember m1 = o1.getMember(i);
			final IMdxMember m2 = o2.getMember(i);
			int local = compare(m1,m2);
			if(local != 0){
				return local;
			}
		}
		return 0;
	}

	/**
	 * Compare two members in hierarchical order.
	 * The deeper member is compared through its ancestor at the depth of the other one; if that
	 * ancestor is the other member, the descendant comes after it (before it in post order).
	 * Members at the same depth are compared by their parents, then by their discriminators.
	 * 
	 * @param m1 the first member
	 * @param m2 the second member
	 * @return order of members
	 */
	public int compare(IMdxMember m1, IMdxMember m2) {
		// Identity shortcut only; equal but distinct members are still compared by discriminator.
		if(m1 == m2){
			return 0;
		}
		int d1 = m1.getDepth(), d2 = m2.getDepth();
		if(d1 > d2){
			//Need to compare an ancestor of m1 with m2
			IMdxMember sameLevelParent = Members.getParent(m1, d1-d2);
			int p = compare(sameLevelParent, m2);
			if(p==0){
				// We have performed a descendant comparison
				return post ? -1 : 1;
			} else {
				return p;
			}
		} else if(d2 > d1){
			//Need to compare m1 with an ancestor of m2
			IMdxMember sameLevelParent = Members.getParent(m2, d2-d1);
			int p = compare(m1, sameLevelParent);
			if(p==0){
				// We have performed a descendant comparison
				return post ? 1 : -1;
			} else {
				return p;
			}
		} else {
			//Both members are on the same level, compare discriminator and parent recursively
			int p = d1 > 1 ? compare(m1.getParent(),m2.getParent()) : 0;
			if(p==0){
				//Compare by discriminator
				return m1.getLevel().getComparator().compare(m1.getDiscriminator(),m2.getDiscriminator());
			} else {
				return p;
			}
		}
	}
}
