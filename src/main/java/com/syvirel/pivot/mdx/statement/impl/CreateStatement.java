/*
 * Exposes one definition as a CREATE statement. It splits the definition's compound identifier
 * into a cube name (the first part) and an element name (the rest), and forwards the other getters
 * to the definition.
 */
package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.ICreateStatement;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IIdentifier;

import java.util.List;
import java.util.Map;

/**
 * The standard implementation of {@link ICreateStatement}: <code>CREATE definition</code>, where the
 * name of the definition starts with the cube: <code>[cube].[name]...</code>.
 */
public class CreateStatement implements ICreateStatement {

	/** The definition */
	protected final IFormulaSpecification formula;

	/**
	 * Constructor.
	 * @param formula the definition
	 */
	public CreateStatement(IFormulaSpecification formula) {
		this.formula = formula;
	}

	@Override
	public StatementType getType() {
		return StatementType.CREATE;
	}

	@Override
	public String getCubeName() {
		List<IIdentifier> parts = formula.getIdentifier().getParts();
		// For example, [Sales].[Measures].[Profit] has three parts and gives "Sales". A single
		// part such as [Profit] gives null, so the cube stays unnamed.
		return parts.size() > 1 ? parts.get(0).getValue() : null;
	}

	@Override
	public List<IIdentifier> getName() {
		List<IIdentifier> parts = formula.getIdentifier().getParts();
		// subList returns a view backed by the identifier's parts, not a copy. With one part, the
		// whole list is the name.
		return parts.size() > 1 ? parts.subList(1, parts.size()) : parts;
	}

	@Override
	public IFormulaSpecification.DefinedType getDefinedType() {
		return formula.getDefinedType();
	}

	@Override
	public IExpression getExpression() {
		return formula.getExpression();
	}

	@Override
	public Map<String, IExpression> getPropertiesDefinition() {
		return formula.getPropertyDefinitions();
	}

	@Override
	public boolean isHidden() {
		// The plain form has no HIDDEN keyword. Subclasses that accept one override this.
		return false;
	}

	@Override
	public String toMdx() {
		return "CREATE " + formula.toMdx();
	}

	@Override
	public String toString() {
		return toMdx();
	}

}
