package com.syvirel.pivot.mdx.meta.impl;

import com.selsaren.dic.impl.ChristmasDictionary;
import com.selsaren.fwk.ordering.impl.EpochComparator;
import com.selsaren.fwk.ordering.impl.ReverseEpochComparator;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.IVersionProcedure;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.impl.HeadInfo;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.Types;
import com.selsaren.trove.impl.QObjectLongMap;
import com.selsaren.util.impl.InterruptionUtil;
import com.selsaren.util.impl.QfsLists;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.context.impl.NonVisualSubCube;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.MultiVersionAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.IEpochDimensionDescription;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.AxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.impl.Field;
import com.syvirel.biz.pivot.definitions.impl.PostProcessorDescription;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.ConstantValueProperty;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.tree.ITreeProcedure;
import com.syvirel.biz.tree.impl.FilteredIterator;
import com.syvirel.biz.tree.navigation.impl.ASameDepthIteration;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.impl.CustomComparator;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.fwk.util.impl.QfsCollections;
import com.syvirel.pivot.mdx.IAliasedSet;
import com.syvirel.pivot.mdx.IDefaultCellPropertiesHandler;
import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.epoch.IMdxEpochManager;
import com.syvirel.pivot.mdx.epoch.impl.MdxEpochManager;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.func.base.impl.FunctionCall;
import com.syvirel.pivot.mdx.func.custom.impl.CurrentEpochFunction;
import com.syvirel.pivot.mdx.func.custom.impl.CurrentLocationFunction;
import com.syvirel.pivot.mdx.func.custom.impl.CurrentMeasureFunction;
import com.syvirel.pivot.mdx.func.custom.impl.IsRealTimeEpochFunction;
import com.syvirel.pivot.mdx.func.impl.DataMemberFunction;
import com.syvirel.pivot.mdx.func.vb.impl.ConversionFunctions;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.impl.OlapElementLookup;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxCubeNotifier;
import com.syvirel.pivot.mdx.meta.IMdxCubeOperableNotifier;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.IMdxNamedSet;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.meta.IMdxPivotMemberDecoder;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.IPresentationExpression;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.utils.impl.CircularBuffer;
import com.syvirel.pivot.mdx.utils.impl.MdxIndex;
import com.syvirel.pivot.mdx.utils.impl.MdxOlapElementIndex;

import gnu.trove.map.TObjectLongMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Default implementation of the {@link IMdxCube} interface. As such this class:
 * <ul>
 * <li>
 *         provides retrieval functionalities (Dimensions, Hierarchies, Levels) ;
 * </li>
 * <li>stores the named sets and calculated members associated with this cube.</li>
 * </ul>
 */
public class MdxCube extends AMdxOlapElement implements IMdxCube {

	/** JDK logger */
	protected static final Logger logger = Logger.getLogger("syvirel.activepivot.mdx", "activepivot-mdx");

	/**
	 * Name of the placeholder parents registered for calculated members defined on a level, e.g.,
	 * [Product].[Products].[Drinks].[Beer].[Orphan]
	 */
	protected static final String ORPHAN_PARENT_NAME = "Orphan";

	/**
	 * Key of the {@link IMdxContext} value which, when true, makes ambiguous member lookups return the first match
	 * instead of failing.
	 */
	public static final String NO_FAIL_WHEN_MEMBER_AMBIGUITY = "NO_FAIL_WHEN_MEMBER_AMBIGUITY";

	/** Default value of {@link #NO_FAIL_WHEN_MEMBER_AMBIGUITY}. */
	public static final boolean NO_FAIL_WHEN_MEMBER_AMBIGUITY_DEFAULT = false;

	/** Expressions per expression name */
	protected Map<String, IExpression> propNameToExpr = new HashMap<String, IExpression>();

	/**
	 * The ActivePivotVersion used to back this cube.
	 */
	protected IActivePivotVersion activePivot;

	/**
	 * The datastore version used by this cube.
	 */
	protected IDatastoreVersion datastore;

	/** Versions indexed from the most recent epoch to the oldest one */
	protected final SortedMap<IEpoch, IActivePivotVersion> history;

	/** The ordinal of the epoch hierarchy */
	protected final int epochHierchyOrdinal;

	/** Is this a cross-version cube? */
	protected final boolean crossVersion;

	/** The oldest available epoch */
	protected IEpoch oldestEpoch;

	/**
	 * The epoch manager of this cube.
	 */
	protected IMdxEpochManager epochManager;

	/**
	 * The notifier to which we register listeners which will be wrap (simulating listener for dimensions, hierarchy and levels).
	 */
	protected final IMdxCubeOperableNotifier cubeNotifier;

	/** The dimensions. */
	protected final IMdxDimension[] dimensions;

	/** The hierarchies. */
	protected final MdxHierarchy[] hierarchies;

	/**
	 * The underlying ActivePivot hierarchies, indexed like the hierarchies field.
	 */
	protected final IHierarchy[] apHierarchies;

	/** The member decoder */
	protected final IMdxPivotMemberDecoder decoder;

	/** The {@link IMdxNamedSet}s. */
	protected final MdxOlapElementIndex<IMdxNamedSet> namedSets;

	/** The {@link IAliasedSet}s. */
	protected final MdxOlapElementIndex<IAliasedSet> aliasedNamedSets;

	/** The index that references the {@link IMdxDimension}.. */
	protected final MdxOlapElementIndex<IMdxDimension> dimensionIndex;

	/** The hierarchy indexed by dimension. */
	protected final MdxOlapElementIndex<IMdxHierarchy>[] hierarchyPerDimensionIndex;

	/** The levels indexed by hierarchy. */
	protected final MdxOlapElementIndex<IMdxLevel>[] levelIndexes;

	/** The local calculated members indexed by hierarchy */
	protected final FormulaMemberStore[] formulas;

	/** The interned members. */
	protected final MdxFixedMemberStore[] internedMembers;

	/** Expressions per pivot measure name and per pivot cell property name */
	protected final Map<String, ExpressionIndex> pivotCellProperties = new HashMap<String, ExpressionIndex>();

	/** The context of this cube. Cannot be null. */
	protected final IMdxContext mdxContext;

	/** Handler for default cell properties */
	protected final IDefaultCellPropertiesHandler propHandler;

	/** The cube formatter, for captions */
	protected final ICubeFormatter cubeFormatter;

	private static final String ACTIVE_MEASURES_PREFIX = "_ACTIVE_MEASURE_";

	/** Active measures name counter used to generate unique name */
	protected long nameId = 0;

	/** List of active measures description */
	protected final Collection<IMeasureMemberDescription> activeMeasures = new LinkedList<IMeasureMemberDescription>();
	/** List of active measures members */
	protected final Map<String, IMdxFixedMember> activeMeasuresMembers = new HashMap<String, IMdxFixedMember>();

	/**
	 * Create a new MDX cube.
	 *
	 * @param pivot
	 *            The underlying ActivePivot.
	 */
	public MdxCube(IMultiVersionActivePivot pivot) {
		this(pivot, null);
	}

	/**
	 * Create a new MDX cube.
	 *
	 * The default branch cube is extracted according to their epoch. If the context requires a branch in particular it
	 * should be defined with {@link IBranch}.
	 *
	 * @param pivot
	 *            The underlying ActivePivot.
	 * @param heads
	 *            The heads available on this cube.
	 */
	public MdxCube(IMultiVersionActivePivot pivot, Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
		this(pivot, heads, false);
	}

	/**
	 * Create a new MDX cube.
	 *
	 * The default branch cube is extracted according to their epoch. If the context requires a branch in particular it
	 * should be defined with {@link IBranch}.
	 *
	 * @param pivot
	 *            The underlying ActivePivot.
	 * @param heads
	 *            The heads available on this cube.
	 * @param disableCrossVersion
	 *            Disables cross version capabilities on this cube.
	 */
	public MdxCube(final IMultiVersionActivePivot pivot,
			Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
			boolean disableCrossVersion) {
		super(pivot.getId());

		// Store context
		IMdxContext mdxC = (IMdxContext) pivot.getContext().get(IMdxContext.class);
		// mdxContext is never null. Without one in the pivot context, a fresh MdxContext is used.
		this.mdxContext = null != mdxC ? mdxC : new MdxContext();

		final boolean epochDim = pivot.getDescription().getEpochDimensionDescription().isEnabled()
				&& !MdxContextUtil.getDisableEpochDimension(mdxContext);

		// Cross-version needs the epoch dimension. Without it, only the master branch is kept.
		crossVersion = epochDim && !disableCrossVersion;
		if (crossVersion) {
			if (null == heads) {
				heads = pivot.getHeads();
			}
		} else {
			// Force only master branch
			IActivePivotVersion master = null;
			if (null == heads) {
				master = (IActivePivotVersion) pivot.getHead(IEpoch.MASTER_BRANCH_NAME);
			} else {
				IHeadInfo<? extends IActivePivotVersion> info = heads.get(IEpoch.MASTER_BRANCH_NAME);
				if (null != info) {
					master = info.getVersion();
				}
			}
			if (null == master) {
				StringBuilder b = new StringBuilder();
				b.append("The ")
					.append(IEpoch.MASTER_BRANCH_NAME)
					.append(" branch is not available");
				if (null != heads) {
					b.append(": ").append(heads.keySet());
				}
				throw new IllegalStateException(b.toString());
			}
			// From here heads holds master only, so the head choice and the epoch manager see that
			// branch alone.
			heads = Collections.singletonMap(IEpoch.MASTER_BRANCH_NAME, new HeadInfo<IActivePivotVersion>(master, null));
		}

		this.activePivot = MdxCubeUtil.getMostRecentHead(heads);

		// One extra slot when the epoch dimension is on. Its dimension and hierarchy always take
		// the last index.
		dimensions = new IMdxDimension[activePivot.getDimensions().size() + (epochDim ? 1 : 0)];
		hierarchies = new MdxHierarchy[activePivot.getHierarchies().size() + (epochDim ? 1 : 0)];
		apHierarchies = new IHierarchy[hierarchies.length];

		MdxContextHelper contextHelper = createContextHelper(mdxContext);

		cubeNotifier = createNotifier();

		// The reverse comparator keeps the most recent epoch first, so lastKey() is the oldest
		// epoch (see createEpochHierarchy) and forEachVersion walks from newest to oldest.
		history = new TreeMap<IEpoch, IActivePivotVersion>(ReverseEpochComparator.INSTANCE);
		if (epochDim) {
			if(MdxCubeUtil.isDistributed(this)) {
				throw new UnsupportedOperationException("Polymorphic cube with Epoch dimension");
			}

			// The epoch hierarchy and dimension sit after all pivot ones, at ordinal length - 1.
			epochHierchyOrdinal = hierarchies.length - 1;
			// This call also fills history and sets oldestEpoch. It must run before
			// setUpEpochManager, which receives history's epochs, and before the hierarchy loop,
			// whose cross-version ranges start at oldestEpoch.
			IHierarchy epochH = createEpochHierarchy(
					heads,
					pivot.getVersionHistory(),
					dimensions.length - 1,
					this.epochHierchyOrdinal,
					pivot.getDescription().getEpochDimensionDescription());
			this.apHierarchies[epochHierchyOrdinal] = epochH;

			final List<ILevelInfo> levelInfos = new ArrayList<ILevelInfo>(epochH.getLevels().size());
			for (ILevel level : epochH.getLevels()) {
				levelInfos.add(level.getLevelInfo());
			}
			final MdxDimension mdxEpochDim = new MdxDimension(this, epochH.getHierarchyInfo().getDimensionInfo());
			final MdxHierarchy h = createHierarchy(this,
					epochH.getHierarchyInfo(),
					levelInfos,
					null); // No default member
			h.setDimension(mdxEpochDim);
			mdxEpochDim.addHierarchy(h, true);
			this.hierarchies[this.epochHierchyOrdinal] = h;
			this.dimensions[mdxEpochDim.getOrdinal()] = mdxEpochDim;
		} else {
			// Without the epoch dimension, history holds just the head, which is then also the
			// oldest epoch.
			epochHierchyOrdinal = -1;
			history.put(activePivot.getEpoch(), activePivot);
			oldestEpoch = activePivot.getEpoch();
		}

		datastore = computeDatastoreVersion(activePivot);
		setUpEpochManager(history.keySet(), heads);

		// Now the epoch hierarchy has been created, create the other dimensions and hierarchies
		int apHierIdx = 0;
		int apDimIdx = 0;
		// Hierarchy slots are filled in dimension order, and apHierIdx also indexes
		// pivot.getHierarchies() for the cross-version range. Both sequences must therefore list
		// hierarchies in the same order. The epoch hierarchy keeps the last slot, which this loop
		// never reaches.
		for (IDimension<? extends IHierarchy> apDimension : activePivot.getDimensions()) {
			MdxDimension newDim = new MdxDimension(this, apDimension.getDimensionInfo());
			final int defaultHierOrdinal = apDimension.getDefaultHierarchy().getOrdinal();

			for (IHierarchy apHierarchy : apDimension.getHierarchies()) {

				List<ILevelInfo> levelInfos = new ArrayList<ILevelInfo>(apHierarchy.getLevels().size());
				for (ILevel level : apHierarchy.getLevels()) {
					levelInfos.add(level.getLevelInfo());
				}

				MdxHierarchy newHierarchy = createHierarchy(this,
						apHierarchy.getHierarchyInfo(),
						levelInfos,
						contextHelper.getDefaultMembers(MdxUtil.hierarchyUniqueName(apHierarchy)));

				// In cross-version mode each hierarchy covers the epochs from oldestEpoch up to
				// the head's epoch, so members that exist only in older kept versions can still be
				// resolved. It is then restricted by the head's context.
				if (crossVersion) {
					final IHierarchy range = ((IMultiVersionHierarchy) pivot.getHierarchies()
							.get(apHierIdx))
							.getRange(oldestEpoch.getId(), activePivot.getEpochId());
					apHierarchies[apHierIdx] = MdxCubeUtil.subcube(range, activePivot.getContext());
				} else {
					apHierarchies[apHierIdx] = apHierarchy;
				}

				newHierarchy.setDimension(newDim);
				this.hierarchies[apHierIdx] = newHierarchy;
				newDim.addHierarchy(newHierarchy, defaultHierOrdinal == apHierarchy.getOrdinal());
				apHierIdx++;
			}

			this.dimensions[apDimIdx] = newDim;
			apDimIdx++;
		}

		// The decoder keeps a reference to apHierarchies itself, not a copy, so clearing its
		// entries in close() also affects the decoder.
		this.decoder = new MdxPivotMemberDecoder(apHierarchies);
		internedMembers = new MdxFixedMemberStore[hierarchies.length];

		final boolean caseSensitive = MdxContextUtil.getCaseSensitive(this.mdxContext);
		dimensionIndex = new MdxOlapElementIndex<IMdxDimension>(caseSensitive);
		hierarchyPerDimensionIndex = new MdxOlapElementIndex[dimensions.length];
		levelIndexes = new MdxOlapElementIndex[hierarchies.length];
		// Level & member indexes
		for (int i = 0; i < hierarchies.length; i++) {
			internedMembers[i] = new MdxFixedMemberStore();

			MdxHierarchy h = hierarchies[i];
			// Add to the hierarchy
			MdxOlapElementIndex<IMdxLevel> lvlIdx = new MdxOlapElementIndex<IMdxLevel>(caseSensitive);
			for (int j = 0; j < h.getLevelCount(); j++) {
				lvlIdx.add(h.getLevel(j));
			}
			levelIndexes[h.getOrdinal()] = lvlIdx;

			// Add to the dimension
			final int dimOrdinal = h.getDimension().getOrdinal();
			MdxOlapElementIndex<IMdxHierarchy> hierIdx = hierarchyPerDimensionIndex[dimOrdinal];
			// The first hierarchy seen for a dimension also registers that dimension, so each
			// dimension is indexed once.
			if (null == hierIdx) {
				dimensionIndex.add(h.getDimension());

				hierIdx = new MdxOlapElementIndex<IMdxHierarchy>(caseSensitive);
				hierarchyPerDimensionIndex[dimOrdinal] = hierIdx;
			}

			hierIdx.add(h);
		}

		// Stores are created lazily by mapFormula. A null slot means the hierarchy has no
		// calculated members.
		formulas = new FormulaMemberStore[hierarchies.length];

		namedSets = new MdxOlapElementIndex<IMdxNamedSet>(caseSensitive);

		aliasedNamedSets = new MdxOlapElementIndex<IAliasedSet>(caseSensitive);


		propHandler = Registry.create(IDefaultCellPropertiesHandler.class);
		cubeFormatter = MdxContextUtil.createCubeFormatter(activePivot.getId(), this.mdxContext);

		// Handler via context helper
		contextHelper.addCellProperties(this, pivotCellProperties);
		contextHelper.registerFormulas(this);
		// Register formatters
		initFormatters(contextHelper);
	}

