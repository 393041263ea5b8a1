package com.syvirel.biz.pivot.definitions.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the descriptions of the axis dimensions.
 */
public class AxisDimensionDescription {

	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private AxisDimensionDescription() {
	}

	/**
	 * @param measureGroups measure group names separated by commas, may be <code>null</code>
	 * @return the trimmed, non empty names, in order
	 */
	public static List<String> splitDimensionMeasureGroups(String measureGroups) {
		final List<String> groups = new ArrayList<String>();
		if (null != measureGroups) {
			// For example " a, ,b " gives [a, b], and null or a blank string gives an empty list.
			for (String g : measureGroups.split(",")) {
				final String name = g.trim();
				if (!name.isEmpty()) {
					groups.add(name);
				}
			}
		}
		return groups;
	}

}
