package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.statement.IAxisName;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;

import java.util.List;

/**
 * The standard implementation of {@link IAxisSpecification}.
 */
public class AxisSpecification implements IAxisSpecification {

	/** Name of the axis */
	protected final IAxisName axisName;

	/** Set expression of the axis */
	protected IExpression expression;

	/** NON EMPTY flag */
	protected final boolean nonEmpty;

	/** DIMENSION PROPERTIES as written, may be <code>null</code> */
	protected final List<ICompoundIdentifier> unresolvedProperties;

	/** Resolved member properties */
	protected List<IMdxMemberProperty> memberProperties;

	/**
	 * Constructor.
	 * @param axisName name of the axis
	 * @param expression set expression of the axis
	 * @param nonEmpty NON EMPTY flag
	 * @param unresolvedProperties DIMENSION PROPERTIES as written, may be <code>null</code>
	 */
	public AxisSpecification(IAxisName axisName, IExpression expression, boolean nonEmpty, List<ICompoundIdentifier> unresolvedProperties) {
		this.axisName = axisName;
		this.expression = expression;
		this.nonEmpty = nonEmpty;
		this.unresolvedProperties = unresolvedProperties;
	}

	@Override
	public IAxisName getAxisName() {
		return axisName;
	}

	@Override
	public IExpression getExpression() {
		return expression;
	}

	@Override
	public void setExpression(IExpression expression) {
		// The set can be replaced after parsing; toMdx always writes the current one.
		this.expression = expression;
	}

	@Override
	public boolean getIsNonEmpty() {
		return nonEmpty;
	}

	@Override
	public List<ICompoundIdentifier> getUnresolvedProperties() {
		return unresolvedProperties;
	}

	@Override
	public List<IMdxMemberProperty> getMemberProperties() {
		return memberProperties;
	}

	@Override
	public void setMemberProperties(List<IMdxMemberProperty> memberProperties) {
		this.memberProperties = memberProperties;
	}

	/**
	 * Writes <code>[NON EMPTY] set [DIMENSION PROPERTIES p, ...] ON axis</code>, or only the set for the slicer.
	 */
	@Override
	public String toMdx() {
		// Compared by identity, so the slicer must be the IAxisName.SLICER instance itself. The
		// WHERE clause takes only the set, without NON EMPTY, DIMENSION PROPERTIES or ON.
		if (axisName == IAxisName.SLICER) {
			return expression.toMdx();
		}
		StringBuilder sb = new StringBuilder();
		if (nonEmpty) {
			sb.append("NON EMPTY ");
		}
		sb.append(expression.toMdx());
		// A null or empty list writes no DIMENSION PROPERTIES clause. The resolved
		// memberProperties are never written, only the properties as parsed.
		if (null != unresolvedProperties && !unresolvedProperties.isEmpty()) {
			sb.append(" DIMENSION PROPERTIES ");
			for (int i = 0; i < unresolvedProperties.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(unresolvedProperties.get(i).toMdx());
			}
		}
		sb.append(" ON ");
		// Named axes are written by name, the others by index
		sb.append(axisName instanceof IAxisName.Default ? axisName.getName() : String.valueOf(axisName.getIndex()));
		return sb.toString();
	}

	@Override
	public String toString() {
		return toMdx();
	}

}
