/*
 * Array-backed tuple whose range flag and hash are computed once at construction. The array
 * constructors keep the caller's array as is, while the copy constructor reads members from any
 * ITuple; clone returns this and arrayCopy gives a fresh array.
 */
package com.syvirel.pivot.mdx.eval.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxMember;

public class Tuple extends ATuple {

	protected final IMdxMember[] members;
	protected final boolean isRange;
	protected final int hashcode;
	
	public Tuple(final IMdxMember[] members){
		// Scans the members for ranges; the two-argument form trusts the caller's flag, as Tuples
		// does when building expanded regular tuples.
		this(members,  Tuples.isRange(members));
	}
	
	public Tuple(final IMdxMember[] members, boolean isRange){
		assert members.length > 0;
		this.members = members;
		this.isRange = isRange;
		hashcode = Tuples.hashcode(this);
	}
	
	public Tuple(final ITuple toCopy){
		assert toCopy.getHierarchyCount() > 0;
		this.members = new IMdxMember[toCopy.getHierarchyCount()];
		boolean tmpIsRange = false;
		for(int i = 0; i<members.length; i++){
			final IMdxMember d = toCopy.getMember(i);
			members[i] = d;
			tmpIsRange |= d.isRange();
		}
		isRange = tmpIsRange;
		hashcode = Tuples.hashcode(this);
	}
	
	@Override
	public int hashCode(){
		return hashcode;
	}
	
	@Override
	public boolean isRange(){
		return isRange;
	}
	
	@Override
	public int getHierarchyCount() {
		return members.length;
	}

	@Override
	public IMdxMember getMember(int index) {
		return members[index];
	}
	
	@Override
	public Tuple clone(){
		return this;
	}
	
	@Override
	public IMdxMember[] arrayCopy(){
		return members.clone();
	}
}
