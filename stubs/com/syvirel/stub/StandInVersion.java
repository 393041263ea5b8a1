// Stand-in for the cube server: one committed version of a stand-in cube, which aggregates its facts.
package com.syvirel.stub;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.query.IDrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.fwk.query.QueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * A committed version of a {@link StandInCube}: the hierarchies and the facts as of its epoch. It
 * is its own session. Aggregates are the sums of the facts under each location (a wildcard
 * coordinate, or a collection of discriminators, gives one cell per member found there), and their count for
 * <code>contributors.COUNT</code>, over the facts and measures granted by the sub-cube
 * ({@link ISubCubeProperties}) that the engine sets in the context for the query.
 */
public class StandInVersion extends ActivePivotVersion implements IActivePivotSession {

	/** The cube */
	protected final StandInCube cube;

	/** The hierarchies, the measures first */
	protected final List<IHierarchy> hierarchies;

	/** The dimensions, the measures first */
	protected final List<IDimension<IHierarchy>> dimensions = new ArrayList<IDimension<IHierarchy>>();

	/** The facts of this version */
	protected final List<StandInCube.Fact> facts;

	/**
	 * @param cube the cube
	 * @param epoch the epoch of the version
	 * @param hierarchies the hierarchies as of this version, the measures first
	 * @param axisDimensions the dimension of each axis hierarchy
	 * @param facts the facts of this version
	 */
	public StandInVersion(StandInCube cube, IEpoch epoch, List<IHierarchy> hierarchies,
			List<IDimensionInfo> axisDimensions, List<StandInCube.Fact> facts) {
		super(cube.getId(), epoch, cube.getContext());
		this.cube = cube;
		this.hierarchies = Collections.unmodifiableList(hierarchies);
		this.facts = facts;
		for (int h = 0; h < hierarchies.size(); h++) {
			final IDimensionInfo info = h == 0 ? hierarchies.get(0).getHierarchyInfo().getDimensionInfo()
					: axisDimensions.get(h - 1);
			final IHierarchy hierarchy = hierarchies.get(h);
			dimensions.add(new IDimension<IHierarchy>() {

				@Override
				public IDimensionInfo getDimensionInfo() {
					return info;
				}

				@Override
				public List<? extends IHierarchy> getHierarchies() {
					return Collections.singletonList(hierarchy);
				}

				@Override
				public IHierarchy getDefaultHierarchy() {
					return hierarchy;
				}
			});
		}
	}

	@Override
	public List<? extends IDimension<? extends IHierarchy>> getDimensions() {
		return dimensions;
	}

	@Override
	public List<? extends IHierarchy> getHierarchies() {
		return hierarchies;
	}

	@Override
	public boolean isEmpty() {
		return facts.isEmpty();
	}

	/**
	 * @return the facts of this version
	 */
	public List<StandInCube.Fact> getFacts() {
		return facts;
	}

	/**
	 * Computes the aggregates at once; the returned future is already done.
	 */
	@Override
	public Future<ICellSet> executeAsync(CountedCompleter<?> completer, IGetAggregatesQuery query) {
		return CompletableFuture.completedFuture(aggregate(query));
	}

