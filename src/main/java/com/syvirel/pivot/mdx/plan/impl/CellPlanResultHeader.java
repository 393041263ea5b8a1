package com.syvirel.pivot.mdx.plan.impl;

import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;

/**
 * Header of a cell plan result.
 *
 */
public class CellPlanResultHeader {

	/** Cell properties */
	protected final IMdxCellProperty[] cellProperties;

	/** Pivot dependencies */
	protected final CellPlanPivotDependency pivotDependency;
	
	/** Cube concerned by the cellset */
	protected final IMdxCube cube;

	/**
	 * Constructor
	 * 
	 * @param cube Cube
	 * @param cellProperties Cell properties
	 */
	public CellPlanResultHeader(IMdxCube cube, IMdxCellProperty[] cellProperties) {
		super();
		this.cube = cube;
		this.cellProperties = cellProperties;
		// Each header gets its own dependency context, so dependencies are never shared between
		// results.
		this.pivotDependency = new CellPlanPivotDependency();
	}

	/**
	 * @return the cellProperties
	 */
	public IMdxCellProperty[] getCellProperties() {
		// Returns the array given to the constructor, not a copy.
		return cellProperties;
	}

	public int getHierarchyCount() {
		return cube.getHierarchyCount();
	}
	
	/**
	 * @return the cube
	 */
	public IMdxCube getCube() {
		return cube;
	}

	/**
	 * @return the pivotDependency
	 */
	public CellPlanPivotDependency getPivotDependency() {
		return pivotDependency;
	}

}
