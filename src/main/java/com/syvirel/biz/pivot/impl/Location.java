package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;

import java.util.Collection;
import java.util.Objects;

/**
 * An immutable {@link ILocation} holding one array of coordinates per hierarchy.
 */
public class Location implements ILocation {

	/** The coordinates, one array per hierarchy */
	protected final Object[][] coordinates;

	/** The hash code, computed once */
	protected final int hashCode;

	/**
	 * @param coordinates one array of coordinates per hierarchy (kept, not copied), a
	 *        <code>null</code> coordinate being a wildcard
	 */
	public Location(Object[][] coordinates) {
		this.coordinates = coordinates;
		// The hash is computed once, and the arrays are kept, not copied, so they must not change
		// afterwards or hashCode and equals disagree.
		this.hashCode = LocationUtil.hashCode(this);
	}

	@Override
	public int getHierarchyCount() {
		return coordinates.length;
	}

	@Override
	public int getLevelDepth(int hierarchyIndex) {
		return coordinates[hierarchyIndex].length;
	}

	@Override
	public Object getCoordinate(int hierarchyIndex, int levelIndex) {
		return coordinates[hierarchyIndex][levelIndex];
	}

	@Override
	public Object[][] arrayCopy() {
		final Object[][] copy = new Object[coordinates.length][];
		for (int i = 0; i < coordinates.length; i++) {
			copy[i] = coordinates[i].clone();
		}
		return copy;
	}

	@Override
	public boolean isRange() {
		for (Object[] path : coordinates) {
			for (Object coordinate : path) {
				// A null coordinate is a wildcard and a collection holds several members; either
				// one makes the location cover more than one point.
				if (null == coordinate || coordinate instanceof Collection) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public ILocationPattern createPattern(boolean[][] pattern) {
		// The pattern gets its own copy of the coordinates, apart from this location's arrays.
		return new Pattern(arrayCopy(), pattern);
	}

	@Override
	public ILocationPattern createWildCardPattern() {
		final boolean[][] pattern = new boolean[coordinates.length][];
		for (int i = 0; i < coordinates.length; i++) {
			pattern[i] = new boolean[coordinates[i].length];
			for (int j = 0; j < pattern[i].length; j++) {
				// Only wildcard coordinates are free; fixed ones must match exactly.
				pattern[i][j] = null == coordinates[i][j];
			}
		}
		return new Pattern(arrayCopy(), pattern);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof ILocation)) {
			// Any ILocation can be equal, so other implementations must hash through LocationUtil
			// too for equals and hashCode to agree.
			return false;
		}
		return LocationUtil.equals(this, (ILocation) obj);
	}

	@Override
	public String toString() {
		return LocationUtil.locationToString(this);
	}

	/**
	 * A location pattern: a location whose flagged coordinates are free.
	 */
	protected static class Pattern implements ILocationPattern {

		/** The coordinates of the pattern */
		protected final Object[][] coordinates;

		/** The free coordinates */
		protected final boolean[][] free;

		/**
		 * @param coordinates the coordinates of the pattern
		 * @param free <code>true</code> for each free coordinate
		 */
		protected Pattern(Object[][] coordinates, boolean[][] free) {
			this.coordinates = coordinates;
			this.free = free;
		}

		@Override
		public boolean match(ILocation location) {
			if (location.getHierarchyCount() != coordinates.length) {
				return false;
			}
			for (int h = 0; h < coordinates.length; h++) {
				// A different depth on any hierarchy never matches, even where every coordinate is
				// free.
				if (location.getLevelDepth(h) != coordinates[h].length) {
					return false;
				}
				for (int l = 0; l < coordinates[h].length; l++) {
					if (!free[h][l] && !Objects.equals(coordinates[h][l], location.getCoordinate(h, l))) {
						return false;
					}
				}
			}
			return true;
		}

		@Override
		public String toString() {
			final StringBuilder b = new StringBuilder();
			for (int h = 0; h < coordinates.length; h++) {
				if (h > 0) {
					b.append('|');
				}
				for (int l = 0; l < coordinates[h].length; l++) {
					if (l > 0) {
						b.append('\\');
					}
					// A free coordinate is written '?', unlike the '*' used for a location's
					// wildcard.
					b.append(free[h][l] ? "?" : String.valueOf(coordinates[h][l]));
				}
			}
			return b.toString();
		}
	}

}
