package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the settings of an {@link IMdxContext}, with their default values when the context does not set them (or
 * is <code>null</code>).
 */
public class MdxContextUtil {

	/** Logger */
	protected static final Logger LOGGER = Logger.getLogger(MdxContextUtil.class.getName());

	/** Key of the case sensitivity of the member lookups */
	public static final String CASE_SENSITIVE = "casesensitive";
	/** Key of the flag that resolves the unknown members as empty instead of failing */
	public static final String IGNORE_INVALID_MEMBERS = "ignoreinvalidmembers";
	/** Key of the flag that hides the epoch dimension */
	public static final String DISABLE_EPOCH_DIMENSION = "disableepochdimension";
	/** Key of the flag that disables the compilation of the MDX formulas */
	public static final String DISABLE_MDX_COMPILATION = "disablemdxcompilation";
	/** Key of the flag that enables the light crossjoins */
	public static final String LIGHT_CROSSJOIN = "lightcrossjoin";
	/** Key of the flag that evaluates the formulas aggressively */
	public static final String AGGRESSIVE_FORMULA_EVALUATION = "aggressiveFormulaEvaluation";
	/** Key of the flag that names the members by their path */
	public static final String MEMBER_NAME_PATH_STYLE = "memberNamePathStyle";
	/** Key of the maximum number of positions on an axis */
	public static final String AXIS_POSITION_LIMIT = "axispositionlimit";
	/** Key of the maximum number of cells of a result */
	public static final String RESULT_LIMIT = "resultlimit";
	/** Key of the locale (language tag) of the cube formatter */
	public static final String CUBE_FORMATTER = "cubeFormatter";
	/** Prefix of the formatter plugin keys, followed by the name of the formatted element */
	public static final String FORMATTER_PLUGIN = "formatters.plugin.";
	/** Prefix of the formatter patterns, followed by the name of the formatted element */
	public static final String FORMATTER_PATTERN = "formatters.pattern.";

	/** Default case sensitivity */
	public static final boolean CASE_SENSITIVE_DEFAULT = false;
	/** By default, unknown members are ignored */
	public static final boolean IGNORE_INVALID_MEMBERS_DEFAULT = true;

