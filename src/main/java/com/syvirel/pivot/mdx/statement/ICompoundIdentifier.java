package com.syvirel.pivot.mdx.statement;

import java.util.List;

/**
 * A dotted identifier, e.g. <code>[Measures].[pnl.SUM]</code>.
 */
public interface ICompoundIdentifier extends IExpression {

	/**
	 * @return the parts of the identifier, in order
	 */
	List<IIdentifier> getParts();

	/**
	 * @return the first part
	 */
	IIdentifier getFirst();

	/**
	 * @return the last part
	 */
	IIdentifier getLast();

}
