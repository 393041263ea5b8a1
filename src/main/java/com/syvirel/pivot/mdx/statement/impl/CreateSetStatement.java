package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.ICreateSetStatement;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;

/**
 * The standard implementation of {@link ICreateSetStatement}: <code>CREATE [STATIC|DYNAMIC] [HIDDEN] SET</code>.
 */
public class CreateSetStatement extends CreateStatement implements ICreateSetStatement {

	/** Evaluation type, may be <code>null</code> */
	protected final EvaluationType evaluationType;

	/** HIDDEN flag */
	protected final boolean hidden;

	/**
	 * Constructor.
	 * @param formula the set definition
	 * @param evaluationType evaluation type, may be <code>null</code>
	 * @param hidden HIDDEN flag
	 */
	public CreateSetStatement(IFormulaSpecification formula, EvaluationType evaluationType, boolean hidden) {
		super(formula);
		this.evaluationType = evaluationType;
		this.hidden = hidden;
	}

	@Override
	public EvaluationType getEvaluationType() {
		return evaluationType;
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public String toMdx() {
		StringBuilder sb = new StringBuilder("CREATE ");
		if (null != evaluationType) {
			// The constant name becomes the keyword, so constants must be named as the MDX
			// keywords. null writes no keyword.
			sb.append(evaluationType.name()).append(' ');
		}
		if (hidden) {
			sb.append("HIDDEN ");
		}
		return sb.append(formula.toMdx()).toString();
	}

}
