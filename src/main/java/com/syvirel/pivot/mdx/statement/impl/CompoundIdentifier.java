package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The standard implementation of {@link ICompoundIdentifier}.
 */
public class CompoundIdentifier extends AExpression implements ICompoundIdentifier {

	/** The parts of the identifier */
	protected final List<IIdentifier> parts;

	/**
	 * Constructor.
	 * @param parts the parts of the identifier (copied)
	 */
	public CompoundIdentifier(List<IIdentifier> parts) {
		// The copy keeps append working when the given list is fixed-size, as the Arrays.asList
		// view from the varargs constructor is. It also keeps appends off the caller's list.
		this.parts = new ArrayList<>(parts);
	}

	/**
	 * Constructor.
	 * @param parts the parts of the identifier
	 */
	public CompoundIdentifier(IIdentifier... parts) {
		this(Arrays.asList(parts));
	}

	/**
	 * Adds a part at the end of the identifier.
	 * @param part the part to add
	 */
	public void append(IIdentifier part) {
		parts.add(part);
	}

	@Override
	public List<IIdentifier> getParts() {
		return parts;
	}

	@Override
	public IIdentifier getFirst() {
		// null for an identifier without parts, as with getLast.
		return parts.isEmpty() ? null : parts.get(0);
	}

	@Override
	public IIdentifier getLast() {
		return parts.isEmpty() ? null : parts.get(parts.size() - 1);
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
		StringBuilder sb = new StringBuilder();
		for (IIdentifier part : parts) {
			// Dots go only between parts; no parts give an empty string.
			if (sb.length() > 0) {
				sb.append('.');
			}
			sb.append(part.toMdx());
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// The hash follows the parts, so appending to an identifier used as a map key or set
		// element loses it there.
		return parts.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CompoundIdentifier)) {
			return false;
		}
		return parts.equals(((CompoundIdentifier) obj).parts);
	}

}
