package com.syvirel.pivot.mdx.meta;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.pivot.mdx.IAliasedSet;
import com.syvirel.pivot.mdx.epoch.IMdxEpochManager;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * The MDX view of a cube: its dimensions, hierarchies, levels and members, plus the calculated members and
 * named sets defined on it. Its dimensionality is the list of all its hierarchies.
 */
public interface IMdxCube extends IMdxOlapElement, IHasDimensionality {

	/** @return the version of the cube the queries work on */
	IActivePivotVersion getVersion();

	/**
	 * @param epoch an epoch
	 * @return the version of the cube at that epoch, or <code>null</code> if it is not available
	 */
	IActivePivotVersion getVersion(IEpoch epoch);

	/** Releases the version the cube works on, and notifies the listeners. */
	void close();

	/** @return <code>true</code> if the cube holds no data */
	boolean isEmpty();

	/** @return the ordinal of the epoch hierarchy, -1 if the epoch dimension is disabled */
	int getEpochHierarchyOrdinal();

	/** @return the epoch manager of the cube */
	IMdxEpochManager getEpochManager();

	/** @return the notifier of the cube events */
	IMdxCubeNotifier getCubeNotifier();

	/**
	 * @param epoch an epoch available in the cube
	 * @return a decoder of the members of the cube at that epoch
	 */
	IMdxPivotMemberDecoder getDecoder(IEpoch epoch);

	/** @return the context of the cube */
	IMdxContext getMdxContext();

	/** @return the formatter of the captions */
	ICubeFormatter getCubeFormatter();

	/** @return the number of dimensions */
	int getDimensionCount();

	/**
	 * @param index index of the dimension
	 * @return the dimension at that index
	 */
	IMdxDimension getDimension(int index);

	/**
	 * Registers calculated members and named sets.
	 *
	 * @param formulaSpecifications the formulas to register
	 */
	void registerFormulas(List<IFormulaSpecification> formulaSpecifications);

	/**
	 * @param hierarchyOrdinal ordinal of a hierarchy
	 * @return <code>true</code> if calculated members are defined on that hierarchy
	 */
	boolean hasCalculated(int hierarchyOrdinal);

	/**
	 * @param setName name of the set
	 * @return the named set, or <code>null</code>
	 */
	IMdxNamedSet lookupNamedSet(String setName);

	/**
	 * @param setName alias of the set
	 * @return the aliased set, or <code>null</code>
	 */
	IAliasedSet lookupAliasedSet(String setName);

	/**
	 * Registers an aliased set.
	 *
	 * @param aliasedNameSet the set to register
	 */
	void addAliasedSet(IAliasedSet aliasedNameSet);

	/**
	 * @param name name of the dimension
	 * @return the dimension, or <code>null</code>
	 */
	IMdxDimension lookupDimension(String name);

	/**
	 * @param name name of the hierarchy
	 * @return the hierarchy, or <code>null</code>
	 */
	IMdxHierarchy lookupHierarchy(String name);

	/**
	 * @param dimension the dimension of the hierarchy
	 * @param name name of the hierarchy
	 * @return the hierarchy, or <code>null</code>
	 */
	IMdxHierarchy lookupHierarchy(IMdxDimension dimension, String name);

	/**
	 * @param hierarchy the hierarchy of the level
	 * @param name name of the level
	 * @return the level, or <code>null</code>
	 */
	IMdxLevel lookupLevel(IMdxHierarchy hierarchy, String name);

	/**
	 * Looks a member up from its path of names, failing on ambiguity unless the context says otherwise.
	 *
	 * @param hierarchy the hierarchy of the member
	 * @param path the names from the top of the hierarchy
	 * @return the member, or <code>null</code>
	 */
	IMdxFixedMember lookupMember(IMdxHierarchy hierarchy, String[] path);

	/**
	 * @param hierarchy the hierarchy of the member
	 * @param path the names from the top of the hierarchy
	 * @param oneMatch <code>true</code> to fail when several members match
	 * @return the member, or <code>null</code>
	 */
	IMdxFixedMember lookupMember(IMdxHierarchy hierarchy, String[] path, boolean oneMatch);

	/**
	 * @param hierarchy a hierarchy
	 * @param discriminator discriminator of a member of the first level
	 * @return the member, or <code>null</code>
	 */
	IMdxPivotMember lookupPivotMember(IMdxHierarchy hierarchy, Object discriminator);

	/**
	 * @param parent parent member
	 * @param discriminator discriminator of the child
	 * @return the child, or <code>null</code>
	 */
	IMdxPivotMember lookupPivotMember(IMdxPivotMember parent, Object discriminator);

	/**
	 * @param member a member
	 * @param index position among the members of its level
	 * @return the member of the same level at that position, or <code>null</code>
	 */
	IMdxFixedMember lookupAbsoluteSibling(IMdxFixedMember member, int index);

	/**
	 * @param ancestor an ancestor
	 * @param depth depth below the ancestor
	 * @param index position among the descendants at that depth
	 * @return the descendant, or <code>null</code>
	 */
	IMdxFixedMember lookupDescendant(IMdxFixedMember ancestor, int depth, int index);

	/**
	 * @param member a member
	 * @param level a level of its hierarchy
	 * @return the position of the member among the descendants of its ancestor on the given level, -1 if none
	 */
	int getDescendantIndex(IMdxFixedMember member, IMdxLevel level);

	/**
	 * @param member a member
	 * @param distance number of positions (negative to go backwards)
	 * @return the member of the same level at that distance, or <code>null</code>
	 */
	IMdxFixedMember lead(IMdxFixedMember member, int distance);

