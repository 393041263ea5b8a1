package com.syvirel.pivot.mdx.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.context.impl.NonVisualSubCube;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.SubCubeProperties;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.AggregatedMeasure;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IKpiGoalDescription;
import com.syvirel.biz.pivot.definitions.IKpiStatusDescription;
import com.syvirel.biz.pivot.definitions.IKpiTrendDescription;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxResult;
import com.syvirel.pivot.mdx.result.impl.MdxResult;
import com.syvirel.pivot.mdx.statement.IIdentifier;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Common utility methods for MDX. Adds to MdxNamingUtil some MDX specific methods related to unique names (hierachy,
 * dimension, level).
 */
public class MdxUtil extends MdxNamingUtil {

    /** The name of the measure level, which is restricted to "Measures". */
    public static final String MEASURE_LEVEL_UNIQUE_NAME = "[Measures].[Measures]";

    /** The name of the measure level, which is restricted to "Measures". */
    public static final String MEASURE_LEVEL_NAME = "Measures";

    /**
     * Captures the last bracketed segment at the end of a name: "[Currency].[Currency].[EUR]"
     * yields group 1 "EUR". The group excludes '[', so the match starts after the last opening
     * bracket.
     */
    protected static final Pattern pattern = Pattern.compile("\\[([^\\[]+)\\]$");

    /**
     * Return the MDX dimension unique name, e.g. [Currency].
     *
     * @param dimension Dimension
     * @return Dimension unique name
     */
    public static String dimensionUniqueName(IMdxDimension dimension) {
        return dimension.appendQuotedName(new StringBuilder()).toString();
    }

    /**
     * Return the MDX hierarchy unique name (e.g. [Currency].[Currency]).
     *
     * @param hierarchy Hierarchy
     * @return Hierarchy unique name
     */
    public static String hierarchyUniqueName(IMdxHierarchy hierarchy) {
        StringBuilder sb = new StringBuilder();
        // The measure hierarchy gets only "[Measures]". All other hierarchies get the two-part
        // "[Dimension].[Hierarchy]" form.
        if (isMeasureHierarchy(hierarchy)) {
            quoteAndAppend(MEASURE_LEVEL_NAME, sb);
        } else {
            hierarchy.getDimension().appendQuotedName(sb).append('.');
            hierarchy.appendQuotedName(sb);
        }
        return sb.toString();
    }

    /**
     * Return the MDX hierarchy unique name (e.g. [Currency].[Currency]).
     *
     * @param hierarchy Hierarchy
     * @return Hierarchy unique name
     */
    public static String hierarchyUniqueName(IHierarchy hierarchy) {
		StringBuilder sb = new StringBuilder();

		// Here ordinal 0 alone marks the measures hierarchy. Other hierarchies take their names
		// from the hierarchy info rather than from MDX metadata.
		if (hierarchy.getOrdinal() == 0) {
			quoteAndAppend("Measures", sb);
		} else {
			quoteAndAppend(hierarchy.getHierarchyInfo().getDimensionInfo().getName(), sb);
			sb.append(".");
			quoteAndAppend(hierarchy.getHierarchyInfo().getName(), sb);
		}

		return sb.toString();
    }

    /**
     * Returns the All member unique name (e.g [Continent].[Continent].[ALL].[AllMember]).
     *
     * @param hierarchy Hierarchy
     * @return All member unique name, or null if the hierarchy does not have an All level
     */
    public static String allMemberName(IMdxHierarchy hierarchy) {
        // Only level 0 is checked, so the hierarchy must have at least one level. Any first level
        // not classified ALL yields null.
        IMdxLevel firstLevel = hierarchy.getLevel(0);
		if (firstLevel.getLevelInfo().getClassificationType() != ILevelInfo.ClassificationType.ALL) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        hierarchy.getDimension().appendQuotedName(sb).append('.');
        hierarchy.appendQuotedName(sb).append('.');
        quoteAndAppend(firstLevel.getName(), sb).append('.');
        quoteAndAppend("AllMember", sb);
        return sb.toString();
    }

