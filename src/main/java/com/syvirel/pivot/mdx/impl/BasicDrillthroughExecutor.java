/*
 * Concrete drillthrough executor: the inherited ADrillthroughExecutor logic produces headers and
 * rows, and createResult wraps them in an MdxDrillthroughRowset. One constructor takes only the
 * query text; the other also takes an already parsed statement.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.pivot.mdx.result.impl.MdxDrillthroughRowset;
import com.syvirel.pivot.mdx.statement.IDrillthroughStatement;

import java.util.List;
import java.util.Properties;

/**
 * Basic implementation of {@link IDrillthroughExecutor}.
 * 
 */
public class BasicDrillthroughExecutor extends ADrillthroughExecutor<MdxDrillthroughRowset> {
	public BasicDrillthroughExecutor(ICatalog catalog, String mdxQuery, Properties properties) {
		super(catalog, mdxQuery, properties);
	}
	
	public BasicDrillthroughExecutor(ICatalog catalog, IDrillthroughStatement drillthroughStatement, String mdxQuery, Properties properties) {
		super(catalog, drillthroughStatement,mdxQuery, properties);
	}
	
	@Override
	protected MdxDrillthroughRowset createResult(List<IDrillthroughHeader> headers, List<IDrillthroughRow> rows) {
		// Called by the base class once the headers and rows are collected; the two lists are
		// passed through unchanged.
		return new MdxDrillthroughRowset(headers, rows);
	}

}
