package com.syvirel.pivot.mdx.plan.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.trove.impl.QIntObjectMap;
import com.selsaren.trove.impl.QObjectIntMap;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Context for dependency analysis.
 *
 */
public class CellPlanPivotDependency {

	/** Id generator */
	protected int idGenerator = -1;

	/** Dependencies */
	protected final TObjectIntMap<IPair<ISubCubeProperties, IGetAggregatesQuery>> dependencies;

	/** Real time dependencies */
	protected final TIntObjectMap<Set<String>> realTimeDependencies;
	
	/** Dependencies on specific epochs */
	protected final Set<IEpoch> epochsDependencies;

	/** Default constructor */
	public CellPlanPivotDependency() {
		super();
		// Absent keys read as -1. Ids start at 0, so -1 never clashes with a real id.
		dependencies = new QObjectIntMap<>(-1);
		realTimeDependencies = new QIntObjectMap<>(-1);
		// Concurrent set, so epochs can be added without holding this object's lock.
		epochsDependencies = Collections.newSetFromMap(new ConcurrentHashMap());
	}

	/**
	 * Registers a dependency
	 * 
	 * @param subCube Subcube properties
	 * @param query Aggregates query
	 * @param realtime True if real time
	 * @param branches Branches
	 */
	protected int addDependency(ISubCubeProperties subCube, IGetAggregatesQuery query, boolean realtime, Set<String> branches) {
		Pair<ISubCubeProperties, IGetAggregatesQuery> p = new Pair<>(subCube, query);
		synchronized (this) {
			// The counter moves forward even when the pair is already known, so ids can have gaps.
			// For example, A gets 0, A again uses up 1 and returns 0, and B then gets 2.
			int id = ++idGenerator;
			final int previous = dependencies.putIfAbsent(p, id);
			// putIfAbsent returns the no-entry value only when the pair is new. Otherwise the
			// existing id is reused.
			if (previous != dependencies.getNoEntryValue()) {
				id = previous;
			}
			// Branches from repeated real time registrations of the same id are merged into one
			// set.
			if (realtime) {
				Set<String> bs = realTimeDependencies.get(id);
				if (null == bs) {
					bs = new HashSet<>(branches);
					realTimeDependencies.put(id, bs);
				} else {
					bs.addAll(branches);
				}
			}
			return id;
		}
	}

	/**
	 * @return the dependencies
	 */
	public TObjectIntMap<IPair<ISubCubeProperties, IGetAggregatesQuery>> getDependencies() {
		// Returns the live map, not a copy. Writes go through addDependency under the lock.
		return dependencies;
	}

	/**
	 * @return the realTimeDependencies
	 */
	public TIntObjectMap<Set<String>> getRealTimeDependencies() {
		return realTimeDependencies;
	}
	
	/** 
	 * @return the epoch version dependencies
	 */
	public Set<IEpoch> getEpochsDependencies() {
		return this.epochsDependencies;
	}
}