	/**
	 * @param query the locations and measures to aggregate
	 * @return for each location with facts under it (wildcards expanded), the value of each measure
	 */
	public ICellSet aggregate(IGetAggregatesQuery query) {
		final List<String> fields = cube.getFields();
		final ISubCubeProperties subCube = context.get(ISubCubeProperties.class);
		final List<StandInCube.Fact> visible = new ArrayList<StandInCube.Fact>();
		for (StandInCube.Fact f : facts) {
			if (null == subCube || subCube.isLocationGranted(HierarchiesUtil.getHierarchyInfo(hierarchies), new Location(f.paths)) > 0) {
				visible.add(f);
			}
		}
		// the facts under each cell: two ranges of the query may both hold a cell
		final Map<ILocation, Set<StandInCube.Fact>> under = new LinkedHashMap<ILocation, Set<StandInCube.Fact>>();
		for (ILocation location : query.getLocations()) {
			for (StandInCube.Fact f : visible) {
				final Object[][] at = under(location, f);
				if (null != at) {
					under.computeIfAbsent(location.isRange() ? new Location(at) : location,
							k -> Collections.newSetFromMap(new IdentityHashMap<StandInCube.Fact, Boolean>())).add(f);
				}
			}
		}
		final Map<ILocation, Number[]> cells = new LinkedHashMap<ILocation, Number[]>();
		for (Map.Entry<ILocation, Set<StandInCube.Fact>> e : under.entrySet()) {
			final Number[] sums = new Number[fields.size() + 1];
			for (StandInCube.Fact f : e.getValue()) {
				for (int m = 0; m < fields.size(); m++) {
					sums[m] = add(sums[m], f.values[m]);
				}
			}
			sums[fields.size()] = (long) e.getValue().size();
			cells.put(e.getKey(), sums);
		}
		final StandInPostProcessors postProcessors = new StandInPostProcessors(fields, hierarchies, visible, query);
		final List<String> measures = new ArrayList<String>();
		for (String m : query.getMeasures()) {
			if ((StandInMeasures.COUNT.equals(m) || fields.contains(m.replaceFirst("\\.SUM$", "")) || postProcessors.defines(m))
					&& (null == subCube || subCube.isMeasureGranted(m))) {
				measures.add(m);
			}
		}
		return new ICellSet() {

			@Override
			public String[] availableMeasures() {
				return measures.toArray(new String[0]);
			}

			@Override
			public boolean forEachCell(ICellProcedure procedure, String... wanted) {
				for (String m : wanted) {
					final int index = StandInMeasures.COUNT.equals(m) ? fields.size()
							: fields.indexOf(m.replaceFirst("\\.SUM$", ""));
					if (!measures.contains(m)) {
						continue;
					}
					for (Map.Entry<ILocation, Number[]> e : cells.entrySet()) {
						final Number value = index < 0 ? postProcessors.value(e.getKey(), m) : e.getValue()[index];
						if (null != value && !procedure.execute(e.getKey(), m, value)) {
							return false;
						}
					}
				}
				return true;
			}
		};
	}

	/**
	 * @return the coordinates of the fact at the depths of the location if the fact is under it,
	 *         else <code>null</code>
	 */
	protected static Object[][] under(ILocation location, StandInCube.Fact fact) {
		final Object[][] at = new Object[location.getHierarchyCount()][];
		for (int h = 0; h < at.length; h++) {
			at[h] = new Object[location.getLevelDepth(h)];
			for (int l = 0; l < at[h].length; l++) {
				final Object c = location.getCoordinate(h, l);
				if (l >= fact.paths[h].length || (null != c && !(c instanceof Collection
						? ((Collection<?>) c).contains(fact.paths[h][l]) : c.equals(fact.paths[h][l])))) {
					return null;
				}
				at[h][l] = fact.paths[h][l];
			}
		}
		return at;
	}

	/**
	 * @return the sum of two values, a Long if both are
	 */
	protected static Number add(Number a, Number b) {
		if (null == a) {
			return b;
		} else if (a instanceof Long && b instanceof Long) {
			return a.longValue() + b.longValue();
		}
		return a.doubleValue() + b.doubleValue();
	}

	@Override
	public List<IDrillthroughRow> execute(IDrillthroughQuery query) throws QueryException {
		return new StandInDrillthrough(this, query.getMeasures()).rows(query.getLocations(),
				query.getFirstResult(), query.getMaxResults(), query.isFormatted());
	}

	@Override
	public List<IDrillthroughHeader> execute(IDrillthroughHeadersQuery query) throws QueryException {
		return new StandInDrillthrough(this, query.getMeasures()).getHeaders();
	}

	@Override
	public IDatastoreVersion retrieveMatchingDatastore() {
		return this::getEpoch;
	}

	@Override
	public StandInVersion getActivePivot() {
		return this;
	}

	@Override
	public IMultiVersionActivePivot getMultiVersionActivePivot() {
		return cube;
	}

}
