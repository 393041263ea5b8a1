package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.IMatchProcedure;

import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap index over points of a fixed width: for each coordinate, the bitmap of the rows of
 * each value, the values being small non negative ints (dictionary positions).
 */
public class QFSBitmapIndex implements IBitmapIndex {

	/** Value that matches any value in a pattern */
	public static final int ANY = -1;

	/** For each coordinate, the bitmap of the rows of each value (null when no row holds it) */
	protected final List<List<QFSBitmap>> bitmaps;

	/** Number of rows */
	protected int size;

	/**
	 * @param width the number of coordinates of the points
	 */
	public QFSBitmapIndex(int width) {
		this.bitmaps = new ArrayList<>(width);
		for (int i = 0; i < width; i++) {
			bitmaps.add(new ArrayList<QFSBitmap>());
		}
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int append(int[] point) {
		if (point.length != bitmaps.size()) {
			throw new IllegalArgumentException("Point of width " + point.length + " in an index of width " + bitmaps.size());
		}
		// Size is raised only once every coordinate has the row set.
		final int row = size;
		for (int c = 0; c < point.length; c++) {
			final int value = point[c];
			if (value < 0) {
				throw new IllegalArgumentException("Negative value " + value + " at coordinate " + c);
			}
			final List<QFSBitmap> values = bitmaps.get(c);
			// Pads with nulls so the value can be used directly as a list position.
			while (values.size() <= value) {
				values.add(null);
			}
			QFSBitmap b = values.get(value);
			if (b == null) {
				b = new QFSBitmap();
				values.set(value, b);
			}
			b.set(row);
		}
		size = row + 1;
		return row;
	}

	/**
	 * @param coordinate a coordinate
	 * @param value a value
	 * @return the bitmap of the rows that hold the value, or null
	 */
	protected QFSBitmap rows(int coordinate, int value) {
		final List<QFSBitmap> values = bitmaps.get(coordinate);
		// A negative value, or one past the last known value, gives null, which means no row holds
		// it.
		return value >= 0 && value < values.size() ? values.get(value) : null;
	}

	@Override
	public IBitmap matchBitmap(int[] pattern) {
		QFSBitmap result = null;
		for (int c = 0; c < pattern.length; c++) {
			if (pattern[c] == ANY) {
				continue;
			}
			final QFSBitmap rows = rows(c, pattern[c]);
			// No row holds this value, so no row can match. The other coordinates are not looked
			// at.
			if (rows == null) {
				return new QFSBitmap();
			}
			if (result == null) {
				// Copies so that andInPlace never changes the bitmap stored in the index.
				result = rows.copy();
			} else {
				result.andInPlace(rows);
			}
		}
		// An empty pattern, or one that is ANY everywhere, matches every row.
		return result == null ? all() : result;
	}

	@Override
	public IBitmap matchBitmap(int[][] pattern) {
		QFSBitmap result = null;
		for (int c = 0; c < pattern.length; c++) {
			final int[] values = pattern[c];
			if (isAny(values)) {
				continue;
			}
			// The union is built fresh, so the index bitmaps stay untouched. An empty set, or a
			// set of unknown values, gives an empty union, and then nothing matches.
			final QFSBitmap union = new QFSBitmap();
			for (int value : values) {
				final QFSBitmap rows = rows(c, value);
				if (rows != null) {
					union.orInPlace(rows);
				}
			}
			if (result == null) {
				// The union is already a new bitmap, so it needs no copy.
				result = union;
			} else {
				result.andInPlace(union);
			}
		}
		return result == null ? all() : result;
	}

	@Override
	public void matchProcedure(int[] pattern, IMatchProcedure procedure, IBitmap[] filters) {
		// matchBitmap returns a new bitmap, so filtering it in place leaves the index unchanged.
		filter(matchBitmap(pattern), filters).forEachBit(procedure);
	}

	@Override
	public void matchProcedure(int[][] pattern, IMatchProcedure procedure, IBitmap[] filters) {
		filter(matchBitmap(pattern), filters).forEachBit(procedure);
	}

	/**
	 * @param values the values of a coordinate in a multi-pattern
	 * @return true if they match any value
	 */
	protected static boolean isAny(int[] values) {
		// A null set matches any value, the same as a set holding ANY.
		if (values == null) {
			return true;
		}
		for (int value : values) {
			if (value == ANY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param matched a new bitmap of matched rows
	 * @param filters bitmaps the rows must also be in
	 * @return the matched rows, cleared of those missing from a filter
	 */
	protected static IBitmap filter(IBitmap matched, IBitmap[] filters) {
		// A null array applies no filter. The filters are intersected one after another.
		if (filters != null) {
			for (IBitmap f : filters) {
				((Bitmap) matched).andInPlace(f);
			}
		}
		return matched;
	}

	/**
	 * @return a new bitmap of all the rows
	 */
	protected QFSBitmap all() {
		final QFSBitmap b = new QFSBitmap();
		// Sets rows 0 to size - 1. An empty index gives an empty bitmap.
		b.not(size);
		return b;
	}
}
