/*
 * Represents a set holding exactly one tuple, which has one hierarchy and the given member.
 * Lookups compare only that member, and positions other than 0 are rejected.
 */
package com.syvirel.pivot.mdx.eval.set.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

public class SingleMemberSet extends ARandomAccessSet implements IIndexedSet {

	/**
	 * This single shared array is returned by find whenever the tuple matches.
	 */
	public static final int[] FIRST_ELT_FIND_RESULT = new int[]{0};
	
	protected final IMdxMember member;
	
	public SingleMemberSet(IMdxMember member) {
		super(member.isRange());
		this.member = member;
	}

	@Override
	public int getHierarchyCount() {
		return 1;
	}

	@Override
	public IMdxHierarchy getHierarchy(int hierarchyIdx) {
		if(hierarchyIdx != 0) {
			throw new IndexOutOfBoundsException();
		}
		return member.getHierarchy();
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public ITuple getTuple(int index) {
		if(index != 0) {
			throw new IndexOutOfBoundsException();
		}
		// Each call builds a new one-member tuple rather than keeping one.
		return new Tuple(new IMdxMember[] {member});
	}

	@Override
	public boolean contains(ITuple tuple) {
		// A match needs exactly one hierarchy and a member equal to the stored one.
		return tuple.getHierarchyCount() == 1 && tuple.getMember(0).equals(member);
	}

	@Override
	public ITuple get(ITuple tuple) {
		return contains(tuple) ? getTuple(0) : null;
	}

	@Override
	public int[] find(ITuple tuple) {
		return contains(tuple) ? FIRST_ELT_FIND_RESULT : EMPTY_FIND_RESULT;
	}

	@Override
	public IIndexedSet subSet(int fromIndex, int toIndex) {
		// The only accepted ranges are [0,0), which gives an empty set, and [0,1), which gives
		// this set itself.
		if(fromIndex != 0) {
			throw new IndexOutOfBoundsException();
		}
		else if(fromIndex == toIndex) {
			return Sets.emptySet(this);
		}
		if(toIndex != 1) {
			throw new IndexOutOfBoundsException();
		}
		return this;
	}

}
