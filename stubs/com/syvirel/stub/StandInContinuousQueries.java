// Stand-in for the cube server: the continuous queries registered on a stand-in cube, told of each commit.
package com.syvirel.stub;

import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.biz.pivot.query.IGetAggregatesContinuousQueryListener;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IMultiGetAggregatesNotificationContinuousQuery;
import com.syvirel.biz.pivot.query.impl.MultiGetAggregatesNotificationQuery;
import com.syvirel.biz.pivot.query.registration.impl.ARecordingRegistrationAwareListener;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.QueryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The continuous queries registered on a {@link StandInCube}. When a version is committed, each
 * registered get-aggregates query whose cells changed since the previous version is told of them
 * (added: the new or changed cells with their new values; removed: the cells that are gone), then
 * each multi query that one of its queries was impacted, or that hierarchies got new or lost
 * members, is told so.
 */
public class StandInContinuousQueries {

	/** The cube */
	protected final StandInCube cube;

	/** The registered queries, by name */
	protected final Map<String, Registered<?>> queries = new LinkedHashMap<String, Registered<?>>();

	/**
	 * @param cube the cube the queries are registered on
	 */
	public StandInContinuousQueries(StandInCube cube) {
		this.cube = cube;
	}

	/**
	 * Registers a get-aggregates query (aggregated with the context values that the calling
	 * thread has now) or a multi query.
	 *
	 * @param id the name of the continuous query
	 * @param query an {@link IGetAggregatesQuery} or a {@link MultiGetAggregatesNotificationQuery}
	 * @param listeners the listeners of the query
	 * @return the registered continuous query
	 * @throws QueryException if the query is of another kind
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public IContinuousQuery<?, ?> register(String id, Object query, Collection<?> listeners) throws QueryException {
		final Registered<?> registered;
		if (query instanceof IGetAggregatesQuery) {
			registered = new AggregatesQuery(id, (IGetAggregatesQuery) query, cube.getContext().getAllUser(), listeners);
		} else if (query instanceof MultiGetAggregatesNotificationQuery) {
			registered = new NotificationQuery(id, (MultiGetAggregatesNotificationQuery) query, listeners);
		} else {
			throw new QueryException("The stand-in cube " + cube.getId() + " cannot run the continuous query " + query);
		}
		synchronized (this) {
			queries.put(id, registered);
		}
		for (Object l : listeners) {
			if (l instanceof ARecordingRegistrationAwareListener) {
				((ARecordingRegistrationAwareListener) l).registration((IContinuousQuery<?, ?>) registered);
			}
		}
		return (IContinuousQuery<?, ?>) registered;
	}

	/**
	 * @param id the name of a registered continuous query
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void unregister(String id) {
		final Registered<?> removed;
		synchronized (this) {
			removed = queries.remove(id);
		}
		if (null != removed) {
			for (Object l : removed.listeners) {
				if (l instanceof ARecordingRegistrationAwareListener) {
					((ARecordingRegistrationAwareListener) l).deregistration((IContinuousQuery<?, ?>) removed);
				}
			}
		}
	}

	/**
	 * @param id the name of a continuous query
	 * @return whether it is registered
	 */
	protected synchronized boolean isRegistered(String id) {
		return queries.containsKey(id);
	}

