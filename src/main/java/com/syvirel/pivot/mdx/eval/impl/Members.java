/*
 * Static helpers for MDX members, each treated as a chain of parent links that carries a
 * discriminator at every level: null stands for every value of that level, a Collection for a set
 * of values, and any other object for one value. The helpers walk this chain to build paths,
 * hashes, unique names and identifiers, and to compare members. They also compute coverage, merge
 * and intersection of two members level by level, building MdxRangeMember results when the outcome
 * is no longer a single fixed path. Each quick variant skips the hierarchy-ordinal check that its
 * counterpart makes, so callers of a quick variant must pass members of one hierarchy.
 */
package com.syvirel.pivot.mdx.eval.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.fwk.util.impl.GenericList;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.IncompatiblePathsException;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDynamicRangeMember;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.meta.IMdxRangeMember;
import com.syvirel.pivot.mdx.meta.impl.Dimensionality;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.meta.impl.MdxRangeMember;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;
import com.syvirel.pivot.mdx.statement.impl.Identifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class to manipulate members.
 *	
 */
public class Members {

	/**
	 * Result of quickCovers for two members: COVERS when the first member's values include the
	 * second's, IS_COVERED for the reverse, DIFF_MERGEABLE when the members differ in a single
	 * level only, and DIFF_NOT_MERGEABLE otherwise.
	 */
	public static enum Coverage {
		EQUALS, COVERS, IS_COVERED, DIFF_NOT_MERGEABLE, DIFF_MERGEABLE
	}
	
	/**
	 * Produces one hierarchy per member, in list order, and keeps duplicates; an empty list gives
	 * an empty dimensionality.
	 */
	public static IHasDimensionality createDimensionality(List<? extends IMdxMember> members) {
		IMdxHierarchy[] hierarchies = new IMdxHierarchy[members.size()];
		int i = 0;
		for (IMdxMember member : members) {
			hierarchies[i++] = member.getHierarchy();
		}
		return new Dimensionality(hierarchies);
	}
	
	/**
	 * A null discriminator means all values and a Collection means a set of values, so either one
	 * marks a range level.
	 */
	public static boolean isRangeDiscriminator(Object discriminator) {
		return discriminator == null || discriminator instanceof Collection;
	}

	/**
	 * Walks up backDepth parent links, and zero or a negative value returns the member unchanged.
	 * backDepth must stay below the member's depth, because the walk reaches null after depth
	 * steps and the next step dereferences it.
	 */
	public static IMdxMember getParent(IMdxMember member, int backDepth) {
		IMdxMember tmp = member;
		while(backDepth-- > 0) {
			tmp = tmp.getParent();
		}
		return tmp;
	}

	/**
	 * Null-safe equality: two nulls are equal, and a null never equals a non-null.
	 */
	public static boolean equalsDiscriminator(Object d1, Object d2) {
		return d1 == d2 || (d1 != null && d1.equals(d2));
	}

	/**
	 * Fills the array from its end as it climbs, so the root lands at index 0. For example, C
	 * under B under A, at depth 3, gives [A, B, C]. The code needs getDepth to equal the length of
	 * the parent chain.
	 */
	public static String[] namePath(IMdxMember member) {
		String[] path = new String[member.getDepth()];
		int i = path.length;
		for(IMdxMember tmp = member; tmp != null; tmp =tmp.getParent())
			path[--i] = tmp.getName();
		return path;
	}

	public static List<String> captionPath(IMdxMember member) {
		// Ancestor caption
		IMdxMemberProperty ancestor = MdxMemberProperties.getProperty("ANCESTOR_CAPTION");
		// The ANCESTOR_CAPTION value is assumed to be a GenericList of root-first captions. Its
		// records are copied into a new list so that adding the member's own caption leaves the
		// property value unchanged.
		@SuppressWarnings("unchecked")
		GenericList<String> recordList = (GenericList<String>) ancestor.getValue(member);
		
		// Ancestor list
		List<String> records = new ArrayList<>(recordList.getRecords());
		
		// member caption
		IMdxMemberProperty caption = MdxMemberProperties.getProperty("MEMBER_CAPTION");
		String memberCaption = (String) caption.getValue(member);
	
		records.add(memberCaption);

		return records;
	}