	/**
	 * Computes the datastore version for this cube.
	 *
	 * @param pivot
	 *            the live pivot to use.
	 * @return a datastore version linked to this cube.
	 */
	protected IDatastoreVersion computeDatastoreVersion(final IActivePivotVersion pivot) {
		final IQueryCache cache = (IQueryCache) pivot.getContext().get(IQueryCache.class);

		// The query cache's datastore version wins. Otherwise the version must be an
		// ActivePivotVersion for the cast.
		return cache != null ? cache.getDatastoreVersion() : ((ActivePivotVersion) pivot).retrieveMatchingDatastore();
	}

	/**
	 * Creates the epoch dimension of this cube.
	 *
	 * @param heads
	 *            The branches to explore
	 * @param versionHistory
	 *            The version history of the managed pivot
	 * @param dimOrdinal
	 *            The ordinal for dimension.
	 * @param hierOrdinal
	 *            The ordinal for hierarchy.
	 * @param desc
	 *            The description of the epoch dimension.
	 * @return A mvh hierarchy corresponding to the epoch hierarchy for this cube.
	 */
	protected IHierarchy createEpochHierarchy(final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
			IVersionHistory<? extends IActivePivotVersion> versionHistory,
			int dimOrdinal,
			int hierOrdinal,
			IEpochDimensionDescription desc) {
		final boolean visible = desc.isVisible();
		// Create a dummy dimInfo
		final DimensionInfo dInfo = new DimensionInfo("Epoch",
				null,
				dimOrdinal,
				AxisDimensionDescription.splitDimensionMeasureGroups(desc.getMeasureGroups()),
				visible,
				IDimension.DimensionType.REGULAR);

		// Create a dummy hierInfo
		final HierarchyInfo hInfo =
				new HierarchyInfo("Epoch", null, hierOrdinal, desc.getFolder(), visible, dInfo);
		// Create a dummy levelInfo

		// Comparator
		final String comparatorKey = desc.getLevelComparator();
		final IComparator<?> epochComp;
		// No configured key uses the default epoch ordering. An unknown key fails and lists the
		// registered comparator keys.
		if (null == comparatorKey) {
			epochComp = EpochComparator.INSTANCE;
		} else {
			final IFactoryValue<IComparator> factory = (IFactoryValue) Registry.getExtendedPlugin(IComparator.class)
					.valueOf(comparatorKey);
			if (null == factory) {
				throw new QuartetRuntimeException(
						"activepivot-core",
						"CONFIG_UNKNOWN_COMPARATOR",
						this.getClass().getName(),
						comparatorKey,
						Registry.getExtendedPlugin(IComparator.class).keys());
			}

			epochComp = factory.create();
		}

		// @formatter:off
		// Force master branch to be first level
		final CustomComparator<String> branchComparator = new CustomComparator<String>();
		// Master is always the first branch member, whatever the other branch names are.
		branchComparator.setFirstObjects(Arrays.asList(IEpoch.MASTER_BRANCH_NAME));

		final String firstLevel = "Branch";
		final String secondLevel = "Epoch";
		final List<ILevelInfo> levelInfos = Arrays
				.asList(new ILevelInfo[] {
						new LevelInfo(firstLevel,
								null,
								0,
								new Field(new ConstantValueProperty(firstLevel, "N/A"), Types.TYPE_OBJECT, "N/A"),
								branchComparator, // Comparator
								ILevelInfo.ClassificationType.NO_CLASSIFICATION,
								ILevelInfo.LevelType.REGULAR,
								null,
								hInfo),
						new LevelInfo(secondLevel,
								(Properties) null,
								1,
								(IField) new Field(new ConstantValueProperty(secondLevel, "N/A"), Types.TYPE_OBJECT, "N/A"),
								(IComparator) epochComp,
								ILevelInfo.ClassificationType.NO_CLASSIFICATION,
								ILevelInfo.LevelType.TIME,
								(Map) null,
								(IHierarchyInfo) hInfo)
				});

		return createEpochHierarchy(heads, versionHistory, hInfo, levelInfos);
		// @formatter:on
	}

	protected IHierarchy createEpochHierarchy(final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
			IVersionHistory<? extends IActivePivotVersion> versionHistory,
			final IHierarchyInfo hInfo,
			final List<? extends ILevelInfo> levelInfos) {
		final MultiVersionAxisHierarchy epochHier = new MultiVersionAxisHierarchy(hInfo, (List) levelInfos);
		final IAxisHierarchyCollector transaction = ((IAxisHierarchyTransaction) epochHier.getOrCreateTransaction())
				.getAddedDelta();

		// Keep the head version in branch history
		history.put(activePivot.getEpoch(), activePivot);

		// Collect versions to contribute
		if (crossVersion) {
			final TObjectLongMap<String> maxEpochs = new QObjectLongMap(-1L, heads.size());
			final IBranch branchCtx = (IBranch) activePivot.getContext().get(IBranch.class);
			final String branch = null == branchCtx ? null : branchCtx.getName();
			// With a branch selected in the context, only that branch's versions are collected. An
			// unknown branch fails and lists the existing ones.
			if (null == branch) {
				for (IHeadInfo<? extends IActivePivotVersion> info : heads.values()) {
					final IEpoch epoch = info.getVersion().getEpoch();
					history.put(epoch, info.getVersion());
					maxEpochs.put(epoch.getBranch(), epoch.getId());
				}
			} else {
				final IHeadInfo<? extends IActivePivotVersion> info = heads.get(branch);
				if (null == info) {
					throw new MdxRuntimeException("The branch '" + branch
							+ "' selected by the context value does not exist. The existing branches are "
							+ heads.keySet());
				}
				final IEpoch epoch = info.getVersion().getEpoch();
				history.put(epoch, info.getVersion());
				maxEpochs.put(branch, epoch.getId());
			}

			// The selected branch must be the one of the head this cube was built on.
			assert null == branch || branch.equals(this.activePivot.getEpoch().getBranch()) : branch + " " + this.activePivot;
			versionHistory.forEachVersion(new IVersionProcedure<IActivePivotVersion>() {

				@Override
				public boolean execute(IActivePivotVersion v) {
					// Only versions strictly older than the branch's kept head are added. The head
					// itself was already put in history above.
					if (v.getEpochId() < maxEpochs.get(v.getEpoch().getBranch())) {
						history.put(v.getEpoch(), v);
					}
					return true;
				}
			});
		}

		try {
			// Each kept version becomes a (branch, epoch) member, contributed newest first.
			for (IEpoch epoch : history.keySet()) {
				transaction.contributeMember(new Object[] { epoch.getBranch(), epoch }, 1);
			}
		} catch (ContributionException e) {
			throw new QuartetRuntimeException(e);
		}

		// An epoch id of 0 is replaced by Epoch(1) for the commit. Any other head commits at its
		// own epoch.
		if (activePivot.getEpochId() != 0) {
			epochHier.commit(activePivot.getEpoch());
		} else {
			epochHier.commit(new Epoch(1));
		}

		// The reverse ordering makes lastKey() the oldest kept version, whether one branch or
		// several were collected.
		oldestEpoch = history.lastKey();

		return MdxCubeUtil.subcube((IHierarchy) epochHier.getMostRecentVersion(), activePivot.getContext());
	}

	/**
	 * Creates the {@link IMdxEpochManager} of this cube.
	 */
	protected void setUpEpochManager(Set<IEpoch> epochs, Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
		epochManager = new MdxEpochManager(
				this,
				epochs,
				MdxEpochManager.parentBranchMapping(heads.values()));
	}

	/**
	 * Checks whether a hierarchy has a leaf member.
	 *
	 * @param h
	 *            The hierarchy to check.
	 * @param lvlOrdinal
	 *            The level.
	 * @return <code>true</code> if a leaf member exists.
	 */
	@Override
	public boolean hasLeafMember(final IMdxHierarchy h, int lvlOrdinal) {
		// The measure hierarchy is treated as always having a leaf. The call below would fail for
		// it, since ordinal 0 is not an axis hierarchy.
		if (MdxUtil.isMeasureHierarchy(h)) {
			return true;
		}

		return getAxisHierarchy(h.getOrdinal()).hasMdxLeafMember(lvlOrdinal);
	}

	/**
	 * Creates a new {@link MdxHierarchy} for a given cube.
	 *
	 * @param cube
	 *            the cube for which we create the hierarchy
	 * @param hierarchyInfo
	 *            The hierarchy description
	 * @param levelInfos
	 *            The levels description
	 * @param defaultMembers
	 *            the default members of the hierarchy. Can be <code>null</code>
	 * @return a created hierarchy.
	 */
	protected MdxHierarchy createHierarchy(final MdxCube cube,
			final IHierarchyInfo hierarchyInfo,
			final List<ILevelInfo> levelInfos,
			final List<List<IIdentifier>> defaultMembers) {
		return new MdxHierarchy(cube, hierarchyInfo, levelInfos, defaultMembers);
	}

	@Override
	public IActivePivotVersion getVersion() {
		return activePivot;
	}

	@Override
	public void close() {
		// The epoch is read before activePivot is cleared. After close, methods reading
		// activePivot or apHierarchies (equals, hashCode, isEmpty, the decoder) must not be
		// called.
		final IEpoch releasedEpoch = this.activePivot.getEpoch();

		activePivot = null;
		for (int i = 0; i < apHierarchies.length; ++i) {
			apHierarchies[i] = null;
			hierarchies[i].defaultMember = null;
		}
		history.clear();

		cubeNotifier.notifyVersionRelease(releasedEpoch);
	}

	@Override
	public int getEpochHierarchyOrdinal() {
		return epochHierchyOrdinal;
	}

	public IEpoch getOldestEpoch() {
		return oldestEpoch;
	}

	@Override
	public IActivePivotVersion getVersion(IEpoch epoch) {
		return history.get(epoch);
	}

	public void forEachVersion(IVersionProcedure<? super IActivePivotVersion> procedure) {
		// Stops as soon as the procedure returns false, and checks for interruption between
		// versions.
		for (IActivePivotVersion v : history.values()) {
			if (!procedure.execute(v)) {
				break;
			}
			InterruptionUtil.checkInterruption(2);
		}
	}

	@Override
	public IMdxEpochManager getEpochManager() {
		if (null == epochManager) {
			throw new IllegalStateException(); // cannot happen
		}
		return epochManager;
	}

	@Override
	public IMdxCubeNotifier getCubeNotifier() {
		return cubeNotifier;
	}