	/**
	 * Tells the registered queries what changed from one version to the next: the get-aggregates
	 * queries first, then the multi queries built on them.
	 *
	 * @param previous the version before the commit
	 * @param version the committed version
	 */
	@SuppressWarnings("unchecked")
	public void committed(StandInVersion previous, StandInVersion version) {
		final List<Registered<?>> registered;
		synchronized (this) {
			registered = new ArrayList<Registered<?>>(queries.values());
		}
		final Set<Object> impacted = new HashSet<Object>();
		for (Registered<?> q : registered) {
			if (q instanceof AggregatesQuery) {
				final Update<ICellSet> update = ((AggregatesQuery) q).update(previous, version);
				if (null != update && isRegistered(q.name)) {
					impacted.add(q);
					for (Object l : q.listeners) {
						((IGetAggregatesContinuousQueryListener) l).viewUpdated(update);
					}
				}
			}
		}
		final int[] added = hierarchiesWithNewMembers(previous, version);
		final int[] removed = hierarchiesWithNewMembers(version, previous);
		for (Registered<?> q : registered) {
			if (q instanceof NotificationQuery) {
				boolean hit = false;
				for (IGetAggregatesContinuousQuery sub : ((NotificationQuery) q).query.getQueries()) {
					hit |= impacted.contains(sub);
				}
				final boolean members = ((NotificationQuery) q).query.isNotifyMemberChanges() && (null != added || null != removed);
				// a listener told before may have restarted its registration, unregistering this query
				if ((hit || members) && isRegistered(q.name)) {
					final Update<int[]> update = new Update<int[]>((NotificationQuery) q, version, added, removed, new Pair<Boolean, Object>(hit, null));
					for (Object l : q.listeners) {
						((ARecordingRegistrationAwareListener<int[], IContinuousQueryUpdateWithBranches<int[]>>) l).viewUpdated(update);
					}
				}
			}
		}
	}

	/**
	 * @return the ordinals of the hierarchies (the measures are 0) with members in the facts of
	 *         <code>to</code> that are not in the facts of <code>from</code>, <code>null</code> if none
	 */
	protected int[] hierarchiesWithNewMembers(StandInVersion from, StandInVersion to) {
		int[] result = null;
		for (int h = 0; h < cube.axes.size(); h++) {
			final Set<List<Object>> known = members(from, h);
			if (!known.containsAll(members(to, h))) {
				result = null == result ? new int[] { h + 1 } : append(result, h + 1);
			}
		}
		return result;
	}

	/**
	 * @return the paths of the members of an axis hierarchy that the facts of a version reach
	 */
	protected static Set<List<Object>> members(StandInVersion version, int axis) {
		final Set<List<Object>> result = new HashSet<List<Object>>();
		for (StandInCube.Fact f : version.getFacts()) {
			for (int l = 1; l <= f.paths[axis].length; l++) {
				result.add(Arrays.asList(Arrays.copyOf(f.paths[axis], l)));
			}
		}
		return result;
	}

	private static int[] append(int[] array, int value) {
		final int[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = value;
		return result;
	}

	/**
	 * A registered continuous query.
	 *
	 * @param <V> the type of the updated content
	 */
	protected abstract static class Registered<V> {

		/** The name of the query */
		protected final String name;

		/** The listeners of the query */
		protected final Collection<?> listeners;

		Registered(String name, Collection<?> listeners) {
			this.name = name;
			this.listeners = new ArrayList<Object>(listeners);
		}

		/**
		 * @return the name of the query
		 */
		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return "Continuous query " + name;
		}
	}

	/**
	 * A registered get-aggregates query, with the context values it was registered with.
	 */
	protected class AggregatesQuery extends Registered<ICellSet> implements IGetAggregatesContinuousQuery {

		/** The query */
		protected final IGetAggregatesQuery query;

		/** The context values of the registration */
		protected final IContextSnapshot contextValues;

		AggregatesQuery(String name, IGetAggregatesQuery query, IContextSnapshot contextValues, Collection<?> listeners) {
			super(name, listeners);
			this.query = query;
			this.contextValues = contextValues;
		}

