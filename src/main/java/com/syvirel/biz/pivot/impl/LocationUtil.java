package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;

import java.util.Objects;

/**
 * Helpers shared by the {@link ILocation} implementations: equality, hash code and string form.
 */
public class LocationUtil {

	/** Separator of the hierarchies in the string form of a location */
	private static final char HIERARCHY_SEPARATOR = '|';

	/** Separator of the levels in the string form of a location */
	private static final char LEVEL_SEPARATOR = '\\';

	/** String form of a wildcard coordinate */
	private static final String WILDCARD = "*";

	/** Factor used for a <code>null</code> (wildcard) coordinate in the hash code */
	private static final int NULL_COORDINATE_HASH = -559038737;

	private LocationUtil() {
	}

	/**
	 * Gives a factor specific to a coordinate position, so that equal values at different places
	 * of a location weigh differently in its hash code.
	 *
	 * @param hierarchyIndex the index of the hierarchy in the location
	 * @param levelIndex the index of the level in the hierarchy
	 * @return the factor of that position
	 */
	public static int hashMix(int hierarchyIndex, int levelIndex) {
		int h = hierarchyIndex * 0x9E3779B9 + levelIndex * 0x7F4A7C15 + 0x165667B1;
		h ^= h >>> 16;
		h *= 0x85EBCA6B;
		h ^= h >>> 13;
		h *= 0xC2B2AE35;
		h ^= h >>> 16;
		// Setting the low bit makes the factor odd, hence never zero and invertible modulo 2^32,
		// so no position can cancel its coordinate out of the hash.
		return h | 1;
	}

	/**
	 * Computes the hash code of a location: the sum over its coordinates of
	 * {@link #hashMix(int, int)} times the hash code of the coordinate. It matches the sum of the
	 * location hash codes of the members of an MDX tuple.
	 *
	 * @param location a location
	 * @return its hash code
	 */
	static int hashCode(ILocation location) {
		int hash = 0;
		for (int h = 0; h < location.getHierarchyCount(); h++) {
			for (int l = 0; l < location.getLevelDepth(h); l++) {
				final Object c = location.getCoordinate(h, l);
				// Overflow wraps, and as a plain sum the result does not depend on traversal
				// order. With one hierarchy of one level holding c, the hash is hashMix(0, 0) *
				// c.hashCode().
				hash += hashMix(h, l) * (null == c ? NULL_COORDINATE_HASH : c.hashCode());
			}
		}
		return hash;
	}

	/**
	 * @param a a location
	 * @param b another location
	 * @return <code>true</code> if both locations have the same depths and coordinates
	 */
	public static boolean equals(ILocation a, ILocation b) {
		if (a == b) {
			return true;
		}
		final int count = a.getHierarchyCount();
		// Different hierarchy counts are unequal, even when the extra hierarchies have no levels.
		if (count != b.getHierarchyCount()) {
			return false;
		}
		for (int h = 0; h < count; h++) {
			final int depth = a.getLevelDepth(h);
			if (depth != b.getLevelDepth(h)) {
				return false;
			}
			for (int l = 0; l < depth; l++) {
				// Objects.equals treats two null wildcards as equal, matching their equal share in
				// the hash code.
				if (!Objects.equals(a.getCoordinate(h, l), b.getCoordinate(h, l))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @param location a location
	 * @param hierarchyIndex the index of a hierarchy of the location
	 * @return a copy of the coordinates of the location on that hierarchy
	 */
	public static Object[] copyPath(ILocation location, int hierarchyIndex) {
		final Object[] path = new Object[location.getLevelDepth(hierarchyIndex)];
		for (int l = 0; l < path.length; l++) {
			path[l] = location.getCoordinate(hierarchyIndex, l);
		}
		return path;
	}

	/**
	 * Writes a location as its hierarchies separated by '|', each one as its coordinates
	 * separated by '\', a wildcard being written '*'. For instance
	 * <code>AllMember\EUR|AllMember\*</code>.
	 *
	 * @param location a location
	 * @return its string form
	 */
	public static String locationToString(ILocation location) {
		final StringBuilder b = new StringBuilder();
		for (int h = 0; h < location.getHierarchyCount(); h++) {
			if (h > 0) {
				b.append(HIERARCHY_SEPARATOR);
			}
			for (int l = 0; l < location.getLevelDepth(h); l++) {
				if (l > 0) {
					b.append(LEVEL_SEPARATOR);
				}
				final Object c = location.getCoordinate(h, l);
				b.append(null == c ? WILDCARD : String.valueOf(c));
			}
		}
		return b.toString();
	}

}
