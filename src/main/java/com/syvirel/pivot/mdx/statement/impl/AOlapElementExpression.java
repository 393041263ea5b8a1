package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.IOlapElementExpression;
import com.syvirel.pivot.mdx.statement.Type;

/**
 * Base class of the expressions resolved to an element of the cube. The element keeps the identifier
 * it was resolved from, which is its MDX text.
 *
 * @param <T> type of the element
 */
public abstract class AOlapElementExpression<T extends IMdxOlapElement> extends AExpression implements IOlapElementExpression<T> {

	/** Identifier the element was resolved from */
	protected final ICompoundIdentifier id;

	/** The element of the cube */
	protected final T olapElement;

	/**
	 * Constructor.
	 * @param id identifier the element was resolved from
	 * @param olapElement the element of the cube
	 */
	public AOlapElementExpression(ICompoundIdentifier id, T olapElement) {
		this.id = id;
		this.olapElement = olapElement;
	}

	@Override
	public T getOlapElement() {
		return olapElement;
	}

	@Override
	public ICompoundIdentifier getId() {
		return id;
	}

	@Override
	public String toMdx() {
		// The text is the identifier as written, so two equal expressions can print differently.
		return id.toMdx();
	}

	@Override
	public int hashCode() {
		// Only the class and the element count here; the identifier is left out, so one member
		// reached by two different identifiers gives equal expressions with the same hash. This
		// must stay in step with equals.
		return 31 * getClass().hashCode() + (olapElement == null ? 0 : olapElement.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Exact class, not instanceof: a subclass is never equal to its parent. Expressions of
		// different kinds over equal elements are not equal either.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		Object other = ((AOlapElementExpression<?>) obj).olapElement;
		return olapElement == null ? other == null : olapElement.equals(other);
	}

	/**
	 * An expression resolved to a dimension.
	 */
	public static class DimensionExpression extends AOlapElementExpression<IMdxDimension> implements IDimensionExpression<IMdxDimension> {

		/**
		 * Constructor.
		 * @param id identifier the dimension was resolved from
		 * @param dimension the dimension
		 */
		public DimensionExpression(ICompoundIdentifier id, IMdxDimension dimension) {
			super(id, dimension);
		}

		@Override
		public Type getType() {
			return Type.DIMENSION;
		}

		@Override
		public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
			// Dispatches on the static type of this, so each subclass needs its own accept to
			// reach its own visit overload.
			return visitor.visit(this);
		}
	}

	/**
	 * An expression resolved to a hierarchy.
	 */
	public static class HierarchyExpression extends AOlapElementExpression<IMdxHierarchy> implements IHierarchyExpression<IMdxHierarchy> {

		/**
		 * Constructor.
		 * @param id identifier the hierarchy was resolved from
		 * @param hierarchy the hierarchy
		 */
		public HierarchyExpression(ICompoundIdentifier id, IMdxHierarchy hierarchy) {
			super(id, hierarchy);
		}

		@Override
		public Type getType() {
			return Type.HIERARCHY;
		}

		@Override
		public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
			return visitor.visit(this);
		}
	}

	/**
	 * An expression resolved to a level.
	 */
	public static class LevelExpression extends AOlapElementExpression<IMdxLevel> implements ILevelExpression<IMdxLevel> {

		/**
		 * Constructor.
		 * @param id identifier the level was resolved from
		 * @param level the level
		 */
		public LevelExpression(ICompoundIdentifier id, IMdxLevel level) {
			super(id, level);
		}

		@Override
		public Type getType() {
			return Type.LEVEL;
		}

		@Override
		public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
			return visitor.visit(this);
		}
	}

	/**
	 * An expression resolved to a member.
	 */
	public static class MemberExpression extends AOlapElementExpression<IMdxFixedMember> implements IMemberExpression<IMdxFixedMember> {

		/**
		 * Constructor.
		 * @param id identifier the member was resolved from
		 * @param member the member
		 */
		public MemberExpression(ICompoundIdentifier id, IMdxFixedMember member) {
			super(id, member);
		}

		@Override
		public Type getType() {
			return Type.MEMBER;
		}

		@Override
		public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
			return visitor.visit(this);
		}
	}

}
