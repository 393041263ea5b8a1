package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.statement.Type;

/**
 * The UniqueName function returns the unique name of a dimension, hierarchy, level, or member
 *
 * <p>Signature : <pre> UniqueName( dimension ) : string
 * 				  UniqueName( hierarchy ) : string
 * 				  UniqueName( level ) : string
 * 				  UniqueName( member ) : string </pre></p>

 *
 */
public class UniqueNameFunction extends AOlapElementStringPropertyFunction {

	/** serialVersionUID */
	private static final long serialVersionUID = 2676273638910245678L;

	/** Accessor for the member property <code>
	 * MEMBER_UNIQUE_NAME</code> */
	protected final IMdxMemberProperty uniqueName;

	public UniqueNameFunction() {
		super("UniqueName", Type.DIMENSION, Type.HIERARCHY, Type.LEVEL, Type.MEMBER);
		// The MEMBER_UNIQUE_NAME property is looked up once here and reused on every member
		// evaluation.
		uniqueName = MdxMemberProperties.getProperty("MEMBER_UNIQUE_NAME");
		addAlias("unique_name");
	}

	@Override
	protected String evaluateElement(Type inputType, IMdxOlapElement olapElement) throws MdxException {
		// inputType is one of the four types passed to super. The cast in each branch relies on
		// olapElement matching that type.
		switch(inputType) {
		case DIMENSION:
			return MdxUtil.dimensionUniqueName((IMdxDimension) olapElement);
		case HIERARCHY:
			return MdxUtil.hierarchyUniqueName((IMdxHierarchy) olapElement);
		case LEVEL:
			return MdxUtil.levelUniqueName((IMdxLevel) olapElement);
		case MEMBER:
			// For members, the unique name comes from the member property, not from MdxUtil. Its
			// value is cast to String.
			return (String) uniqueName.getValue((IMdxMember)olapElement);
		default:
			// Only reached for a type outside the four accepted ones.
			throw new IllegalStateException(inputType.toString());
		}
	}
}