	@Override
	public IMdxPivotMemberDecoder getDecoder(IEpoch epoch) {
		final IHierarchy[] hierarchies;
		if (epoch.getId() == activePivot.getEpochId()) {
			// For the head epoch the cube's own hierarchies are used, as a copy, including the
			// cross-version ranges.
			hierarchies = Arrays.copyOf(apHierarchies, apHierarchies.length);
		} else {
			hierarchies = new IHierarchy[apHierarchies.length];
			IActivePivotVersion v = this.history.get(epoch);
			if (null == v) {
				// Only epochs kept in history can be decoded.
				throw new IllegalArgumentException("Unknown epoch: " + epoch.toString());
			}
			// Hierarchies of another version are placed by ordinal. That version has no epoch
			// hierarchy, so that slot is filled from the cube below.
			for (IHierarchy h : v.getHierarchies()) {
				hierarchies[h.getOrdinal()] = h;
			}

			// Always switch epoch hierarchy
			if (epochHierchyOrdinal > -1) {
				hierarchies[epochHierchyOrdinal] = apHierarchies[epochHierchyOrdinal];
			}
		}
		return new MdxPivotMemberDecoder(hierarchies);
	}

	/**
	 * Creates the cube notifier of the current cube
	 *
	 * @return the created notifier
	 */
	protected IMdxCubeOperableNotifier createNotifier() {
		return new MdxCubeNotifier();
	}

	/**
	 * Creates a context helper, i.e an object to build necessary information from the context during cube creation.
	 * 
	 * @param mdxContext
	 *            the context of the cube
	 * @return context helper to be used in cube
	 */
	protected MdxContextHelper createContextHelper(IMdxContext mdxContext) {
		return new MdxContextHelper(mdxContext);
	}

	/**
	 * Initializes the formatters for the cube from the helper.
	 * 
	 * @param helper
	 *            used to retrieves formatters
	 */
	protected void initFormatters(MdxContextHelper helper) {
		// Register formatters
		List<IPair<IMdxLevel, IFormatter>> formatters = helper.getFormatters(this);
		if (formatters != null) {
			for (IPair<IMdxLevel, IFormatter> formatter : formatters) {
				unwrap(formatter.getLeft()).setCaptionFormatter(formatter.getRight());
			}
		}
	}

	public Collection<String> getNamedSetIds() {
		return namedSets.getUniqueIds();
	}

	@Override
	public IMdxContext getMdxContext() {
		return mdxContext;
	}

	/**
	 * Returns the {@link MdxHierarchy} corresponding to the specified {@link IMdxHierarchy}.
	 *
	 * @param hierarchy
	 *            hierarchy to unwrap
	 *
	 * @return unwrapped hierarchy
	 */
	protected MdxHierarchy unwrap(final IMdxHierarchy hierarchy) {
		return hierarchies[hierarchy.getOrdinal()];
	}

	/**
	 * Returns the {@link MdxLevel} corresponding to the specified {@link IMdxLevel}.
	 *
	 * @param level
	 *            level to unwrap
	 *
	 * @return unwrapped level
	 */
	protected MdxLevel unwrap(final IMdxLevel level) {
		return unwrap(level.getHierarchy()).getLevel(level.getOrdinal());
	}

	@Override
	public int getHierarchyCount() {
		return hierarchies.length;
	}

	@Override
	public IMdxHierarchy getHierarchy(int index) {
		return hierarchies[index];
	}

	@Override
	public int getDimensionCount() {
		return dimensions.length;
	}

	@Override
	public IMdxDimension getDimension(int index) {
		return dimensions[index];
	}

	@Override
	public boolean isEmpty() {
		return activePivot.isEmpty();
	}

	@Override
	public void registerFormulas(List<IFormulaSpecification> formulaSpecifications) {
		if (formulaSpecifications == null || formulaSpecifications.size() == 0) {
			return;
		}
		List<IFormulaSpecification> unregisteredFormulas = new ArrayList<IFormulaSpecification>();
		int registeredFormulasCount = 0;
		for (IFormulaSpecification formulaSpecification : formulaSpecifications) {
			if (!registerFormula(formulaSpecification, false)) {
				unregisteredFormulas.add(formulaSpecification); // formula could not be registered (parent missing) : we
																															// store as unregistered
			} else {
				registeredFormulasCount++;  // formula was registered : we increments the counter of registered formula
			}
		}
		// Each round must register at least one formula, or nothing more can resolve. In that case
		// the first formula is registered again with throwOnUnfound=true, which throws its own
		// error. Example: [A] defined under [B], listed before [B]. Round 1 registers [B] and
		// defers [A], and round 2 registers [A]. The list shrinks every round, so the recursion
		// ends.
		if (registeredFormulasCount == 0) {
			// throws the exception of the first formulaSpecification if no formula was registered yet
			IFormulaSpecification spec = formulaSpecifications.get(0);
			registerFormula(spec, true);
			throw new IllegalStateException("An unexpected error occured."); // formula registration has failed but not
																																				// by throwing the expected exception
		} else {
			registerFormulas(unregisteredFormulas);
		}
	}

	/**
	 * Register a formula, or a calculated member. If the calculated member is in a parent unregistered it will be stored
	 * for later attempt.
	 *
	 * @param formulaSpecification
	 *            The expression that this calculated member represents.
	 * @param throwOnUnfound
	 *            If true, will throw if the calculated member is to be registered but the parent is not found
	 * @return true if registration was successful
	 * @throws IllegalStateException
	 *             Thrown if the parent cannot be resolved and throwOnUnfound is true
	 * @throws IllegalArgumentException
	 *             Thrown if the identifier is malformed or its dimension/hierarchy cannot be resolved
	 */
	protected boolean registerFormula(IFormulaSpecification formulaSpecification, boolean throwOnUnfound)
			throws IllegalStateException, IllegalArgumentException {
		// Every runtime failure below, including the IllegalArgumentException and
		// IllegalStateException thrown here, leaves this method wrapped in an MdxRuntimeException
		// naming the formula.
		try {
			if (formulaSpecification.getDefinedType() == IFormulaSpecification.DefinedType.Set) { // Defined a named set
				// Named sets are referenced by one identifier part only.
				if (formulaSpecification.getIdentifier().getParts().size() != 1) { // Named sets support only one part
					throw new IllegalArgumentException(MessageUtil.formMessage("activepivot-mdx", "ERR_MALFORMED_NAMEDSET_ID",
					formulaSpecification.getIdentifier()));
				}
				namedSets.add(new MdxNamedSet(formulaSpecification));
				return true;
			}

			final boolean aggressiveEvaluation = MdxContextUtil.getAggressiveFormulaEvaluation(mdxContext);

			final ICompoundIdentifier cId = formulaSpecification.getIdentifier();
			final int sizeCID = cId.getParts().size();
			if (sizeCID == 0) {
				throw new IllegalArgumentException(
						MessageUtil.formMessage("activepivot-mdx", "ERR_MALFORMED_CALCMEMBER_ID", cId));
			}

			if (sizeCID == 1) {
				// just the name of the formula simplifies the job
				mapFormula(new MdxFormulaMember(lookupHierarchy("Measures"), formulaSpecification,
						aggressiveEvaluation), true);
				return true;
			}

			final IMdxDimension mdxDimension = lookupDimension(cId.getFirst().getValue());
			if (mdxDimension == null) {
				throw new IllegalArgumentException(MessageUtil
						.formMessage("activepivot-mdx", "ERR_RESOLVE_CALCMEMBER_UNKNOWN_DIM", cId, cId.getFirst().getValue()));
			} else if (sizeCID == 2) {
				// Two parts name a measure, or a member of a dimension that has exactly one
				// hierarchy.
				if (!MdxUtil.isMeasureDimension(mdxDimension) && mdxDimension.getHierarchyCount() != 1) {
					throw new IllegalArgumentException(
							"Should be at least of the form [dimension].[hierarchy].[member_name] " + cId);
				}
				mapFormula(
						new MdxFormulaMember(mdxDimension.getHierarchy(0), formulaSpecification,
								aggressiveEvaluation),
						true);
				return true;
			}

			IMdxHierarchy mdxHierarchy = lookupHierarchy(mdxDimension, cId.getParts().get(1).getValue());

			// An unknown second part is accepted only for a dimension with a single hierarchy,
			// which is then used.
			if (mdxHierarchy == null) { // Since the hierarchy was not found, we try to use a dimension with only one
				// hierarchy... Like Continents, Scenario, ...
				if (mdxDimension.getHierarchyCount() != 1) {
					throw new IllegalArgumentException(MessageUtil.formMessage("activepivot-mdx",
							"ERR_RESOLVE_CALCMEMBER_UNKNOWN_HIER", cId, cId.getParts().get(1).getValue()));
				}
				mdxHierarchy = mdxDimension.getHierarchy(0);
			}

			if (sizeCID == 3) {
				// This formula is defined as direct children of the hierarchy
				mapFormula(new MdxFormulaMember(mdxHierarchy, formulaSpecification, aggressiveEvaluation), true);
				return true;
			} else {
				// get the parent
				final IMdxOlapElement previous = OlapElementLookup.get(mdxDimension,
						cId.getParts().subList(0, sizeCID - 1), 1);
				// A level as parent means the formula is defined for all members of that level.
				// Level 0 is the top of the hierarchy.
				if (previous instanceof IMdxLevel) {
					final IMdxLevel mdxLevel = (IMdxLevel) previous;
					final int ordinal = mdxLevel.getOrdinal();
					// it means that the calculated members is for all members of the hierarchy (level = All members)
					if (ordinal == 0) {
						mapFormula(new MdxFormulaMember(mdxHierarchy, formulaSpecification, aggressiveEvaluation), true);
						return true;
					} else {
						// We first register an unknown parent for this calculatedMember
						IMdxFixedMember parent = mapFormula(new MdxFormulaMember(mdxHierarchy, ORPHAN_PARENT_NAME),
								false);
						// A calculated member defined on a level gets one Orphan placeholder per
						// level above it, and is registered beneath the deepest one. Level ordinal
						// 3 gives Orphan, Orphan.Orphan and Orphan.Orphan.Orphan, with the formula
						// at depth 4. Placeholders are registered with failIfPresent=false, so
						// formulas on the same level share them.
						for (int i = 1; i < ordinal; ++i) {
							// One more orphan parent per level down to the level of the calculated member
							parent = mapFormula(new MdxFormulaMember(parent, ORPHAN_PARENT_NAME), false);
						}
						mapFormula(new MdxFormulaMember(parent, formulaSpecification, aggressiveEvaluation), true);
						return true;
					}
				} else if (previous instanceof IMdxFixedMember) {
					mapFormula(new MdxFormulaMember((IMdxFixedMember) previous, formulaSpecification,
							aggressiveEvaluation), true);
					return true;
				} else if (throwOnUnfound) {
					// previous was not found and we cannot defer the resolution : we throw an exception
					throw new IllegalStateException(MessageUtil.formMessage("activepivot-mdx",
							"CONFIG_CALCULATED_MEMBER_CREATION", cId, cId.getParts().subList(0, sizeCID - 1)));
				} else {
					// The parent is not registered yet: the formula will be registered later.
					return false;
				}
			}
		} catch (RuntimeException e) {
			// Wrap the error with the formula that caused it
			throw new MdxRuntimeException(
					MessageUtil.formMessage("activepivot-mdx", "ERR_CANNOT_RESOLVE_ELT", formulaSpecification),
					e);
		}
	}

	@Override
	public IMdxNamedSet lookupNamedSet(String setName) {
		return namedSets.find(setName);
	}

	@Override
	public IMdxDimension lookupDimension(String name) {
		IMdxDimension dim = dimensionIndex.find(name);
		// "Measures" in any case falls back to dimension 0, even when indexes are case sensitive.
		if (dim == null && name.equalsIgnoreCase("Measures")) {
			return dimensions[0];
		}
		return dim;
	}

	@Override
	public IMdxHierarchy lookupHierarchy(String name) {
		if (name.equalsIgnoreCase("Measures")) {
			return hierarchies[0];
		} else {
			// The first hierarchy with that name wins, searching dimensions in ordinal order.
			for (MdxOlapElementIndex<IMdxHierarchy> hier : hierarchyPerDimensionIndex) {
				final IMdxHierarchy hierarchy = hier.find(name);
				if (hierarchy != null) {
					return hierarchy;
				}
			}
		}
		return null;
	}

	@Override
	public IMdxHierarchy lookupHierarchy(IMdxDimension dimension, String name) {
		if (dimension.getOrdinal() == 0 && name.equalsIgnoreCase("Measures")) {
			return hierarchies[0];
		} else {
			return hierarchyPerDimensionIndex[dimension.getOrdinal()].find(name);
		}
	}

	@Override
	public IMdxLevel lookupLevel(IMdxHierarchy hierarchy, String name) {
		return levelIndexes[hierarchy.getOrdinal()].find(name);
	}

	@Override
	public IMdxFixedMember lookupMember(IMdxHierarchy hierarchy, String[] path) {
		// Boolean.valueOf accepts only "true" in any case, so any other value keeps lookups
		// strict.
		final Object value = mdxContext.get(NO_FAIL_WHEN_MEMBER_AMBIGUITY);
		final boolean takeFirst;
		if (value == null) {
			takeFirst = NO_FAIL_WHEN_MEMBER_AMBIGUITY_DEFAULT;
		} else {
			takeFirst = Boolean.valueOf(value.toString());
		}
		// By default should we throw when there is ambiguity
		return lookupMember(hierarchy, path, !takeFirst);
	}

