package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.pivot.mdx.IExecutorStatementParser;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.UnknownMdxCubeException;
import com.syvirel.pivot.mdx.statement.IStatement;

import java.util.Properties;

/**
 * <p>
 * Abstract class for resolving members (members, tuples, sets) of an incoming MDX Query (SELECT).
 * </p>
 */
public abstract class AExecutor<R, S extends IStatement> implements IExecutorStatementParser<R>{
	// ------------------------
	// FIELDS
	// ------------------------
	
	/** Connection request properties (user defined) */
	protected final Properties properties;
	
	/** Query to execute */
	protected final String mdx;
	
	/** Catalog */
	protected final ICatalog catalog;
	
	/** Statement to execute*/
	protected S statement;

	
	// ------------------------
	// CONSTRUCTION
	// ------------------------
	
	/**
	 * Constructor.
	 *
	 * @param catalog 
	 * @param statement 
	 * @param mdx
	 * @param properties
	 */
	public AExecutor(ICatalog catalog, S statement, String mdx, Properties properties) {
		super();
		this.catalog = catalog;
		this.statement = statement;
		this.mdx = mdx;
		this.properties = properties;
	}
	
	/**
	 * @return The property associated to the create Connection request
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @return The input MDX request
	 */
	public String getMdx() {
		return mdx;
	}

	/**
	 * @return The statement to execute
	 */
	public S getStatement() {
		return statement;
	}

	public IMultiVersionActivePivot parseAndGetPivot() throws MdxException {
		// parse() runs before getCubeName(), so the cube name is only read once the query has been
		// parsed.
		parse();
		
		final String name = getCubeName();
		
		IMultiVersionActivePivot mv = null;
		// A null cube name skips the catalog lookup and ends in the same unknown-cube error as a
		// name the catalog does not hold.
		if(name != null) {
			mv = catalog.getActivePivot(name);
		}
		
		if (mv == null) {
			// The error carries the requested name, the catalog id and the available pivots.
			throw new UnknownMdxCubeException("activepivot-mdx", "ERR_CANNOT_FIND_CUBE", new Object[] {name, catalog.getId(),catalog.getActivePivots()});
		}
		
		return mv;
	}
	
	protected abstract String getCubeName();

	
}