	/**
	 * @param context the MDX context, may be <code>null</code>
	 * @param key the key of a property
	 * @param defaultValue the value to return when the context does not set the property
	 * @return the value of the property
	 */
	public static String getAdditionalProperty(IMdxContext context, String key, String defaultValue) {
		// Only a missing value falls back to the default. A value that is set is returned as it
		// is.
		final String value = context == null ? null : context.get(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * @param context the MDX context, may be <code>null</code>
	 * @param key the key of a boolean property
	 * @param defaultValue the value to return when the context does not set the property
	 * @return the value of the property
	 */
	protected static boolean getBoolean(IMdxContext context, String key, boolean defaultValue) {
		final String value = getAdditionalProperty(context, key, null);
		// Any text other than "true", in any case, reads as false: "yes" gives false even when the
		// default is true.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/**
	 * @param context the MDX context, may be <code>null</code>
	 * @param key the key of an integer property
	 * @param defaultValue the value to return when the context does not set the property
	 * @return the value of the property
	 */
	protected static int getInt(IMdxContext context, String key, int defaultValue) {
		final String value = getAdditionalProperty(context, key, null);
		// A value that is not an integer throws NumberFormatException rather than falling back to
		// the default.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	/** @return whether the member lookups are case sensitive (default false) */
	public static boolean getCaseSensitive(IMdxContext context) {
		return getBoolean(context, CASE_SENSITIVE, CASE_SENSITIVE_DEFAULT);
	}

	/** @return whether the unknown members are ignored rather than reported (default true) */
	public static boolean getIgnoreInvalidMembers(IMdxContext context) {
		return getBoolean(context, IGNORE_INVALID_MEMBERS, IGNORE_INVALID_MEMBERS_DEFAULT);
	}

	/** @return whether the epoch dimension is hidden (default false) */
	public static boolean getDisableEpochDimension(IMdxContext context) {
		return getBoolean(context, DISABLE_EPOCH_DIMENSION, false);
	}

	/** @return whether the compilation of the formulas is disabled (default false) */
	public static boolean getDisableMdxCompilation(IMdxContext context) {
		return getBoolean(context, DISABLE_MDX_COMPILATION, false);
	}

	/** @return whether the light crossjoins are enabled (default false) */
	public static boolean getLightCrossJoinEnabled(IMdxContext context) {
		return getBoolean(context, LIGHT_CROSSJOIN, false);
	}

	/** @return whether the formulas are evaluated aggressively (default false) */
	public static boolean getAggressiveFormulaEvaluation(IMdxContext context) {
		return getBoolean(context, AGGRESSIVE_FORMULA_EVALUATION, false);
	}

	/** @return whether the members are named by their path (default false) */
	public static boolean getMemberNamePathStyleEnabled(IMdxContext context) {
		return getBoolean(context, MEMBER_NAME_PATH_STYLE, false);
	}

	/** @return the maximum number of positions on an axis, negative for no limit (default -1) */
	public static int getAxisPositionLimit(IMdxContext context) {
		return getInt(context, AXIS_POSITION_LIMIT, -1);
	}

	/** @return the maximum number of cells of a result, negative for no limit (default -1) */
	public static int getResultLimit(IMdxContext context) {
		return getInt(context, RESULT_LIMIT, -1);
	}

	/**
	 * Finds the key under which an element (calculated member, named set or KPI) is stored in a context.
	 *
	 * @param context the MDX context
	 * @param type the type of the element: <code>member</code>, <code>set</code> or <code>kpi</code>
	 * @param name the unique name of the element
	 * @return the prefix <code>type.key</code> of the properties of the element, <code>null</code> if the context
	 *         has no such element
	 */
	public static String getContextKey(IMdxContext context, String type, String name) {
		// Looks for an entry type.<key>.name whose value equals name: "member.m1.name" holding
		// that name gives "member.m1". The length check rejects an empty key. context and name
		// must not be null.
		final String prefix = type + MdxContext.SEPARATOR;
		final String nameSuffix = MdxContext.SEPARATOR + "name";
		for (Map.Entry<String, String> e : context.entrySet()) {
			final String k = e.getKey();
			if (k != null && k.length() > prefix.length() + nameSuffix.length() && k.startsWith(prefix)
					&& k.endsWith(nameSuffix) && name.equals(e.getValue())) {
				// When several elements share the name, the first one in hash order wins.
				return k.substring(0, k.length() - nameSuffix.length());
			}
		}
		// A KPI may have no name entry; then any key kpi.<name>.<property> identifies it, as
		// MdxContext.getKpi reads it.
		if (MdxContext.KPI.equals(type)) {
			// The KPIs are stored under their name
			final String kpiPrefix = prefix + name + MdxContext.SEPARATOR;
			for (String k : context.keySet()) {
				if (k != null && k.startsWith(kpiPrefix)) {
					return prefix + name;
				}
			}
		}
		return null;
	}

	/**
	 * Creates the cube formatter described by an MDX context: the formatters declared by the
	 * <code>formatters.plugin.&lt;name&gt;</code> entries (with the optional
	 * <code>formatters.pattern.&lt;name&gt;</code> patterns), the measure aliases as measure captions, and the
	 * locale of the <code>cubeFormatter</code> entry.
	 *
	 * @param pivotId the id of the cube
	 * @param context the MDX context, may be <code>null</code>
	 * @return the cube formatter
	 */
	public static ICubeFormatter createCubeFormatter(String pivotId, IMdxContext context) {
		final String localeTag = getAdditionalProperty(context, CUBE_FORMATTER, null);
		// A missing or blank tag uses the default locale of the JVM.
		final Locale locale = localeTag == null || localeTag.trim().isEmpty()
				? Locale.getDefault()
				: Locale.forLanguageTag(localeTag.trim());
		final Map<String, IFormatter> formatters = new HashMap<>();
		if (context != null) {
			for (Map.Entry<String, String> e : context.entrySet()) {
				// Only entries formatters.plugin.<element> with a value declare formatters.
				if (e.getKey() == null || !e.getKey().startsWith(FORMATTER_PLUGIN) || e.getValue() == null) {
					continue;
				}
				final String element = e.getKey().substring(FORMATTER_PLUGIN.length());
				// The pattern comes from the matching formatters.pattern.<element> entry, if there
				// is one.
				final IFormatter formatter = createFormatter(e.getValue(), locale,
						context.get(FORMATTER_PATTERN + element));
				if (formatter != null) {
					formatters.put(element, formatter);
				} else {
					// An unknown plugin key is logged and skipped, so one bad entry does not stop
					// the other formatters.
					LOGGER.log(Level.WARNING, "Unknown formatter plugin " + e.getValue() + " for " + element
							+ " in the MDX context of " + pivotId);
				}
			}
		}
		// With a null context there are no captions.
		final Map<String, String> captions = context == null
				? Collections.<String, String> emptyMap()
				: context.getMeasureAliases();
		return new ContextCubeFormatter(pivotId, locale, formatters, captions);
	}

	/**
	 * @param pluginKey the key of the formatter in the {@link IFormatter} extended plugin
	 * @param locale the locale
	 * @param pattern the pattern, may be <code>null</code>
	 * @return the formatter, <code>null</code> if the plugin has no such key
	 */
	protected static IFormatter createFormatter(String pluginKey, Locale locale, String pattern) {
		// A null factory means the plugin has no such key.
		final IFactoryValue<IFormatter> factory = Registry.getExtendedPlugin(IFormatter.class).valueOf(pluginKey);
		if (factory == null) {
			return null;
		}
		// Without a pattern the no-argument create is used, so the locale is not passed to it.
		return pattern == null ? factory.create() : factory.create(locale, pattern);
	}

	/**
	 * The {@link ICubeFormatter} made from an MDX context.
	 */
	protected static class ContextCubeFormatter implements ICubeFormatter {

		/** Id of the cube */
		protected final String pivotId;
		/** The locale */
		protected final Locale locale;
		/** The formatters, by name of formatted element */
		protected final Map<String, IFormatter> formatters;
		/** The captions of the measures, by measure name */
		protected final Map<String, String> measureCaptions;

		/**
		 * @param pivotId id of the cube
		 * @param locale the locale
		 * @param formatters the formatters, by name of formatted element
		 * @param measureCaptions the captions of the measures
		 */
		public ContextCubeFormatter(String pivotId, Locale locale, Map<String, IFormatter> formatters,
				Map<String, String> measureCaptions) {
			this.pivotId = pivotId;
			this.locale = locale;
			// Wrapped read-only but not copied.
			this.formatters = Collections.unmodifiableMap(formatters);
			this.measureCaptions = Collections.unmodifiableMap(measureCaptions);
		}

		@Override
		public Map<String, IFormatter> getFormatters() {
			return formatters;
		}

		@Override
		public Map<String, String> getMeasureCaptions() {
			return measureCaptions;
		}

		@Override
		public Locale getLocale() {
			return locale;
		}

		@Override
		public String getCalculatedMemberCaption(String dimension, String hierarchy, String level, String member) {
			// A calculated measure takes its alias when it has one
			final String caption = measureCaptions.get(member);
			// Any member with an alias under its own name takes that alias, whatever its
			// dimension, hierarchy or level. Other members keep their name.
			return caption != null ? caption : member;
		}

		@Override
		public String toString() {
			return "CubeFormatter [pivot=" + pivotId + ", locale=" + locale + ", formatters=" + formatters.keySet()
					+ "]";
		}
	}

}