	@Override
	public IMdxFixedMember lookupMember(IMdxHierarchy hierarchy, String[] path, boolean oneMatch) {
		List<IMdxFixedMember> calculatedMembers = null;
		if (null != formulas[hierarchy.getOrdinal()]) {
			calculatedMembers = formulas[hierarchy.getOrdinal()].findCalculated(path);
		}

		List<IMdxPivotMember> pivotMembers = null;
		final IHierarchy apHierarchy = apHierarchies[hierarchy.getOrdinal()];
		if (!MdxContextUtil.getCaseSensitive(mdxContext)) {
			List<IMember> layer = null;
			// Filter level by level
			for (String pathElt : path) {
				// Case-insensitive lookup is done level by level. A null path element is a
				// wildcard, and an empty layer ends the search with no match.
				if (layer == null) {
					if (pathElt == null) {
						// Wildcard: all the members of the first level
						layer = apHierarchy.retrieveMembers(0);
					} else {
						layer = filterIgnoreCase(null, retrieveMembers(hierarchy, 0), pathElt);
					}
				} else {
					List<IMember> newLayer = null;
					for (IMember lM : layer) {
						// Matches under every member of the previous layer are pooled, so a name
						// repeated under several parents produces several candidates.
						newLayer = filterIgnoreCase(newLayer, children((IAxisMember) lM, true), pathElt);
					}
					layer = newLayer;
				}
				if (layer == null) {
					break;
				}
			}

			if (layer != null) {
				pivotMembers = mapPivotMembers(hierarchy, layer);
			}
		} else {
			final List<? extends IMember> members = apHierarchy.retrieveMembers(path); //Path to access a member, this one starts from the very top level
			if (null != members) {
				pivotMembers = mapPivotMembers(hierarchy, members);
			}
		}

		int totalRes = (calculatedMembers == null ? 0 : calculatedMembers.size())
				+ (pivotMembers == null ? 0 : pivotMembers.size());

		// Pivot members are listed before calculated ones, so when ambiguity is tolerated the
		// first pivot match wins.
		if (totalRes > 1) {
			List<IMdxFixedMember> allRes = new ArrayList<IMdxFixedMember>(totalRes);
			if (null != pivotMembers) {
				allRes.addAll(pivotMembers);
			}
			if (null != calculatedMembers) {
				allRes.addAll(calculatedMembers);
			}

			if (!oneMatch) {
				return allRes.get(0);
			}

			throw new IllegalStateException(
					MessageUtil.formMessage("activepivot-mdx",
							"EXC_MULT_MEMBERS",
							Arrays.toString(path),
							null == pivotMembers ? "" : pivotMembers,
							null == calculatedMembers ? "" : calculatedMembers,
							hierarchy));
		} else if (totalRes == 1) {
			if (calculatedMembers != null && !calculatedMembers.isEmpty()) {
				return calculatedMembers.get(0);
			} else {
				return pivotMembers.get(0);
			}
		} else {
			return null;
		}
	}

	@Override
	public IMdxFixedMember lookupAbsoluteSibling(final IMdxFixedMember member, final int index) {
		if (member.isCalculated()) {
			return null;
		}

		final IMdxPivotMember pivotMember = (IMdxPivotMember) member;
		final List<? extends IMember> apSiblings = getSiblings(pivotMember, true);
		final int size = apSiblings.size();
		// Valid indexes are -size to size-1. Negative ones count from the end through a reverse
		// iterator: with 5 siblings, -1 is the last and -2 maps to position 1, the fourth sibling.
		if (index >= size || index < -size) {
			return null;
		} else {
			Iterator<? extends IMember> it;
			int position = index;
			if (position < 0) {
				position = -1 - position;
				it = QfsLists.reverseIterator(apSiblings);
			} else {
				it = apSiblings.iterator();
			}
			IMember sibling = null;
			for (int i = 0; i <= position; ++i) {
				if (!it.hasNext()) {
					sibling = null;
					break;
				}
				sibling = it.next();
			}
			if (null == sibling) {
				return null;
			} else {
				// The sibling is attached to member's MDX parent, so its path stays consistent
				// with member. Root siblings hang directly off the hierarchy.
				if (pivotMember.getParent() != null) {
					return mapPivotMember(pivotMember.getParent(), sibling);
				} else {
					return mapPivotMember(member.getHierarchy(), sibling);
				}
			}
		}
	}

	/**
	 * Returns the siblings of <code>member</code>.
	 */
	public List<? extends IMember> getSiblings(final IMdxPivotMember member, boolean excludeDataMembers) {
		// Measures are all top-level members, so their siblings are the whole level 0.
		if (Members.isMeasure(member)) {
			return retrieveMembers(member.getHierarchy(), 0);
		}

		return getSiblings((IAxisMember) member.getActivePivotMember(), excludeDataMembers);
	}

	protected List<? extends IAxisMember> getSiblings(final IAxisMember member, boolean excludeDataMembers) {
		if (member.getParent() == null) {
			// Root members
			final int ordinal = member.getHierarchyInfo().getOrdinal();

			return new ArrayList<IAxisMember>((List<? extends IAxisMember>) retrieveMembers(getHierarchy(ordinal), 0));
		} else {
			final List<IAxisMember> result = new ArrayList<IAxisMember>();
			final Iterator<? extends IAxisMember> it = childrenIterator(member.getParent(), excludeDataMembers);
			while (it.hasNext()) {
				result.add(it.next());
			}
			return result;
		}
	}

	@Override
	public IMdxFixedMember lead(final IMdxFixedMember member, int distance) {
		if (distance == 0) {
			return member;
		} else if (member.isCalculated()) {
			return null;
		}

		final IMdxPivotMember pivotMember = (IMdxPivotMember) member;
		final IMember actualPivotMember = pivotMember.getActivePivotMember();

		boolean foundMember = false;
		IMember result = null;
		final List<? extends IMember> siblings = getSiblings(pivotMember, false);

		if (siblings.isEmpty()) {
			return null;
		}
		// Negative distance: trail keeps the last absDist non-data siblings seen before member,
		// and its head is the answer when full. Otherwise distance is reduced by the siblings
		// found. For -3 with 2 earlier siblings, -1 is left to cover among earlier cousins.
		if (distance < 0) {
			final int absDist = -distance;
			final LinkedList<IMember> trail = new LinkedList<IMember>();
			// We need to ignore the "_DATAMEMBER_"
			for (final IMember m : siblings) {
				if (!m.equals(actualPivotMember)) {
					if (!isDataMember(m.getName())) {
						if (trail.size() >= absDist) {
							trail.pollFirst();
						}
						trail.addLast(m);
					}
				} else {
					foundMember = true;
					if (trail.size() == absDist) {
						result = trail.get(0);
					}
					break;
				}
			}
			distance += trail.size();
		} else { // distance > 0
			{
				int from = -1;
				for (final IMember m : siblings) {
					if (from < 0) {
						if (m.equals(actualPivotMember)) {
							foundMember = true;
							from = 0;
						}
					} else if (!isDataMember(m.getName())) {
						++from;
						if (from == distance) {
							result = m;
							break;
						}
					}
				}
				assert from > -1 : from + " " + member.toString();
				// The remainder is what must still be covered beyond the last sibling. For
				// distance 4 with 2 siblings after member, 2 remain.
				distance -= from;
			}
		}

		if (!foundMember) {
			return null;
		}
		if (null != result) {
			return mapPivotMember(pivotMember.getHierarchy(), result);
		}

		// Level 0 members have no parent whose neighbours could supply cousins, so a lead or lag
		// that overflows the siblings yields null.
		if (member.getLevel().getOrdinal() == 0) {
			return null;
		}

		assert 0 != distance;
		assert !Members.isMeasure(member) : member.toString();

		// Find in another branch
		final AAxisMemberIteration iteration;
		final LeadLagAxisMemberProcedure proc;
		// The iteration visits the parent's neighbours at the parent's depth, excluding the parent
		// itself. The procedure then consumes their children until the remaining distance reaches
		// 0.
		if (distance > 0) {
			iteration = new ExclusiveLeadIteration(this);
			proc = new LeadLagAxisMemberProcedure(this, true, distance);
		} else {
			iteration = new ExclusiveLagIteration(this);
			proc = new LeadLagAxisMemberProcedure(this, false, -distance);
		}

		final IMdxPivotMember parent = pivotMember.getParent();
		final IAxisMember actualPivotParent = (IAxisMember) parent.getActivePivotMember();

		iteration.execute(actualPivotParent, proc);
		result = proc.getResult();
		if (result == null) {
			return null;
		}
		return mapPivotMember(pivotMember.getHierarchy(), result);
	}

	@Override
	public List<? extends IMdxFixedMember> pastPeriods(final IMdxFixedMember member, final int time, final String unit) {
		if (member.getHierarchy().getOrdinal() != getEpochHierarchyOrdinal()) {
			throw new IllegalArgumentException(
					"Only available for Epoch dimension. Got " + member);
		}

		if (member.isCalculated()) {
			throw new IllegalArgumentException("Not applicable for calculated epoch. Got " + member);
		}

		if (time < 0) {
			throw new IllegalArgumentException("Negative time provided: " + time);
		}

		final boolean isBranch = MdxCubeUtil.isBranchMember(member);

		final String branch;
		final IEpoch memberEpoch;
		if (isBranch) {
			branch = MdxCubeUtil.getBranch(member);
			memberEpoch = epochManager.getLatestGranted(branch);
		} else {
			memberEpoch = (IEpoch) member.getDiscriminator();
			branch = memberEpoch.getBranch();
		}
		
		final NavigableSet<IEpoch> epochs = epochManager.getEpochs(branch);
		try {
			// time 0, or a member on the first epoch of its branch, yields only that epoch. A
			// branch member is then replaced by the member of its latest granted epoch.
			if (time == 0 || epochs.first().equals(memberEpoch)) {
				// Only this member
				if (isBranch) {
					return Collections.singletonList(MdxCubeUtil.getMember(this, memberEpoch));
				} else {
					return Collections.singletonList(member);
				}
			} else {
				final Date memberEndDate;
				final Iterator<IEpoch> epochIt;
				// The member's period ends at the next epoch's timestamp, or now for the branch's
				// latest epoch. Past periods are measured back from that end date.
				final boolean latestEpoch = epochs.last().equals(memberEpoch);
				if (latestEpoch) {
					// Latest epoch: valid until now
					memberEndDate = new Date();
					epochIt = epochs.descendingIterator();
				} else {
					// Valid until the next epoch
					final IEpoch nextEpoch = epochs.higher(memberEpoch);
					memberEndDate = new Date(nextEpoch.getTimestamp());
					epochIt = epochs.headSet(memberEpoch, true).descendingIterator();
				}
				assert epochIt.hasNext() : String.format("No epochs existing before %s: latest=%s", member, latestEpoch);

				final LinkedList<IEpoch> pastEpochs = new LinkedList<IEpoch>();
				// Epochs are walked backwards from the member's epoch. The first epoch at least
				// time units before the end date is still included. push() prepends, so the result
				// is ordered oldest first.
				while (epochIt.hasNext()) {
					final IEpoch epoch = epochIt.next();
					pastEpochs.push(epoch);
					// date diff ok since epochs are older
					final long dateDiff = ConversionFunctions.DateHelper.diff(unit, epoch, memberEndDate);
					if (dateDiff >= time) {
						break;
					}
				}

				assert !pastEpochs.isEmpty() : String.format("It must contains %s: latest=%s", member, latestEpoch);
				final List<IMdxFixedMember> result = new ArrayList<IMdxFixedMember>(pastEpochs.size());
				for (IEpoch epoch : pastEpochs) {
					final IMdxFixedMember epochMember = MdxCubeUtil.getMember(this, epoch);
					if (null != epochMember) {
						result.add(epochMember);
					}
				}
				return result;
			}
		} catch (MdxException me) {
			throw new MdxRuntimeException("Failed to compute past member of " + member, me);
		}
	}

	@Override
	public List<? extends IMdxMember> getMembersRange(final int count, IMdxMember member) {
		if (member.isCalculated()) {
			return null;
		}
		if (Members.isMeasure(member)) {
			return null;
		}
		// A negative count selects the lead iteration. The member itself is the first of the at
		// most |count| members collected, and a count of 0 yields an empty list.
		final boolean lead = count < 0;
		final int totalCount = lead ? -count : count;
		final IAxisMember pivotMember = (IAxisMember) ((IMdxPivotMember) member).getActivePivotMember();
		final ITreeProcedure<IAxisMember, List<IAxisMember>> proc = new ITreeProcedure<IAxisMember, List<IAxisMember>>() {
			int currentCnt = 0;
			final ArrayList<IAxisMember> result = new ArrayList<IAxisMember>();

			@Override
			public boolean execute(IAxisMember element) {
				if (currentCnt < totalCount) {
					this.currentCnt++;
					this.result.add(element);
					return true;
				}
				return false;
			}

			@Override
			public List<IAxisMember> getResult() {
				return this.result;
			}

			@Override
			public List<IAxisMember> getEmptyResult() {
				return Collections.emptyList();
			}
		};

		final List<IAxisMember> res = applyProcedureOnDescendants(null, pivotMember, lead, proc);

		return mapPivotMembers(member.getHierarchy(), res);
	}

	@Override
	public IMdxFixedMember lookupDescendant(final IMdxFixedMember ancestor, final int depth, final int index) {
		if (ancestor.isCalculated()) {
			return null;
		} else if (depth < 0) {
			return null;
		} else if (depth == 0) {
			return ancestor;
		}

		// Extract the distance to move (should be positive) from the index
		// First extract the absolute value of the distance
		int distance;
		boolean lead = true;
		// Index 0 means the first descendant, so lead distances are index+1. Negative indexes
		// count from the end: -1 is the last descendant and -2 the one before it.
		if (index < 0) {
			distance = -index;
			lead = false;
		} else {
			distance = index + 1;
		}

		final IAxisMember actualAncestorPivotMember = (IAxisMember) ((IMdxPivotMember) ancestor)
				.getActivePivotMember();

		final LeadLagAxisMemberProcedure proc = new LeadLagAxisMemberProcedure(this, lead, distance);
		final IAxisMember result = applyProcedureOnDescendantsAtDepth(actualAncestorPivotMember, depth - 1, lead, proc);

		if (result == null) {
			return null;
		}
		final IMdxFixedMember mdxResult = mapPivotMember(ancestor.getHierarchy(), result);
		assert Members.safeIsDescendant(ancestor, mdxResult);
		return mdxResult;
	}

