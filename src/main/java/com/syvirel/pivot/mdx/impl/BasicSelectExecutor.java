/*
 * Concrete select executor whose result is the cellset field filled in by
 * ASelectStatementExecutor. The shorter constructors chain down, passing null properties and a
 * null statement.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import java.util.Properties;

/**
 * The base {@link IQueryExecutor} implementation.
 * 
 */
public class BasicSelectExecutor extends ASelectStatementExecutor<MdxCellSet> {

	public BasicSelectExecutor(ICatalog catalog, String mdx) {
		this(catalog, mdx, null);
	}

	public BasicSelectExecutor(ICatalog catalog, String mdx, Properties properties)  {
		this(catalog, mdx, properties, null);
	}

	public BasicSelectExecutor(ICatalog catalog, String mdx, Properties properties, ISelectStatement selectStatement) {
		super(catalog, selectStatement, mdx, properties);
	}

	@Override
	public MdxCellSet getResult() {
		return cellset;
	}

}
