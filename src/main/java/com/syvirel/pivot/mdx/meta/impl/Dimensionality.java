package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;

import java.util.Arrays;

/**
 * A basic implementation of an {@link IHasDimensionality} interface.
 */
public class Dimensionality implements IHasDimensionality {

	/**
	 * The array of hierarchies.
	 */
	protected final IMdxHierarchy[] hierarchies;

	/**
	 * Constructor
	 * 
	 * @param hier The hierarchy that defines the dimensionality.
	 */
	public Dimensionality(IMdxHierarchy hier) {
		hierarchies = new IMdxHierarchy[] { hier };
	}

	/**
	 * Constructor
	 * 
	 * @param hiers The hierarchies that define the dimensionality.
	 */
	public Dimensionality(IMdxHierarchy[] hiers) {
		// The array is kept as given, not copied, so later changes to it show through.
		this.hierarchies = hiers;
	}

	@Override
	public int getHierarchyCount() {
		return hierarchies.length;
	}

	@Override
	public IMdxHierarchy getHierarchy(int index) {
		// The index must lie between 0 and count minus 1, or ArrayIndexOutOfBoundsException is
		// thrown.
		return hierarchies[index];
	}

	@Override
	public String toString() {
		return Arrays.toString(hierarchies);
	}
}