	@Override
	public int getDescendantIndex(final IMdxFixedMember member, IMdxLevel level) {
		// Ensure the level belongs to the same hierarchy
		if (member.getHierarchy().getOrdinal() != level.getHierarchy().getOrdinal()) {
			return -1;
		} else if (member.isCalculated() || Members.isDataMember(member)) {
			return -1;
		}

		// depth is the number of levels between the target level and member. A target level below
		// member yields -1.
		final int depth = member.getLevel().getOrdinal() - level.getOrdinal();
		if (depth < 0) {
			return -1;
		} else if (depth == 0) {
			return 0;
		}

		IMdxFixedMember ancestor = member;
		while (ancestor.getLevel().getOrdinal() > level.getOrdinal()) {
			ancestor = ancestor.getParent();
		}

		final IAxisMember actualAncestorPivotMember = (IAxisMember) ((IMdxPivotMember) ancestor).getActivePivotMember();

		final IAxisMember actualPivotMember = (IAxisMember) ((IMdxPivotMember) member).getActivePivotMember();
		final IAxisMember actualParent = actualPivotMember.getParent();

		final AtomicBoolean found = new AtomicBoolean(false);

		// Counts the descendants at member's level that precede member under the ancestor. Parents
		// are visited in order and their non-data children are added up until member's own parent
		// is reached. Example: first parent with 3 children, member second child of the next
		// parent gives index 4.
		final ITreeProcedure<IAxisMember, Integer> proc = new ITreeProcedure<IAxisMember, Integer>() {

			private int index = 0;

			@Override
			public boolean execute(IAxisMember element) {
				Iterator<? extends IAxisMember> it = childrenIterator(element, true);
				if (element.equals(actualParent)) {
					// Start the loop
					while (it.hasNext()) {
						if (actualPivotMember.equals(it.next())) {
							found.set(true);
							return false;
						} else {
							++this.index;
						}
					}

					// Member not found
					this.index = -1;
					return false;
				} else {
					// Value before
					while (it.hasNext()) {
						it.next();
						++this.index;
					}
					return true;
				}
			}

			@Override
			public Integer getResult() {
				return this.index;
			}

			@Override
			public Integer getEmptyResult() {
				return -1;
			}
		};

		final int index = applyProcedureOnDescendantsAtDepth(actualAncestorPivotMember, depth - 1, true, proc);

		return found.get() ? index : -1;
	}

	protected <R> R applyProcedureOnDescendantsAtDepth(final IAxisMember ancestor,
			final int depth,
			final boolean lead,
			final ITreeProcedure<IAxisMember, R> proc) {
		IAxisMember firstParent = ancestor;
		for (int i = 0; i < depth; ++i) {
			Iterator<? extends IAxisMember> childrenIt = childrenIterator(firstParent, true);
			if (!childrenIt.hasNext()) {
				return proc.getEmptyResult();
			} else if (lead) {
				firstParent = childrenIt.next();
			} else {
				// For a lag, the descent follows the last child at each step, so iteration starts
				// from the far end of the subtree.
				do {
					firstParent = childrenIt.next();
				} while (childrenIt.hasNext());
			}
		}

		return applyProcedureOnDescendants(ancestor, firstParent, lead, proc);
	}

	protected <R> R applyProcedureOnDescendants(final IAxisMember ancestor,
			final IAxisMember member,
			final boolean lead,
			final ITreeProcedure<IAxisMember, R> proc) {
		final AAxisMemberIteration iteration;
		if (lead) {
			iteration = new InclusiveLeadIteration(this, ancestor, member.getDepth());
		} else {
			iteration = new InclusiveLagIteration(this, ancestor, member.getDepth());
		}

		iteration.execute(member, proc);
		return proc.getResult();
	}

	@Override
	public IMdxMemberProperty lookupCustomMemberProperty(final IMdxHierarchy hierarchy, final IMdxLevel level, String name) {
		// Property
		if (null != level) {
			// Look in this level only
			final IProperty prop = level.getLevelInfo().getMemberProperties().get(name);
			if (null == prop) {
				return null;
			} else {
				return new IntrospectionMdxMemberProperty(name, level, prop, this.datastore);
			}
		} else {
			// The property can be on multiple levels if the user is using inheritance on top of Member Properties.
			// Layering the custom property on top of the activepivot member property
			IProperty[] props = null;
			// Slots follow level order. A level without the property stays null, and null is
			// returned when no level has it.
			final IHierarchy h = apHierarchies[hierarchy.getOrdinal()];

			int i = 0;
			for (ILevel lvl : h.getLevels()) {
				final IProperty prop = lvl.getLevelInfo().getMemberProperties().get(name);
				if (null != prop) {
					if (null == props) {
						props = new IProperty[hierarchy.getLevelCount()];
					}
					props[i] = prop;
				}
				i++;
			}
			if (null == props) {
				return null;
			}
			return new MultiLevelIntrospectionMdxMemberProperty(name, hierarchy, props, this.datastore);
		}
	}

	@Override
	public IMdxMemberProperty lookupMemberProperty(IMdxDimension dimension,
			IMdxHierarchy hierarchy,
			IMdxLevel level,
			String name) {
		final IMdxMemberProperty prop = MdxMemberProperties.getProperty(name);
		if (prop == null) {
			if (hierarchy == null && level == null) {
				return null;
			}
			return lookupCustomMemberProperty(hierarchy, level, name);
		} else {
			// A built-in property is scoped to the most specific element given: level, then
			// hierarchy, then dimension.
			if (level != null) {
				return new DelegatingMdxMemberProperty(prop, level);
			} else if (hierarchy != null) {
				return new DelegatingMdxMemberProperty(prop, hierarchy);
			} else if (dimension != null) {
				return new DelegatingMdxMemberProperty(prop, dimension);
			} else {
				return prop;
			}
		}
	}

	/**
	 * Retrieves the cube hierarchy associated with an ordinal.
	 */
	private IAxisHierarchy getAxisHierarchy(final int ordinal) {
		// Ordinal 0 is the measure hierarchy, which is not an IAxisHierarchy.
		assert ordinal > 0; // Avoid measure hierarchy
		return (IAxisHierarchy) apHierarchies[ordinal];
	}

	/**
	 * Returns the children of <code>member</code>.
	 */
	protected List<? extends IAxisMember> children(final IAxisMember member, boolean excludeDataMembers) {
		final IAxisHierarchy hier = getAxisHierarchy(member.getHierarchyInfo().getOrdinal());
		final List<? extends IAxisMember> children = hier.getChildren(member);
		// At most one data member is removed per child list: the loop stops at the first one
		// found.
		if (excludeDataMembers) {
			for (Iterator<? extends IAxisMember> it = children.iterator(); it.hasNext();) {
				IAxisMember child = it.next();
				if (isDataMember(child.getName())) {
					it.remove();
					break;
				}
			}
		}
		return children;
	}

	/**
	 * Returns the children of <code>member</code>.
	 */
	protected Iterator<? extends IAxisMember> childrenIterator(final IAxisMember member, boolean excludeDataMembers) {
		final IAxisHierarchy hier = getAxisHierarchy(member.getHierarchyInfo().getOrdinal());
		final Iterator<? extends IAxisMember> childrenIt = hier.getChildrenIterator(member);
		if (excludeDataMembers) {
			return new FilteredIterator<IAxisMember>(childrenIt) {
				boolean foundDataMember = false;

				@Override
				protected boolean match(IAxisMember child) {
					// As in children(), only the first data member is skipped. Later children
					// always pass.
					if (foundDataMember) {
						return true;
					}
					if (isDataMember(child.getName())) {
						foundDataMember = true;
						return false;
					}
					return true;
				}
			};
		} else {
			return childrenIt;
		}
	}

	/**
	 * Filters members by looking for members with the given <code>name</code> (ignoring case). Creates a new list or adds to
	 * the given <code>results</code>. A <code>null</code> name matches all the members.
	 *
	 * @param results
	 *            List to which to add found members
	 * @param members
	 *            Members to look through
	 * @param name
	 *            Name of the members
	 * @return results If non null results extended with found members, else if members != null creates new list with
	 *         found members or if none found null
	 */
	protected static List<IMember> filterIgnoreCase(List<IMember> results,
			Collection<? extends IMember> members,
			String name) {
		InterruptionUtil.checkInterruption();
		if (members == null) {
			return results;
		}
		if (name == null) {
			if (results == null) {
				results = new ArrayList<IMember>(members);
			} else {
				results.addAll(members);
			}
			return results;
		}
		for (IMember m : members) {
			if (m.getName().equalsIgnoreCase(name)) {
				if (results == null) {
					// results is initialized the first time we find a member with the expected name
					results = new ArrayList<IMember>();
				}
				results.add(m);
			}
		}
		return results;
	}

	/**
	 * Maps an array of {@link IMember members} into an array of {@link IMdxPivotMember MDX members}.
	 */
	protected List<IMdxPivotMember> mapPivotMembers(IMdxHierarchy hierarchy, List<? extends IMember> members) {
		if (members.isEmpty()) {
			return Collections.emptyList();
		}

		if (members.size() == 1) {
			final IMember member = members.get(0);
			// A lone data member maps to an empty list, as in the general case below.
			if (this.isDataMember(member.getName())) {
				return Collections.emptyList();
			}
			return Collections.singletonList(mapPivotMember(hierarchy, member));
		}

		final List<IMdxPivotMember> mmembers = new ArrayList<IMdxPivotMember>(members.size());
		for (final IMember member : members) {
			if (!isDataMember(member.getName())) {
				mmembers.add(mapPivotMember(hierarchy, member));
			}
		}
		return mmembers;
	}

	/**
	 * Maps an {@link IMember} onto an {@link IMdxPivotMember MDX member}.
	 */
	protected IMdxPivotMember mapPivotMember(IMdxHierarchy hierarchy, IMember member) {
		final IMdxPivotMember mmember;
		if (MdxUtil.isMeasureHierarchy(hierarchy)) {
			mmember = new MdxPivotMember(hierarchy, member);
		} else {
			// Build the path
			IAxisMember am = (IAxisMember) member;
			// The parent chain is mapped first, up to the root, so the MDX path mirrors the pivot
			// path.
			if (am.getParent() != null) {
				mmember = new MdxPivotMember(mapPivotMember(hierarchy, am.getParent()), am);
			} else {
				mmember = new MdxPivotMember(hierarchy, am);
			}
		}
		return intern(mmember);
	}

	/**
	 * Maps an array of {@link IMember members} into an array of {@link IMdxPivotMember MDX members}.
	 *
	 * @param members
	 *            list of members to convert
	 * @param hierarchy
	 *            hierarchy of the members
	 * @return list of converted members
	 */
	protected List<IMdxPivotMember> mapPivotMembers(List<? extends IAxisMember> members, IMdxHierarchy hierarchy) {
		if (members.isEmpty()) {
			return Collections.emptyList();
		}

		if (members.size() == 1) {
			return Collections.singletonList(mapPivotMember(hierarchy, (IMember) members.get(0)));
		}

		final List<IMdxPivotMember> mmembers = new ArrayList<IMdxPivotMember>(members.size());
		IMdxPivotMember previous = null;
		for (final IAxisMember member : members) {
			previous = mapPivotMember(hierarchy, member, previous);
			mmembers.add(previous);
		}
		return mmembers;
	}

	/**
	 * Maps an {@link IMember} onto an {@link IMdxPivotMember MDX member}.
	 */
	protected IMdxPivotMember mapPivotMember(IMdxHierarchy hierarchy,
			IAxisMember member,
			IMdxPivotMember previouslyMappedMember) {
		final IMdxPivotMember mmember;
		if (member.getParent() == null) {
			// Root member for this hierarchy
			mmember = new MdxPivotMember(hierarchy, member);
		} else {
			// We know that the member contains its parent so we just retrieved it
			while (null != previouslyMappedMember && previouslyMappedMember.getDepth() >= member.getDepth() + 1) {
				previouslyMappedMember = previouslyMappedMember.getParent();
			}
			// After the climb, previouslyMappedMember is no deeper than member. An MDX member's
			// depth is one more than its level ordinal (see isLeaf) and an axis member's equals it
			// (see getDataMember). Equal depths therefore mean the previous member is on the
			// parent's level, and it is reused only if it is the actual parent.
			if (null == previouslyMappedMember) {
				mmember = new MdxPivotMember(mapPivotMember(hierarchy, member.getParent()), member);
			} else if (previouslyMappedMember.getDepth() == member.getDepth()) {
				if (previouslyMappedMember.getActivePivotMember().equals(member.getParent())) {
					mmember = new MdxPivotMember(previouslyMappedMember, member);
				} else {
					mmember = new MdxPivotMember(mapPivotMember(hierarchy, member.getParent()), member);
				}
			} else {
				mmember = new MdxPivotMember(mapPivotMember(hierarchy, member.getParent(), previouslyMappedMember),
						member);
			}
		}
		return intern(mmember);
	}

	/**
	 * Creates an {@link IMdxPivotMember} from a parent mdx member and an {@link IMember}.
	 */
	protected IMdxPivotMember mapPivotMember(IMdxPivotMember parent, IMember member) {
		return intern(new MdxPivotMember(parent, member));
	}

	/**
	 * Dedupes instances of {@link IMdxFixedMember}.
	 */
	protected <M extends IMdxFixedMember> M intern(final M member) {
		// One store per hierarchy. The stored instance is returned, so equal members always map to
		// one shared object.
		final MdxFixedMemberStore dico = internedMembers[member.getHierarchy().getOrdinal()];

		int pos = dico.getPosition(member);
		if (pos < 0) {
			pos = dico.map(member);
		}
		return (M) dico.read(pos);
	}

