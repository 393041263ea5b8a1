package com.syvirel.pivot.mdx.meta;

import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * A calculated member, defined by a formula.
 */
public interface IMdxFormulaMember extends IMdxFixedMember, IHasFormulaSpecification {

	/** Names of the properties a calculated member can define, in their canonical case */
	String[] PROPERTIES = { "CAPTION", "DESCRIPTION", "SOLVE_ORDER", "VISIBLE", "COMPANION", "MEASURE_DISPLAY_FOLDER" };

	/**
	 * @return the expression of the formula
	 */
	IExpression getExpression();

	/**
	 * @return the compiled expression of the formula, or <code>null</code> if it is not compiled
	 */
	IExpression getCompiledExpression();

	/**
	 * @param propertyName name of the property
	 * @return the expression of the property, or <code>null</code> if the member does not define it
	 */
	IExpression getProperty(String propertyName);

	/**
	 * @return the caption of the member (its CAPTION property, or its name)
	 */
	String getCaption();

	/**
	 * @return the description of the member (its DESCRIPTION property), or <code>null</code>
	 */
	String getDescription();

	/**
	 * @return the companion member of this calculated member, or <code>null</code>
	 */
	IMdxPivotMember getCompanion();

	/**
	 * Sets the companion member.
	 *
	 * @param m the companion, or <code>null</code> to reset it
	 */
	void setCompanion(IMdxPivotMember m);

	/**
	 * @return <code>true</code> if the formula is evaluated aggressively
	 */
	boolean getAggressiveEvaluation();

}
