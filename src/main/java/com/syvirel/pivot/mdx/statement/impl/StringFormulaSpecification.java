/*
 * Holds a formula defined by raw expression text, splitting its compound name so the first part
 * becomes the pivot id and the remaining parts become the formula name.
 */
package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.IStringFormulaSpecification;

import java.util.List;

/**
 * The standard implementation of {@link IStringFormulaSpecification}.
 */
public class StringFormulaSpecification implements IStringFormulaSpecification {

	protected final IFormulaSpecification.DefinedType definedType;

	protected final List<IIdentifier> name;

	protected final String pivotId;

	protected final String stringExpression;

	/**
	 * Constructor
	 *
	 * @param definedType type of the defined formula
	 * @param name [pivot name].[name] identifier of the formula
	 * @param stringExpression formula expression
	 */
	public StringFormulaSpecification(IFormulaSpecification.DefinedType definedType, ICompoundIdentifier name, String stringExpression) {
		super();
		this.definedType = definedType;
		// A single-part name is rejected because nothing would remain as the formula name once the
		// pivot id is taken off.
		if(name.getParts().size() == 1) {
			throw new QuartetRuntimeException("The compound identifier should have been [pivot name].[name] but was " + name);
		}
		// For [P].[A].[B], pivotId is "P" and name is [A].[B].
		this.pivotId = name.getFirst().getValue();
		// subList returns a view backed by the identifier's parts list, not a copy, so later
		// changes to that list show through getName().
		this.name = name.getParts().subList(1, name.getParts().size());
		this.stringExpression = stringExpression;
	}

	@Override
	public IFormulaSpecification.DefinedType getDefinedType() {
		return definedType;
	}

	@Override
	public String getPivotId() {
		return pivotId;
	}

	public String getStringExpression() {
		return stringExpression;
	}

	@Override
	public List<IIdentifier> getName() {
		return name;
	}

}
