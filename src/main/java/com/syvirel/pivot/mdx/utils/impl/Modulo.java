package com.syvirel.pivot.mdx.utils.impl;

/**
 * <p>
 * Help to convert the (multiple) coordinates of a Cell in its ordinal, used to compute its position in a structure
 * containing
 * all the cells of the CellSet.
 * The ordinal is equal to p[0] + p[1]*m1 + p[2]*m2 ... This is used to compute the coordinates of a cell from its
 * position in the cell
 * set and vice versa. It provides a factory method creating a dedicated implementation for small dimension counts.
 * </p>
 *
 *
 */
public abstract class Modulo {

	/**
	 * Compute the coordinates matching the given ordinal.
	 *
	 * @param ordinal
	 *            the ordinal.
	 * @return the coordinates.
	 */
	public abstract int[] computePos(int ordinal);

	/**
	 * Fill <code>posToFill</code> with the coordinates that match <code>ordinal</code>.
	 * 
	 * @param ordinal
	 *            the ordinal.
	 * @param posToFill
	 *            the array receiving the coordinates.
	 */
	public abstract void computePos(int ordinal, int[] posToFill);

	/**
	 * Compute the ordinal for the given position.
	 *
	 * @param pos
	 *            the position.
	 * @return the ordinal.
	 */
	public abstract int computeOrdinal(int[] pos);

	/**
	 * Creates a {@link Modulo} instance for a given list of positions count.
	 *
	 * @param positionCounts
	 *            the number of positions along each coordinate.
	 * @return the matching {@link Modulo} instance.
	 */
	public static Modulo create(int[] positionCounts) {
		// Up to three axes get dedicated classes with unrolled arithmetic, and longer arrays use
		// the loop in Many. All cumulative products must fit in an int. A zero count makes
		// computePos divide by zero.
		switch (positionCounts.length) {
		case 0:
			return new Zero();
		case 1:
			return new One(positionCounts[0]);
		case 2: {
			final int m1 = positionCounts[0];
			// m2 is the product of the first two counts. Counts {3, 4} give m1 = 3 and m2 = 12.
			// Ordinal 7 then maps to {7 % 3, (7 % 12) / 3} = {1, 2}, and back to 1 + 2 * 3 = 7.
			final int m2 = m1 * positionCounts[1];
			return new Two(m1, m2);
		}
		case 3: {
			final int m1 = positionCounts[0];
			final int m2 = m1 * positionCounts[1];
			final int m3 = m2 * positionCounts[2];
			return new Three(m1, m2, m3);
		}
		default: {
			// Cumulative products of the position counts
			final int[] modulos = new int[positionCounts.length];
			// modulos[i] is the product of counts 0..i, so the last entry is the total cell count:
			// counts {2, 3, 4} give {2, 6, 24}.
			int m = 1;
			for (int i = 0; i < positionCounts.length; i++) {
				m *= positionCounts[i];
				modulos[i] = m;
			}
			return new Many(modulos);
		}
		}
	}

	/**
	 * Base class for {@link Modulo} based on a fixed number of innermost variables.
	 * 
	 *
	 */
	public static abstract class Base extends Modulo {
		/**
		 * The number of modulo
		 */
		protected final int moduloCnt;

		/**
		 * moduloCnt is the length of the array allocated by computePos(int).
		 */
		public Base(int moduloCnt) {
			this.moduloCnt = moduloCnt;
		}

		@Override
		public int[] computePos(int ordinal) {
			// Allocates a new array on each call; the two-argument overload lets callers reuse
			// one.
			final int[] p = new int[moduloCnt];
			computePos(ordinal, p);
			return p;
		}

	}

	/**
	 * Modulo class taking 0 inner variables.
	 *
	 */
	public static class Zero extends Modulo {

		/**
		 * Empty array kept for all
		 */
		public static final int[] EMPTY = new int[0];

		@Override
		public int[] computePos(int ordinal) {
			// Every caller receives the same zero-length array.
			return EMPTY;
		}

