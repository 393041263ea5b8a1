package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;

import java.util.List;

/**
 * Drillthrough Rowset made of column headers and rows.
 */
public class MdxDrillthroughRowset {

	/** The list of column headers */
	protected final List<IDrillthroughHeader> headers;

	/** List of rows. */
	protected final List<IDrillthroughRow> rows;


	/**
	 * Constructor
	 * @param headers the column headers
	 * @param rows the rows
	 */
	public MdxDrillthroughRowset(final List<IDrillthroughHeader> headers,
			final List<IDrillthroughRow> rows) {
		this.headers = headers;
		this.rows = rows;
	}


	/**
	 * Returns the number of rows stored in this <code>MdxDrillthroughRowset</code>.
	 *
	 * @return The number of rows.
	 */
	public int getRowCount() {
		// A null row list reads as zero rows, so callers can loop over an empty rowset.
		return rows == null ? 0 : rows.size();
	}

	/**
	 * Returns the number of columns stored in this <code>MdxDrillthroughRowset</code>.
	 *
	 * @return The number of columns.
	 */
	public int getColumnCount() {
		return headers.size();
	}

	public IDrillthroughHeader getHeader(final int column) {
		return headers.get(column);
	}

	public Object getValue(final int row, final int column) {
		// Row content is indexed by column in header order, so each row must hold at least
		// getColumnCount values.
		return rows.get(row).getContent()[column];
	}

	public List<IDrillthroughHeader> getHeaders() {
		return headers;
	}

	public List<IDrillthroughRow> getRows(){
		return rows;
	}
}
