package com.syvirel.pivot.mdx.result;

import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;

/**
 * The information of an MDX result, with MDX cell and member properties.
 */
public interface IMdxInfo extends IGenericMdxResultInfo<IMdxCellProperty, IMdxMemberProperty> {
}
