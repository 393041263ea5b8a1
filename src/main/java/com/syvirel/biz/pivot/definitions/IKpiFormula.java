package com.syvirel.biz.pivot.definitions;

import com.syvirel.pivot.mdx.MdxException;

/**
 * Interface to get a simulated measure from a (partial definition of a) KPI
 *
 */
public interface IKpiFormula {

	/**
	 * @return the name of the measure simulated by said KPI part
	 */
	String getMeasure();

	/**
	 * @return an equivalent {@link ICalculatedMemberDescription} of the simulated measure
	 *
	 * @throws MdxException
	 *             if the KPI definition cannot be converted
	 */
	ICalculatedMemberDescription asCalculatedMember() throws MdxException;

}
