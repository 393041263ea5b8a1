/*
 * Runs an MDX DROP by asking the context value manager to remove the named element from a cube.
 * When the statement names no cube, or one the catalog does not know, the first pivot id returned
 * by the catalog is used instead. The statement must be given at construction, because parse()
 * always throws.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IDropStatement;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BasicDropExecutor extends AExecutor<Void, IDropStatement> {

	/**
	 * logger
	 */
	protected static final Logger logger = Logger.getLogger("syvirel.activepivot.mdx", "activepivot-mdx");

	protected IContextValueManager contextValueManager;

	public BasicDropExecutor(ICatalog catalog, IDropStatement statement, String mdx, IContextValueManager contextValueManager, Properties properties) {
		super(catalog, statement, mdx, properties);
		this.contextValueManager = contextValueManager;
	}

	public void execute() throws MdxException {
		if(statement == null) {
			throw new QuartetRuntimeException("Should be not null");
		}
		
		String pivotId = statement.getCubeName();
		// Falls back when the name is null or the catalog returns no pivot for it.
		if(pivotId == null || catalog.getActivePivot(pivotId) == null) {
			// take the first.
			pivotId = catalog.getActivePivots().iterator().next();
			logger.log(Level.INFO, "No cube was defined. Taking the current cube : " + pivotId);
		}

		// the way element are reached in createExecutor should be sync with the contextvalueexecutor
		contextValueManager.dropElement(pivotId, statement.getElementName(), statement.getDropType().toString());
	}

	@Override
	public Void getResult() {
		return null;
	}

	@Override
	protected String getCubeName() {
		return statement.getCubeName();
	}

	@Override
	public void parse() {
		// Always throws, so this executor cannot parse its own text.
		throw new QuartetRuntimeException("Should be not null");
	}

	
}
