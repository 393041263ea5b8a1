/*
 * Pairs an MDX set expression with the compound identifier that names it, taking the element name
 * from the identifier's first part. toMdx renders the pair as the expression, then AS, then the
 * identifier. The expression can be replaced after construction. Property definitions and compiled
 * expressions are not stored: their getters return a fresh empty map or null, and their setters
 * throw UnsupportedOperationException.
 */
package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.pivot.mdx.IAliasedSet;
import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple implementation of the {@link IAliasedSet} interface.
 * 
 *
 */
public class AliasedSet extends AMdxOlapElement implements IAliasedSet {

	protected ICompoundIdentifier compId;
	protected IExpression expression;
	
	/**
	 * Copy constructor.
	 * @param set the set to copy
	 */
	public AliasedSet(IAliasedSet set){
		// Delegates to the two-argument constructor, so the name is derived from the source's
		// identifier the same way.
		this(set.getExpression(),set.getIdentifier());
	}
	
	
	/**
	 * @param expr the expression of the set
	 * @param compoundIdentifier the alias of the set
	 */
	public AliasedSet(IExpression expr, ICompoundIdentifier compoundIdentifier){
		// Only the first part of the compound identifier becomes the element name, which the
		// superclass quotes once.
		super(compoundIdentifier.getFirst().getValue());
		this.compId = compoundIdentifier; 
		this.expression = expr;
	}

	@Override
	public IExpression getExpression() {
		return expression;
	}

	@Override
	public Type getType() {
		return Type.SET;
	}

	@Override
	public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
		// Passes itself so that the visitor's overload for this class handles it.
		return visitor.visit(this);
	}

	public IFormulaSpecification.DefinedType getDefinedType() {
		return IFormulaSpecification.DefinedType.Set;
	}

	@Override
	public ICompoundIdentifier getIdentifier() {
		return compId;
	}

	@Override
	public void setExpression(IExpression exp) {
		this.expression = exp;

	}

	public Map<String, IExpression> getPropertyDefinitions() {
		// Each call builds a new empty map, so entries a caller adds to it are not kept.
		return new HashMap<String, IExpression>();
	}

	public void setPropertyDefinitions(Map<String, IExpression> definitions) {
		throw new UnsupportedOperationException();

	}

	@Override
	public String toMdx() {
		StringBuilder sb = new StringBuilder();
		// The full identifier is written after AS, not just the first part used as the element
		// name.
		sb.append(getExpression().toMdx());
		sb.append(" AS ");
		sb.append(getIdentifier().toMdx());
		return sb.toString();
	}
	
	public IExpression getCompiledExpression() {
		return null;
	}

	public void setCompiledExpression(IExpression exp) {
		throw new UnsupportedOperationException("The compilation of sets is not supported yet. " + exp);
	}

}
