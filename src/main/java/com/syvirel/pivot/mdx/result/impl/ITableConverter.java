package com.syvirel.pivot.mdx.result.impl;

import java.io.OutputStream;

/**
 * Tool for transforming an <code>IMdxCellSet</code> to table
 */
public interface ITableConverter {

	/**
	 * Feed a table output
	 * 
	 * @param table
	 */
	void write(MdxResultToTableConverter.ITableOutput table);

	/**
	 * Output the content to a stream
	 * 
	 * @param out
	 */
	void write(OutputStream out);
}
