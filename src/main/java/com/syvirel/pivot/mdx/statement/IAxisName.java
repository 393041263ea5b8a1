package com.syvirel.pivot.mdx.statement;

import java.util.Comparator;

/**
 * Name of an axis of a query.
 */
public interface IAxisName {

	/** The columns axis (0) */
	IAxisName COLUMNS = Default.COLUMNS;
	/** The rows axis (1) */
	IAxisName ROWS = Default.ROWS;
	/** The pages axis (2) */
	IAxisName PAGES = Default.PAGES;
	/** The chapters axis (3) */
	IAxisName CHAPTERS = Default.CHAPTERS;
	/** The sections axis (4) */
	IAxisName SECTIONS = Default.SECTIONS;
	/** The slicer axis (WHERE) */
	IAxisName SLICER = Default.SLICER;

	/** Orders axis names by increasing index */
	Comparator<IAxisName> COMPARATOR = new Comparator<IAxisName>() {
		@Override
		public int compare(IAxisName o1, IAxisName o2) {
			// Integer.compare avoids subtraction overflow; the slicer (-1) sorts before COLUMNS
			// (0).
			return Integer.compare(o1.getIndex(), o2.getIndex());
		}
	};

	/**
	 * @return the index of the axis (-1 for the slicer)
	 */
	int getIndex();

	/**
	 * @return the name of the axis
	 */
	String getName();

	/**
	 * The named axes.
	 */
	enum Default implements IAxisName {
		/** Axis 0 */
		COLUMNS(0),
		/** Axis 1 */
		ROWS(1),
		/** Axis 2 */
		PAGES(2),
		/** Axis 3 */
		CHAPTERS(3),
		/** Axis 4 */
		SECTIONS(4),
		/** The slicer */
		SLICER(-1);

		/** Index of the axis */
		private final int index;

		Default(int index) {
			this.index = index;
		}

		@Override
		public int getIndex() {
			return index;
		}

		@Override
		public String getName() {
			// Returns the constant's name, e.g. "ROWS", so renaming a constant changes the axis
			// name.
			return name();
		}
	}

}