	/**
	 * Dedupes instances of {@link IMdxFixedMember}.
	 * 
	 * @throws IllegalStateException
	 *             if member was already mapped in the index
	 */
	protected IMdxFixedMember mapFormula(final IMdxFixedMember member, boolean failIfPresent) throws IllegalStateException {

		FormulaMemberStore formulaStore = formulas[member.getHierarchy().getOrdinal()];
		if (formulaStore == null) {
			formulaStore = this.new FormulaMemberStore(MdxContextUtil.getCaseSensitive(getMdxContext()));
			formulas[member.getHierarchy().getOrdinal()] = formulaStore;
		}

		// With failIfPresent false, an existing member of the same name is returned instead of a
		// new one.
		if (failIfPresent) {
			return formulaStore.registerMember(intern(member)).getLeft();
		} else {
			return formulaStore.registerMemberIfAbsent(intern(member)).getLeft();
		}

	}

	@Override
	public List<? extends IMember> retrieveMembers(IMdxHierarchy hierarchy, int levelOrdinal) {
		if (MdxUtil.isMeasureHierarchy(hierarchy) && 0 != levelOrdinal) {
			throw new IllegalArgumentException("Invalid level's ordinal for measure hierarchy: " + levelOrdinal);
		} else {
			return apHierarchies[hierarchy.getOrdinal()].retrieveMembers(levelOrdinal);
		}
	}

	@Override
	public List<IMdxFixedMember> retrieveLeaves(IMdxHierarchy hierarchy,
			final IMdxFixedMember member,
			final int startLevel,
			final int endLevel) {
		if (MdxUtil.isMeasureHierarchy(hierarchy)) {
			if (null == member) {
				return expandPivot(new MdxRangeMember(hierarchy, null));
			} else {
				return Collections.singletonList(member);
			}
		}

		assert startLevel <= endLevel : startLevel + " " + endLevel;
		// Create the fully qualified path of the member
		final Object[] path = new Object[hierarchy.getLevelCount()];
		if (null != member) {
			assert member.getHierarchy().equals(hierarchy) : hierarchy.toString() + ' ' + member.toString();
			assert member.getLevel().getOrdinal() <= startLevel;
			Members.fill(member, path);
		}
		// Levels below endLevel are pinned to "_DATAMEMBER_", so retrieval does not go deeper than
		// endLevel. With 4 levels and endLevel 1, path[2] and path[3] are set.
		for (int i = endLevel + 1; i < path.length; ++i) {
			path[i] = "_DATAMEMBER_";
		}

		final List<? extends IAxisMember> members = getAxisHierarchy(hierarchy.getOrdinal()).retrieveMembers(path);
		final List<IMdxFixedMember> result = new ArrayList<IMdxFixedMember>(members.size());
		IMdxPivotMember previous = null;
		for (IAxisMember m : members) {
			// A returned data member stands for its nearest non-data ancestor. That ancestor is
			// kept only if it is a leaf with a level ordinal in startLevel..endLevel.
			if (isDataMember(m.getName())) {
				do {
					m = m.getParent();
					assert null != m;
				} while (isDataMember(m.getName()));
				final int ordinal = m.getLevelInfo().getOrdinal();
				if (ordinal < startLevel || ordinal > endLevel || !isLeaf(m)) {
					continue;
				}
			}
			previous = this.mapPivotMember(hierarchy, m, previous);
			result.add(previous);
		}
		return result;
	}

	@Override
	public boolean isLeaf(final IMdxFixedMember member) {
		// A member on the deepest level is a leaf without checking children. A calculated member
		// above it never is.
		if (member.getDepth() == member.getHierarchy().getLevelCount()) {
			// it's supposed to be a leaf already
			return true;
		} else if (member.isCalculated()) {
			return false;
		} else {
			return this.isLeaf((IAxisMember) ((IMdxPivotMember) member).getActivePivotMember());
		}
	}

	protected boolean isLeaf(final IAxisMember member) {
		final IAxisHierarchy dimension = getAxisHierarchy(member.getHierarchyInfo().getOrdinal());
		final List<? extends IAxisMember> children = dimension.getChildren(member);
		// A single child that is a data member still counts as a leaf.
		if (children.size() > 1) {
			return false;
		} else if (children.isEmpty()) {
			return true;
		} else {
			return isDataMember(children.get(0).getName());
		}
	}

	public List<IMdxFixedMember> expand(IMdxMember mdxMember) {
		final List<IMdxFixedMember> pivot = expandPivot(mdxMember);
		final List<IMdxFixedMember> calc = expandCalculated(mdxMember);

		if (calc.isEmpty()) {
			return pivot;
		} else if (pivot.isEmpty()) {
			return calc;
		}
		final List<IMdxFixedMember> r = new ArrayList<IMdxFixedMember>(pivot.size() + calc.size());
		r.addAll(pivot);
		r.addAll(calc);
		return r;
	}

	@Override
	public List<IMdxFixedMember> expandPivot(IMdxMember mdxMember) {
		return expandPivot(mdxMember, true); // do not return non visible measures
	}

	protected List<IMdxFixedMember> expandPivot(IMdxMember mdxMember, boolean onlyVisibleMeasures) {
		final IMdxHierarchy hierarchy = mdxMember.getHierarchy();
		final NonVisualSubCube nonVisualSubCube = (NonVisualSubCube) activePivot.getContext().get(NonVisualSubCube.class);
		final NonVisualSubCube.NonVisualSubHierarchy nonVisualSubHierarchy = (null != nonVisualSubCube) ?
				nonVisualSubCube.getSubHierarchy(hierarchy.getOrdinal()) : null;

		// A non-range calculated member belongs to expandCalculated, so it is left out here. A
		// plain member expands to itself.
		if (!mdxMember.isRange()) {
			if (mdxMember.isCalculated()) {
				// Filtered out
				return Collections.emptyList();
			}
			return Collections.singletonList((IMdxFixedMember) mdxMember);
		}

		final List<? extends IMember> res = apHierarchies[hierarchy.getOrdinal()]
				.retrieveMembers((Object[]) mdxMember.arrayCopy());

		List<IMdxFixedMember> result = null;
		// When the hierarchy returns no list, null is returned rather than an empty list.
		if (res != null) {
			result = new ArrayList<IMdxFixedMember>(res.size());
			if (MdxUtil.isMeasureHierarchy(hierarchy)) {
				final List<? extends IMeasureMember> measures = (List<? extends IMeasureMember>) res;
				for (IMeasureMember m : measures) {
					if (onlyVisibleMeasures && !m.isVisible()) {
						continue;
					}
					final IMdxPivotMember mdxm = this.mapPivotMember(hierarchy, m);
					// Members not granted by the non-visual subcube are dropped after mapping,
					// because grants are checked on MDX members.
					if (null != nonVisualSubHierarchy && !nonVisualSubHierarchy.isGranted(mdxm)) {
						continue;
					}
					result.add(mdxm);
				}
			} else {
				final List<? extends IAxisMember> axisMembers = (List<? extends IAxisMember>) res;
				IMdxPivotMember mdxm = null;
				for (IAxisMember m : axisMembers) {
					if (isDataMember(m.getName())) {
						continue;
					}
					mdxm = this.mapPivotMember(hierarchy, m, mdxm);
					if (null != nonVisualSubHierarchy && !nonVisualSubHierarchy.isGranted(mdxm)) {
						continue;
					}
					result.add(mdxm);
				}
			}
		}
		return result;
	}

	@Override
	public List<IMdxFixedMember> retrieveMeasures(final boolean includeAdditionalMeasures,
			final boolean includeCalculated,
			final boolean onlyVisible) {
		final IMdxMember toExpand = new MdxRangeMember(getHierarchy(0), null);

		// Create list of pivot measure members
		final List<IMdxFixedMember> pivot = expandPivot(toExpand, onlyVisible);

		if (!includeAdditionalMeasures && !includeCalculated) {
			return pivot;
		}

		final List<IMdxFixedMember> r = new ArrayList<IMdxFixedMember>(pivot.size() + activeMeasuresMembers.size());
		r.addAll(pivot);

		// Add active measures members
		if (includeAdditionalMeasures) {
			// Result order: pivot measures, then active measures, then calculated members.
			r.addAll(activeMeasuresMembers.values());
		}

		if (includeCalculated) {
			// Add calculated members, if any
			final List<IMdxFixedMember> calc = expandCalculated(toExpand, onlyVisible);
			r.addAll(calc);
		}

		return r;
	}

	@Override
	public IMdxPivotMember lookupPivotMember(IMdxHierarchy hierarchy, Object discriminator) {
		return decoder.lookupPivotMember(hierarchy.getOrdinal(), discriminator);
	}

	@Override
	public IMdxPivotMember lookupPivotMember(final IMdxPivotMember parent, final Object discriminator) {
		return decoder.lookupPivotMember(parent, discriminator);
	}

	@Override
	public int getChildrenCount(final IMdxMember member) {
		// Ranges have no single child count, so -1 is returned.
		if (member.isRange()) {
			return -1;
		}
		if (member.isCalculated()) {
			final IMdxCube cube = member.getHierarchy().getCube();
			final List<IMdxFixedMember> children = cube.expandCalculated(Members.quickDrilldown(member));

			return children == null ? 0 : children.size();
		} else if (Members.isMeasure(member)) {
			return 0;
		} else {
			final IMdxPivotMember pivot = (IMdxPivotMember) member;
			final IAxisHierarchy hier = getAxisHierarchy(pivot.getHierarchy().getOrdinal());
			final IAxisMember axisMem = (IAxisMember) pivot.getActivePivotMember();
			final int childrenEstim = hier.estimateChildren(axisMem);
			if (childrenEstim == 0) {
				return 0;
			} else if (hier.getChild(axisMem, "_DATAMEMBER_") == null) {
				return childrenEstim;
			} else {
				return childrenEstim - 1; // exclude the data member
			}
		}
	}

	@Override
	public List<IMdxPivotMember> retrieveMembersUsingNamePattern(final IMdxHierarchy hier,
			final String pattern,
			final int limit,
			final boolean caseInsensitive) {
		List<? extends IMember> members = HierarchiesUtil.retrieveMembersUsingPattern(
				this.apHierarchies[hier.getOrdinal()],
				pattern,
				null,
				null,
				false,
				limit,
				caseInsensitive);

		return mapPivotMembers(hier, members);
	}

	@Override
	public List<IMdxPivotMember> retrieveMembersUsingCaptionPattern(final IMdxHierarchy hier,
			final String pattern,
			final int limit,
			final boolean caseInsensitive) {
		List<? extends IMember> members = HierarchiesUtil.retrieveMembersUsingPattern(
				this.apHierarchies[hier.getOrdinal()],
				pattern,
				cubeFormatter.getFormatters(),
				mdxContext.getMeasureAliases(),
				true,
				limit,
				caseInsensitive);

		return mapPivotMembers(hier, members);
	}

	@Override
	public List<IMdxFixedMember> expandCalculated(IMdxMember mdxMember) {
		return expandCalculated(mdxMember, true); // do not return non visible measures
	}

	protected List<IMdxFixedMember> expandCalculated(IMdxMember mdxMember, boolean onlyVisibleMeasures) {
		if (!mdxMember.isRange()) {
			if (mdxMember.isCalculated()) {
				return Collections.singletonList((IMdxFixedMember) mdxMember);
			} else {
				return Collections.emptyList();
			}
		}
		final FormulaMemberStore store = formulas[mdxMember.getHierarchy().getOrdinal()];
		if (null == store) {
			return Collections.emptyList();
		}
		List<IMdxFixedMember> r = store.expandCalculated(mdxMember);
		if (MdxUtil.isMeasureHierarchy(mdxMember.getHierarchy()) && onlyVisibleMeasures) {
			r = QfsCollections.filter(r, Members::isVisible);
		}
		return r;
	}

	/**
	 * Checks whether the name is a data member name.
	 */
	protected boolean isDataMember(String name) {
		return DataMemberFunction.DATA_MEMBER_NAME.equals(name);
	}

	@Override
	public boolean isDataMember(final IMdxFixedMember member) {
		if (member.isCalculated() || Members.isMeasure(member)) {
			return false;
		} else {
			return isDataMember(member.getName());
		}
	}

	@Override
	public IMdxMember getUnknownMember(final IMdxHierarchy hierarchy) {
		if (MdxUtil.isMeasureHierarchy(hierarchy)) {
			return null;
		} else {
			final ILevelInfo levelInfo = hierarchy.getLevel(0).getLevelInfo();
			if (levelInfo.getClassificationType() == ILevelInfo.ClassificationType.ALL) {
				// With an All level, the unknown member is looked up under the AllMember root.
				final IMdxFixedMember allMember = this.lookupPivotMember(hierarchy, "AllMember");
				return null == allMember ? null : getUnknownMember(allMember);
			} else {
				final Object discriminator = levelInfo.getUnknownMemberDiscriminator();

				return this.lookupPivotMember(hierarchy, discriminator);
			}
		}
	}

	@Override
	public IMdxMember getUnknownMember(final IMdxFixedMember member) {
		if (!HierarchiesUtil.isMeasureHierarchy(member.getHierarchy().getHierarchyInfo()) && !member.isCalculated()) {
			final int hOrdinal = member.getHierarchy().getOrdinal();

			final IMdxPivotMember pivotMember = (IMdxPivotMember) member;
			final IAxisHierarchy hier = this.getAxisHierarchy(hOrdinal);
			// getDepth() equals the child level's ordinal here, so this is the unknown member
			// expected among member's children.
			final Object discriminator = hier.getLevels().get(member.getDepth()).getLevelInfo()
					.getUnknownMemberDiscriminator();
			return discriminator == null ? null : this.lookupPivotMember(pivotMember, discriminator);
		} else {
			return null;
		}
	}

