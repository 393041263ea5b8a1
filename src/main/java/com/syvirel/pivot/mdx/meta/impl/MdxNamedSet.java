/*
 * Wraps a parsed formula specification as a named set and exposes its expression and a lookup of
 * the properties it defines. The set's name is taken from the first part of the specification's
 * identifier. Whenever the specification changes, the property index must be rebuilt through
 * afterSpecificationModified.
 */
package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.pivot.mdx.meta.IMdxNamedSet;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;

/**
 * An implementation of {@link IMdxNamedSet}.
 * 
 * 
 */
public class MdxNamedSet extends AMdxOlapElement implements IMdxNamedSet {

	/** The complete statement */
	protected final IFormulaSpecification formulaSpecification;
	/** Index of defined properties */
	protected final MdxCube.ExpressionIndex propertyIndex;

	/**
	 * @param formulaSpecification
	 */
	public MdxNamedSet(IFormulaSpecification formulaSpecification) {
		super(formulaSpecification.getIdentifier().getFirst().getValue());
		this.formulaSpecification = formulaSpecification;
		this.propertyIndex = new MdxCube.ExpressionIndex(false, formulaSpecification.getPropertyDefinitions());
	}

	@Override
	public IExpression getExpression() {
		return formulaSpecification.getExpression();
	}

	public IExpression getProperty(String propertyName) {
		// Returns null when the name isn't in the index; otherwise returns the expression held on
		// the right of the pair that was found.
		IPair<String, IExpression> propertyPair = null != propertyIndex ? propertyIndex.find(propertyName) : null;
		return propertyPair != null ? propertyPair.getRight() : null;
	}

	@Override
	public void afterSpecificationModified() {
		if (null != propertyIndex) {
			// Clearing first drops properties that were removed from the specification before the
			// current definitions are added again.
			propertyIndex.clear();
			propertyIndex.addAll(formulaSpecification.getPropertyDefinitions());
		}
 	}

	@Override
	public IFormulaSpecification getFormulaSpecification() {
		return formulaSpecification;
	}
}
