package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link IMdxDimension}
 *
 */
public class MdxDimension extends AMdxOlapElement implements IMdxDimension {
	
	protected final IMdxCube cube;
	protected final IDimensionInfo dimInfo;
	protected final int ordinal;
	protected List<MdxHierarchy> hierarchies;
	/** Index of the default hierarchy in {@link #hierarchies}, -1 if none was added */
	protected int defaultHierarchyIdx = -1;
		
	/**
	 * @param cube the encompassing cube
	 * @param dimInfo the dimension info
	 */
	public MdxDimension(IMdxCube cube, IDimensionInfo dimInfo) {
		super(dimInfo.getName());
		this.dimInfo = dimInfo;
		this.ordinal = dimInfo.getOrdinal();
		this.cube = cube;
		hierarchies = new ArrayList<>();
	}
	
	/** Add a hierarchy
	 * @param hierarchy a hierarchy
	 * @param isDefault whether this hierarchy is the default hierarchy
	 */
	public void addHierarchy(MdxHierarchy hierarchy, boolean isDefault) {
		if (isDefault) {
			// The index is taken before the add, so it equals the new hierarchy's position. A
			// later default replaces an earlier one.
			defaultHierarchyIdx = hierarchies.size();
		}
		this.hierarchies.add(hierarchy);
	}
	
	@Override
	public int getHierarchyCount() {
		return hierarchies.size();
	}
	
	@Override
	public IMdxHierarchy getHierarchy(int i) {
		return hierarchies.get(i);
	}
	
	@Override
	public IMdxHierarchy getDefaultHierarchy() {
		// If no default was added, the index -1 makes this throw IndexOutOfBoundsException.
		return hierarchies.get(defaultHierarchyIdx);
	}
	
	@Override
	public IDimensionInfo getDimensionInfo() {
		return dimInfo;
	}
	
	@Override
	public IMdxCube getCube() {
		return this.cube;
	}
	
	@Override
	public int getOrdinal() {
		return this.ordinal;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality use only the ordinal and the class, so dimensions with the same
		// ordinal from different cubes compare equal.
		result = prime * result + ordinal;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MdxDimension other = (MdxDimension) obj;
		if (ordinal != other.ordinal)
			return false;
		return true;
	}
}