    /**
     * Return the MDX level unique name (e.g. [Currency].[Currency].[Currency]).
     *
     * @param level Level
     * @return Level unique name
     */
    public static String levelUniqueName(IMdxLevel level) {
        // Every level of the measure hierarchy maps to the same constant, whatever the level's own
        // name.
        if (isMeasureHierarchy(level.getHierarchy()))
            return MEASURE_LEVEL_UNIQUE_NAME;

        IMdxHierarchy hier = level.getHierarchy();
        IMdxDimension dim = hier.getDimension();
        // Capacity is a sizing hint: three names plus 8 for six brackets and two dots. Names "A",
        // "B" and "C" give 11, exactly "[A].[B].[C]". The builder still grows if quoting adds
        // characters.
        StringBuilder sb = new StringBuilder(dim.getName().length() + hier.getName().length() + level.getName().length() + 8);
        dim.appendQuotedName(sb).append('.');
        hier.appendQuotedName(sb).append('.');
        level.appendQuotedName(sb);
        return sb.toString();
    }

    /**
     * Execute the MDX query on a temporary catalog containing the
     * pivots of the given manager.
     *
     * @param manager The queried manager.
     * @param mdx The MDX query.
     *
     * @return The evaluated result of the MDX query.
     *
     * @throws MdxException Occurs if the execution failed.
     *
     */
    public static IMdxResult execute(IActivePivotManager manager, String mdx)
            throws MdxException {
        // A new catalog named "temp" is created on every call and holds all pivots of the manager.
        ICatalog catalog = Registry.create(ICatalog.class, "temp",
                manager.getActivePivots());

        return execute(catalog, mdx);
    }

    /**
     * Execute the MDX query on the given catalog.
     *
     * @param catalog The queried catalog.
     * @param mdx The MDX query.
     *
     * @return The evaluated result of the MDX query.
     *
     * @throws MdxException Occurs if the execution failed.
     *
     */
    public static IMdxResult execute(ICatalog catalog, String mdx)
        throws MdxException {
        BasicSelectExecutor executor = new
                BasicSelectExecutor(catalog, mdx, null);
        // The result is read only after execute returns.
        executor.execute();

        return new MdxResult(executor.getResult());
    }

    /**
     * Handy utility method.
     *
     * @param hierarchy Hierarchy
     * @return true if the hierarchy is measure hierarchy.
     */
    public static boolean isMeasureHierarchy(IMdxHierarchy hierarchy) {
        return HierarchiesUtil.isMeasureHierarchy(hierarchy.getHierarchyInfo());
    }

    /**
     * Handy utility method.
     *
     * @param dimension Dimension
     * @return true if the dimension is the measure dimension.
     */
    public static boolean isMeasureDimension(IMdxDimension dimension) {
        // Dimension ordinal 0 is taken as the measure dimension.
        return dimension.getOrdinal() == 0;
    }

    /**
     * Transform a list of identifiers into an array of strings.
     *
     * @param identifiers List of identifiers
     * @return Array of strings
     */
    public static String[] transform(List<IIdentifier> identifiers) {
        // Keeps list order. An empty list gives an empty array.
        String[] result = new String[identifiers.size()];
        for (int i = 0; i < identifiers.size(); i++) {
            result[i] = identifiers.get(i).getValue();
        }
        return result;
    }

