// Stand-in for the cube server: its post-processors, which compute the measures that a query defines (ActiveMeasure, compiled formulas) from the aggregates of a version.
package com.syvirel.stub;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.PostProcessorDescription;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.impl.GetAggregatesQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The post-processed measures of a get-aggregates query: those that the descriptions of the query
 * define ({@link GetAggregatesQuery#getMeasureDescriptions()}), computed at a location from the
 * facts that a version shows. The plugin keys served are those that the MDX formula compiler
 * produces: <code>ARITHMETIC_FORMULA</code>, <code>PERCENT_OF_PARENT</code>,
 * <code>PERCENT_OF_MEMBER</code> and <code>LEAF_COUNT</code>. The names of measures, hierarchies,
 * levels and members in the properties are joined with '@' (escaped with '/'), the name first:
 * <code>Quantity.SUM@Measures@Measures</code>, <code>Geography@Geography</code>,
 * <code>City@Geography@Geography</code>, <code>France@AllMember@Geography@Geography</code>.
 */
public class StandInPostProcessors {

	/** The plugin keys served */
	public static final List<String> KEYS = Arrays.asList("ARITHMETIC_FORMULA", "PERCENT_OF_PARENT", "PERCENT_OF_MEMBER", "LEAF_COUNT");

	/** The names of the measure columns of the facts */
	protected final List<String> fields;

	/** The hierarchies, the measures first */
	protected final List<IHierarchy> hierarchies;

	/** The facts that the query sees */
	protected final Collection<StandInCube.Fact> facts;

	/** The post-processors of the query, by measure name */
	protected final Map<String, PostProcessorDescription> descriptions = new HashMap<String, PostProcessorDescription>();

	/**
	 * @param fields the names of the measure columns of the facts
	 * @param hierarchies the hierarchies, the measures first
	 * @param facts the facts that the query sees
	 * @param query the query, whose measure descriptions define the post-processed measures
	 * @throws UnsupportedOperationException if a description names a plugin key not served here
	 */
	public StandInPostProcessors(List<String> fields, List<IHierarchy> hierarchies,
			Collection<StandInCube.Fact> facts, IGetAggregatesQuery query) {
		this.fields = fields;
		this.hierarchies = hierarchies;
		this.facts = facts;
		if (query instanceof GetAggregatesQuery) {
			for (IMeasureMemberDescription d : ((GetAggregatesQuery) query).getMeasureDescriptions()) {
				if (d instanceof PostProcessorDescription) {
					final PostProcessorDescription pp = (PostProcessorDescription) d;
					if (!KEYS.contains(pp.getPluginKey())) {
						throw new UnsupportedOperationException("The cube has no post-processor " + pp.getPluginKey()
								+ " (measure " + pp.getName() + ")");
					}
					descriptions.put(pp.getName(), pp);
				}
			}
		}
	}

	/**
	 * @param measure the name of a measure
	 * @return whether the query defines it as a post-processed measure
	 */
	public boolean defines(String measure) {
		return descriptions.containsKey(measure);
	}

	/**
	 * @param location a location without wildcard
	 * @param measure a measure of the facts, <code>contributors.COUNT</code> or a post-processed measure
	 * @return its value at the location, <code>null</code> if empty
	 */
	public Number value(ILocation location, String measure) {
		final PostProcessorDescription pp = descriptions.get(measure);
		if (null != pp) {
			return postProcess(location, pp.getPluginKey(), pp.getProperties());
		}
		final int index = fields.indexOf(measure.replaceFirst("\\.SUM$", ""));
		Number sum = null;
		long count = 0;
		for (StandInCube.Fact f : facts) {
			if (null != StandInVersion.under(location, f)) {
				count++;
				sum = index < 0 ? null : StandInVersion.add(sum, f.values[index]);
			}
		}
		return count == 0 ? null : StandInMeasures.COUNT.equals(measure) ? (Number) count : sum;
	}

	/**
	 * @return the value of a post-processed measure at a location, <code>null</code> if empty
	 */
	protected Number postProcess(ILocation location, String key, Properties properties) {
		switch (key) {
		case "ARITHMETIC_FORMULA":
			return new Formula(location, properties.getProperty("formula")).read();
		case "PERCENT_OF_PARENT": {
			final int h = hierarchy(properties.getProperty("hierarchy"));
			final Object[][] parent = location.arrayCopy();
			if (parent[h].length < 2) {
				return null;
			}
			parent[h] = Arrays.copyOf(parent[h], parent[h].length - 1);
			return divide(value(location, measure(properties)), value(new Location(parent), measure(properties)));
		}
		case "PERCENT_OF_MEMBER": {
			final String[] member = split(properties.getProperty("member"));
			final int h = hierarchy(member[member.length - 2] + "@" + member[member.length - 1]);
			final Object[][] moved = location.arrayCopy();
			moved[h] = new Object[member.length - 2];
			for (int l = 0; l < moved[h].length; l++) {
				moved[h][l] = member[moved[h].length - 1 - l];
			}
			return divide(value(location, measure(properties)), value(new Location(moved), measure(properties)));
		}
		default: { // LEAF_COUNT; the stand-in's hierarchies have no data members to skip
			final int h = hierarchy(properties.getProperty("hierarchy"));
			final String level = split(properties.getProperty("leafLevels"))[0];
			int depth = 0;
			for (ILevel l : hierarchies.get(h + 1).getLevels()) {
				depth = l.getName().equals(level) ? l.getLevelInfo().getOrdinal() + 1 : depth;
			}
			final Set<List<Object>> members = new HashSet<List<Object>>();
			for (StandInCube.Fact f : facts) {
				if (location.getLevelDepth(h) <= depth && f.paths[h].length >= depth && null != StandInVersion.under(location, f)) {
					members.add(Arrays.asList(f.paths[h]).subList(0, depth));
				}
			}
			return (long) members.size();
		}
		}
	}

	/**
	 * @return the name of the measure of the property <code>measure</code>
	 */
	protected static String measure(Properties properties) {
		return split(properties.getProperty("measure"))[0];
	}

	/**
	 * @param name <code>Hierarchy@Dimension</code>
	 * @return the index of that hierarchy in the locations
	 */
	protected int hierarchy(String name) {
		final String[] parts = split(name);
		for (int h = 1; h < hierarchies.size(); h++) {
			if (hierarchies.get(h).getHierarchyInfo().getName().equals(parts[0])
					&& hierarchies.get(h).getHierarchyInfo().getDimensionInfo().getName().equals(parts[1])) {
				return h - 1;
			}
		}
		throw new IllegalArgumentException("No hierarchy " + name);
	}

	/**
	 * @return the parts of a name joined with '@', where '/' escapes the next character
	 */
	protected static String[] split(String joined) {
		final List<String> parts = new ArrayList<String>();
		final StringBuilder part = new StringBuilder();
		for (int c = 0; c < joined.length(); c++) {
			if (joined.charAt(c) == '/' && c + 1 < joined.length()) {
				part.append(joined.charAt(++c));
			} else if (joined.charAt(c) == '@') {
				parts.add(part.toString());
				part.setLength(0);
			} else {
				part.append(joined.charAt(c));
			}
		}
		parts.add(part.toString());
		return parts.toArray(new String[0]);
	}

	/**
	 * @return a / b, <code>null</code> if either is empty
	 */
	protected static Number divide(Number a, Number b) {
		return null == a || null == b ? null : (Number) (a.doubleValue() / b.doubleValue());
	}

	/**
	 * An arithmetic formula in the postfix form of the compiler, read at a location:
	 * <code>(arg, arg, ..., op)</code> nested, the arguments <code>aggregatedValue[measure]</code>,
	 * <code>int[..]</code>, <code>long[..]</code>, <code>float[..]</code>, <code>double[..]</code> or
	 * <code>null[]</code>, the operators <code>+</code>, <code>-</code>, <code>*</code> and
	 * <code>div</code>. An empty argument makes the result empty.
	 */
	protected class Formula {

		/** The location where the measures are read */
		protected final ILocation location;

		/** The formula */
		protected final String formula;

		/** The position of the reader in the formula */
		protected int position = 0;

		protected Formula(ILocation location, String formula) {
			this.location = location;
			this.formula = formula;
		}

		/**
		 * @return the value of the term at the reader's position, which moves after it
		 */
		protected Number read() {
			skipSeparators();
			if (formula.charAt(position) != '(') {
				final int open = formula.indexOf('[', position);
				final int close = formula.indexOf(']', open);
				final String type = formula.substring(position, open);
				final String text = formula.substring(open + 1, close);
				position = close + 1;
				switch (type) {
				case "aggregatedValue":
					return value(location, text);
				case "int":
				case "long":
					return Long.valueOf(text);
				case "float":
				case "double":
					return Double.valueOf(text);
				case "null":
					return null;
				default:
					throw new IllegalArgumentException("Unknown argument " + type + " in the formula " + formula);
				}
			}
			position++;
			final List<Number> args = new ArrayList<Number>();
			boolean empty = false;
			while (true) {
				skipSeparators();
				final int end = formula.indexOf(')', position);
				final String rest = formula.substring(position, end);
				if (!rest.contains("[") && !rest.contains("(")) {
					position = end + 1;
					return empty ? null : operate(rest.trim(), args);
				}
				final Number arg = read();
				empty |= null == arg;
				args.add(arg);
			}
		}

		/**
		 * Moves the reader past the blanks and commas at its position.
		 */
		protected void skipSeparators() {
			while (formula.charAt(position) == ' ' || formula.charAt(position) == ',') {
				position++;
			}
		}

		/**
		 * @return the arguments folded with the operator, Long where all are whole numbers and the
		 *         operator is not <code>div</code>
		 */
		protected Number operate(String operator, List<Number> args) {
			boolean whole = !"div".equals(operator);
			double d = args.get(0).doubleValue();
			long l = args.get(0).longValue();
			for (Number a : args) {
				whole &= a instanceof Long;
			}
			for (Number a : args.subList(1, args.size())) {
				switch (operator) {
				case "+":
					d += a.doubleValue();
					l += a.longValue();
					break;
				case "-":
					d -= a.doubleValue();
					l -= a.longValue();
					break;
				case "*":
					d *= a.doubleValue();
					l *= a.longValue();
					break;
				case "div":
					d /= a.doubleValue();
					break;
				default:
					throw new IllegalArgumentException("Unknown operator " + operator + " in the formula " + formula);
				}
			}
			return whole ? (Number) l : (Number) d;
		}
	}

}
