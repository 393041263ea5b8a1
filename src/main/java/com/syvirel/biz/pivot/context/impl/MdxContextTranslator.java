package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValueTranslator;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.fwk.QuartetPluginValue;
import com.syvirel.fwk.format.IFormatter;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Implementation of {@link IContextValueTranslator} which translates
 * {@link IMdxContext} from/to {@link Map} entries.
 *
 *
 */
@QuartetPluginValue(intf = IContextValueTranslator.class)
public class MdxContextTranslator extends MultipleContextValueTranslator<IMdxContext> {

	/** Serial  version UID */
	private static final long serialVersionUID = 4575598048595617252L;

	/** Shared instance of {@link MdxContextTranslator} */
	public static final MdxContextTranslator INSTANCE = new MdxContextTranslator();

	/** Key */
	public static final String KEY = "mdx";

	/** Placeholder for the member name in formatter properties */
	protected static final String MEMBER_NAME_PLACEHOLDER = "$member_name$";

	/** All available MDX properties */
	protected Map<String, String> availableProperties;

	/**
	 * Constructor
	 */
	public MdxContextTranslator() {
		super(KEY);
	}

	public Class<IMdxContext> getContextInterface() {
		return IMdxContext.class;
	}

	@Override
	public void encode(IMdxContext value, Map<String, String> repository) {
		// Each context entry is written under this translator's key, always with index 0.
		StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(key, repository);

		// Copy each entry of the context into the repository
		for (Map.Entry<String, String> e : value.entrySet())
			codec.putInRepository(e.getKey(), e.getValue(), 0);
	}

	@Override
	public IMdxContext decode(Map<String, String> repository) {
		StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(key, repository);

		// Returns null when the adapter reports nothing to decode for this key, rather than an
		// empty context.
		if (!codec.needToDecode())
			return null;

		// Build the IMdxContext from the Map
		MdxContext result = new MdxContext();
		result.putAll(codec.getAll());

		return result;
	}

	public Map<String, String> getAvailableProperties() {

		// Cache the set of available MDX properties
		if (null == availableProperties)
			synchronized (this) {
				// Checked again under the lock so that threads racing past the outer check compute
				// the map only once.
				if (null == availableProperties) {
					availableProperties = computeAvailableProperties();
				}
			}

		return availableProperties;
	}

	/**
	 * @return the computed set of available properties (the ones defined in {@link MdxContext})
	 */
	protected Map<String, String> computeAvailableProperties() {

		// Maps each property key to its value type, e.g. the prefix "casesensitive" becomes
		// "mdx.casesensitive" mapped to "BOOL".
		Map<String, String> properties = new HashMap<>();

		String propVal,
			prefix = KEY + ".";

		for (String prop : MdxContext.defaultPropertyPrefixes) {
			propVal = prefix + prop;

			switch (prop) {
				case "casesensitive":
				case "ignoreinvalidmembers":
				case "disableepochdimension":
				case "disablemdxcompilation":
				case "lightcrossjoin":
				case "aggressiveFormulaEvaluation":
				case "memberNamePathStyle":
					properties.put(propVal, "BOOL");
					break;
				case "axispositionlimit":
				case "resultlimit":
					properties.put(propVal, "INTEGER");
					break;
				case "defaultmembers":
				case "hiddengrandtotals":
				case "hiddensubtotals":
				case "measureAliases":
				case "cubeFormatter":
					properties.put(propVal, "ALL");
					break;
				// KPI, calculated measures and members should not be specified in the context
				case "kpi":
				case "member":
				case "set":
					break;
				// Any prefix not listed above and not starting with "formatters" throws an Error,
				// so each new prefix in defaultPropertyPrefixes needs a case here.
				default:
					// Formatter properties are keyed per member, e.g. "formatters.plugin" becomes
					// "mdx.formatters.plugin.$member_name$".
					if (prop.startsWith("formatters")) {
						propVal += "." + MEMBER_NAME_PLACEHOLDER;

						String formatterPlugin = "formatters" + ".plugin";
						if (formatterPlugin.equals(prop))
							properties.put(propVal, ContextValueTranslatorUtil
									.computeExtendedPluginValueKeys(IFormatter.class));
						else
							properties.put(propVal, "ALL");
					} else
						// Should never go here
						throw new Error("Unknown MDX Context property: " + prop);
			}
		}

		return properties;
	}
}