	@Override
	public boolean isUnknownMember(final IMdxFixedMember member) {
		if (member == null) {
			return false;
		}
		final Object discriminator = member.getLevel().getLevelInfo().getUnknownMemberDiscriminator();
		// A member is unknown if it or any ancestor carries its level's unknown discriminator. The
		// null parent above the top level ends the recursion.
		return member.getDiscriminator().equals(discriminator) || isUnknownMember(member.getParent());
	}

	@Override
	public IMdxMember getDataMember(final IMdxFixedMember member) {
		if (member.isCalculated()) {
			// Cant be more detailed
			return member;
		} else if (this.isLeaf(member)) {
			// Return the member itself since it is its own data member
			return member;
		} else {
			final IMdxPivotMember m = (IMdxPivotMember) member;
			IMdxPivotMember dm = lookupPivotMember(m, "_DATAMEMBER_");
			if (dm != null) {
				return dm;
			}

			// The synthetic data member is only interned in this cube. It is not added to the
			// underlying hierarchy.
			final IAxisMember parent = (IAxisMember) m.getActivePivotMember();
			// Create a syntheticData member if the member is not a leaf
			dm = new MdxPivotMember(
					m,
					new AxisMember("_DATAMEMBER_",
							"_DATAMEMBER_",
							m.getHierarchy().getLevel(parent.getDepth() + 1).getLevelInfo(),
							parent));
			dm = intern(dm);
			return dm;
		}
	}

	@Override
	public boolean hasCalculated(final int hierarchyOrdinal) {
		FormulaMemberStore store = formulas[hierarchyOrdinal];
		return store != null && !store.isEmpty();
	}

	@Override
	public IExpression getCellProperty(final IMdxMember member, final String propertyName, final boolean returnDefaultIfNoValue) {
		if (member.isRange()) {
			throw new IllegalStateException("Range member are not supported here");
		}

		IExpression exp = null;
		if (member.isCalculated()) {
			final IMdxFormulaMember formula = (IMdxFormulaMember) member;
			exp = formula.getProperty(propertyName);
		} else {
			// We check if it is a pivot member or an additionnal measure
			if (member instanceof IMdxPivotMember) {
				final IMdxPivotMember pivotMember = (IMdxPivotMember) member;
				if (!Members.isMeasure(pivotMember)) {
					throw new IllegalStateException(member.toString());
				}
			} else {
				// This must be an active measure
				if (!MdxActiveMeasureMember.isMdxActiveMeasureMember(member)) {
					throw new IllegalStateException(member.toString());
				}
			}

			exp = getPivotMeasureProperty(member.getName(), propertyName);
		}

		// Return the default handler for the property
		if (exp == null && returnDefaultIfNoValue && (exp = propNameToExpr.get(propertyName)) == null) {
			// Reached only when neither the member nor the cached defaults supply a value. The
			// standard cell properties map to their functions, and any other name goes to the
			// default handler.
			if (MdxCellProperty._LOCATION.getName().equals(propertyName)) {
				exp = new FunctionCall(new CurrentLocationFunction().getUniqueDefinition(), Collections.emptyList());
			} else if (MdxCellProperty._EPOCH.getName().equals(propertyName)) {
				exp = new FunctionCall(new CurrentEpochFunction().getUniqueDefinition(), Collections.emptyList());
			} else if (MdxCellProperty._IS_REAL_TIME.getName().equals(propertyName)) {
				exp = new FunctionCall(new IsRealTimeEpochFunction().getUniqueDefinition(), Collections.emptyList());
			} else if (MdxCellProperty._MEASURE.getName().equals(propertyName)) {
				exp = new FunctionCall(new CurrentMeasureFunction().getUniqueDefinition(), Collections.emptyList());
			} else {
				exp = presentationExpressionConverter(propertyName, propHandler);
			}
			// Defaults are cached per property name for all members. A null from the handler is
			// not cached, so it is asked again next time.
			if (exp != null) {
				propNameToExpr.put(propertyName, exp);
			}
		}
		return exp;
	}

