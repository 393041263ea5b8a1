package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;

/**
 * An implementation of {@link IMdxLevel}
 * 
 * 
 */
public class MdxLevel extends AMdxOlapElement implements IMdxLevel {

	/** The associated IMdxHierarchy */
	protected final IMdxHierarchy hierarchy;
	
	/** The ILevelInfo associated with ActivePivot level */
	protected final ILevelInfo levelInfo;
	
	/** The optional formatter for the caption of the level */
	protected IFormatter captionFormatter;

	/**
	 * Constructor
	 * 
	 * @param hierarchy
	 * @param levelInfo
	 */
	public MdxLevel(IMdxHierarchy hierarchy, ILevelInfo levelInfo) {
		// Levels of the measure hierarchy are always named "Measures", whatever name the level
		// info carries.
		super(MdxUtil.isMeasureHierarchy(hierarchy) ? "Measures" : levelInfo.getName());
		this.levelInfo = levelInfo;
		this.hierarchy = hierarchy;
	}

	@Override
	public IComparator<Object> getComparator() {
		/*
		 * Return the comparator which is defined in the level info.
		 */
		return levelInfo.getComparator();
	}
	
	/**
	 * Sets the formatter for the caption of the level
	 * 
	 * @param captionFormatter
	 */
	public void setCaptionFormatter(IFormatter captionFormatter){
		this.captionFormatter = captionFormatter;
	}
	
	@Override
	public IFormatter getCaptionFormatter(){
		return captionFormatter;
	}
	

	@Override
	public IMdxHierarchy getHierarchy() {
		return hierarchy;
	}

	@Override
	public int getOrdinal() {
		// The measure hierarchy always reports ordinal 0 here, without consulting the level info.
		if (MdxUtil.isMeasureHierarchy(hierarchy)) {
			return 0;
		}
		return levelInfo.getOrdinal();
	}

	@Override
	public ILevelInfo getLevelInfo() {
		return levelInfo;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Builds the hierarchy's quoted name, then a dot, then this level's quoted name.
		return appendQuotedName(hierarchy.appendQuotedName(sb).append('.')).toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the hierarchy and the level info ordinal, the same two values equals compares, so
		// equal levels share a hash.
		result = prime * result + hierarchy.hashCode();
		result = prime * result + getLevelInfo().getOrdinal();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Any IMdxLevel implementation can be equal to this one, not only MdxLevel.
		if (!(obj instanceof IMdxLevel))
			return false;
		IMdxLevel level = (IMdxLevel) obj;
		// The ordinal check runs first because it is cheaper than comparing hierarchies.
		if (getLevelInfo().getOrdinal() != level.getLevelInfo().getOrdinal())
			return false;
		return hierarchy.equals(level.getHierarchy());
	}

}
