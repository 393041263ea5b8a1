package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.result.IMdxAxesIterator;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.IMdxInfo;

import java.util.List;

/**
 * Concrete axes iterator over a MDX cell set.
 */
public class MdxCellSetAxesIterator extends
AMdxCellSetAxesIterator<IMdxMemberProperty, IMdxMemberProperty> {

	/** The MDX cell set information. Needed to access member properties. */
	protected final IMdxInfo info;

	/**
	 * Constructor
	 * @param info the MDX cell set information.
	 * @param cellSet the MDX cell set to iterate over.
	 */
	public MdxCellSetAxesIterator(final IMdxInfo info, final MdxCellSet cellSet) {
		super(cellSet);
		this.info = info;
	}

	protected MdxCellSetAxesIterator(final IMdxInfo info,
			final List<IMdxCellSetAxis> axes,
			final IMdxCellSetAxis slicerAxis) {
		super(axes, slicerAxis);
		this.info = info;
	}

	// Documentation from the interface.
	@Override
	public void filterProperties(final IMdxAxesIterator.IPropertyFilter selector) {
		// Walks every hierarchy of the current axis in index order and skips hierarchies with no
		// member property list. A property without a level reaches the selector with a null level
		// name. Only accepted properties are added to filteredProperties, in hierarchy then list
		// order.
		int hierCount = info.getHierarchiesCount(axisIndex);
		for (int hierIndex = 0; hierIndex < hierCount; hierIndex++) {
			final List<IMdxMemberProperty> list = info.getMemberProperties(axisIndex, hierIndex);
			if (null != list) {
				String hierName = info.getHierarchyUniqueName(axisIndex, hierIndex);
				for (final IMdxMemberProperty p : list) {
					final String levelName = p.getLevel() != null ? p.getLevel()
							.getName() : null;
							if( selector.accept(hierName, levelName, p.getName()) ){
								filteredProperties.add(p);
							}
				}
			}
		}
	}


	/**
	 * Identity, because this iterator uses IMdxMemberProperty for both type parameters.
	 */
	@Override
	protected IMdxMemberProperty convertMemberProperty(IMdxMemberProperty property){
		return property;
	}

	@Override
	protected boolean coverCurrentMember(IMdxMemberProperty p) {
		return _coverCurrentMember(p);
	}

	@Override
	protected Object getPropertyValue(IMdxMemberProperty property) {
		return _getPropertyValue(property);
	}
}
