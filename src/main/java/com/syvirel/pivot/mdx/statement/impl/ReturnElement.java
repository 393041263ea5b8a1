package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.IReturnElement;

import java.util.List;

/**
 * The standard implementation of {@link IReturnElement}: a field of the RETURN clause.
 */
public class ReturnElement implements IReturnElement {

	/** Identifier of the field */
	protected final ICompoundIdentifier identifier;

	/**
	 * Constructor.
	 * @param identifier identifier of the field
	 */
	public ReturnElement(ICompoundIdentifier identifier) {
		this.identifier = identifier;
	}

	@Override
	public List<IIdentifier> getParts() {
		// Every accessor delegates to the compound identifier, so the parts and the MDX are the
		// identifier's own.
		return identifier.getParts();
	}

	@Override
	public IIdentifier getFirst() {
		return identifier.getFirst();
	}

	@Override
	public String toMdx() {
		return identifier.toMdx();
	}

	@Override
	public String toString() {
		return toMdx();
	}

}
