package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiStartDescription;

/**
 * <p>
 * The sub-definition of a KPI time window start .
 * </p>
 *
 */
public class KpiStartDescription extends KpiValueDescription implements IKpiStartDescription {


	
	/** serialVersionUID */
	private static final long serialVersionUID = 201505211654L;



	/**
	 * Constructor.
	 *
	 * @param start time window start expression
	 * @param startFormat value format
	 */

	public KpiStartDescription(String start, String startFormat) {
		// The adapter passes a null format because the generated start measure carries none.
		super(start, startFormat);
	}
	
}