    /**
     * Compute the subcube granted by the ACL for a given list of sets.
     *
     * @param sets The sets to be evaluated.
     *
     * @return The non visual sub cube.
     */
    public static NonVisualSubCube computeNonVisualSubCube(ISet[] sets) {
        NonVisualSubCube sc = new NonVisualSubCube();

        // A null array returns an empty sub cube. An empty array also returns it, with no sub
        // hierarchies added.
        if (sets == null) {
            // no query, full access granted
            return sc;
        }

        for (int i = 0; i < sets.length; i++) {
            ISet set = sets[i];

            if (set.getHierarchyCount() != 0) {
                // a regular set

                // get the sub hierarchies and map them with the sub cube
                final int hierCount = set.getHierarchyCount();
                // Slot j matches tuple position j, so member j of each tuple is granted on
                // nonVisualSubHierarchies[j]. A set with hierarchies but no tuples still adds its
                // sub hierarchies, with no member granted.
                final NonVisualSubCube.NonVisualSubHierarchy[] nonVisualSubHierarchies = new NonVisualSubCube.NonVisualSubHierarchy[hierCount];

                for (int j = 0; j < hierCount; j++) {
                    nonVisualSubHierarchies[j] = new NonVisualSubCube.NonVisualSubHierarchy(
                            set.getHierarchy(j).getOrdinal());

                    sc.addSubHierarchy(nonVisualSubHierarchies[j]);
                }

                set.forEachTuple(new AllowRecyclingProcedure<ITuple>() {

                    @Override
                    public boolean execute(ITuple tuple) {
                        for (int j = 0; j < hierCount; j++) {
                            IMdxMember m = tuple.getMember(j);

                            // we skip calculated members
                            if (!m.isCalculated()) {
                                nonVisualSubHierarchies[j].grantMember(m);
                            }
                        }

                        // go on
                        return true;
                    }
                }, false);
            } else {
                // a set without hierarchy
                sc.addSubHierarchy(new NonVisualSubCube.NonVisualSubHierarchy(0));
            }
        }

        return sc;
    }

    /**
     * Compute the subcube granted by the Visual ACL for a given list of sets.
     *
     * @param sets The sets to be evaluated.
     *
     * @return The visual sub cube properties.
     */
    public static ISubCubeProperties computeVisualSubCube(ISet[] sets) {
        // Starts with access granted. Below, sets can only switch it off; this method never sets
        // it back to true.
        SubCubeProperties sc = new SubCubeProperties(true);

        if (sets == null) {
            // no query, full access granted
            return sc;
        }

        for (int i = 0; i < sets.length; i++) {
            ISet set = sets[i];
            boolean doNotGrantAccess;
            final int hierCount = set.getHierarchyCount();
            // Stays null for a set without hierarchies. That path always denies access, so the
            // array is never read there.
            Set<IMdxMember>[] multiselectMembers = null;
            if (set.getHierarchyCount() != 0) {
                // Last member seen per hierarchy, compared by reference. It skips re-mapping only
                // when consecutive tuples repeat a member. Non-adjacent repeats reach map again.
                IMdxMember[] previous = new IMdxMember[hierCount];
                // We fill simultaneously all sub-dictionary of all hierarchies
                @SuppressWarnings("unchecked")
                final IWritableDictionary<IMdxMember>[][] memberByHierByDepth =
                    new IWritableDictionary[hierCount][];
                for (int j = 0; j < hierCount; j++) {
                    // One dictionary slot per level, created lazily when a member of that depth
                    // first appears.
                    memberByHierByDepth[j] = new IWritableDictionary[set.getHierarchy(j).getLevelCount()];
                }
                set.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
                    @Override
                    public boolean execute(ITuple tuple) {
                        for (int j = 0; j < hierCount; j++) {
                            IMdxMember member = tuple.getMember(j);
                            if (member != previous[j]) {
                                previous[j] = member;
                                // Depth is 1-based: a member at depth 3 goes into slot 2. Depth
                                // must lie between 1 and the level count, or the array index
                                // fails.
                                int mOrdinal = member.getDepth() - 1;
                                IWritableDictionary<IMdxMember>[] memberByDepth = memberByHierByDepth[j];
                                if (null == memberByDepth[mOrdinal]) {
                                    memberByDepth[mOrdinal] = new Dictionary<IMdxMember>();
                                }
                                memberByDepth[mOrdinal].map(member);
                            }
                        }
                        return true;
                    }
                }, false);
                // access is denied as soon as a hierarchy has no member to grant
                doNotGrantAccess = false;
                multiselectMembers = new Set[hierCount];
                for (int j = 0; j < hierCount; j++) {
                    final Set<IMdxMember> multiselectMembersSet = new HashSet<IMdxMember>();
                    multiselectMembers[j] = multiselectMembersSet;
                    final IWritableDictionary<IMdxMember>[] memberByDepth = memberByHierByDepth[j];
                    // Slots are walked from shallowest to deepest, so an ancestor is already in
                    // the set when its descendants are checked. If parent P (depth 2) and child C
                    // (depth 3) were both selected, only P is kept.
                    for (int o = 0; o < memberByDepth.length; o++) {
                        final IWritableDictionary<IMdxMember> dico = memberByDepth[o];
                        if (null != dico) {
                            int size = dico.size();
                            for (int d = 0; d < size; d++) {
                                IMdxMember m = dico.read(d);
                                // Is one of the member's ancestors already selected ?
                                boolean skip = false;
                                IMdxMember f = m;
                                while ( (f = f.getParent()) != null) {
                                    // A null slot at the ancestor's depth means nothing was mapped
                                    // there, so the contains lookup is skipped. The walk goes up
                                    // to the root, so a selected grandparent also skips the
                                    // member.
                                    if (null != memberByDepth[f.getDepth() - 1]
                                            && multiselectMembersSet.contains(f)) {
                                        skip = true;
                                        break;
                                    }
                                }
                                // If not, add this member's path
                                if (!skip) {
                                    multiselectMembersSet.add(m);
                                }
                            }
                        }
                    }
                    // One hierarchy with no member, e.g. a set with no tuples, denies access for
                    // the whole result.
                    doNotGrantAccess |= multiselectMembersSet.isEmpty();
                }
            } else {
                // action set has no hierarchy
                doNotGrantAccess = true;
            }

