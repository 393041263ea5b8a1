package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.fwk.format.IFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the execution of the drillthrough queries: formatters and headers of the columns.
 */
public class DrillthroughExecutor {

	/** The formatter used when a column has none: the text of the value, empty for <code>null</code> */
	protected static final IFormatter DEFAULT_FORMATTER = new DefaultFormatter();

	/**
	 * @param cubeFormatter the formatter of the cube, may be <code>null</code>
	 * @return the formatters of the cube, by name of formatted element (a modifiable copy)
	 */
	public static Map<String, IFormatter> getFormatters(ICubeFormatter cubeFormatter) {
		if (cubeFormatter == null || cubeFormatter.getFormatters() == null) {
			// A fresh map, so callers may add formatters without altering the cube's.
			return new HashMap<>();
		}
		// The map is copied for the same reason, but the formatters in it are shared.
		return new HashMap<>(cubeFormatter.getFormatters());
	}

	/**
	 * @return the formatter used when a column has none
	 */
	public static IFormatter getDefaultFormatter() {
		// One shared instance; it holds no state.
		return DEFAULT_FORMATTER;
	}

	/**
	 * Names the column made for a requested header: the first column of a header takes its name, the next ones
	 * take the name followed by their occurrence, as in <code>Currency (2)</code>.
	 *
	 * @param headerName the name of the header
	 * @param occurrence the occurrence of the header among the requested columns, from 1
	 * @return the name of the column
	 */
	public static String buildExternalHeaderName(String headerName, int occurrence) {
		// Occurrence 1, and also 0 or a negative one, gives the plain name. Occurrence 3 of
		// Currency gives Currency (3).
		return occurrence <= 1 ? headerName : headerName + " (" + occurrence + ")";
	}

	/**
	 * @param headers drillthrough headers, may be <code>null</code>
	 * @return the visible ones, in the same order
	 */
	public static List<IDrillthroughHeader> visibleHeaders(List<IDrillthroughHeader> headers) {
		if (headers == null) {
			// An immutable empty list, so callers must not add to it.
			return Collections.emptyList();
		}
		// Sized for the case where every header is visible.
		final List<IDrillthroughHeader> visible = new ArrayList<>(headers.size());
		for (IDrillthroughHeader header : headers) {
			if (header.isVisible()) {
				visible.add(header);
			}
		}
		return visible;
	}

	/**
	 * Formats a value as its text.
	 */
	protected static class DefaultFormatter implements IFormatter, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public String format(Object value) {
			return value == null ? "" : String.valueOf(value);
		}

		@Override
		public String toString() {
			return "DefaultFormatter";
		}
	}

}