	/**
	 * @param member a member of the epoch hierarchy
	 * @param time amount of time
	 * @param unit time unit
	 * @return the epoch members within that period before the member
	 */
	List<? extends IMdxFixedMember> pastPeriods(IMdxFixedMember member, int time, String unit);

	/**
	 * @param count number of members
	 * @param member the last member of the range
	 * @return the <code>count</code> members of the level ending at the member, or <code>null</code>
	 */
	List<? extends IMdxMember> getMembersRange(int count, IMdxMember member);

	/**
	 * @param hierarchy a hierarchy
	 * @param level a level, or <code>null</code> for any level
	 * @param name name of the property
	 * @return the custom member property, or <code>null</code>
	 */
	IMdxMemberProperty lookupCustomMemberProperty(IMdxHierarchy hierarchy, IMdxLevel level, String name);

	/**
	 * @param dimension dimension of the property, or <code>null</code>
	 * @param hierarchy hierarchy of the property, or <code>null</code>
	 * @param level level of the property, or <code>null</code>
	 * @param name name of the property
	 * @return the member property, or <code>null</code>
	 */
	IMdxMemberProperty lookupMemberProperty(IMdxDimension dimension, IMdxHierarchy hierarchy, IMdxLevel level, String name);

	/**
	 * @param hierarchy a hierarchy
	 * @param levelOrdinal ordinal of a level
	 * @return the underlying members of that level
	 */
	<M extends IMember> List<M> retrieveMembers(IMdxHierarchy hierarchy, int levelOrdinal);

	/**
	 * @param hierarchy a hierarchy
	 * @param member the member under which to look, or <code>null</code>
	 * @param startLevel first level
	 * @param endLevel last level
	 * @return the leaves between the two levels
	 */
	List<IMdxFixedMember> retrieveLeaves(IMdxHierarchy hierarchy, IMdxFixedMember member, int startLevel, int endLevel);

	/**
	 * @param includeAdditionalMeasures include the active measures
	 * @param includeCalculated include the calculated measures
	 * @param onlyVisible keep only the visible measures
	 * @return the measures
	 */
	List<IMdxFixedMember> retrieveMeasures(boolean includeAdditionalMeasures, boolean includeCalculated, boolean onlyVisible);

	/**
	 * @param hier a hierarchy
	 * @param pattern pattern on the names
	 * @param limit maximum number of members
	 * @param caseInsensitive ignore the case
	 * @return the matching members
	 */
	List<IMdxPivotMember> retrieveMembersUsingNamePattern(IMdxHierarchy hier, String pattern, int limit, boolean caseInsensitive);

	/**
	 * @param hier a hierarchy
	 * @param pattern pattern on the captions
	 * @param limit maximum number of members
	 * @param caseInsensitive ignore the case
	 * @return the matching members
	 */
	List<IMdxPivotMember> retrieveMembersUsingCaptionPattern(IMdxHierarchy hier, String pattern, int limit, boolean caseInsensitive);

	/**
	 * @param member a member
	 * @return <code>true</code> if the member has no child
	 */
	boolean isLeaf(IMdxFixedMember member);

	/**
	 * @param h a hierarchy
	 * @param lvlOrdinal ordinal of a level
	 * @return <code>true</code> if a leaf member exists on that level
	 */
	boolean hasLeafMember(IMdxHierarchy h, int lvlOrdinal);

	/**
	 * @param member a member
	 * @return the number of children of the member (data member excluded), -1 for a range
	 */
	int getChildrenCount(IMdxMember member);

	/**
	 * @param mdxMember a member, possibly a range
	 * @return the visible pivot members it stands for
	 */
	List<IMdxFixedMember> expandPivot(IMdxMember mdxMember);

	/**
	 * @param mdxMember a member, possibly a range
	 * @return the visible calculated members it stands for
	 */
	List<IMdxFixedMember> expandCalculated(IMdxMember mdxMember);

	/**
	 * @param member a member
	 * @return <code>true</code> if it is a data member
	 */
	boolean isDataMember(IMdxFixedMember member);

	/**
	 * @param member a member
	 * @return the data member of the member, or the member itself when it has none
	 */
	IMdxMember getDataMember(IMdxFixedMember member);

	/**
	 * @param hierarchy a hierarchy
	 * @return the unknown member of its first level, or <code>null</code>
	 */
	IMdxMember getUnknownMember(IMdxHierarchy hierarchy);

	/**
	 * @param member a member
	 * @return the unknown member among its children, or <code>null</code>
	 */
	IMdxMember getUnknownMember(IMdxFixedMember member);

	/**
	 * @param member a member
	 * @return <code>true</code> if the member or one of its ancestors is an unknown member
	 */
	boolean isUnknownMember(IMdxFixedMember member);

	/**
	 * @param member a member
	 * @param propertyName name of a cell property
	 * @param returnDefaultIfNoValue return the default value when the member defines none
	 * @return the expression of the property, or <code>null</code>
	 */
	IExpression getCellProperty(IMdxMember member, String propertyName, boolean returnDefaultIfNoValue);

	/**
	 * @param h a hierarchy
	 * @return the estimated number of members of its deepest level
	 */
	int getHierarchyCardinality(IMdxHierarchy h);

	/**
	 * Adds a measure computed by a post processor for the queries on this cube.
	 *
	 * @param postProcessorId plugin key of the post processor
	 * @param properties properties of the post processor
	 * @return the new measure
	 */
	IMdxFixedMember addActiveMeasure(String postProcessorId, Properties properties);

	/** @return the descriptions of the measures added by {@link #addActiveMeasure(String, Properties)} */
	Collection<IMeasureMemberDescription> getActiveMeasures();

}
