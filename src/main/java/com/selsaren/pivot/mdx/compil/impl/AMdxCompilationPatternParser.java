/*
 * Turns a textual pattern into builder calls by reading it one character at a time. Text before
 * '(' opens a function, ')' closes it, and each argument ending at ',' or ')' becomes at most one
 * keyword call. An argument is either a bare keyword or '#Keyword#id', where the text after the
 * second hash is the id. The fields keyword, argId and firstHash carry the argument being read
 * between parse and the helpers, and parse resets them before each run.
 */
package com.selsaren.pivot.mdx.compil.impl;

import com.selsaren.pivot.mdx.compil.IMdxCompilationBuilder;

/**
 * Parser for pattern to generate Mdx-compilation processes.
 * <p>
 * It uses Mdx-like syntax, with constraint keyword and fixed function names.
 * 
 * @param <T>
 * 			The type of the result.
 */
public abstract class AMdxCompilationPatternParser<T> {

	public enum Keyword {
		ANY_EXPRESSION("AnyExpression"), ANY_HIERARCHY("AnyHierarchy"), ANY_LEVEL("AnyLevel"), ANY_MEMBER(
				"AnyMember"), ANY_MEASURE("AnyMeasure"),
		ANY_LITERAL("AnyLiteral"), NULL("NULL");

		protected final String value;

		private Keyword(String value) {
			this.value = value;
		}

		protected String getValue() {
			return value;
		}

		/**
		 * Matches the pattern spelling case-insensitively, not the constant name. Unknown text
		 * gives null, so appendKeyword emits nothing for that argument.
		 */
		public static Keyword getKeyword(String name) {
			for (Keyword v : values()) {
				if (v.getValue().equalsIgnoreCase(name)) {
					return v;
				}
			}
			return null;
		}
	}

	protected Keyword keyword = null;
	protected String argId = null;
	protected boolean firstHash = true;

	public T parse(String strPattern) {
		char[] pattern = strPattern.toCharArray();
		StringBuilder currentIdentifier = new StringBuilder();
		IMdxCompilationBuilder<T> cb = createCompilerBuilder();
		this.keyword = null;
		this.argId = null;
		this.firstHash = true;
		for (int i = 0; i < pattern.length; i++) {
			char c = pattern[i];
			if (c == '(') {
				cb.startFunction(getFunctionName(currentIdentifier.toString()));
				currentIdentifier.setLength(0);
				this.keyword = null;
				this.argId = null;
			} else if (c == ')') {
				appendKeyword(currentIdentifier, cb);
				cb.endFunction();
			} else if (c == '#') {
				// The first '#' of an argument drops the whitespace read before it. The second
				// ends the keyword name, and the text after it is kept for the id.
				if (firstHash) {
					currentIdentifier.setLength(0);
					firstHash = false;
				} else {
					keyword = Keyword.getKeyword(currentIdentifier.toString().trim());
					currentIdentifier.setLength(0);
				}
			} else if (c == ',') {
				appendKeyword(currentIdentifier, cb);
			} else {
				currentIdentifier.append(c);
			}
		}

		return cb.build();
	}

	/**
	 * An empty name, as in a bare '(', becomes "()". MdxCompilationMatcherBuilder turns that name
	 * into a parenthesis matcher.
	 */
	protected String getFunctionName(String funcName) {
		funcName = funcName.trim();
		if (funcName.isEmpty()) {
			funcName = "()";
		}
		return funcName;

	}

	/**
	 * Create compilation builder for this parser.
	 * 
	 * @return compilation-builder
	 */
	protected abstract IMdxCompilationBuilder<T> createCompilerBuilder();

	/**
	 * Leftover text is the keyword when the hashes set none, otherwise the id. For example,
	 * 'AnyLevel' gives ANY_LEVEL with no id, while '#AnyLevel#lv' arrives with the keyword already
	 * set and makes 'lv' the id.
	 */
	protected void endKeyword(StringBuilder currentIdentifier) {
		if (keyword == null) {
			keyword = Keyword.getKeyword(currentIdentifier.toString().trim());
		} else if (argId == null) {
			argId = currentIdentifier.toString().trim();
		}
		currentIdentifier.setLength(0);
	}

	protected void appendKeyword(StringBuilder currentIdentifier, IMdxCompilationBuilder<T> cb) {
		endKeyword(currentIdentifier);
		if (keyword != null) {
			switch (keyword) {
			case ANY_EXPRESSION:
				cb.anyExpression(argId);
				break;
			case ANY_HIERARCHY:
				cb.anyHierarchy(argId);
				break;
			case ANY_LEVEL:
				cb.anyLevel(argId);
				break;
			case ANY_MEMBER:
				cb.anyMember(argId);
				break;
			case ANY_MEASURE:
				cb.anyMeasure(argId);
				break;
			case ANY_LITERAL:
				cb.anyLiteral(argId);
				break;
			case NULL:
				cb.expectNull();
				break;
			default:
				throw new IllegalStateException("Unsupported keyword " + keyword);
			}
		}
		// Cleared so the next argument starts fresh. After a nested ')' the identifier is empty,
		// so a following ',' or ')' adds nothing.
		keyword = null;
		argId = null;
		firstHash = true;
	}

}
