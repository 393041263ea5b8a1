package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.IMdxInfo;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import java.util.List;

/**
 * Concrete implementation of the {@link IMdxInfo} interface.
 */
public class MdxCellSetInfo extends AMdxCellSetInfo<IMdxCellProperty, IMdxMemberProperty> implements IMdxInfo {

	/**
	 * Constructor
	 *
	 * @param cellSet The source MDX cell set.
	 */
	public MdxCellSetInfo(final MdxCellSet cellSet,
			final List<String> additionalIntrinsicMemberProperties) {
		super(cellSet, additionalIntrinsicMemberProperties);
	}

	/**
	 * Constructor with the MDX cell set's underlying structure.
	 *
	 * @param cubeName the MDX cube name.
	 * @param axes the MDX cell set axes.
	 * @param cellProperties the MDX cell set cell properties.
	 * @param selectStatement the MDX cell set select statement
	 */
	protected MdxCellSetInfo(final String cubeName,
			final List<IMdxCellSetAxis> axes,
			final IMdxCellSetAxis slicerAxis,
			final IMdxCellProperty[] cellProperties,
			final ISelectStatement selectStatement,
			final List<String> additionalIntrinsicMemberProperties) {
		// Lets a subclass build the info from the parts of a cell set without holding an
		// MdxCellSet.
		super(cubeName, axes, slicerAxis, cellProperties, selectStatement, additionalIntrinsicMemberProperties);
	}

	/**
	 * All three conversions are identity because both type parameters are already the property
	 * types this class exposes, so no mapping is needed.
	 */
	@Override // Documentation from AMdxCellSetInfo.
	protected IMdxMemberProperty convertMemberProperty(IMdxMemberProperty p) {
		return p;
	}

	@Override // Documentation from AMdxCellSetInfo.
	protected IMdxMemberProperty convertAdditionalIntrinsicMemberProperty(IMdxMemberProperty p) {
		return p;
	}

	@Override // Documentation from AMdxCellSetInfo.
	protected IMdxCellProperty convertCellProperty(IMdxCellProperty p) {
		return p;
	}


}
