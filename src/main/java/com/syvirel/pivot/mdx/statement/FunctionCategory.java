package com.syvirel.pivot.mdx.statement;

/**
 * Categories of the MDX functions.
 */
public enum FunctionCategory {

	/** Functions returning scalar values */
	Value,
	/** Functions returning or working on sets */
	Set,
	/** Navigation among members */
	Navigation,
	/** Statistical functions */
	Statistical,
	/** Metadata (names, counts, properties) */
	Metadata,
	/** User interface functions (drilldown, drillup, ...) */
	UI,
	/** KPI functions */
	KPI,
	/** Internal functions, not shown to users */
	Hidden,
	/** Other functions */
	Other

}
