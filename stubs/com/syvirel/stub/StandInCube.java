// Stand-in for the cube server: an in-memory multi-version cube loaded from a fact file.
package com.syvirel.stub;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.IVersionProcedure;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.impl.HeadInfo;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.ActivePivotContext;
import com.syvirel.biz.pivot.context.impl.MdxContextTranslator;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.MultiVersionAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IEpochDimensionDescription;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.QueryException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A cube of the stand-in cube server. Its shape comes from the header of a fact file: a column
 * <code>Hierarchy/Level[/LEVEL_TYPE]</code> per level (each hierarchy gets a dimension of its own
 * and an ALL level on top, whose single member is <code>AllMember</code>), and a numeric column
 * per measure. Each {@link #commit()} of the facts added since the last one makes a new version;
 * older versions stay readable. Facts can also be committed to another branch than master
 * ({@link #commit(String)}), each branch with its own head.
 */
public class StandInCube implements IMultiVersionActivePivot {

	/** The discriminator of the member of an ALL level */
	public static final String ALL_MEMBER = "AllMember";

	/** The id of the cube */
	protected final String id;

	/** The MDX context configured for the cube, <code>null</code> if none */
	protected IMdxContext mdxContext;

	/**
	 * The context shared by the cube and all its versions; a thread that set no MDX context gets
	 * the cube's
	 */
	protected final IActivePivotContext context = new ActivePivotContext() {

		@Override
		public <T extends IContextValue> T get(Class<T> contextInterface) {
			final T value = super.get(contextInterface);
			return null == value && IMdxContext.class == contextInterface ? contextInterface.cast(mdxContext) : value;
		}
	};

	/** The measure hierarchy */
	protected final StandInMeasures measures;

	/** The axis hierarchies, in ordinal order from 1 */
	protected final List<MultiVersionAxisHierarchy> axes = new ArrayList<MultiVersionAxisHierarchy>();

	/** The dimensions of the axis hierarchies, in the same order */
	protected final List<IDimensionInfo> axisDimensions = new ArrayList<IDimensionInfo>();

	/** The number of levels (ALL level left out) of each axis hierarchy */
	protected final List<Integer> levelCounts = new ArrayList<Integer>();

	/** The names of the measure columns */
	protected final List<String> fields = new ArrayList<String>();

	/** The facts committed or pending, in order of addition */
	protected final List<Fact> facts = new ArrayList<Fact>();

	/** The number of facts seen by the last commit */
	protected int committedFacts = 0;

	/** The committed versions, by epoch id */
	protected final NavigableMap<Long, StandInVersion> versions = new TreeMap<Long, StandInVersion>();

	/** The head of each branch, by branch name */
	protected final Map<String, StandInVersion> heads = new LinkedHashMap<String, StandInVersion>();

	/** The branch each branch was created from (none for master) */
	protected final Map<String, String> parentBranches = new HashMap<String, String>();

	/** The continuous queries registered on the cube, told of each commit */
	protected final StandInContinuousQueries continuousQueries = new StandInContinuousQueries(this);

	/**
	 * One line of the fact file.
	 */
	public static class Fact {

		/** For each axis hierarchy, the path of the member, from AllMember down */
		public final Object[][] paths;

		/** The value of each measure column (Long or Double) */
		public final Number[] values;

		/**
		 * @param paths the path of the member of each axis hierarchy, from AllMember down
		 * @param values the value of each measure column
		 */
		public Fact(Object[][] paths, Number[] values) {
			this.paths = paths;
			this.values = values;
		}
	}

	/**
	 * Creates the cube from a fact file and commits its facts as the first version.
	 *
	 * @param id the id of the cube
	 * @param factFile the fact file (CSV, a header line, '#' starts a comment line)
	 * @throws IOException if the file cannot be read
	 */
	public StandInCube(String id, Path factFile) throws IOException {
		this.id = id;
		final List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(factFile)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				lines.add(line);
			}
		}
		final String[] header = lines.get(0).split(",");
		final Map<String, List<ILevelInfo>> levels = new LinkedHashMap<String, List<ILevelInfo>>();
		final Map<String, HierarchyInfo> infos = new LinkedHashMap<String, HierarchyInfo>();
		for (String column : header) {
			final String[] parts = column.trim().split("/");
			if (parts.length == 1) {
				fields.add(parts[0]);
				continue;
			}
			List<ILevelInfo> l = levels.get(parts[0]);
			if (null == l) {
				final int ordinal = levels.size() + 1;
				final boolean time = parts.length > 2 && parts[2].startsWith("TIME");
				final DimensionInfo dim = new DimensionInfo(parts[0], null, ordinal, null, true,
						time ? IDimension.DimensionType.TIME : IDimension.DimensionType.REGULAR);
				infos.put(parts[0], new HierarchyInfo(parts[0], null, ordinal, null, true, dim));
				l = new ArrayList<ILevelInfo>();
				l.add(new LevelInfo("ALL", null, 0, null, new NaturalOrderComparator(), ILevelInfo.ClassificationType.ALL,
						ILevelInfo.LevelType.REGULAR, null, infos.get(parts[0])));
				levels.put(parts[0], l);
			}
			l.add(new LevelInfo(parts[1], null, l.size(), null, new NaturalOrderComparator(), ILevelInfo.ClassificationType.NO_CLASSIFICATION,
					parts.length > 2 ? ILevelInfo.LevelType.valueOf(parts[2]) : ILevelInfo.LevelType.REGULAR,
					null, infos.get(parts[0])));
		}
		for (Map.Entry<String, List<ILevelInfo>> e : levels.entrySet()) {
			axes.add(new MultiVersionAxisHierarchy(infos.get(e.getKey()), e.getValue()));
			axisDimensions.add(infos.get(e.getKey()).getDimensionInfo());
			levelCounts.add(e.getValue().size() - 1);
		}
		measures = new StandInMeasures(fields);
		for (String line : lines.subList(1, lines.size())) {
			addFact(line.split(","));
		}
		commit();
		final Path contextFile = factFile.resolveSibling(factFile.getFileName().toString().replaceFirst("\\.[^.]*$", "") + "-context.properties");
		if (Files.exists(contextFile)) {
			final Properties properties = new Properties();
			try (Reader in = Files.newBufferedReader(contextFile)) {
				properties.load(in);
			}
			final Map<String, String> entries = new LinkedHashMap<String, String>();
			for (String name : properties.stringPropertyNames()) {
				entries.put(name, properties.getProperty(name));
			}
			mdxContext = MdxContextTranslator.INSTANCE.decode(entries);
		}
	}

	/**
	 * @return the MDX context configured for the cube (calculated members, named sets, KPIs...) in
	 *         the file <code>NAME-context.properties</code> next to the fact file <code>NAME.csv</code>,
	 *         <code>null</code> if none
	 */
	public IMdxContext getMdxContext() {
		return mdxContext;
	}

	/**
	 * Adds a fact, seen by the versions committed from now on.
	 *
	 * @param columns the columns of a line of the fact file: the members, then the measure values
	 */
	public synchronized void addFact(String[] columns) {
		final Object[][] paths = new Object[axes.size()][];
		int c = 0;
		for (int h = 0; h < axes.size(); h++) {
			paths[h] = new Object[levelCounts.get(h) + 1];
			paths[h][0] = ALL_MEMBER;
			for (int l = 1; l < paths[h].length; l++) {
				paths[h][l] = columns[c++].trim();
			}
		}
		final Number[] values = new Number[fields.size()];
		for (int m = 0; m < values.length; m++) {
			final String v = columns[c++].trim();
			values[m] = v.contains(".") ? (Number) Double.valueOf(v) : (Number) Long.valueOf(v);
		}
		facts.add(new Fact(paths, values));
	}

	/**
	 * Commits the facts added since the last commit to master: a new version, at the next epoch,
	 * becomes the head.
	 *
	 * @return the new version
	 */
	public StandInVersion commit() {
		return commit(IEpoch.MASTER_BRANCH_NAME);
	}

	/**
	 * Commits the facts added since the last commit to a branch: a new version, at the next epoch
	 * (epoch ids are shared by all branches), holding the facts of the head of the branch and the
	 * added ones, becomes the head of the branch. A new branch starts from the head of master.
	 *
	 * @param branch the name of the branch
	 * @return the new version
	 */
	public StandInVersion commit(String branch) {
		final StandInVersion base;
		final StandInVersion v;
		// The continuous queries are notified out of the lock: their queries read the heads.
		synchronized (this) {
			final long epochId = versions.isEmpty() ? 1 : versions.lastKey() + 1;
			final IEpoch epoch = new Epoch(epochId, System.currentTimeMillis(), branch);
			final List<Fact> added = facts.subList(committedFacts, facts.size());
			try {
				for (Fact f : added) {
					for (int h = 0; h < axes.size(); h++) {
						axes.get(h).getOrCreateTransaction().getAddedDelta().contributeMember(f.paths[h], 1);
					}
				}
			} catch (ContributionException e) {
				throw new IllegalStateException(e);
			}
			final List<IHierarchy> hierarchies = new ArrayList<IHierarchy>();
			hierarchies.add(measures);
			for (MultiVersionAxisHierarchy h : axes) {
				h.commit(epoch);
				hierarchies.add(h.getMostRecentVersion());
			}
			base = heads.containsKey(branch) ? heads.get(branch) : heads.get(IEpoch.MASTER_BRANCH_NAME);
			final List<Fact> branchFacts = new ArrayList<Fact>(null == base ? Collections.<Fact>emptyList() : base.getFacts());
			branchFacts.addAll(added);
			committedFacts = facts.size();
			v = new StandInVersion(this, epoch, hierarchies, axisDimensions,
					Collections.unmodifiableList(branchFacts));
			versions.put(epochId, v);
			if (!heads.containsKey(branch) && null != base) {
				parentBranches.put(branch, base.getEpoch().getBranch());
			}
			heads.put(branch, v);
		}
		if (null != base) {
			continuousQueries.committed(base, v);
		}
		return v;
	}

	/**
	 * @return the names of the measure columns of the facts
	 */
	public List<String> getFields() {
		return fields;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public IActivePivotContext getContext() {
		return context;
	}

	@Override
	public IActivePivotDescription getDescription() {
		return new Description();
	}

	@Override
	public synchronized StandInVersion getHead() {
		return heads.get(IEpoch.MASTER_BRANCH_NAME);
	}

	@Override
	public synchronized IActivePivotVersion getHead(String branch) {
		return heads.get(branch);
	}

	@Override
	public synchronized Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads() {
		final Map<String, IHeadInfo<IActivePivotVersion>> result = new LinkedHashMap<String, IHeadInfo<IActivePivotVersion>>();
		for (Map.Entry<String, StandInVersion> e : heads.entrySet()) {
			result.put(e.getKey(), new HeadInfo<IActivePivotVersion>(e.getValue(), parentBranches.get(e.getKey())));
		}
		return result;
	}

	/**
	 * @param epochId the id of an epoch
	 * @return the version committed at that epoch, <code>null</code> if there is none
	 */
	public synchronized StandInVersion getVersion(long epochId) {
		return versions.get(epochId);
	}

	@Override
	public List<? extends IMultiVersionHierarchy> getHierarchies() {
		final List<IMultiVersionHierarchy> result = new ArrayList<IMultiVersionHierarchy>();
		result.add(measures);
		result.addAll(axes);
		return result;
	}

	@Override
	public IVersionHistory<? extends IActivePivotVersion> getVersionHistory() {
		return new IVersionHistory<StandInVersion>() {

			@Override
			public void forEachVersion(IVersionProcedure<? super StandInVersion> procedure) {
				final List<StandInVersion> all;
				synchronized (StandInCube.this) {
					all = new ArrayList<StandInVersion>(versions.descendingMap().values());
				}
				for (StandInVersion v : all) {
					if (!procedure.execute(v)) {
						return;
					}
				}
			}
		};
	}

	@Override
	public IContinuousQuery<?, ?> registerContinuousQuery(String id, Object query, Properties properties,
			Collection<?> listeners) throws QueryException {
		return continuousQueries.register(id, query, listeners);
	}

	@Override
	public void unregisterContinuousQuery(String id) {
		continuousQueries.unregister(id);
	}

	@Override
	public String toString() {
		return "StandInCube " + id + " " + versions.keySet();
	}

	/**
	 * The description of the cube: the epoch dimension is on and visible.
	 */
	protected static class Description implements IActivePivotDescription, IEpochDimensionDescription {

		private static final long serialVersionUID = 1L;

		@Override
		public IEpochDimensionDescription getEpochDimensionDescription() {
			return this;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public boolean isVisible() {
			return true;
		}

		@Override
		public String getMeasureGroups() {
			return null;
		}

		@Override
		public String getFolder() {
			return null;
		}

		@Override
		public String getLevelComparator() {
			return null;
		}
	}

}
