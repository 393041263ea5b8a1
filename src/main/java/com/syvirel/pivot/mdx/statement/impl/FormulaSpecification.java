package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IIdentifier;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The standard implementation of {@link IFormulaSpecification}.
 */
public class FormulaSpecification implements IFormulaSpecification {

	/** Kind of definition */
	protected final DefinedType definedType;

	/** Name of the defined element */
	protected final ICompoundIdentifier identifier;

	/** Defining expression */
	protected IExpression expression;

	/** Compiled form of the expression */
	protected IExpression compiledExpression;

	/** Properties, by name */
	protected Map<String, IExpression> propertyDefinitions;

	/**
	 * Constructor of a definition without properties.
	 * @param definedType kind of definition
	 * @param identifier name of the defined element
	 * @param expression defining expression
	 */
	public FormulaSpecification(DefinedType definedType, ICompoundIdentifier identifier, IExpression expression) {
		this(definedType, identifier, expression, null);
	}

	/**
	 * Constructor.
	 * @param definedType kind of definition
	 * @param identifier name of the defined element
	 * @param expression defining expression
	 * @param properties properties, by name identifier (may be <code>null</code>)
	 */
	public FormulaSpecification(DefinedType definedType, ICompoundIdentifier identifier, IExpression expression, Map<IIdentifier, IExpression> properties) {
		this.definedType = definedType;
		this.identifier = identifier;
		this.expression = expression;
		// An insertion-ordered map keeps the properties in their written order for toMdx. The map
		// is never null.
		this.propertyDefinitions = new LinkedHashMap<>();
		if (null != properties) {
			for (Map.Entry<IIdentifier, IExpression> e : properties.entrySet()) {
				// Keys are the identifier values only, so quoting is lost. Two identifiers with
				// the same value keep the last expression.
				this.propertyDefinitions.put(e.getKey().getValue(), e.getValue());
			}
		}
	}

	@Override
	public DefinedType getDefinedType() {
		return definedType;
	}

	@Override
	public ICompoundIdentifier getIdentifier() {
		return identifier;
	}

	@Override
	public IExpression getExpression() {
		return expression;
	}

	@Override
	public void setExpression(IExpression expression) {
		this.expression = expression;
	}

	@Override
	public IExpression getCompiledExpression() {
		return compiledExpression;
	}

	@Override
	public void setCompiledExpression(IExpression compiledExpression) {
		this.compiledExpression = compiledExpression;
	}

	@Override
	public Map<String, IExpression> getPropertyDefinitions() {
		return propertyDefinitions;
	}

	@Override
	public void setPropertyDefinitions(Map<String, IExpression> propertyDefinitions) {
		// null becomes an empty map, so toMdx needs no null check. A given map is kept as is, not
		// copied.
		this.propertyDefinitions = null == propertyDefinitions ? new LinkedHashMap<String, IExpression>() : propertyDefinitions;
	}

	/**
	 * Writes <code>MEMBER name AS expression, PROPERTY = value, ...</code> (SET or KPI for the other kinds).
	 */
	@Override
	public String toMdx() {
		StringBuilder sb = new StringBuilder();
		sb.append(definedType.name().toUpperCase()).append(' ').append(identifier.toMdx());
		// Both expression and identifier must be set before writing, or this throws.
		sb.append(" AS ").append(expression.toMdx());
		for (Map.Entry<String, IExpression> e : propertyDefinitions.entrySet()) {
			sb.append(", ").append(propertyName(e.getKey())).append(" = ").append(e.getValue().toMdx());
		}
		return sb.toString();
	}

	/**
	 * @param name a property name
	 * @return the name as written in MDX: plain when it is a simple word, in brackets otherwise
	 */
	protected static String propertyName(String name) {
		// For example, FORMAT_STRING stays plain. A name with a space or a leading digit is
		// written as a quoted identifier.
		if (name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			return name;
		}
		return new Identifier(name, IIdentifier.Quoting.QUOTED).toMdx();
	}

	@Override
	public String toString() {
		return toMdx();
	}

}
