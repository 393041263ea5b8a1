package com.syvirel.pivot.mdx.statement;

import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;

import java.util.List;

/**
 * An axis of a query: <code>[NON EMPTY] set [DIMENSION PROPERTIES ...] ON axis</code>, or the slicer.
 */
public interface IAxisSpecification {

	/**
	 * @return the name of the axis
	 */
	IAxisName getAxisName();

	/**
	 * @return the set expression of the axis
	 */
	IExpression getExpression();

	/**
	 * @param expression the new (resolved) expression of the axis
	 */
	void setExpression(IExpression expression);

	/**
	 * @return <code>true</code> for a NON EMPTY axis
	 */
	boolean getIsNonEmpty();

	/**
	 * @return the DIMENSION PROPERTIES as written, may be <code>null</code>
	 */
	List<ICompoundIdentifier> getUnresolvedProperties();

	/**
	 * @return the resolved member properties
	 */
	List<IMdxMemberProperty> getMemberProperties();

	/**
	 * @param memberProperties the resolved member properties
	 */
	void setMemberProperties(List<IMdxMemberProperty> memberProperties);

	/**
	 * @return the MDX text of the axis
	 */
	String toMdx();

}
