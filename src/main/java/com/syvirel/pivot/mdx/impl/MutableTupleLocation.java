/*
 * Holds one member per hierarchy, stored at the slot given by the hierarchy ordinal, and keeps
 * running totals of location hash, range members and calculated members that setMember updates
 * each time it changes a slot. Slot 0 is left out of those totals and out of the location view.
 * The inner MutableLocation shows slots 1 to n-1 as an ILocation and reads the live members on
 * every call, so its hash and range flag follow later setMember calls. createLocation copies that
 * view into a separate Location.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.ATuple;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.meta.IMdxMember;

public class MutableTupleLocation extends ATuple {

	/* Locations */
	protected int locationHashCode;
	/**
	 * Number of stored non-measure members whose isRange is true; the location view reports a
	 * range while this is above zero.
	 */
	protected int locationIsRange;
	/**
	 * Number of stored non-measure calculated members; zero means the location is concrete.
	 */
	protected int locationCalcs;

	/* Actual space of members */
	protected final IMdxMember[] members;

	public MutableTupleLocation(int hierarchyCount) {
		this.members = new IMdxMember[hierarchyCount];
	}

	public IMdxMember setMember(final IMdxMember member) {
		// The hierarchy ordinal is the slot index, so a member replaces whatever member of the
		// same hierarchy was stored before.
		final int ord = member.getHierarchy().getOrdinal();

		final IMdxMember prev = members[ord];
		// The same instance is already stored, so the counters are left untouched.
		if (prev == member)
			return prev;

		if (ord != 0) { // skip measures.

			/**
			 * Location Concrete
			 */
			if (prev != null) {
				// remove previous
				locationHashCode -= prev.locationHashCode();
				// Undoing the old member's share before adding the new one keeps each total equal
				// to the sum over the current members: hashes 5 and 7, with 7 replaced by 9, give
				// 5 - 7 + 9 + 7 = 14.
				if (prev.isRange()) {
					locationIsRange--;
				}

				if (prev.isCalculated())
					locationCalcs--;
			}

			// add new
			locationHashCode += member.locationHashCode();
			if (member.isRange())
				locationIsRange++;

			if (member.isCalculated())
				locationCalcs++;
		}

		members[ord] = member;
		// Returns the replaced member, or null when the slot was empty.
		return prev;
	}

	public boolean isLocationConcrete() {
		return locationCalcs == 0;
	}

	/**
	 * Each member goes to the slot of its own hierarchy, not to slot i, and must be non-null
	 * because setMember reads its hierarchy.
	 */
	public void apply(ITuple tuple) {
		for (int i = 0; i < tuple.getHierarchyCount(); i++) {
			setMember(tuple.getMember(i));
		}
	}

	@Override
	public int getHierarchyCount() {
		return members.length;
	}

	@Override
	public IMdxMember getMember(int index) {
		return members[index];
	}

	public ILocation createLocation() {
		// Copying the arrays makes the returned Location independent of later setMember calls.
		return new Location(getMutableLocation().arrayCopy());
	}

	/**
	 * @return this tuple backed by an {@link ILocation} interface.
	 */
	public ILocation getMutableLocation() {
		// Created on first use and then reused, since the view holds no state of its own.
		if (null == this.mutableLocation) {
			this.mutableLocation = new MutableLocation();
		}
		return mutableLocation;
	}

	protected volatile MutableLocation mutableLocation;

	/**
	 * @see Location
	 * @see ILocation
	 */
	protected class MutableLocation implements ILocation {

		public int getHierarchyCount() {
			// Slot 0 is excluded, so location index i reads member slot i + 1; four hierarchies
			// give a three-hierarchy location.
			return MutableTupleLocation.this.getHierarchyCount() - 1;
		}

		/* Empty hierarchies not allowed, so no check */
		@Override
		public int getLevelDepth(int hierarchyIndex) {
			return MutableTupleLocation.this.getMember(hierarchyIndex + 1).getDepth();
		}

		/* Empty hierarchies not allowed, so no check */
		@Override
		public Object getCoordinate(int hierarchyIndex, int levelIndex) {
			return Members.getCoordinate(MutableTupleLocation.this.getMember(hierarchyIndex + 1), levelIndex);
		}

		@Override
		public Object[][] arrayCopy() {
			final Object[][] copied = new Object[getHierarchyCount()][];

			for (int i = 0; i < getHierarchyCount(); i++) {
				IMdxMember m = MutableTupleLocation.this.getMember(i + 1);
				copied[i] = m.arrayCopy();
			}

			return copied;
		}

		public boolean isRange() {
			return MutableTupleLocation.this.locationIsRange > 0;
		}

		public ILocationPattern createPattern(boolean[][] pattern) {
			// Patterns are built from a copied Location, so they do not change with later updates.
			return new Location(arrayCopy()).createPattern(pattern);
		}

		public ILocationPattern createWildCardPattern() {
			return new Location(arrayCopy()).createWildCardPattern();
		}

		@Override
		public int hashCode() {
			// This is the running sum kept by setMember, so it changes whenever a non-measure
			// member is replaced.
			return MutableTupleLocation.this.locationHashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj == null || !(obj instanceof ILocation)) {
				return false;
			}

			return LocationUtil.equals(this, (ILocation) obj);
		}

		@Override
		public String toString() {
			return LocationUtil.locationToString(this);
		}

	}

}
