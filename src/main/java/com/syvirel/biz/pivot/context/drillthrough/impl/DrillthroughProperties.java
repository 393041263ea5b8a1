package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.impl.AContextValue;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.fwk.ordering.IComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * {@link IDrillthroughProperties} bean.
 */
public class DrillthroughProperties extends AContextValue implements IDrillthroughProperties {

	private static final long serialVersionUID = 2385609327393584062L;

	/** Behavior for the unknown columns when none is set */
	public static final DrillthroughBehavior DEFAULT_UNKNOWN_COLUMN_BEHAVIOR = DrillthroughBehavior.THROW;

	/** Comparator of the column names, may be <code>null</code> */
	protected final IComparator<String> headersComparator;

	/** Names of the hidden columns */
	protected final List<String> hiddenColumns;

	/** Descriptions of the calculated columns */
	protected final List<ICalculatedDrillthroughColumnDescription> calculatedColumns;

	/** Behavior for the unknown columns, may be <code>null</code> */
	protected final DrillthroughBehavior unknownColumnBehavior;

	/**
	 * @param headersComparator comparator of the column names, may be <code>null</code>
	 * @param hiddenColumns names of the hidden columns, may be <code>null</code>
	 * @param calculatedColumns descriptions of the calculated columns, may be <code>null</code>
	 * @param unknownColumnBehavior behavior for the unknown columns, <code>null</code> for the default
	 */
	public DrillthroughProperties(
			IComparator<String> headersComparator,
			List<String> hiddenColumns,
			List<ICalculatedDrillthroughColumnDescription> calculatedColumns,
			DrillthroughBehavior unknownColumnBehavior) {
		this.headersComparator = headersComparator;
		// Null lists become empty and given lists are copied into unmodifiable ones. The getters
		// therefore never return null, later changes by the caller are not seen, and intersect can
		// read both lists without null checks.
		this.hiddenColumns = hiddenColumns == null
				? Collections.<String> emptyList()
				: Collections.unmodifiableList(new ArrayList<>(hiddenColumns));
		this.calculatedColumns = calculatedColumns == null
				? Collections.<ICalculatedDrillthroughColumnDescription> emptyList()
				: Collections.unmodifiableList(new ArrayList<>(calculatedColumns));
		// Kept null rather than defaulted, so intersect can tell an unset behavior and take the
		// other side's. Apply the default through getUnknownColumnBehaviorWithDefault.
		this.unknownColumnBehavior = unknownColumnBehavior;
	}

	/**
	 * @param properties drillthrough properties, may be <code>null</code>
	 * @return their behavior for the unknown columns, or the default one
	 */
	public static DrillthroughBehavior getUnknownColumnBehaviorWithDefault(IDrillthroughProperties properties) {
		// For example, null properties or an unset behavior both give THROW.
		final DrillthroughBehavior behavior = properties == null ? null : properties.getUnknownColumnBehavior();
		return behavior == null ? DEFAULT_UNKNOWN_COLUMN_BEHAVIOR : behavior;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IDrillthroughProperties.class;
	}

	@Override
	public IComparator<String> getHeadersComparator() {
		return headersComparator;
	}

	@Override
	public List<String> getHiddenColumns() {
		return hiddenColumns;
	}

	@Override
	public List<ICalculatedDrillthroughColumnDescription> getCalculatedDrillthroughColumnDescriptions() {
		return calculatedColumns;
	}

	@Override
	public DrillthroughBehavior getUnknownColumnBehavior() {
		return unknownColumnBehavior;
	}

	/**
	 * Merges these properties with others: the comparator and the behavior of these properties win when set, the
	 * hidden columns and the calculated columns of both are kept (these first).
	 */
	@Override
	public IDrillthroughProperties intersect(IDrillthroughProperties other) {
		if (other == null) {
			// Returns this same instance, not a copy.
			return this;
		}
		// A LinkedHashSet drops duplicates while keeping first-seen order: hidden [a, b] merged
		// with [b, c] gives [a, b, c]. Calculated columns are deduplicated by their own equals.
		final LinkedHashSet<String> hidden = new LinkedHashSet<>(hiddenColumns);
		// The other properties must not return null lists, or addAll throws NullPointerException.
		hidden.addAll(other.getHiddenColumns());
		final LinkedHashSet<ICalculatedDrillthroughColumnDescription> columns = new LinkedHashSet<>(calculatedColumns);
		columns.addAll(other.getCalculatedDrillthroughColumnDescriptions());
		return new DrillthroughProperties(
				headersComparator != null ? headersComparator : other.getHeadersComparator(),
				new ArrayList<>(hidden),
				new ArrayList<>(columns),
				unknownColumnBehavior != null ? unknownColumnBehavior : other.getUnknownColumnBehavior());
	}

	@Override
	public int hashCode() {
		return Objects.hash(headersComparator, hiddenColumns, calculatedColumns, unknownColumnBehavior);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final DrillthroughProperties o = (DrillthroughProperties) obj;
		// Compares exact classes, unlike DrillthroughHeader, and the order of the lists counts:
		// [a, b] differs from [b, a].
		return Objects.equals(headersComparator, o.headersComparator) && hiddenColumns.equals(o.hiddenColumns)
				&& calculatedColumns.equals(o.calculatedColumns) && unknownColumnBehavior == o.unknownColumnBehavior;
	}

	@Override
	public String toString() {
		// The comparator is left out of the text.
		return "DrillthroughProperties [hiddenColumns=" + hiddenColumns + ", calculatedColumns=" + calculatedColumns
				+ ", unknownColumnBehavior=" + unknownColumnBehavior + "]";
	}

}
