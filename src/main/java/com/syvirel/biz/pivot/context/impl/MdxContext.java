package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiDescription;
import com.syvirel.biz.pivot.definitions.impl.NamedSetDescription;
import com.syvirel.pivot.mdx.statement.IAxisName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * {@link IMdxContext} stored in a hash map of string entries.
 * <p>
 * The list valued properties (default members, hidden totals, measure aliases) hold several items separated by
 * commas or semicolons; the separators inside square brackets belong to the MDX names and do not split them.
 */
public class MdxContext extends HashMap<String, String> implements IMdxContext {

	private static final long serialVersionUID = -2153404187011350652L;

	/** Separator of the parts of the entry keys */
	public static final char SEPARATOR = '.';

	/** Prefix of the calculated members */
	public static final String MEMBER = "member";

	/** Prefix of the named sets */
	public static final String SET = "set";

	/** Prefix of the KPIs */
	public static final String KPI = "kpi";

	/** Prefix of the default members, followed by the unique name of the hierarchy */
	public static final String DEFAULT_MEMBERS = "defaultmembers";

	/** Key of the axes whose grand totals are hidden (axis names or indices) */
	public static final String HIDDEN_GRAND_TOTALS = "hiddengrandtotals";

	/** Key of the levels (unique names) whose subtotals are hidden */
	public static final String HIDDEN_SUBTOTALS = "hiddensubtotals";

	/** Key of the measure aliases, written <code>measure=alias</code>; also a prefix followed by a measure name */
	public static final String MEASURE_ALIASES = "measureAliases";

	/** The prefixes of the properties that an MDX context understands */
	public static final List<String> defaultPropertyPrefixes = Collections.unmodifiableList(Arrays.asList(
			"casesensitive",
			"ignoreinvalidmembers",
			"disableepochdimension",
			"disablemdxcompilation",
			"lightcrossjoin",
			"aggressiveFormulaEvaluation",
			"memberNamePathStyle",
			"axispositionlimit",
			"resultlimit",
			DEFAULT_MEMBERS,
			HIDDEN_GRAND_TOTALS,
			HIDDEN_SUBTOTALS,
			MEASURE_ALIASES,
			"cubeFormatter",
			KPI,
			MEMBER,
			SET,
			"formatters.plugin",
			"formatters.pattern"));

	/**
	 * Constructor of an empty context.
	 */
	public MdxContext() {
		super();
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IMdxContext.class;
	}

	@Override
	public MdxContext clone() {
		// HashMap.clone is shallow, but the keys and values are immutable strings, so the copy can
		// change independently.
		return (MdxContext) super.clone();
	}

	@Override
	public List<ICalculatedMemberDescription> getCalculatedMembers() {
		final List<ICalculatedMemberDescription> result = new ArrayList<>();
		// Members come in key order, because getElements returns a TreeMap.
		for (Map<String, String> properties : getElements(MEMBER).values()) {
			result.add(new CalculatedMemberDescription(properties));
		}
		return result;
	}

	@Override
	public List<INamedSetDescription> getNamedSets() {
		final List<INamedSetDescription> result = new ArrayList<>();
		for (Map<String, String> properties : getElements(SET).values()) {
			result.add(new NamedSetDescription(properties));
		}
		return result;
	}

	@Override
	public List<IKpiDescription> getKpis() {
		final List<IKpiDescription> result = new ArrayList<>();
		// The key of the entries, not a name property, becomes the unique name of the KPI.
		for (Map.Entry<String, Map<String, String>> kpi : getElements(KPI).entrySet()) {
			result.add(createKpi(kpi.getKey(), kpi.getValue()));
		}
		return result;
	}

	@Override
	public IKpiDescription getKpi(String name) {
		// The name is the key part of the entries kpi.<name>.<property>. Returns null when no
		// entry uses it.
		final Map<String, String> properties = getElements(KPI).get(name);
		return properties == null ? null : createKpi(name, properties);
	}

	/**
	 * @param name the name of the KPI
	 * @param properties its properties, by {@link KpiDescription.KpiProperty} name
	 * @return the KPI description
	 */
	protected static IKpiDescription createKpi(String name, Map<String, String> properties) {
		final KpiDescription kpi = new KpiDescription();
		kpi.setUniqueName(name);
		for (KpiDescription.KpiProperty property : KpiDescription.KpiProperty.values()) {
			// Reads only properties whose names equal the toString of a KpiProperty; other
			// properties are ignored.
			final String value = properties.get(property.toString());
			if (value != null) {
				kpi.set(property, value);
			}
		}
		return kpi;
	}

