package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IStringLiteral;
import com.syvirel.pivot.mdx.statement.Type;

/**
 * The standard implementation of {@link ILiteral}: a typed constant.
 *
 * @param <T> type of the value
 */
public class Literal<T> extends AExpression implements ILiteral<T> {

	/** Type of the literal */
	protected final Type type;

	/** Value of the literal */
	protected final T value;

	/**
	 * Constructor.
	 * @param type type of the literal
	 * @param value value of the literal
	 */
	protected Literal(Type type, T value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * @param value a boolean
	 * @return a BOOLEAN literal
	 */
	public static ILiteral<Boolean> createBoolean(Boolean value) {
		return new Literal<>(Type.BOOLEAN, value);
	}

	/**
	 * @param value a number
	 * @return a NUMERIC literal
	 */
	public static ILiteral<Number> createNumeric(Number value) {
		return new Literal<>(Type.NUMERIC, value);
	}

	/**
	 * @param value a string
	 * @return a STRING literal, written in double quotes
	 */
	public static IStringLiteral createString(String value) {
		// Quotes.NONE is written with double quotes by StringLiteral.toMdx, since only SIMPLE
		// gives single quotes.
		return new StringLiteral(value, IStringLiteral.Quotes.NONE);
	}

	/**
	 * @param value a string
	 * @param quotes how the string was quoted
	 * @return a STRING literal
	 */
	public static IStringLiteral createString(String value, IStringLiteral.Quotes quotes) {
		return new StringLiteral(value, quotes);
	}

	/**
	 * @return the NULL literal (a VALUE without value)
	 */
	public static ILiteral<Object> createNull() {
		return new Literal<>(Type.VALUE, null);
	}

	/**
	 * @return the literal standing for an omitted function argument
	 */
	public static ILiteral<Object> createEmptyArgument() {
		return new Literal<>(Type.EMPTY_ARG, null);
	}

	/**
	 * @param type a scalar type
	 * @param value the value
	 * @param <V> type of the value
	 * @return a literal of the given type
	 */
	@SuppressWarnings("unchecked")
	public static <V> ILiteral<V> createScalar(Type type, V value) {
		// Only a null or String value becomes a StringLiteral. A STRING literal with any other
		// value stays a plain Literal, and toMdx writes it unquoted through toString.
		if (type == Type.STRING && (value == null || value instanceof String)) {
			return (ILiteral<V>) new StringLiteral((String) value, IStringLiteral.Quotes.NONE);
		}
		return new Literal<>(type, value);
	}

	/**
	 * @param set a set
	 * @return a SET literal
	 */
	public static ILiteral<ISet> createSet(ISet set) {
		return new Literal<>(Type.SET, set);
	}

	/**
	 * @param tuple a tuple
	 * @return a TUPLE literal
	 */
	public static ILiteral<ITuple> createTuple(ITuple tuple) {
		return new Literal<>(Type.TUPLE, tuple);
	}

	/**
	 * @param value any value
	 * @return a VALUE literal
	 */
	public static ILiteral<Object> createValue(Object value) {
		return new Literal<>(Type.VALUE, value);
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public T getValue() {
		return value;
	}

	@Override
	public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
		return visitor.visit(this);
	}

	@Override
	public String toMdx() {
		// Checked before the null test because an omitted argument also has a null value and must
		// write nothing, not "NULL".
		if (type == Type.EMPTY_ARG) {
			return "";
		}
		if (value == null) {
			return "NULL";
		}
		// Reached by a plain Literal holding a String, for example a VALUE literal. It is always
		// written in double quotes.
		if (value instanceof String) {
			return quote((String) value, '"');
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? "TRUE" : "FALSE";
		}
		return value.toString();
	}

	/**
	 * Quotes a string, doubling the quote character inside it.
	 * @param s the string
	 * @param quote the quote character
	 * @return the quoted string
	 */
	protected static String quote(String s, char quote) {
		String q = String.valueOf(quote);
		// Doubling the quote keeps the literal one token. For example, quote("a\"b", '"') gives
		// "\"a\"\"b\"".
		return q + s.replace(q, q + q) + q;
	}

	@Override
	public int hashCode() {
		// type is dereferenced here, so a literal built with a null type throws on hashing.
		return 31 * type.hashCode() + (value == null ? 0 : value.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Quotes are not compared, so a StringLiteral written 'x' equals one written "x", and also
		// equals a plain STRING Literal holding "x".
		if (!(obj instanceof Literal)) {
			return false;
		}
		Literal<?> other = (Literal<?>) obj;
		return type == other.type && (value == null ? other.value == null : value.equals(other.value));
	}

	/**
	 * A string literal, which remembers its quotes.
	 */
	protected static class StringLiteral extends Literal<String> implements IStringLiteral {

		/** Quotes of the literal */
		protected final Quotes quotes;

		/**
		 * Constructor.
		 * @param value the string
		 * @param quotes the quotes
		 */
		protected StringLiteral(String value, Quotes quotes) {
			super(Type.STRING, value);
			this.quotes = quotes;
		}

		@Override
		public Quotes quoteType() {
			return quotes;
		}

		@Override
		public String toMdx() {
			if (value == null) {
				return "NULL";
			}
			// SIMPLE gives single quotes; NONE and any other value give double quotes.
			return quote(value, quotes == Quotes.SIMPLE ? '\'' : '"');
		}

		/**
		 * @return the string itself, unquoted (as the visitors that read a KPI name or a time unit
		 *         from an argument expect); {@link #toMdx()} gives it quoted
		 */
		@Override
		public String toString() {
			return value == null ? toMdx() : value;
		}

	}

}
