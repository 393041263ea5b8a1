package com.syvirel.pivot.mdx.statement;

import java.util.Map;

/**
 * A calculated member, named set or KPI definition: <code>MEMBER name AS expression, PROPERTY = value, ...</code>.
 */
public interface IFormulaSpecification {

	/**
	 * Kinds of definitions.
	 */
	enum DefinedType {
		/** A calculated member */
		Member,
		/** A named set */
		Set,
		/** A KPI */
		Kpi
	}

	/**
	 * @return the kind of definition
	 */
	DefinedType getDefinedType();

	/**
	 * @return the name of the defined element
	 */
	ICompoundIdentifier getIdentifier();

	/**
	 * @return the defining expression
	 */
	IExpression getExpression();

	/**
	 * @param expression the new (resolved) defining expression
	 */
	void setExpression(IExpression expression);

	/**
	 * @return the compiled form of the expression, or <code>null</code>
	 */
	IExpression getCompiledExpression();

	/**
	 * @param compiledExpression the compiled form of the expression
	 */
	void setCompiledExpression(IExpression compiledExpression);

	/**
	 * @return the properties, by name (never <code>null</code>)
	 */
	Map<String, IExpression> getPropertyDefinitions();

	/**
	 * @param propertyDefinitions the properties, by name
	 */
	void setPropertyDefinitions(Map<String, IExpression> propertyDefinitions);

	/**
	 * @return the MDX text of the definition
	 */
	String toMdx();

}
