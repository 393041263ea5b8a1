package com.syvirel.pivot.mdx.utils.impl;

import com.syvirel.pivot.mdx.meta.IMdxOlapElement;

import java.util.Collection;

/**
 * Index of {@link IMdxOlapElement} instances by name.
 * 
 * @param <T> Type of the indexed elements
 */
public class MdxOlapElementIndex<T extends IMdxOlapElement> extends MdxIndex<T> {
	
	/**
	 * Constructor
	 * @param caseSensitive case sensitivity
	 */
	public MdxOlapElementIndex(boolean caseSensitive) {
		// Elements are indexed by name, and case handling follows caseSensitive.
		super(caseSensitive);
	}
	
	/**
	 * Constructor
	 * @param caseSensitive case sensitivity
	 * @param olapElements List of {@link IMdxOlapElement} to be indexed
	 */
	public MdxOlapElementIndex(boolean caseSensitive, Collection<? extends T> olapElements) {
		super(caseSensitive,olapElements);
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.utils.impl.MdxIndex#getDuplicateMsgKey()
	 */
	@Override
	protected String getDuplicateMsgKey() {
		// Gives OLAP element duplicates their own message key, separate from the generic one.
		return "EXC_DUP_OLAPELT";
	}

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.utils.impl.MdxIndex#getId(java.lang.Object)
	 */
	@Override
	protected String getId(T element) {
		// The name is the only id. Two elements with the same name cannot both be indexed.
		return element.getName();
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.utils.impl.MdxIndex#getCaseInsensitiveDuplicateMsgKey()
	 */
	@Override
	protected String getCaseInsensitiveDuplicateMsgKey() {
		return "EXC_DUP_OLAPELT_CASE_INSENSITIVE";
	}
}