	/**
	 * Groups the entries <code>type.key.property</code> by key (the property being the part after the last
	 * separator).
	 *
	 * @param type the type of the elements (member, set or kpi)
	 * @return for each key (sorted), the properties of the element
	 */
	protected Map<String, Map<String, String>> getElements(String type) {
		// With type "member", "member.m1.name" gives element "m1" with property "name", and
		// "member.a.b.expr" gives element "a.b" with property "expr".
		final String prefix = type + SEPARATOR;
		final Map<String, Map<String, String>> elements = new TreeMap<>();
		for (Map.Entry<String, String> e : entrySet()) {
			final String k = e.getKey();
			// HashMap allows a null key, so it is skipped here.
			if (k == null || !k.startsWith(prefix)) {
				continue;
			}
			// The property names hold no separator: the key of the element ends at the last one
			final int end = k.lastIndexOf(SEPARATOR);
			// Skips keys that have no element part, such as "member.x" or "member..x".
			if (end <= prefix.length()) {
				continue;
			}
			final String key = k.substring(prefix.length(), end);
			Map<String, String> properties = elements.get(key);
			if (properties == null) {
				properties = new LinkedHashMap<>();
				elements.put(key, properties);
			}
			properties.put(k.substring(end + 1), e.getValue());
		}
		return elements;
	}

	@Override
	public Map<String, List<String>> getDefaultMembers() {
		final String prefix = DEFAULT_MEMBERS + SEPARATOR;
		final Map<String, List<String>> result = new HashMap<>();
		for (Map.Entry<String, String> e : entrySet()) {
			// The hierarchy is the rest of the key and may contain separators:
			// "defaultmembers.[Geo].[City]" gives "[Geo].[City]". Null values are skipped.
			if (e.getKey() != null && e.getKey().startsWith(prefix) && e.getValue() != null) {
				result.put(e.getKey().substring(prefix.length()), splitList(e.getValue()));
			}
		}
		return result;
	}

	@Override
	public int[] getHiddenGrandTotals() {
		// Null when the key is unset, and also when the list has no items.
		final String value = get(HIDDEN_GRAND_TOTALS);
		if (value == null) {
			return null;
		}
		final List<String> axes = splitList(value);
		if (axes.isEmpty()) {
			return null;
		}
		final int[] indices = new int[axes.size()];
		for (int i = 0; i < indices.length; i++) {
			final String axis = axes.get(i);
			try {
				// Each item is either an index or an axis name in any case. An unknown name makes
				// Enum.valueOf throw IllegalArgumentException.
				indices[i] = Integer.parseInt(axis);
			} catch (NumberFormatException nfe) {
				indices[i] = IAxisName.Default.valueOf(axis.toUpperCase(Locale.ROOT)).getIndex();
			}
		}
		// Sorted, with duplicates kept: "2, 0, 2" gives [0, 2, 2].
		Arrays.sort(indices);
		return indices;
	}

	/**
	 * @return the unique names of the levels whose subtotals are hidden, <code>null</code> if none
	 */
	public List<String> getHiddenSubtotals() {
		final String value = get(HIDDEN_SUBTOTALS);
		// A value with no items gives an empty list, not null, unlike getHiddenGrandTotals.
		return value == null ? null : splitList(value);
	}

	@Override
	public Map<String, String> getMeasureAliases() {
		final Map<String, String> aliases = new HashMap<>();
		final String list = get(MEASURE_ALIASES);
		if (list != null) {
			for (String item : splitList(list)) {
				final int eq = item.indexOf('=');
				// Items without '=' or starting with it are skipped; "Sales=Revenue; x" gives
				// Sales to Revenue.
				if (eq > 0) {
					aliases.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
				}
			}
		}
		final String prefix = MEASURE_ALIASES + SEPARATOR;
		// Entries measureAliases.<measure> are read after the list, so they override it for the
		// same measure. These keys are not trimmed.
		for (Map.Entry<String, String> e : entrySet()) {
			if (e.getKey() != null && e.getKey().startsWith(prefix) && e.getValue() != null) {
				aliases.put(e.getKey().substring(prefix.length()), e.getValue());
			}
		}
		return aliases;
	}

	/**
	 * Splits a list on the commas and semicolons that are not inside square brackets.
	 *
	 * @param value the list
	 * @return its trimmed, non empty items
	 */
	public static List<String> splitList(String value) {
		final List<String> items = new ArrayList<>();
		final StringBuilder current = new StringBuilder();
		boolean inBrackets = false;
		// "a, [b,c];d" gives "a", "[b,c]" and "d". "[x]]y,z]" stays one item, since "]]" does not
		// close the brackets. value must not be null.
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if (inBrackets) {
				current.append(c);
				if (c == ']') {
					// "]]" is an escaped bracket inside the name
					if (i + 1 < value.length() && value.charAt(i + 1) == ']') {
						current.append(']');
						i++;
					} else {
						inBrackets = false;
					}
				}
			} else if (c == ',' || c == ';') {
				addItem(items, current);
			} else {
				// '[' opens brackets only outside them; inside brackets it is plain text.
				if (c == '[') {
					inBrackets = true;
				}
				current.append(c);
			}
		}
		// Adds the last item. Trailing or repeated separators add no empty items.
		addItem(items, current);
		return items;
	}

	private static void addItem(List<String> items, StringBuilder current) {
		final String item = current.toString().trim();
		if (!item.isEmpty()) {
			items.add(item);
		}
		current.setLength(0);
	}

}
