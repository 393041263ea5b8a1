package com.syvirel.biz.pivot.context.drillthrough;

import com.syvirel.biz.pivot.IIntersectable;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.fwk.ordering.IComparator;

import java.util.List;

/**
 * Context value shaping the drillthrough results: order and visibility of the columns, calculated columns, and what
 * to do with a requested column that does not exist.
 */
public interface IDrillthroughProperties extends IContextValue, IIntersectable<IDrillthroughProperties> {

	/**
	 * What to do with a requested column that does not exist.
	 */
	enum DrillthroughBehavior {
		/** Fail the query */
		THROW,
		/** Log a warning and skip the column */
		WARN,
		/** Skip the column silently */
		SILENT
	}

	/**
	 * @return the comparator ordering the columns by name, <code>null</code> for the default order
	 */
	IComparator<String> getHeadersComparator();

	/**
	 * @return the names of the hidden columns
	 */
	List<String> getHiddenColumns();

	/**
	 * @return the descriptions of the calculated columns
	 */
	List<ICalculatedDrillthroughColumnDescription> getCalculatedDrillthroughColumnDescriptions();

	/**
	 * @return the behavior for unknown columns, <code>null</code> for the default one
	 */
	DrillthroughBehavior getUnknownColumnBehavior();

}
