package com.syvirel.pivot.mdx.realtime.impl;

import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;

/**
 * Result of a realtime update.
 * 
 * A query can be updated in two ways:
 * <ul>
 * <li><i>Smart update</i>: the update provides a {@link CellPlanResult.ICellPlanResultIterator} over the updated cells.</li>
 * <li><i>Regular update</i>: the update provides a single {@link MdxCellSet} which replaces the previous one.</li>
 * </ul>
 * 
 * In addition to those two ways to propagate the updates, a query may not be updatable at all, in which case the
 * query update is ignored.
 */
public class RTUpdateResult {
	
	/**
	 * Shared instance: the query cannot be updated and the update is ignored.
	 */
	public static final RTUpdateResult CANNOT_UPDATE = new RTUpdateResult(true);
	
	/**
	 * Shared instance: nothing to propagate. It carries no cell set and no iterator.
	 */
	public static final RTUpdateResult NO_UPDATE = new RTUpdateResult(false);
		
	protected final MdxCellSet cellSet;
	
	protected final CellPlanResult.ICellPlanResultIterator cellIterator;
	
	protected final boolean cannotUpdate;
		
	/**
	 * Both cellSet and cellIterator stay null here. Callers must test cannotUpdate before reading
	 * either; the other constructors set exactly one of them.
	 */
	public RTUpdateResult(boolean cannotUpdate) {
		this.cannotUpdate = cannotUpdate;
		this.cellSet = null;
		this.cellIterator = null;
	}
	
	public RTUpdateResult(MdxCellSet cellSet) {
		this.cannotUpdate = false;
		this.cellSet = cellSet;
		this.cellIterator = null;
	}
	
	public RTUpdateResult(CellPlanResult.ICellPlanResultIterator cellIterator) {
		this.cannotUpdate = false;
		this.cellSet = null;
		this.cellIterator = cellIterator;
	}
	
	public boolean cannotUpdate() {
		return cannotUpdate;
	}
	
	public CellPlanResult.ICellPlanResultIterator getCellIterator() {
		return cellIterator;
	}
	
	public MdxCellSet getCellSet() {
		return cellSet;
	}
}
