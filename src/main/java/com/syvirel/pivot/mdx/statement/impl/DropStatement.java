package com.syvirel.pivot.mdx.statement.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.statement.IDropStatement;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.IStringFormulaSpecification;

/**
 * The standard implementation of {@link IDropStatement}: <code>DROP MEMBER|SET|KPI [cube].[name]...</code>.
 */
public class DropStatement implements IDropStatement {

	/** What is dropped: kind, cube and name */
	protected final IStringFormulaSpecification formula;

	/**
	 * Constructor.
	 * @param formula what is dropped: kind, cube and name
	 */
	public DropStatement(IStringFormulaSpecification formula) {
		this.formula = formula;
	}

	@Override
	public StatementType getType() {
		return StatementType.DROP;
	}

	@Override
	public String getCubeName() {
		return formula.getPivotId();
	}

	/**
	 * @return the unique name of the element, as the CREATE statements name it
	 */
	@Override
	public String getElementName() {
		// The cube part is left out; only the name parts are joined and quoted.
		return MdxNamingUtil.quote(MdxUtil.transform(formula.getName()));
	}

	@Override
	public IFormulaSpecification.DefinedType getDropType() {
		return formula.getDefinedType();
	}

	@Override
	public String toMdx() {
		StringBuilder sb = new StringBuilder("DROP ");
		// The upper-cased kind name is the keyword, e.g. DROP SET.
		sb.append(formula.getDefinedType().name().toUpperCase()).append(' ');
		// Only the value of the cube is kept, so it is always written in brackets, whatever
		// quoting it had.
		sb.append(new Identifier(formula.getPivotId(), IIdentifier.Quoting.QUOTED).toMdx());
		for (IIdentifier part : formula.getName()) {
			sb.append('.').append(part.toMdx());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toMdx();
	}

}
