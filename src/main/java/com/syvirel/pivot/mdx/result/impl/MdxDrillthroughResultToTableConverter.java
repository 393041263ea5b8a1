/*
 * Turns a drillthrough rowset into a table: each header becomes a "name(caption)" string passed to
 * startCells, each row goes to addCellRow as an array of strings, then endCells closes the table.
 * The stream variant writes CSV.
 */
package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts an MDX Drillthrough Result ({@link MdxDrillthroughRowset}) into CSV string.
 */
public class MdxDrillthroughResultToTableConverter implements ITableConverter {

	/** Column separator */
	public static final String COLUMN_SEPARATOR = ";";

	/**
	 * MDX Drillthrough result which will be printed.
	 */
	protected final MdxDrillthroughRowset dtResult;

	/**
	 * Constructor of {@link MdxDrillthroughResultToTableConverter}.
	 * @param dtResult MDX Drillthrough result to print.
	 */
	public MdxDrillthroughResultToTableConverter(MdxDrillthroughRowset dtResult) {
		this.dtResult = dtResult;
	}

	@Override
	public void write(OutputStream out) {
		// Overrides startCells so the header row is written without the "Cells" line that
		// CSVTableOutput prints first.
		write(new MdxResultToTableConverter.CSVTableOutput(out) {
			@Override public void startCells(List<String> propertyNames) {
				writeProperties(null, propertyNames);
			}
		});
	}

	@Override
	public void write(MdxResultToTableConverter.ITableOutput tableOutput) {
		List<String> headers = new ArrayList<String>();
		for (IDrillthroughHeader header : dtResult.headers) {
			headers.add(toString(header));
		}
		tableOutput.startCells(headers);

		// Each row array has one entry per header, since getColumnCount is the header count.
		for (int row = 0; row < dtResult.getRowCount(); row++) {
			tableOutput.addCellRow(getRows(row)); 
		}
		tableOutput.endCells();	
	}

	/**
	 * For a header named "price" with caption "Total", this returns "price(Total)".
	 */
	protected String toString(IDrillthroughHeader header) {
		final StringBuilder sb = new StringBuilder();
		sb.append(header.getName());
		sb.append("(");
		sb.append(header.getCaption());
		sb.append(")");
		return sb.toString();
	}

	protected String[] getRows(int row) {
		final int numCols = dtResult.getColumnCount();
		final String[] array = new String[numCols];
		for (int i = 0; i < numCols; i++) {
			final Object v = dtResult.getValue(row, i);
			// A null value becomes an empty string, so the CSV field is left empty.
			array[i] = v == null ? "" : v.toString();
		}

		return array;
	}
}
