package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;

/**
 * Factory class for {@link IHasDimensionality}.
 * 
 */
public class HaveDimensionality {

	/**
	 * Empty dimensionality
	 */
	public static IHasDimensionality EMPTY_DIMENSIONALITY = new Dimensionality(new IMdxHierarchy[0]);

	/**
	 * Returns an {@link IHasDimensionality} backed by a sequence of hierarchies.
	 * 
	 * @param hierarchies hierarchies
	 * @return an {@link IHasDimensionality} backed by a sequence of hierarchies
	 */
	public static IHasDimensionality fromHierarchies(IMdxHierarchy... hierarchies) {
		// A null array yields the shared empty instance; any other array is wrapped as given.
		return hierarchies == null ? EMPTY_DIMENSIONALITY : new Dimensionality(hierarchies);
	}

	/**
	 * Returns an {@link IHasDimensionality} backed by the hierarchies of a series of members.
	 * 
	 * @param members members
	 * @return an {@link IHasDimensionality} backed by a series of members
	 */
	public static IHasDimensionality fromMembers(IMdxMember... members) {
		if (null == members) {
			return EMPTY_DIMENSIONALITY;
		}
		IMdxHierarchy[] hierarchies = new IMdxHierarchy[members.length];
		for (int i = 0; i < hierarchies.length; i++) {
			// Members must not be null; the i-th hierarchy is that of the i-th member, so repeated
			// hierarchies are kept.
			hierarchies[i] = members[i].getHierarchy();
		}
		return new Dimensionality(hierarchies);

	}

	/**
	 * Find the index of a hierarchy in the dimensionality.
	 * 
	 * @param hd The dimensionality of tuples
	 * @param hierarchyOrdinal The ordinal of the hierarchy in the live cube
	 * 
	 * @return The index of the hierarchy in the dimensionality, or -1 if the dimensionality does not contain it
	 */
	public static int findHierarchyIndex(IHasDimensionality hd, int hierarchyOrdinal) {
		int count = hd.getHierarchyCount();
		for (int i = 0; i < count; i++) {
			// Compares ordinals rather than hierarchy objects, and the first match wins.
			if (hd.getHierarchy(i).getOrdinal() == hierarchyOrdinal) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Return the index of the measures hierarchy or -1
	 * 
	 * @param hd The dimensionality of tuples
	 * @return The index of the hierarchy in the dimensionality
	 */
	public static int findMeasureHierarchyIndex(IHasDimensionality hd) {
		int count = hd.getHierarchyCount();
		for (int i = 0; i < count; i++) {
			// Returns the first measures hierarchy found.
			if (MdxUtil.isMeasureHierarchy(hd.getHierarchy(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @param hd IHasDimensionality
	 * @return Hierarchies in an array.
	 */
	public static IMdxHierarchy[] extractHierarchies(IHasDimensionality hd) {
		IMdxHierarchy[] hierarchies = new IMdxHierarchy[hd.getHierarchyCount()];
		for (int i = 0; i < hierarchies.length; i++) {
			hierarchies[i] = hd.getHierarchy(i);
		}
		return hierarchies;
	}

	/**
	 * Return true if the two dimensionality are exactly the same, i.e have the same number of hierarchies as well has
	 * the same ordinals for each hierarchy
	 * 
	 * @param hd1 IHasDimensionality
	 * @param hd2 IHasDimensionality
	 * @return true if hd1 and hd2 are the same
	 */
	public static boolean sameDimensionality(IHasDimensionality hd1, IHasDimensionality hd2) {
		// A null side is never the same, even when both sides are null.
		if (null == hd1 || null == hd2) {
			return false;
		}
		if (hd1.getHierarchyCount() != hd2.getHierarchyCount()) {
			return false;
		}
		for (int i = 0; i < hd1.getHierarchyCount(); i++) {
			// Order matters: [A, B] and [B, A] are not the same.
			if (hd1.getHierarchy(i).getOrdinal() != hd2.getHierarchy(i).getOrdinal()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Return true if the two dimensionality are made of distinct hierarchies.
	 * 
	 * @param hd1 IHasDimensionality
	 * @param hd2 IHasDimensionality
	 * @return true if hd1 and hd2 have different hierarchies.
	 */
	public static boolean disjointDimensionality(IHasDimensionality hd1, IHasDimensionality hd2) {
		if (null == hd1 || null == hd2) {
			// A null side has no hierarchies, so it counts as disjoint.
			return true;
		}
		TIntHashSet ordSet = new TIntHashSet(hd1.getHierarchyCount() + hd2.getHierarchyCount());
		for (int i = 0; i < hd1.getHierarchyCount(); i++) {
			// add returns false on an ordinal already seen, which also catches a repeat within hd1
			// alone.
			if (!ordSet.add(hd1.getHierarchy(i).getOrdinal())) {
				return false;
			}
		}
		for (int i = 0; i < hd2.getHierarchyCount(); i++) {
			if (!ordSet.add(hd2.getHierarchy(i).getOrdinal())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Return true if the list of dimensionality are made of distinct hierarchies.
	 * 
	 * @param hds IHasDimensionality
	 * @return true if hds have different hierarchies.
	 */
	public static boolean disjointDimensionality(IHasDimensionality... hds) {
		// Unlike the two-argument form, a null array or a null element throws
		// NullPointerException.
		TIntHashSet ordSet = new TIntHashSet();
		for (int j = 0; j < hds.length; j++) {
			IHasDimensionality hd = hds[j];
			for (int i = 0; i < hd.getHierarchyCount(); i++) {
				if (!ordSet.add(hd.getHierarchy(i).getOrdinal())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @param hd1 IHasDimensionality
	 * @param hd2 IHasDimensionality
	 * @return the cross join dimensionality, i.e the two dimensionality concatenated
	 * @throws IllegalArgumentException if the two dimensionality share a hierarchy
	 */
	public static IHasDimensionality crossJoinDimensionality(IHasDimensionality hd1, IHasDimensionality hd2) {
		if (hd1 == null) {
			// A null side acts as the identity: the other argument itself is returned.
			return hd2;
		} else if (hd2 == null) {
			return hd1;
		} else {
			if (!disjointDimensionality(hd1, hd2)) {
				throw new IllegalArgumentException(Arrays.toString(extractHierarchies(hd1)) + " "
						+ Arrays.toString(extractHierarchies(hd2)));
			}
			// hd1's hierarchies come first, then hd2's: [A, B] crossed with [C] gives [A, B, C].
			IMdxHierarchy[] hierarchies = new IMdxHierarchy[hd1.getHierarchyCount() + hd2.getHierarchyCount()];
			int i = 0;
			for (int j = 0; j < hd1.getHierarchyCount(); j++) {
				hierarchies[i] = hd1.getHierarchy(j);
				i++;
			}
			for (int j = 0; j < hd2.getHierarchyCount(); j++) {
				hierarchies[i] = hd2.getHierarchy(j);
				i++;
			}
			return new Dimensionality(hierarchies);
		}
	}

}
