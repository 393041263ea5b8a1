package com.syvirel.pivot.mdx.statement.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.Type;

/**
 * The standard implementation of {@link IIdentifier}.
 */
public class Identifier extends AExpression implements IIdentifier {

	/** The name, without quotes */
	protected final String value;

	/** How the name is quoted */
	protected final Quoting quoting;

	/**
	 * Constructor.
	 * @param value the name, without quotes
	 * @param quoting how the name is quoted
	 */
	public Identifier(String value, Quoting quoting) {
		this.value = value;
		this.quoting = quoting;
	}

	/**
	 * Builds an identifier from its text as written in MDX: <code>name</code>, <code>[name]</code> or
	 * <code>&amp;[name]</code>, where a <code>]</code> in a quoted name is written <code>]]</code>.
	 * @param text the text of the identifier
	 * @param quoting how the identifier is quoted
	 * @return the identifier
	 */
	public static Identifier decode(String text, Quoting quoting) {
		String value = text;
		// UNQUOTED text is kept as written, brackets included.
		if (quoting != Quoting.UNQUOTED) {
			// The leading & of a key is dropped before the brackets are checked. For example,
			// "&[a]]b]" with KEY gives the value "a]b".
			if (quoting == Quoting.KEY && value.startsWith("&")) {
				value = value.substring(1);
			}
			// The length check keeps a lone "[" or "]" from counting as a bracketed name. Text
			// without enclosing brackets is kept unchanged.
			if (value.length() >= 2 && value.charAt(0) == '[' && value.charAt(value.length() - 1) == ']') {
				value = value.substring(1, value.length() - 1).replace("]]", "]");
			}
		}
		return new Identifier(value, quoting);
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public Quoting getQuoting() {
		return quoting;
	}

	@Override
	public Type getType() {
		// Not resolved yet
		return Type.UNDEFINED;
	}

	@Override
	public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
		return visitor.visit(this);
	}

	@Override
	public String toMdx() {
		switch (quoting) {
		case UNQUOTED:
			return value;
		case KEY:
			return "&" + MdxNamingUtil.quote(value);
		default:
			return MdxNamingUtil.quote(value);
		}
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal identifiers share a hash code.
		return 31 * (value == null ? 0 : value.hashCode()) + (quoting == null ? 0 : quoting.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Identifier)) {
			return false;
		}
		Identifier other = (Identifier) obj;
		return quoting == other.quoting && (value == null ? other.value == null : value.equals(other.value));
	}

}
