package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.fwk.format.IFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Lookups over the hierarchies of a cube.
 */
public class HierarchiesUtil {

	/** Ordinal of the measure hierarchy in a cube */
	private static final int MEASURE_HIERARCHY_ORDINAL = 0;

	private HierarchiesUtil() {
	}

	/**
	 * @param info the description of a hierarchy
	 * @return <code>true</code> if it is the measure hierarchy, which always has ordinal 0
	 */
	public static boolean isMeasureHierarchy(IHierarchyInfo info) {
		// Any hierarchy with ordinal 0 is taken as the measure hierarchy.
		return info.getOrdinal() == MEASURE_HIERARCHY_ORDINAL;
	}

	/**
	 * @param hierarchies hierarchies
	 * @return their descriptions, in the same order
	 */
	public static List<IHierarchyInfo> getHierarchyInfo(List<? extends IHierarchy> hierarchies) {
		final List<IHierarchyInfo> infos = new ArrayList<IHierarchyInfo>(hierarchies.size());
		for (IHierarchy h : hierarchies) {
			infos.add(h.getHierarchyInfo());
		}
		return infos;
	}

	/**
	 * Finds the level that a property (e.g. a drillthrough column) reads: the level named like the
	 * property.
	 *
	 * @param hierarchies the hierarchies to look in
	 * @param property the name of the property
	 * @return the first level of that name, <code>null</code> if there is none
	 */
	public static ILevel getLevelFromProperty(List<? extends IHierarchy> hierarchies, String property) {
		for (IHierarchy h : hierarchies) {
			// The measure hierarchy is skipped, so a level named like a measure is never confused
			// with it.
			if (isMeasureHierarchy(h.getHierarchyInfo())) {
				continue;
			}
			for (ILevel level : h.getLevels()) {
				if (level.getName().equals(property)) {
					return level;
				}
			}
		}
		return null;
	}

	/**
	 * Finds the members of a hierarchy whose name, or caption, matches a pattern. The pattern is a
	 * regular expression found anywhere in the text; a pattern that is not a valid regular
	 * expression is searched as plain text.
	 *
	 * @param hierarchy the hierarchy to search
	 * @param pattern the pattern
	 * @param formatters the formatters of the cube by unique name of level or measure, used for the
	 *        captions; may be <code>null</code>
	 * @param measureAliases the captions of the measures by measure name; may be <code>null</code>
	 * @param useCaption <code>true</code> to match the captions, <code>false</code> the names
	 * @param limit the maximum number of members returned, no limit if not positive
	 * @param caseInsensitive <code>true</code> to ignore the case
	 * @return the matching members, level by level from the top
	 */
	public static List<? extends IMember> retrieveMembersUsingPattern(
			IHierarchy hierarchy,
			String pattern,
			Map<String, IFormatter> formatters,
			Map<String, String> measureAliases,
			boolean useCaption,
			int limit,
			boolean caseInsensitive) {
		// UNICODE_CASE makes case-insensitive matching fold letters beyond ASCII as well.
		final int flags = caseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
		Pattern regex;
		try {
			regex = Pattern.compile(pattern, flags);
		} catch (PatternSyntaxException e) {
			// An invalid expression such as "a[" is quoted and then searched as literal text, with
			// the same flags.
			regex = Pattern.compile(Pattern.quote(pattern), flags);
		}

		final boolean measures = isMeasureHierarchy(hierarchy.getHierarchyInfo());
		final List<IMember> result = new ArrayList<IMember>();
		final List<? extends ILevel> levels = hierarchy.getLevels();
		// The measures are searched on their first level only.
		final int levelCount = measures ? 1 : levels.size();
		for (int l = 0; l < levelCount; l++) {
			// The formatter is looked up once per level, by the level's MDX unique name. Without a
			// formatter, the member's name is used.
			final IFormatter levelFormatter = useCaption && !measures && null != formatters
					? formatters.get(levelUniqueName(hierarchy, levels.get(l)))
					: null;
			for (IMember m : hierarchy.retrieveMembers(l)) {
				final String text;
				if (!useCaption) {
					text = m.getName();
				} else if (measures) {
					text = caption(m.getName(), measureAliases);
				} else if (null != levelFormatter && m instanceof IAxisMember) {
					text = levelFormatter.format(((IAxisMember) m).getDiscriminator());
				} else {
					text = m.getName();
				}
				// find matches anywhere in the text. A null text, for example from a formatter,
				// never matches.
				if (null != text && regex.matcher(text).find()) {
					result.add(m);
					// The search stops once exactly limit members are found. A limit of 0 or less
					// returns every match.
					if (limit > 0 && result.size() >= limit) {
						return result;
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return the caption of a measure: its alias, else its name
	 */
	protected static String caption(String measure, Map<String, String> aliases) {
		// A measure with no alias, or a null alias, falls back to its own name.
		if (null != aliases && null != aliases.get(measure)) {
			return aliases.get(measure);
		}
		return measure;
	}

	/**
	 * @return the MDX unique name of a level, e.g. [Time].[Time].[Year]
	 */
	protected static String levelUniqueName(IHierarchy hierarchy, ILevel level) {
		final IHierarchyInfo info = hierarchy.getHierarchyInfo();
		return MdxNamingUtil.quote(info.getDimensionInfo().getName(), info.getName(), level.getName());
	}

}
