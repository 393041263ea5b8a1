/*
 * Holds an element's plain name and its quoted form; the quoted form is computed once at
 * construction, so appendQuotedName and toString reuse it without quoting again.
 */
package com.syvirel.pivot.mdx.meta.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;

/**
 *
 * This class defines a {@link IMdxOlapElement}
 *
 *
 */
public class AMdxOlapElement implements IMdxOlapElement {

	/** The name */
	protected final String name;

	/** The quoted name */
	protected final String quotedName;

	/**
	 * Both fields are final, so the name and its quoted form stay in step for the object's whole
	 * life.
	 */
	public AMdxOlapElement(String name) {
		this.name = name;
		this.quotedName = MdxNamingUtil.quote(name);
	}
	
	@Override
	public String getName() {
		return name;
	}

	public StringBuilder appendQuotedName(StringBuilder sb) {
		return sb.append(quotedName);
	}

	@Override
	public String toString() {
		return quotedName;
	}
}