	/**
	 * Compute the location hashcode of the given member.
	 */
	public static int locationHashcode(IMdxMember member) {
		// Every member of the hierarchy with ordinal 0 gets -1, and the code does not recurse for
		// it.
		int ord = member.getHierarchy().getOrdinal();
		if (ord == 0) {
			return -1;
		}
		// Sums one term per level from the root down. Each term is hashMix(ordinal-1, depth-1)
		// multiplied by the discriminator's hash, or by a fixed constant for a null discriminator,
		// so wildcard levels still affect the result.
		int locationHashCode = 0;
		if (member.getParent() != null) {
			locationHashCode += locationHashcode(member.getParent());
		}
		int depth = member.getDepth();
		Object coord = member.getDiscriminator();
		if (coord != null) {
			locationHashCode += LocationUtil.hashMix(ord - 1, depth - 1) * coord.hashCode();
		} else {
			locationHashCode += LocationUtil.hashMix(ord - 1, depth - 1) * -559038737;
		}
		return locationHashCode;
	}
	
	/**
	 * Starts from the parent's own hashCode(), not this helper, or from 31 + ordinal at the root.
	 * It then mixes in the discriminator and the calculated flag, using the same 1231/1237 pair as
	 * Boolean.hashCode. These fields are the ones equals compares, apart from isRange.
	 */
	public static int hashcode(IMdxMember member) {
		final int prime = 31;
		int result = 1;
		if(member.getParent() != null) {
			result = member.getParent().hashCode();
		}
		else {
			result = prime * result + member.getHierarchy().getOrdinal();
		}
		Object coord = member.getDiscriminator();
		result = prime * result + ((null != coord) ? coord.hashCode() : 0);
		result = prime * result + (member.isCalculated() ? 1231 : 1237);
		return result;
	}

	/**
	 * index counts from the root starting at 0. With depth 3 and index 0, mvBack is 2 and the
	 * root's discriminator is returned. An index of depth-1 or more leaves mvBack at or below 0
	 * and returns the member's own discriminator.
	 */
	public static Object getCoordinate(IMdxMember member, int index) {
		// Number of levels to move up from the member
		int mvBack = member.getDepth() - index - 1;

		// Move up (back) to the correct member
		IMdxMember tmp = member;
		while(mvBack > 0) {
			mvBack--;
			tmp = tmp.getParent();
		}
		// return it !
		return tmp.getDiscriminator();
	}

	/**
	 * The null discriminator stands for all siblings: under the parent, or at the top of the
	 * hierarchy when the member is a root.
	 */
	public static IMdxRangeMember rangeSiblings(IMdxMember member) {
		if (member.getParent() != null) {
			return new MdxRangeMember(member.getParent(), null);
		}
		return new MdxRangeMember(member.getHierarchy(), null);
	}

	public static IMdxMember memberForLevel(IMdxLevel level) {
		IMdxMember parent = returnTopMembers(level.getHierarchy());
		int ordinal = level.getOrdinal();
		for (int i = 0; i < ordinal; ++i) {
			parent = new MdxRangeMember(parent, null);
		}
		return parent;
	}

	/**
	 * Same shape as memberForLevel, but it always starts from a top wildcard range, even when the
	 * hierarchy has an All member.
	 */
	public static IMdxMember rangeMemberForLevel(IMdxLevel level) {
		IMdxMember parent = new MdxRangeMember(level.getHierarchy(), null);
		int ordinal = level.getOrdinal();
		for (int i = 0; i < ordinal; ++i) {
			parent = new MdxRangeMember(parent, null);
		}
		return parent;
	}

	/**
	 * Recursive list from the root to the member; the recursion goes as deep as the member.
	 */
	public static List<IMdxMember> memberPath(IMdxMember member) {
		List<IMdxMember> path;
		if(member.getParent() != null) {
			path = memberPath(member.getParent());
		}
		else {
			path = new ArrayList<IMdxMember>();
		}
		path.add(member);
		return path;
	}

	/**
	 * Casts every ancestor to IMdxFixedMember, so an ancestor of any other kind raises
	 * ClassCastException.
	 */
	public static List<IMdxFixedMember> memberPath(IMdxFixedMember member) {
		List<IMdxFixedMember> path;
		if(member.getParent() != null) {
			path = memberPath((IMdxFixedMember)member.getParent());
		}
		else {
			path = new ArrayList<IMdxFixedMember>();
		}
		path.add(member);
		return path;
	}

	/**
	 * True when this member or any ancestor has a null or Collection discriminator, found by
	 * climbing until a range level or the root is reached.
	 */
	public static boolean isRange(IMdxMember member) {
		if(isRangeDiscriminator(member.getDiscriminator())) {
			return true;
		}
		IMdxMember parent = member.getParent();
		return parent != null ? isRange(parent) : false;
	}

	/**
	 * Root-first discriminators, sized to the member's depth.
	 */
	public static Object[] arrayCopy(IMdxMember member) {
		Object[] dest = new Object[member.getDepth()];
		fill(member, dest);
		return dest;
	}

