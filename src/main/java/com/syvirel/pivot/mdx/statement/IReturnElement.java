package com.syvirel.pivot.mdx.statement;

import java.util.List;

/**
 * A field of the RETURN clause, named by a compound identifier.
 */
public interface IReturnElement extends IReturnColumn {

	/**
	 * @return the parts of the identifier
	 */
	List<IIdentifier> getParts();

	/**
	 * @return the first part of the identifier
	 */
	IIdentifier getFirst();

}
