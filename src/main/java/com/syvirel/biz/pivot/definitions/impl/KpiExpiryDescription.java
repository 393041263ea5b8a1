package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiExpiryDescription;

/**
 * <p>
 * The sub-definition of a KPI time window end.
 * </p>
 *
 */
public class KpiExpiryDescription extends KpiValueDescription implements IKpiExpiryDescription {


	/** serialVersionUID */
	private static final long serialVersionUID = 201505211654L;

	/**
	 * Constructor.
	 *
	 * @param expiry time window end expression
	 * @param expiryFormat expiry format
	 */

	public KpiExpiryDescription(String expiry, String expiryFormat) {
		// The adapter passes a null format because the generated expiry measure carries none.
		super(expiry, expiryFormat);
	}

}