	/**
	 * Root-first discriminators in a new list, with null wildcards kept as null entries.
	 */
	public static List<Object> listCopy(IMdxMember member) {
		List<Object> lp;
		if(member.getParent() != null) {
			lp = listCopy(member.getParent());
		}
		else {
			lp = new ArrayList<Object>(member.getDepth());
		}
		lp.add(member.getDiscriminator());
		return lp;
	}

	/**
	 * Names in root-first order, but a wildcard level becomes null. Collection discriminators
	 * still contribute getName().
	 */
	public static List<String> convertToStringList(IMdxMember member) {
		List<String> lp;
		if(member.getParent() != null) {
			lp = convertToStringList(member.getParent());
		}
		else {
			lp = new ArrayList<String>(member.getDepth());
		}
		Object discriminator = member.getDiscriminator();
		if (discriminator == null) {
			lp.add(null);
		} else {
			lp.add(member.getName());
		}
		return lp;
	}

	/**
	 * Compares from the deepest level back to the root. A member at depth 2 and path [A, B] match
	 * only when the member's discriminator equals B and its parent's equals A. A length mismatch
	 * fails before any comparison.
	 */
	public static final boolean pathEquals(IMdxMember member, Object[] path) {
		int depth = member.getDepth();
		if(depth != path.length) {
			return false;
		}

		IMdxMember tmp = member;
		for(int i = depth - 1; null != tmp; --i) {
			if(!equalsDiscriminator(path[i], tmp.getDiscriminator())) {
				return false;
			}
			tmp = tmp.getParent();
		}
		return true;
	}

	/**
	 * Copies min(depth, dest.length) discriminators ending with the member's own, so a short array
	 * loses the top levels. With depth 3 and length 2, dest becomes [parent, member] and the root
	 * is dropped. Entries beyond depth are left untouched.
	 */
	public static void fill(IMdxMember member, Object[] dest) {
		IMdxMember tmp = member;
		int depth = member.getDepth();
		for(int i = (dest.length > depth ? depth : dest.length) - 1; i >= 0; --i) {
			dest[i] = tmp.getDiscriminator();
			tmp = tmp.getParent();
		}
	}

	public static CharSequence toCharSequence(IMdxMember member) {
		return appendUniqueName(member, new StringBuilder());
	}

	/**
	 * Unique member name. The complete name includes both all its dimension and
	 * hierarchy names.
	 * 
	 */
	public static StringBuilder appendUniqueName(final IMdxMember member,
			StringBuilder stringBuilder) {
		// A data member is named through its first non-data ancestor and then suffixed with
		// ".DataMember". A null builder is allowed, because both style methods create one.
		IMdxMember m;
		boolean isDM = isDataMember(member);
		if (isDM) {
			m = getDataMemberAncestor((IMdxFixedMember) member);
		} else {
			m = member;
		}
		if (MdxContextUtil.getMemberNamePathStyleEnabled(m
				.getHierarchy().getCube().getMdxContext())) {
			stringBuilder = namedPathStyleAppend(m, stringBuilder);
		} else {
			stringBuilder = keyStyleAppend(m, stringBuilder);
		}
		if (isDM) {
			stringBuilder.append('.').append("DataMember");
		}
		return stringBuilder;
	}

	/**
	 * Recursion reaches the root first, which writes the dimension and, outside measures, the
	 * hierarchy and the first level. Each member then appends '.' and its segment. The first call
	 * creates the builder when it is null and passes it up, so ignoring the recursive call's
	 * return value loses nothing.
	 */
	protected static StringBuilder namedPathStyleAppend(IMdxMember member,
			StringBuilder stringBuilder) {
		if (null == stringBuilder) {
			stringBuilder = new StringBuilder();
		}
		if (member.getParent() != null) {
			namedPathStyleAppend(member.getParent(), stringBuilder);
		} else {
			IMdxHierarchy hier = member.getHierarchy();

			hier.getDimension().appendQuotedName(stringBuilder);
			if (!MdxUtil.isMeasureHierarchy(hier)) {
				stringBuilder.append('.');
				hier.appendQuotedName(stringBuilder).append('.');
				hier.getLevel(0).appendQuotedName(stringBuilder);
			}
		}

		stringBuilder.append('.');

		if (member.isRange()) {
			Object coordinate = member.getDiscriminator();
			if (coordinate == null) {
				// A wildcard level is written as [*]; a set is written as {a, b} with each
				// element's toString quoted.
				stringBuilder.append("[*]");
			} else if (coordinate instanceof Collection) {
				stringBuilder.append('{');
				boolean first = true;
				for (Object val : (Collection<?>) coordinate) {
					if (!first) {
						stringBuilder.append(", ");
					}
					first = false;
					MdxNamingUtil.quoteAndAppend(val.toString(), stringBuilder);
				}
				stringBuilder.append('}');
			} else {
				member.appendQuotedName(stringBuilder);
			}
		} else {
			member.appendQuotedName(stringBuilder);
		}
		return stringBuilder;
	}