		/**
		 * @return the cells that changed from one version to the next, <code>null</code> if none
		 */
		protected Update<ICellSet> update(StandInVersion previous, StandInVersion version) {
			final IActivePivotContext context = cube.getContext();
			final IContextSnapshot former = context.getAllUser();
			final Map<String, Map<ILocation, Object>> before;
			final Map<String, Map<ILocation, Object>> after;
			ContextUtils.restoreContext(context, contextValues);
			try {
				before = cells(previous.aggregate(query));
				after = cells(version.aggregate(query));
			} finally {
				ContextUtils.restoreContext(context, former);
			}
			final Map<String, Map<ILocation, Object>> added = new LinkedHashMap<String, Map<ILocation, Object>>();
			final Map<String, Map<ILocation, Object>> removed = new LinkedHashMap<String, Map<ILocation, Object>>();
			boolean changed = false;
			for (Map.Entry<String, Map<ILocation, Object>> m : after.entrySet()) {
				final Map<ILocation, Object> old = before.getOrDefault(m.getKey(), Map.of());
				final Map<ILocation, Object> a = new LinkedHashMap<ILocation, Object>();
				for (Map.Entry<ILocation, Object> c : m.getValue().entrySet()) {
					if (!old.containsKey(c.getKey()) || !Objects.equals(old.get(c.getKey()), c.getValue())) {
						a.put(c.getKey(), c.getValue());
					}
				}
				added.put(m.getKey(), a);
				changed |= !a.isEmpty();
			}
			for (Map.Entry<String, Map<ILocation, Object>> m : before.entrySet()) {
				final Map<ILocation, Object> r = new LinkedHashMap<ILocation, Object>(m.getValue());
				r.keySet().removeAll(after.getOrDefault(m.getKey(), Map.of()).keySet());
				removed.put(m.getKey(), r);
				changed |= !r.isEmpty();
			}
			return changed ? new Update<ICellSet>(this, version, new Cells(added), new Cells(removed), null) : null;
		}
	}

	/**
	 * @return the cells of a cell set, by measure then location
	 */
	protected static Map<String, Map<ILocation, Object>> cells(ICellSet cellSet) {
		final Map<String, Map<ILocation, Object>> result = new LinkedHashMap<String, Map<ILocation, Object>>();
		for (String m : cellSet.availableMeasures()) {
			result.put(m, new LinkedHashMap<ILocation, Object>());
		}
		cellSet.forEachCell(new ICellProcedure() {

			@Override
			public boolean execute(ILocation location, String measure, Object value) {
				result.get(measure).put(location, value);
				return true;
			}
		}, cellSet.availableMeasures());
		return result;
	}

	/**
	 * A registered multi query.
	 */
	protected static class NotificationQuery extends Registered<int[]> implements IMultiGetAggregatesNotificationContinuousQuery {

		/** The query */
		protected final MultiGetAggregatesNotificationQuery query;

		NotificationQuery(String name, MultiGetAggregatesNotificationQuery query, Collection<?> listeners) {
			super(name, listeners);
			this.query = query;
		}
	}

	/**
	 * Cells by measure then location.
	 */
	protected static class Cells implements ICellSet {

		/** The cells, by measure then location */
		protected final Map<String, Map<ILocation, Object>> cells;

		Cells(Map<String, Map<ILocation, Object>> cells) {
			this.cells = cells;
		}

		@Override
		public String[] availableMeasures() {
			return cells.keySet().toArray(new String[0]);
		}

		@Override
		public boolean forEachCell(ICellProcedure procedure, String... measures) {
			for (String m : measures) {
				for (Map.Entry<ILocation, Object> c : cells.getOrDefault(m, Map.of()).entrySet()) {
					if (!procedure.execute(c.getKey(), m, c.getValue())) {
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * The update of a continuous query by a commit.
	 *
	 * @param <V> the type of the updated content
	 */
	protected class Update<V> implements IContinuousQueryUpdateWithBranches<V> {

		/** The updated query */
		protected final Registered<V> query;

		/** The committed version */
		protected final StandInVersion version;

		/** The added part, the removed part */
		protected final V added, removed;

		/** The event of the update */
		protected final Object event;

		Update(Registered<V> query, StandInVersion version, V added, V removed, Object event) {
			this.query = query;
			this.version = version;
			this.added = added;
			this.removed = removed;
			this.event = event;
		}

		@Override
		public V getAdded() {
			return added;
		}

		@Override
		public V getRemoved() {
			return removed;
		}

		@Override
		public IActivePivotVersion getVersion() {
			return version;
		}

		@Override
		public Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads() {
			return cube.getHeads();
		}

		@Override
		public IDatastoreVersion getDatastoreVersion() {
			return version.retrieveMatchingDatastore();
		}

		@SuppressWarnings("unchecked")
		@Override
		public IContinuousQuery<? extends V, ? extends IContinuousQueryUpdate<V>> getContinuousQuery() {
			return (IContinuousQuery<? extends V, ? extends IContinuousQueryUpdate<V>>) query;
		}

		@Override
		public Object getEvent() {
			return event;
		}
	}

}