		@Override
		public void computePos(int ordinal, int[] posToFill) {
			// Do Nothing
		}

		@Override
		public int computeOrdinal(int[] pos) {
			// With no axes there is a single cell, whose ordinal is 0.
			return 0;
		}

	}

	/**
	 * Modulo class taking 1 inner variable.
	 *
	 */
	public static class One extends Base {

		/**
		 * Position multiplier
		 */
		protected final int m1;

		/**
		 * Constructor
		 *
		 * @param m1
		 *            The position multiplier
		 */
		public One(int m1) {
			super(1);
			this.m1 = m1;
		}

		@Override
		public int computeOrdinal(int[] pos) {
			// m1 only bounds computePos; the coordinate is returned unchanged.
			return pos[0];
		}

		@Override
		public void computePos(int ordinal, int[] posToFill) {
			// Ordinals at or past m1 wrap: with m1 = 5, ordinal 7 gives 2.
			posToFill[0] = ordinal % m1;
		}

	}

	/**
	 * Modulo class taking 2 inner variables.
	 *
	 */
	public static class Two extends Base {

		/**
		 * Position multipliers
		 */
		protected final int m1, m2;

		/**
		 * Constructor
		 *
		 * @param m1
		 *            The first position multiplier
		 * @param m2
		 *            The second position multiplier
		 */
		public Two(int m1, int m2) {
			super(2);
			this.m1 = m1;
			this.m2 = m2;
		}

		@Override
		public void computePos(int ordinal, int[] posToFill) {
			posToFill[0] = ordinal % m1;
			// Reducing modulo m2 first wraps ordinals past the cell count, in the same way as One.
			posToFill[1] = (ordinal % m2) / m1;
		}

		@Override
		public int computeOrdinal(int[] pos) {
			return pos[0] + pos[1] * m1;
		}
	}

	/**
	 * Modulo class taking 3 inner variables.
	 *
	 */
	public static class Three extends Base {

		/**
		 * Position multipliers
		 */
		protected final int m1, m2, m3;

		/**
		 * Constructor
		 *
		 * @param m1
		 *            The first position multiplier
		 * @param m2
		 *            The second position multiplier
		 * @param m3
		 *            The third position multiplier
		 */
		public Three(int m1, int m2, int m3) {
			super(3);
			this.m1 = m1;
			this.m2 = m2;
			this.m3 = m3;
		}

		@Override
		public void computePos(int ordinal, int[] posToFill) {
			posToFill[0] = ordinal % m1;
			posToFill[1] = (ordinal % m2) / m1;
			posToFill[2] = (ordinal % m3) / m2;
		}

		@Override
		public int computeOrdinal(int[] pos) {
			return pos[0] + pos[1] * m1 + pos[2] * m2;
		}
	}

	/**
	 * Modulo class taking n inner variables.
	 *
	 */
	public static class Many extends Base {

		/**
		 * Position multipliers
		 */
		protected final int[] ms;

		/**
		 * Constructor
		 *
		 * @param ms
		 *            The position multipliers
		 */
		public Many(int[] ms) {
			super(ms.length);
			this.ms = ms;
			// Checked after super, which has already read ms.length. An empty array is rejected
			// because computePos always writes posToFill[0].
			if (ms.length < 1) {
				throw new IllegalArgumentException();
			}
		}

		@Override
		public void computePos(int ordinal, int[] posToFill) {
			posToFill[0] = ordinal % ms[0];
			// posToFill must not be longer than ms; a shorter array receives only the leading
			// coordinates.
			for (int i = 1; i < posToFill.length; i++) {
				posToFill[i] = (ordinal % ms[i]) / ms[i - 1];
			}
		}

		@Override
		public int computeOrdinal(int[] pos) {
			int ord = pos[0];
			// The last multiplier, the total cell count, is never used here. pos must not be
			// longer than ms.
			for (int i = 1; i < pos.length; i++) {
				ord += pos[i] * ms[i - 1];
			}
			return ord;
		}
	}

}