	/**
	 * Writes no ancestors, only the dimension, the hierarchy, the member's own level and '&'
	 * followed by the quoted key. For measures it writes only the dimension and the key.
	 */
	protected static StringBuilder keyStyleAppend(IMdxMember member,
			StringBuilder stringBuilder) {
		if (null == stringBuilder) {
			stringBuilder = new StringBuilder();
		}
		IMdxHierarchy hier = member.getHierarchy();

		hier.getDimension().appendQuotedName(stringBuilder);
		if (!MdxUtil.isMeasureHierarchy(hier)) {
			stringBuilder.append('.');
			hier.appendQuotedName(stringBuilder).append('.');
			member.getLevel().appendQuotedName(stringBuilder);
			stringBuilder.append('.').append('&');
		} else {
			stringBuilder.append('.');
		}
		MdxNamingUtil.quoteAndAppend(key(member), stringBuilder);
		return stringBuilder;
	}

	/**
	 * @return the key of the member, which is its name
	 */
	public static String key(IMdxMember member) {
		// Only valid when named-path style is off, which matches the branch in appendUniqueName
		// that calls keyStyleAppend.
		if (MdxContextUtil.getMemberNamePathStyleEnabled(member
				.getHierarchy().getCube().getMdxContext())) {
			throw new UnsupportedOperationException(
					"The name of each member of the cube must be unique on their level."
							+ member);
		} else
			return member.getName();
	}

	/**
	 * The complete path of identifiers for this member.
	 * 
	 * <p>
	 * Each identifier is {@link IIdentifier.Quoting#QUOTED}, so that once
	 * correctly concatenated, it can be parsed properly.
	 * </p>
	 */
	public static List<IIdentifier> identifierPath(IMdxMember member) {
		// The root contributes the hierarchy name and its level name, and every member down to
		// this one adds its name. The dimension is not included. The capacity of 3 fits a depth-1
		// member exactly.
		List<IIdentifier> idPath;
		if (member.getParent() == null) {
			idPath = new ArrayList<IIdentifier>(3);
			idPath.add(new Identifier(member.getHierarchy().getName(), IIdentifier.Quoting.QUOTED));
			idPath.add(new Identifier(member.getLevel().getName(), IIdentifier.Quoting.QUOTED));
		} else {
			idPath = identifierPath(member.getParent());
		}

		idPath.add(new Identifier(member.getName(), IIdentifier.Quoting.QUOTED));
		return idPath;
	}

	public static ICompoundIdentifier compoundIdentifier(IMdxMember member) {
		return new CompoundIdentifier(identifierPath(member));
	}

	/**
	 * @return The fully disambiguated name of the member, globally unique
	 *         within the entire cube schema (includes dimension and hierarchy
	 *         names).
	 */
	public static String uniqueName(IMdxMember member) {
		// These asserts run only when assertions are enabled; uniqueName passes a null builder
		// that the style methods replace.
		assert !(member.isRange());
		return appendUniqueName(member, null).toString();
	}

	public static String parentUniqueName(IMdxMember member) {
		assert !(member.isRange());
		// Needs a non-root member; a root's null parent fails as soon as it is dereferenced.
		return uniqueName(member.getParent());
	}

	public static String dimensionUniqueName(IMdxMember member) {
		return MdxUtil.dimensionUniqueName(member.getHierarchy().getDimension());
	}

	public static String hierarchyUniqueName(IMdxMember member) {
		return MdxUtil.hierarchyUniqueName(member.getHierarchy());
	}

	/**
	 * @return The fully disambiguated level name of the member, globally unique
	 *         within the entire cube schema.
	 * @see {@link MdxUtil#levelUniqueName(IMdxLevel)}
	 */
	public static String levelUniqueName(IMdxMember member) {
		// Measures share one fixed level name and do not consult getLevel.
		if (isMeasure(member)) {
			return "[Measures].[Measures]";
		}
		return MdxUtil.levelUniqueName(member.getLevel());
	}

	/**
	 * Any candidate that is not a member, null included, is unequal.
	 */
	public static boolean equals(IMdxMember member, Object candidate) {
		if (candidate == member) {
			return true;
		} else if (candidate != null && candidate instanceof IMdxMember) {
			return equals(member, (IMdxMember) candidate);
		} else {
			return false;
		}
	}

