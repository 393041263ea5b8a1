package com.selsaren.bitmap.impl;

/**
 * The bitmap built by the {@link QFSBitmapIndex}, also used on its own.
 */
public class QFSBitmap extends Bitmap {

	/** Creates an empty bitmap. */
	public QFSBitmap() {
		super();
	}

	/**
	 * @param words the words of the new bitmap (not copied)
	 */
	protected QFSBitmap(long[] words) {
		super(words);
	}

	@Override
	protected Bitmap create(long[] words) {
		// Makes or() on a QFSBitmap also return a QFSBitmap.
		return new QFSBitmap(words);
	}

	/**
	 * @return a copy of this bitmap
	 */
	protected QFSBitmap copy() {
		// The clone lets the caller clear bits without changing the bitmap this one was copied
		// from.
		return new QFSBitmap(words.clone());
	}
}