	/**
	 * Converter from {@link IDefaultCellPropertiesHandler.IUserPresentationExpression} to {@link IPresentationExpression}
	 *
	 * @param propName
	 *            The name of the property
	 * @param propHandler
	 *            the handler of the default cell properties
	 * @return Expression related to the property name
	 */
	protected IExpression presentationExpressionConverter(String propName, IDefaultCellPropertiesHandler propHandler) {
		final IDefaultCellPropertiesHandler.IUserPresentationExpression uPresExpr = propHandler.get(propName);
		if (uPresExpr == null) {
			return null;
		} else {
			return new IPresentationExpression() {
				@Override
				public Type getType() {
					return Type.VALUE;
				}

				@Override
				public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
					// Should never be called
					throw new MdxException("Unexpected");
				}

				@Override
				public Object forValue(Object value) {
					return uPresExpr.forValue(value);
				}

				@Override
				public String toMdx() {
					return uPresExpr.toString();
				}
			};
		}
	}

	/**
	 * Returns the {@link IExpression} for the given <code>measure</code> and <code>property</code>.
	 *
	 * @param measureName
	 *            the target measure
	 * @param propertyName
	 *            the target property
	 *
	 * @return an {@link IExpression}, or <code>null</code> if none is registered.
	 */
	protected IExpression getPivotMeasureProperty(String measureName, String propertyName) {
		final ExpressionIndex index = pivotCellProperties.get(measureName);
		final IPair<String, IExpression> exp = index != null ? index.find(propertyName) : null;
		return exp != null ? exp.getRight() : null;
	}

	/**
	 * Computes hash
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality depend only on the backing version, matching equals.
		result = prime * result + activePivot.hashCode();
		return result;
	}

	/**
	 * Checks if two MDX cubes are equal
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MdxCube)) {
			return false;
		} else {
			MdxCube cube = (MdxCube) obj;
			return activePivot.equals(cube.activePivot);
		}
	}

	/**
	 * Representation of a Hierarchy that contains formulas.
	 */
	protected class FormulaMemberStore extends MdxIndex<IPair<IMdxFixedMember, FormulaMemberStore>> {

		/**
		 * @param isCaseSensitive
		 *            indicates if the store is case sensitive
		 */
		public FormulaMemberStore(boolean isCaseSensitive) {
			super(isCaseSensitive);
		}

		protected List<IMdxFixedMember> expandCalculated(IMdxMember member) {
			final List<IMdxMember> memberPath = Members.memberPath(member);

			Collection<IPair<IMdxFixedMember, FormulaMemberStore>> current = null;
			// Each path step narrows the candidate stores by discriminator. Only calculated
			// members that are not flagged by isForOrphans are returned.
			for (IMdxMember m : memberPath) {
				if (null == current) {
					current = gatherMatchingChildren(m.getDiscriminator());
				} else {
					final List<IPair<IMdxFixedMember, FormulaMemberStore>> res = new ArrayList<IPair<IMdxFixedMember, FormulaMemberStore>>();
					for (IPair<IMdxFixedMember, FormulaMemberStore> cPair : current) {
						res.addAll(cPair.getRight().gatherMatchingChildren(m.getDiscriminator()));
					}
					current = res;
				}
			}

			final List<IMdxFixedMember> result = new ArrayList<IMdxFixedMember>();
			for (IPair<IMdxFixedMember, FormulaMemberStore> cPair : current) {
				final IMdxFixedMember m = cPair.getLeft();
				if (m.isCalculated() && !isForOrphans(m)) {
					result.add(m);
				}
			}
			return result;
		}

		/**
		 * @param discriminator member discriminator or filter
		 * @return Child element matching the discriminator
		 */
		protected Collection<IPair<IMdxFixedMember, FormulaMemberStore>> gatherMatchingChildren(Object discriminator) {
			// A null discriminator matches every child, and a collection matches any of its
			// elements. Any other value returns the first equal child only.
			if (discriminator == null) {
				return unique.values();
			} else if (discriminator instanceof Collection<?>) {
				final Collection<?> filter = (Collection<?>) discriminator;
				final List<IPair<IMdxFixedMember, FormulaMemberStore>> result = new ArrayList<IPair<IMdxFixedMember, FormulaMemberStore>>();
				for (IPair<IMdxFixedMember, FormulaMemberStore> child : unique.values()) {
					if (filter.contains(child.getLeft().getDiscriminator())) {
						result.add(child);
					}
				}
				return result;
			} else {
				for (IPair<IMdxFixedMember, FormulaMemberStore> child : unique.values()) {
					if (discriminator.equals(child.getLeft().getDiscriminator())) {
						return Collections.singleton(child);
					}
				}
				return Collections.emptySet();
			}
		}

		/**
		 * Register a calculated member along with its parents if they're not already registered
		 *
		 * @param member
		 *            Calculated member to register
		 * @return Pair of calculated member with its sub structure
		 * @throws IllegalStateException
		 *             If member was already mapped in the index
		 */
		public IPair<IMdxFixedMember, FormulaMemberStore> registerMember(final IMdxFixedMember member)
				throws IllegalStateException {
			final boolean caseSensitive = MdxContextUtil.getCaseSensitive(getMdxContext());
			if (member.getParent() == null) {
				// Root member
				IPair<IMdxFixedMember, FormulaMemberStore> pair = new Pair<IMdxFixedMember, MdxCube.FormulaMemberStore>(
						member, new FormulaMemberStore(caseSensitive));
				add(pair);
				return pair;
			} else {
				// Missing ancestors are created on the way, so a member can be registered before
				// its parents.
				IPair<IMdxFixedMember, FormulaMemberStore> parent = registerMemberIfAbsent(member.getParent());
				// Name already checked
				IPair<IMdxFixedMember, FormulaMemberStore> pair = new Pair<IMdxFixedMember, MdxCube.FormulaMemberStore>(
						member, new FormulaMemberStore(caseSensitive));
				parent.getRight().add(pair);
				return pair;

			}
		}

		/**
		 * Register a calculated member along with its parents if they're not already registered
		 *
		 * @param member
		 *            Calculated member to register
		 * @return Pair of calculated member with its sub structure
		 */
		public IPair<IMdxFixedMember, FormulaMemberStore> registerMemberIfAbsent(final IMdxFixedMember member) {
			if (member.getParent() == null) {
				// Root member
				IPair<IMdxFixedMember, FormulaMemberStore> pair = find(member.getName());
				if (pair == null) {
					return registerMember(member);
				} else {
					return pair;
				}
			} else {
				IPair<IMdxFixedMember, FormulaMemberStore> parent = registerMemberIfAbsent(member.getParent());
				IPair<IMdxFixedMember, FormulaMemberStore> pair = parent.getRight().find(member.getName());
				if (pair == null) {
					pair = new Pair<IMdxFixedMember, MdxCube.FormulaMemberStore>(
							member,
							new FormulaMemberStore(MdxContextUtil.getCaseSensitive(getMdxContext())));
					parent.getRight().add(pair);
					return pair;
				} else {
					return pair;
				}
			}
		}

		/**
		 * Finds <em>calculated</em> members with the given <code>path</code> and returns them. A <code>null</code> path
		 * element matches every member. Returns <code>null</code> if nothing is found or if the path leads to a member
		 * which is not calculated.
		 */
		public List<IMdxFixedMember> findCalculated(String[] path) {
			return findCalculated(path, 0);
		}

		public List<IMdxFixedMember> findCalculated(String[] path, int from) {
			if (from > path.length - 1) {
				return null;
			}
			final boolean isLast = from == path.length - 1;
			final String curr = path[from];
			// A null path element is a wildcard over every child. Only the last element must be
			// calculated; intermediate steps may be placeholders.
			if (curr == null) {
				// Wildcard: look in every child
				List<IMdxFixedMember> allRes = null;
				for (IPair<IMdxFixedMember, FormulaMemberStore> child : unique.values()) {
					if (isLast) {
						if (child.getLeft().isCalculated()) {
							if (allRes == null) {
								allRes = new ArrayList<IMdxFixedMember>(unique.size());
							}
							allRes.add(child.getLeft());
						}
					} else {
						List<IMdxFixedMember> m = child.getRight().findCalculated(path, from + 1);
						if (m != null) {
							if (allRes == null) {
								allRes = new ArrayList<IMdxFixedMember>(m);
							} else {
								allRes.addAll(m);
							}
						}
					}
				}
				return allRes;
			} else {
				IPair<IMdxFixedMember, FormulaMemberStore> child = find(curr);

				if (child == null) {
					return null;
				}
				if (isLast) {
					// Not the one expected
					return !child.getLeft().isCalculated() ? null : Collections.singletonList(child.getLeft());
				} else {
					return child.getRight().findCalculated(path, from + 1);
				}
			}
		}

		@Override
		protected String getId(IPair<IMdxFixedMember, FormulaMemberStore> m) {
			return m.getLeft().getName();
		}

		protected boolean isForOrphans(IMdxFixedMember m) {
			return m instanceof MdxFormulaMember && ((MdxFormulaMember) m).isForOrphans();
		}
	}

	/**
	 * Member store based on a christmas dictionary
	 */
	protected static class MdxFixedMemberStore extends ChristmasDictionary<IMdxFixedMember> {
		public MdxFixedMemberStore() {
			super(true);
		}
	}

	/**
	 * Index of {@link IExpression}s by property name.
	 */
	protected static class ExpressionIndex extends MdxIndex<IPair<String, IExpression>> {

		/**
		 * Constructor.
		 *
		 * @param caseSensitive
		 *            indicates if the index is case sensitive
		 */
		public ExpressionIndex(boolean caseSensitive) {
			super(caseSensitive);
		}

		/**
		 * Constructor.
		 *
		 * @param caseSensitive
		 *            indicates if the index is case sensitive
		 * @param initValues
		 *            init values
		 */
		public ExpressionIndex(boolean caseSensitive, Map<String, IExpression> initValues) {
			super(caseSensitive);
			if (null != initValues) {
				addAll(initValues);
			}
		}

		/**
		 * Add all values.
		 *
		 * @param values
		 *            <code>map</code> of value to add
		 */
		public void addAll(Map<String, IExpression> values) {
			for (Map.Entry<String, IExpression> entry : values.entrySet()) {
				add(new Pair<String, IExpression>(entry.getKey(), entry.getValue()));
			}
		}

		@Override
		protected String getId(IPair<String, IExpression> element) {
			return element.getLeft();
		}

	}

	/**
	 * {@link FilteredIterator filter} for data members.
	 */
	protected static class DataMemberExcluder extends FilteredIterator<IAxisMember> {

		protected final MdxCube cube;

		public DataMemberExcluder(MdxCube cube, Iterator<? extends IAxisMember> it) {
			super(it);
			this.cube = cube;
		}

		@Override
		protected boolean match(IAxisMember element) {
			// Unlike childrenIterator, this skips every data member, not only the first.
			return !this.cube.isDataMember(element.getName());
		}
	}

	/**
	 * Cube member iteration with siblings excluding data members and with the possibility to restrict the minimum depth (the
	 * depth below which we don't process).
	 */
	public abstract static class AAxisMemberIteration extends ASameDepthIteration<IAxisMember> {
		protected final MdxCube cube;
		protected final int minDepth;

		public AAxisMemberIteration(MdxCube cube) {
			this(cube, null);
		}

		public AAxisMemberIteration(MdxCube cube, IAxisMember ancestor) {
			this.cube = cube;
			this.minDepth = ancestor == null ? -1 : ancestor.getDepth();
		}

		@Override
		protected IAxisMember getParent(IAxisMember element) {
			// Climbing stops before leaving the ancestor's subtree. A parent is returned only if
			// it lies strictly deeper than minDepth. With an ancestor at depth 1, an element at
			// depth 3 gets its parent and one at depth 2 gets null. With no ancestor, minDepth is
			// -1 and only depth-0 elements get null.
			if (element.getDepth() - 1 <= minDepth) {
				return null;
			}
			return element.getParent();
		}

		@Override
		protected ListIterator<? extends IAxisMember> getChildrenIterator(IAxisMember element) {
			return this.cube.children(element, true).listIterator();
		}

		protected ListIterator<? extends IAxisMember> getLeaderSiblings(IAxisMember element) {
			final int elDepth = element.getDepth();
			if (elDepth < minDepth) {
				throw new IllegalStateException(
						"The depth should never be above the minimal depth: was " + elDepth + " should be above " + minDepth);
			}
			final List<? extends IAxisMember> siblings;
			// At the ancestor's own depth, the iteration must not move to the ancestor's siblings,
			// so the only candidate is element.
			if (elDepth == minDepth) {
				siblings = Collections.singletonList(element);
			} else {
				// Data members are kept here so that element is always found. getSiblingsIterator
				// filters them out afterwards with DataMemberExcluder.
				siblings = this.cube.getSiblings(element, false);
			}
			final ListIterator<? extends IAxisMember> it = siblings.listIterator();
			boolean found = false;
			while (it.hasNext() && !(found = element.equals(it.next()))) {
				// The siblings also contains the item
			}
			assert found : element.toString();

			// handleLeadersIterator runs on the forward iterator, whose cursor sits just after
			// element. The lag subclasses wrap the result in a reverse iterator only afterwards. A
			// cursor left after element makes the lead variants skip element and the lag variants
			// yield it first. A cursor moved back before element does the opposite.
			handleLeadersIterator(it);
			return it;
		}

		/**
		 * Handle the leader iterator depending on the ancestor
		 *
		 * @param it
		 *            The iterator of siblings of element
		 */
		protected abstract void handleLeadersIterator(ListIterator<? extends IAxisMember> it);

		@Override
		protected Iterator<? extends IAxisMember> getSiblingsIterator(IAxisMember element) {
			return new DataMemberExcluder(this.cube, getLeaderSiblings(element));
		}
	}

	/**
	 * Inclusive lead iteration i.e. will process the ancestor of element if it is on the border
	 */
	protected static class InclusiveLeadIteration extends AAxisMemberIteration {
		protected final int reincludeDepth;

		public InclusiveLeadIteration(MdxCube cube, int reincludeDepth) {
			super(cube);
			this.reincludeDepth = reincludeDepth;
		}

		public InclusiveLeadIteration(MdxCube cube, IAxisMember ancestor, int reincludeDepth) {
			super(cube, ancestor);
			this.reincludeDepth = reincludeDepth;
		}

		@Override
		protected void handleLeadersIterator(ListIterator<? extends IAxisMember> it) {
			// previous() returns element itself. Stepping forward again skips it, so the inclusive
			// lead iteration processes element only when its depth equals reincludeDepth, the
			// depth of the starting member. Members reached by climbing are left out.
			if (it.hasPrevious()) {
				IAxisMember prev = it.previous();

				if (prev.getDepth() != this.reincludeDepth) {
					it.next();
				}
			}
			// In other cases we are processing only the element
		}
	}

	/**
	 * Exclusive lead iteration i.e. will not process the element itself
	 */
	protected static class ExclusiveLeadIteration extends AAxisMemberIteration {
		public ExclusiveLeadIteration(MdxCube cube) {
			super(cube);
		}

		public ExclusiveLeadIteration(MdxCube cube, IAxisMember ancestor) {
			super(cube, ancestor);
		}

		/**
		 * The cursor stays just after element, so iteration starts with the next sibling and
		 * element is never processed.
		 */
		@Override
		protected void handleLeadersIterator(ListIterator<? extends IAxisMember> it) {
			// Do nothing since we never process the ancestor
		}
	}

	/**
	 * Exclusive lag iteration i.e. will not process the element itself
	 */
	public static class ExclusiveLagIteration extends AAxisMemberIteration {
		public ExclusiveLagIteration(MdxCube cube) {
			super(cube);
		}

		public ExclusiveLagIteration(MdxCube cube, IAxisMember ancestor) {
			super(cube, ancestor);
		}

		@Override
		protected ListIterator<? extends IAxisMember> getChildrenIterator(IAxisMember element) {
			return QfsLists.reverseIterator(this.cube.children(element, true));
		}

		@Override
		protected ListIterator<? extends IAxisMember> getLeaderSiblings(IAxisMember element) {
			return new QfsLists.ReverseIterator(super.getLeaderSiblings(element));
		}

		@Override
		protected void handleLeadersIterator(ListIterator<? extends IAxisMember> it) {
			// Moving the forward cursor before element means the reversed iterator starts with the
			// sibling preceding element, so element is never processed.
			if (it.hasPrevious()) {
				it.previous();
			}
			// In other cases we are processing only the element
		}
	}

	/**
	 * Inclusive lag iteration i.e. will process the ancestor of element if it is on the border
	 */
	public static class InclusiveLagIteration extends AAxisMemberIteration {
		protected final int reincludeDepth;

		public InclusiveLagIteration(MdxCube cube, int reincludeDepth) {
			super(cube);
			this.reincludeDepth = reincludeDepth;
		}

		public InclusiveLagIteration(MdxCube cube, IAxisMember ancestor, int reincludeDepth) {
			super(cube, ancestor);
			this.reincludeDepth = reincludeDepth;
		}

		@Override
		protected ListIterator<? extends IAxisMember> getChildrenIterator(IAxisMember element) {
			return QfsLists.reverseIterator(this.cube.children(element, true));
		}

		@Override
		protected ListIterator<? extends IAxisMember> getLeaderSiblings(IAxisMember element) {
			return new QfsLists.ReverseIterator(super.getLeaderSiblings(element));
		}

		@Override
		protected void handleLeadersIterator(ListIterator<? extends IAxisMember> it) {
			// Mirror of the lead rule on the forward iterator. Stepping forward again puts element
			// first once the iterator is reversed, so element is processed only when its depth
			// equals reincludeDepth.
			if (it.hasPrevious()) {
				IAxisMember prev = it.previous();
				if (prev.getDepth() == this.reincludeDepth) {
					it.next();
				}
			}
			// In other cases we are processing only the element
		}
	}

	/**
	 * Procedure that allows to go lead or lag by 'distance' member.
	 *
	 */
	protected static class LeadLagAxisMemberProcedure implements ITreeProcedure<IAxisMember, IAxisMember> {
		protected final MdxCube cube;
		protected int distance;
		protected final boolean isLead;
		protected IAxisMember result = null;

		public LeadLagAxisMemberProcedure(MdxCube cube, boolean isLead, int distance) {
			this.cube = cube;
			this.isLead = isLead;
			this.distance = distance;
		}

		@Override
		public boolean execute(IAxisMember element) {
			// Parents without non-data children are skipped without consuming distance. distance
			// is mutated, so a procedure instance serves one search only.
			final Iterator<? extends IAxisMember> childrenIt = this.cube.childrenIterator(element, true);
			if (!childrenIt.hasNext()) {
				return true;
			}
			int childrenCount = 0;
			if (isLead) {
				// Go to the N member
				IAxisMember last = null;
				// Example: distance 5 and a first cousin with 3 children leaves 2, so the answer
				// is the second child of the next visited cousin.
				for (; (childrenCount < distance) && childrenIt.hasNext(); ++childrenCount) {
					last = childrenIt.next();
				}
				distance -= childrenCount;
				if (0 == distance) {
					// Stop
					result = last;
					return false;
				}
				// Else continue
			} else {
				// Lag: keep only the last 'distance' children
				final CircularBuffer<IAxisMember> buffer = new CircularBuffer<IAxisMember>(distance);
				while (childrenIt.hasNext()) {
					buffer.add(childrenIt.next());
					++childrenCount;
				}

				// The buffer keeps the last distance children. When fewer exist, their count is
				// subtracted and the search continues on the next visited parent.
				if (childrenCount >= distance) {
					// Stop
					distance = 0;
					result = buffer.peek();
					return false;
				} else {
					distance -= childrenCount;
				}
			}
			return true;
		}

		@Override
		public IAxisMember getResult() {
			return result;
		}

		@Override
		public IAxisMember getEmptyResult() {
			return null;
		}
	}

	@Override
	public IAliasedSet lookupAliasedSet(String setName) {
		return aliasedNamedSets.find(setName);
	}

	@Override
	public void addAliasedSet(IAliasedSet aliasedNameSet) {
		aliasedNamedSets.add(aliasedNameSet);
	}

	/**
	 * An {@link IMdxPivotMemberDecoder} working on a given set of hierarchies, e.g. those of an {@link IEpoch epoch}.
	 */
	protected class MdxPivotMemberDecoder implements IMdxPivotMemberDecoder {

		protected final IHierarchy[] decoderHierarchies;

		public MdxPivotMemberDecoder(IHierarchy[] hierarchies) {
			decoderHierarchies = hierarchies;
		}

		@Override
		public IMdxPivotMember lookupPivotMember(final int ordinal, final Object discriminator) {
			final List<? extends IMember> m = decoderHierarchies[ordinal].retrieveMembers(new Object[] { discriminator });
			// Zero or several matching members both yield null.
			if (m != null && m.size() == 1) {
				return mapPivotMember(getHierarchy(ordinal), m.get(0));
			} else {
				return null;
			}
		}

		@Override
		public IMdxPivotMember lookupPivotMember(final IMdxPivotMember parent, final Object discriminator) {
			if (Members.isMeasure(parent)) {
				return null;
			}
			final IAxisMember pivotParent = (IAxisMember) parent.getActivePivotMember();
			final IMember m = ((IAxisHierarchy) decoderHierarchies[pivotParent.getHierarchyInfo().getOrdinal()])
					.getChild(pivotParent, discriminator);
			if (m != null) {
				return intern(new MdxPivotMember(parent, m));
			} else {
				return null;
			}
		}

		@Override
		public IMdxFixedMember lookupMeasure(String name) {
			IMdxFixedMember m = lookupPivotMember(0, name);
			if (m == null) {
				// Active measures are not part of the measure hierarchy, so name lookups fall back
				// to them.
				m = activeMeasuresMembers.get(name);
			}
			return m;
		}

	}

	@Override
	public int getHierarchyCardinality(IMdxHierarchy h) {
		// The deepest level's cardinality stands for the whole hierarchy.
		return getLevelCardinality(h.getLevel(h.getLevelCount() - 1));
	}

	public int getLevelCardinality(final IMdxLevel level) {
		final int hOrdinal = level.getHierarchy().getOrdinal();
		if (MdxUtil.isMeasureHierarchy(level.getHierarchy())) {
			return apHierarchies[hOrdinal].retrieveMembers(0).size();
		}
		final IAxisHierarchy axisHierarchy = getAxisHierarchy(hOrdinal);
		return axisHierarchy.estimateLevelCardinality(level.getOrdinal());
	}

	@Override
	public ICubeFormatter getCubeFormatter() {
		return cubeFormatter;
	}

	@Override
	public IMdxFixedMember addActiveMeasure(final String postProcessorId, final Properties properties) {
		// The counter never resets, so names are unique within this cube. For post processor id
		// PP, the first call gives _ACTIVE_MEASURE_PP_0 and the next _ACTIVE_MEASURE_PP_1.
		final String name = ACTIVE_MEASURES_PREFIX + postProcessorId + "_" + nameId++;
		final PostProcessorDescription description = new PostProcessorDescription(name, postProcessorId, properties);
		final MdxActiveMeasureMember member = new MdxActiveMeasureMember(getHierarchy(0), name);
		((Collection) activeMeasures).add(description);
		activeMeasuresMembers.put(name, member);
		return member;
	}

	@Override
	public Collection<IMeasureMemberDescription> getActiveMeasures() {
		return activeMeasures;
	}
}