	/**
	 * Hierarchies are matched by ordinal. The calculated and range flags must agree, and then
	 * parents are compared recursively. At the roots both parents are null, which counts as equal
	 * through the == test.
	 */
	public static boolean equals(IMdxMember m1, IMdxMember m2) {
		if (m1 == m2) {
			return true;
		}
		if (m1 != null && m2 != null && m1.getHierarchy().getOrdinal() == m2.getHierarchy().getOrdinal()) {
			if ((m1.isCalculated() == m2.isCalculated() && m1.isRange() == m2.isRange())) {
				if (!equals(m1.getParent(), m2.getParent())) {
					return false;
				}
				if (!equalsDiscriminator(m1.getDiscriminator(), m2.getDiscriminator())) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * With a level count of 3, a member at depth 3 is rejected; one at depth 2 gains a wildcard
	 * level.
	 */
	public static IMdxMember drilldown(IMdxMember member) throws MdxException {
		// Prevent drill-down below the deepest level.
		if (member.getDepth() >= member.getHierarchy().getLevelCount()) {
			throw new MdxException("activepivot-mdx", "ERR_DDOWN_DEEPEST", new Object[] { member });
		}
		return quickDrilldown(member);
	}

	/**
	 * Performs a drill down without checking the deepest level
	 */
	public static IMdxMember quickDrilldown(IMdxMember member) {
		// Adds one wildcard level under the member without any depth limit.
		return new MdxRangeMember(member, null);
	}

	/**
	 * Adds distance wildcard levels; zero or a negative distance returns the member itself.
	 */
	public static IMdxMember quickDrilldown(IMdxMember member, int distance) {
		IMdxMember tmpMember = member;
		for (int i = 0; i < distance; ++i) {
			tmpMember = quickDrilldown(tmpMember);
		}
		return tmpMember;
	}

	public static Coverage covers(IMdxMember m1, IMdxMember m2) throws IncompatiblePathsException {
		if (m1.getHierarchy().getOrdinal() != m2.getHierarchy().getOrdinal()) {
			throw new IncompatiblePathsException(m1.getHierarchy().getName() + " != " + m2.getHierarchy().getName());
		}
		return quickCovers(m1, m2);
	}

	/**
	 * The calculated branch relies on the members' own equals. Otherwise parents are compared
	 * first; the recursion assumes equal depth, so both parents exist whenever depth > 1.
	 */
	public static Coverage quickCovers(IMdxMember m1, IMdxMember m2) {
		if (m1.getDepth() != m2.getDepth()) {
			return Coverage.DIFF_NOT_MERGEABLE;
		} else if (isDynamicRangeMember(m1) || isDynamicRangeMember(m2)) {
			return Coverage.DIFF_NOT_MERGEABLE;
		} else if (m2.isCalculated() || m1.isCalculated()) {
			// Scope isolation can't be proved manually
			// Just to be sure...
			return m1.equals(m2) ? Coverage.EQUALS : Coverage.DIFF_NOT_MERGEABLE;
		} else {
			Coverage parentCoverage = Coverage.EQUALS;

			// Test the parent path coverage.
			if (m1.getDepth() > 1) {
				parentCoverage = quickCovers(m1.getParent(), m2.getParent());
			}

			Object d1 = m1.getDiscriminator();
			Object d2 = m2.getDiscriminator();

			// Equal discriminators leave the outcome to the parent levels. The data-member marker
			// blocks any partial overlap.
			if (equalsDiscriminator(d1, d2)) {
				return parentCoverage;
			} else if (containsDataMember(d1) || containsDataMember(d2)) {
				// only true data members are allowed
				return Coverage.DIFF_NOT_MERGEABLE;
			}

			Coverage local;

			// Null covers everything. Two sets are compared by containsAll in both directions, and
			// a single value is checked with contains. Two distinct single values are
			// DIFF_MERGEABLE.
			if (d1 == null) {
				local = Coverage.COVERS;
			} else if (d2 == null) {
				local = Coverage.IS_COVERED;
			} else if (d1 instanceof Collection<?>) {
				Collection<?> c1 = (Collection<?>) d1;
				if (d2 instanceof Collection<?>) {
					Collection<?> c2 = (Collection<?>) d2;
					if (c1.containsAll(c2)) {
						local = Coverage.COVERS;
					} else if (c2.containsAll(c1)) {
						local = Coverage.IS_COVERED;
					} else {
						local = Coverage.DIFF_MERGEABLE;
					}
				} else {
					if (c1.contains(d2)) {
						local = Coverage.COVERS;
					} else {
						local = Coverage.DIFF_MERGEABLE;
					}
				}
			} else if (d2 instanceof Collection<?>) {
				if (((Collection<?>) d2).contains(d1)) {
					local = Coverage.IS_COVERED;
				} else {
					local = Coverage.DIFF_MERGEABLE;
				}
			} else {
				// Neither are collections
				local = Coverage.DIFF_MERGEABLE;
			}

			if (local == Coverage.EQUALS) {
				return parentCoverage;
			} else if (parentCoverage == Coverage.EQUALS) {
				return local;
			} else if ((local == Coverage.COVERS || local == Coverage.IS_COVERED) && parentCoverage == local) {
				return local;
			} else {
				return Coverage.DIFF_NOT_MERGEABLE;
			}
		}
	}
	
	/**
	 * The marker counts whether it is the discriminator itself or one element of a set.
	 */
	private static boolean containsDataMember(Object discriminator) {
		return "_DATAMEMBER_".equals(discriminator)
				|| (discriminator instanceof Collection && ((Collection<?>) discriminator).contains("_DATAMEMBER_"));
	}

	private static boolean isDynamicRangeMember(IMdxMember member) {
		return member instanceof IMdxDynamicRangeMember;
	}

	/**
	 * Both members must have the same depth, because the code recurses on both parents together.
	 * When discriminators match, m1 is reused unless the merged parent became a range, in which
	 * case the level is rebuilt under it.
	 */
	public static IMdxMember recursiveMerge(IMdxMember m1, IMdxMember m2) {
		Object d1 = m1.getDiscriminator();
		Object d2 = m2.getDiscriminator();

		if (equalsDiscriminator(d1, d2)) {
			if (m1.getParent() != null) {
				IMdxMember parent = recursiveMerge(m1.getParent(), m2.getParent());

				if (parent.isRange()) {
					return new MdxRangeMember(parent, d1);
				} else {
					return m1;
				}
			} else {
				// d1 == d2 and it's top
				return m1;
			}
		} else {
			// Unions single values and set elements. For example, A and {B, C} give the set {A, B,
			// C} under the merged parent, or at the top of the hierarchy for a root.
			Set<Object> values = new HashSet<Object>();
			if (d1 instanceof Collection<?>) {
				values.addAll((Collection<?>) d1);
			} else {
				values.add(d1);
			}
			if (d2 instanceof Collection<?>) {
				values.addAll((Collection<?>) d2);
			} else {
				values.add(d2);
			}

			if (m1.getParent() != null) {
				return new MdxRangeMember(recursiveMerge(m1.getParent(), m2.getParent()), values);
			} else {
				return new MdxRangeMember(m1.getHierarchy(), values);
			}
		}
	}

	public static IMdxMember intersect(IMdxMember dLoc1, IMdxMember dLoc2, boolean preserveNullRanges) 
	throws IncompatiblePathsException {
		if (dLoc1.getHierarchy().getOrdinal() != dLoc2.getHierarchy().getOrdinal()) {
			throw new IncompatiblePathsException(dLoc1.getHierarchy().getName() + " != " + dLoc2.getHierarchy().getName());
		}
		return quickIntersect(dLoc1, dLoc2, preserveNullRanges);
	}

	/**
	 * Returns null for an empty intersection. Calculated members, and pairs in which neither
	 * member is a range, intersect only when equal.
	 */
	public static IMdxMember quickIntersect(IMdxMember m1, IMdxMember m2, boolean preserveNullRanges) {
		int depth = m1.getDepth();
		if (depth != m2.getDepth()) {
			return null;
		} else if (m1.isCalculated() || m2.isCalculated() || !(m1.isRange() || m2.isRange())) {
			// Scope isolation can't be proved manually
			// Just to be sure...
			return m1.equals(m2) ? m1 : null;
		} else if (depth > 1) {
			IMdxMember parentIntersect = quickIntersect(m1.getParent(), m2.getParent(), preserveNullRanges);
			if (parentIntersect == null) {
				return null;
			}

			Object d1 = m1.getDiscriminator();
			Object d2 = m2.getDiscriminator();

			// A fixed level under a narrowed parent is turned into a one-element set, so the
			// result stays a range that is consistent with that parent. m1 is reused only when its
			// parent survived unchanged.
			if (equalsDiscriminator(d1, d2)) {
				if (parentIntersect.isRange() || isRangeDiscriminator(d1)) {
					return new MdxRangeMember(parentIntersect, d1);
				} else if (m1.getParent().equals(parentIntersect)) {
					return m1;
				} else {
					return new MdxRangeMember(parentIntersect, Collections.singleton(d1));
				}
			} else if (d1 == null) {
				if (preserveNullRanges) {
					return new MdxRangeMember(parentIntersect, null);
				}
				if (m2.getParent().equals(parentIntersect)) {
					return m2;
				} else if (parentIntersect.isRange() || isRangeDiscriminator(d2)) {
					return new MdxRangeMember(parentIntersect, d2);
				} else {
					return new MdxRangeMember(parentIntersect, Collections.singleton(d2));
				}
			} else if (d2 == null) {
				if (preserveNullRanges) {
					return new MdxRangeMember(parentIntersect, null);
				}
				if (m1.getParent().equals(parentIntersect)) {
					return m1;
				} else if (parentIntersect.isRange() || isRangeDiscriminator(d1)) {
					return new MdxRangeMember(parentIntersect, d1);
				} else {
					return new MdxRangeMember(parentIntersect, Collections.singleton(d1));
				}
			} else {
				// Distinct non-null values: the intersection comes from restrictDifferent, and
				// null means no overlap, so the whole result is empty.
				Object diff = restrictDifferent(d1, d2);
				if (diff != null) {
					if (parentIntersect.isRange() || isRangeDiscriminator(diff)) {
						return new MdxRangeMember(parentIntersect, diff);
					} else {
						return new MdxRangeMember(parentIntersect, Collections.singleton(diff));
					}
				} else {
					return null;
				}
			}
		} else {
			// Root level: the same rules apply, but the result is built on the hierarchy because
			// there is no parent.
			Object d1 = m1.getDiscriminator();
			Object d2 = m2.getDiscriminator();

			if (equalsDiscriminator(d1, d2)) {
				return m1;
			} else if (d1 == null) {
				// m2 is either fixed or a range
				if (preserveNullRanges) {
					return m1;
				}
				return m2;
			} else if (d2 == null) {
				// m1 is either fixed or a range
				if (preserveNullRanges) {
					return m2;
				}
				return m1;
			} else {
				Object diff = restrictDifferent(d1, d2);
				if (diff != null) {
					if (isRangeDiscriminator(diff)) {
						return new MdxRangeMember(m1.getHierarchy(), diff);
					} else {
						return new MdxRangeMember(m1.getHierarchy(), Collections.singleton(diff));
					}
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Intersects two discriminators, with null meaning all values. For example, {A, B} and {B, C}
	 * give {B}, and {A, B} and B give B. Two plain values give null even when they are equal,
	 * because callers test equality first.
	 */
	protected static Object restrictDifferent(Object o1, Object o2) {
		if (o1 == null) {
			return o2;
		} else if (o2 == null) {
			return o1;
		} else if (o1 instanceof Collection<?>) {
			Collection<?> c1 = (Collection<?>) o1;
			if (o2 instanceof Collection<?>) {
				Set<?> s1 = new HashSet<Object>(c1);
				s1.retainAll((Collection<?>) o2);
				return s1.isEmpty() ? (null) : (s1);
			} else {
				return c1.contains(o2) ? o2 : null;
			}
		} else if (o2 instanceof Collection<?>) {
			return ((Collection<?>) o2).contains(o1) ? o1 : null;
		} else {
			return null;
		}
	}

	/**
	 * True only for a non-calculated member outside the measures hierarchy whose level is
	 * classified ALL.
	 */
	public static boolean isAll(IMdxMember member) {
		IMdxLevel level = member.getLevel();
		IMdxHierarchy hier = level.getHierarchy();
		return !MdxUtil.isMeasureHierarchy(hier) && level.getLevelInfo().getClassificationType() == ILevelInfo.ClassificationType.ALL && !member.isCalculated();
	}

	public static boolean isMeasure(final IMdxMember member) {
		return MdxUtil.isMeasureHierarchy(member.getHierarchy());
	}

	/**
	 * @return true if childCandidate is a direct child of parentCandidate.
	 */
	public static boolean quickIsChild(IMdxMember parentCandidate, IMdxMember childCandidate) {
		// The depth test is made first, so quickIsDescendant is only asked about a candidate
		// exactly one level deeper.
		if (parentCandidate.getDepth() + 1 != childCandidate.getDepth()) {
			// childMember is not at parent's level.
			return false;
		} else {
			// Parent and child are at right distance -> do they have the right
			// coordinates ?
			return quickIsDescendant(parentCandidate, childCandidate);
		}
	}

	/**
	 * Climbs the deeper member by the depth difference and compares with the parent's equals. For
	 * depths 1 and 3, the code climbs two links.
	 */
	public static boolean quickIsDescendant(IMdxMember parentCandidate, IMdxMember descendantCandidate) {
		int parentDepth = parentCandidate.getDepth();
		int descendantDepth = descendantCandidate.getDepth();
		if (parentDepth >= descendantDepth) {
			return false;
		}
		return parentCandidate.equals(getParent(descendantCandidate, descendantDepth - parentDepth));
	}

	/**
	 * @return true if parentCandidate is a parent, directly or indirectly (at
	 *         any depth), of descendantCandidate.
	 */
	public static boolean isDescendant(IMdxMember parentCandidate, IMdxMember descendantCandidate) throws IncompatiblePathsException {
		if (parentCandidate.getHierarchy().getOrdinal() != descendantCandidate.getHierarchy().getOrdinal()) {
			throw new IncompatiblePathsException(parentCandidate.getHierarchy().getName() + " != "
					+ descendantCandidate.getHierarchy().getName());
		}
		return quickIsDescendant(parentCandidate, descendantCandidate);
	}

	/**
	 *
	 * This quick version of descendant method will return a false negative result if:
	 * <ul>
	 * <li>both parent and descendant are not in the same hierarchy.</li>
	 * </ul>
	 *
	 */
	public static boolean safeIsDescendant(IMdxMember parentCandidate, IMdxMember descendantCandidate) {
		// A mismatched hierarchy yields false instead of IncompatiblePathsException.
		if (parentCandidate.getHierarchy().getOrdinal() != descendantCandidate.getHierarchy().getOrdinal()) {
			return false;
		}
		return quickIsDescendant(parentCandidate, descendantCandidate);
	}

	/**
	 * Find the first member that is an ascendant to both member arguments.
	 */
	public static IMdxMember findLowestCommonAscendant(IMdxMember m1, IMdxMember m2) {
		// Climbs the deeper member until the depths match, then climbs both together until they
		// are equal. Two different roots give null.
		if (m1.getDepth() == m2.getDepth()) {
			if (m1.equals(m2)) {
				return m1;
			} else {
				return m1.getDepth() == 1 ? null : findLowestCommonAscendant(m1.getParent(), m2.getParent());
			}
		} else if (m1.getDepth() < m2.getDepth()) {
			return findLowestCommonAscendant(m1, m2.getParent());
		} else {
			return findLowestCommonAscendant(m1.getParent(), m2);
		}
	}

	public static IMdxMember returnTopMembers(IMdxHierarchy hier) {
		// The "AllMember" path is looked up only when level 0 is classified ALL. If that lookup
		// fails, the top wildcard range is returned.
		if (hier.getLevel(0).getLevelInfo().getClassificationType() == ILevelInfo.ClassificationType.ALL) {
			// First case: try to find all member on the ALL level
			String[] path = { "AllMember" };
			IMdxMember m = hier.getCube().lookupMember(hier, path);
			if (null != m) {
				return m;
			}
		}
		// Otherwise: return a top range member
		return new MdxRangeMember(hier, null);
	}

	/**
	 * Range members are never data members; any other member is cast to IMdxFixedMember for the
	 * cube's test.
	 */
	public static boolean isDataMember(IMdxMember member) {
		if (member.isRange()) {
			return false;
		} else {
			return member.getHierarchy().getCube().isDataMember((IMdxFixedMember) member);
		}
	}

	/**
	 * Get the first ancestor (or the member itself) that is not a data member
	 * 
	 * @param member
	 *            a fixed member
	 */
	public static IMdxFixedMember getDataMemberAncestor(IMdxFixedMember member) {
		// Returns the member itself when it is not a data member. If the climb passes the root,
		// the exception reports the discriminator path, hierarchy info and class of the starting
		// member.
		IMdxCube c = member.getHierarchy().getCube();
		IMdxFixedMember m = member;
		while (c.isDataMember(m)) {
			m = m.getParent();

			if (null == m) {
				StringBuilder b = new StringBuilder();
				b.append(Arrays.toString(arrayCopy(member)));
				b.append(" , hier=").append(member.getHierarchy().getHierarchyInfo());
				b.append(", ");
				b.append("type=").append(member.getClass().getSimpleName());
				throw new IllegalStateException(b.toString());
			}
		}
		return m;
	}

	/**
	 * @return <tt>true</tt> if the measure is visible, <tt>false</tt> otherwise.
	 */
	public static boolean isVisible(IMdxFixedMember measure) {
		// Non-calculated measures must be IMdxPivotMember and calculated ones IMdxFormulaMember,
		// because the casts below assume these types.
		assert (isMeasure(measure)) : measure.toString();
		if (!measure.isCalculated()) {
			// Measures are very special cases
			// because they can be hidden in the cube...
			IMeasureMember apMeasureMember = (IMeasureMember)((IMdxPivotMember) measure).getActivePivotMember();
			return apMeasureMember.isVisible();
		} else {
			// ... and invisible in the MDX
			return extractBooleanProperty((IMdxFormulaMember) measure, "VISIBLE", true);
		}
	}

	/**
	 * A missing property, or one that is not a literal boolean, falls back to defaultValue, which
	 * is true for VISIBLE.
	 */
	private static boolean extractBooleanProperty(IMdxFormulaMember m, String property, boolean defaultValue) {
		IExpression exp = m.getProperty(property);
		if (exp != null) {
			Boolean v = FunctionUtil.asLiteralBoolean(exp);
			if (v == null) {
				return defaultValue;
			} else {
				return v.booleanValue();
			}
		}
		return defaultValue;
	}
}
