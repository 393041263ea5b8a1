package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A catalog holding a fixed group of cubes.
 */
public class Catalog implements ICatalog {

	/** The id of the catalog */
	protected final String id;

	/** The cubes, by id */
	protected final Map<String, IMultiVersionActivePivot> pivots;

	/**
	 * @param id the id of the catalog
	 * @param pivots the cubes of the catalog, by id
	 */
	public Catalog(String id, Map<String, ? extends IMultiVersionActivePivot> pivots) {
		this.id = id;
		// Copied so later changes to the given map are not seen; its order is kept for
		// getActivePivots.
		this.pivots = new LinkedHashMap<String, IMultiVersionActivePivot>(pivots);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public IMultiVersionActivePivot getActivePivot(String id) {
		// An unknown id gives null.
		return pivots.get(id);
	}

	@Override
	public Collection<String> getActivePivots() {
		return Collections.unmodifiableSet(pivots.keySet());
	}

	@Override
	public String toString() {
		return "Catalog " + id + " " + pivots.keySet();
	}

}