            if (doNotGrantAccess) {
                // hence, we denied the access because of a lack of security access
                sc.setAccessGranted(false);
            } else {
                for (int j = 0; j < hierCount; j++) {
                    // Measures are granted by name only. Other hierarchies are granted by
                    // dimension, hierarchy and member path. Only the kept top-most members are
                    // passed, each covering its descendants.
                    if (isMeasureHierarchy(set.getHierarchy(j))) {
                        for (IMdxMember m : multiselectMembers[j]) {
                            // gross grant
                            sc.grantMeasure(m.getName());
                        }
                    } else {
                        String dim = set.getHierarchy(j).getDimension()
                                .getName();
                        String hier = set.getHierarchy(j).getName();
                        for (IMdxMember m : multiselectMembers[j]) {
                            sc.grantMembers(dim, hier, Members.convertToStringList(m));
                        }
                    }
                }
            }
        }

        return sc;
    }

    /**
     * Helper method which removes all dots ({@literal '.'}) from the input string.
     *
     * @param string	the input string
     *
     * @return		the target string after removing all dots
     */
    public static String escapeDots(String string){
    	// Removes every dot, not just the first: "a.b.c" becomes "abc".
    	return string.replace(".", "");
    }

    /**
     * Returns the <i>first</i> {@linkplain IMdxDimension dimension} in the
     * given {@linkplain IMdxCube cube} which is of {@linkplain IDimension.DimensionType time type}.
     * <p>
     * <b>IMPORTANT:</b> {@linkplain IMdxDimension dimensions} in the target
     * {@linkplain IMdxCube cube} are evaluated in the same order they are
     * provided when invoking {@linkplain IMdxCube#getDimension(int) get dimension}.
     *
     * @param cube	the target {@linkplain IMdxCube cube}
     *
     * @return	the first {@link IDimension.DimensionType#TIME time} {@linkplain IMdxDimension
     * dimension} in the given {@linkplain IMdxCube cube} or <code>null</code> if
     * no such {@linkplain IMdxDimension dimension} exists in the target
     * {@linkplain IMdxCube cube}
     */
    public static IMdxDimension getFirstTimeDimension(IMdxCube cube) {
        final int dimCnt = cube.getDimensionCount();
        // Dimensions are scanned by index. The lowest-index time dimension wins.
        for (int i = 0; i < dimCnt; i++) {
            IMdxDimension dim = cube.getDimension(i);
			if (dim.getDimensionInfo().getDimensionType() == IDimension.DimensionType.TIME) {
                return dim;
            }
        }
        return null;
    }

    /**
     * Validate the definition of the calculated member description.
     *
     * @param desc The calculated member descriptor.
     */
    public static void validate(ICalculatedMemberDescription desc)
            throws MdxRuntimeException {
        try {
            desc.validate();

            // Validate the unique name, i.e the hierarchy
            final String uniqueName = desc.getUniqueName();
            // A malformed unique name throws here and is wrapped by the catch below.
            MdxParsingUtils.parseUniqueName(uniqueName);

            // check that we do not have same name than native measures
            for (String measure : AggregatedMeasure.NATIVE_MEASURES_NAMES) {
                // Exact, case-sensitive comparison against the quoted Measures-level name of each
                // native measure.
                if (uniqueName.equals(quote(MEASURE_LEVEL_NAME, measure))) {
                    throw new QuartetRuntimeException("The calculated member has the same unique name "
                            + "than an native meausre: " + measure);
                }
            }

            // Expression
            _validateIfNotNull(desc.getExpression(),"expression");

            // Back color
            _validateIfNotNull(desc.getBackColorExpression(),MdxCellProperty.BACK_COLOR.getName());

            // Fore color
            _validateIfNotNull(desc.getForeColorExpression(),MdxCellProperty.FORE_COLOR.getName());

            // Format string
            _validateIfNotNull(desc.getFormatStringExpression(),MdxCellProperty.FORMAT_STRING.getName());

            // Solve order
            desc.getSolveOrder(); // dummy statement

        } catch (RuntimeException | MdxException e) {
            // Every failure, including the native-measure clash above, becomes a single
            // MdxRuntimeException carrying the description's text.
            throw new MdxRuntimeException(e, "activepivot-mdx", "CONFIG_INVALID_CALC_MEMBER_DESC", new Object[] { desc.toString() });
        }
    }

    /**
     * Validate the definition of the KPI description.
     *
     * @param desc The KPI description.
     */
    public static void validate(IKpiDescription desc)
            throws MdxRuntimeException {
        try {
            // The value description is required: desc.getValue() is dereferenced without a check.
            // Goal, status and trend are optional.
            desc.validate();

            // Value expression
            _validateIfNotNull(desc.getValue().getExpression(),"value");

           // Goal expression
            IKpiGoalDescription goal = desc.getGoal();
            if(null != goal) {
                _validateIfNotNull(goal.getExpression(),"goal's expression");
                _validateIfNotNull(goal.getFormatString(),"goal's format_string");
            }

            // Status expression
            IKpiStatusDescription status = desc.getStatus();
            if(null != status) {
                _validateIfNotNull(status.getExpression(),"status' expression");
            }

            // Trend expression
            IKpiTrendDescription trend = desc.getTrend();
            if(null != trend) {
                _validateIfNotNull(trend.getExpression(),"trend's expression");
            }

        } catch (RuntimeException | MdxException e) {
            // Uses the same message key as calculated member validation.
            throw new MdxRuntimeException(e, "activepivot-mdx", "CONFIG_INVALID_CALC_MEMBER_DESC", new Object[] { desc.toString() });
        }
    }

    /**
     * Validate an expression if it is not null.
     *
     * @param expr The expression to be parsed.
     * @param property The name of the expression.
     *
     * @throws MdxException
     */
    private static void _validateIfNotNull(String expr, String property) throws MdxException {
        // A null expression counts as absent and passes. Any parse failure is rethrown naming the
        // property and the expression.
        if(null != expr){
            try {
                // test syntax
                MdxParsingUtils.parseExpression(expr);
            } catch(Exception e) {
                throw new MdxException(e, "activepivot-mdx", "CONFIG_INVALID_CALC_MEMBER_PROP", new Object[] { property, expr });
            }
        }

    }

}
