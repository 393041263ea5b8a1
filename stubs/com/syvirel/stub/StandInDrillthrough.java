// Stand-in for the cube server: the drillthrough of a stand-in version, which lists its facts.
package com.syvirel.stub;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughHeader;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.query.aggregates.impl.DrillthroughExecutor;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * The drillthrough of a {@link StandInVersion}: one column per level (ALL levels left out) and per
 * measure column of the fact file, then the calculated columns of the
 * {@link IDrillthroughProperties} of the context, whose hidden columns are left out and whose
 * comparator orders the columns; one row per fact under the queried locations and granted by the
 * sub-cube of the context, in the order of the fact file.
 */
public class StandInDrillthrough {

	/** The version */
	protected final StandInVersion version;

	/** The headers of the columns, visible or not */
	protected final List<IDrillthroughHeader> headers = new ArrayList<IDrillthroughHeader>();

	/** What each column reads from a fact, in the order of the headers */
	protected final List<Function<StandInCube.Fact, Object>> readers = new ArrayList<Function<StandInCube.Fact, Object>>();

	/**
	 * @param version the version
	 * @param measures the measures whose columns are wanted, <code>null</code> for all; the measure
	 *        column F belongs to F.SUM, and every column to <code>contributors.COUNT</code>
	 * @throws QueryException if a calculated column has no known plugin or underlying column
	 */
	public StandInDrillthrough(StandInVersion version, Collection<String> measures) throws QueryException {
		this.version = version;
		final List<IDrillthroughHeader> all = new ArrayList<IDrillthroughHeader>();
		final List<Function<StandInCube.Fact, Object>> reads = new ArrayList<Function<StandInCube.Fact, Object>>();
		final List<? extends IHierarchy> hierarchies = version.getHierarchies();
		for (int h = 1; h < hierarchies.size(); h++) {
			for (int l = 1; l < hierarchies.get(h).getLevels().size(); l++) {
				final int hh = h - 1, ll = l;
				final String name = hierarchies.get(h).getLevels().get(l).getName();
				all.add(new DrillthroughHeader(name, name, true, String.class.getSimpleName()));
				reads.add(f -> f.paths[hh][ll]);
			}
		}
		final List<String> fields = version.cube.getFields();
		for (int m = 0; m < fields.size(); m++) {
			if (null == measures || measures.contains(StandInMeasures.COUNT) || measures.contains(fields.get(m) + ".SUM")) {
				final int mm = m;
				all.add(new DrillthroughHeader(fields.get(m), fields.get(m), true, Number.class.getSimpleName()));
				reads.add(f -> f.values[mm]);
			}
		}
		final IDrillthroughProperties properties = version.getContext().get(IDrillthroughProperties.class);
		final List<String> names = new ArrayList<String>();
		for (IDrillthroughHeader header : all) {
			names.add(header.getName());
		}
		if (null != properties) {
			for (ICalculatedDrillthroughColumnDescription d : properties.getCalculatedDrillthroughColumnDescriptions()) {
				final IFactoryValue<ICalculatedDrillthroughColumn> plugin = Registry
						.getExtendedPlugin(ICalculatedDrillthroughColumn.class).valueOf(d.getPluginKey());
				final int underlying = names.indexOf(d.getUnderlyingFields());
				if (null == plugin || underlying < 0) {
					throw new QueryException("Unknown calculated drillthrough column " + d);
				}
				final ICalculatedDrillthroughColumn column = plugin.create(d.getName(), d.getUnderlyingFields(), d.getProperties());
				final Function<StandInCube.Fact, Object> read = reads.get(underlying);
				all.add(new DrillthroughHeader(d.getName(), d.getName(), true, all.get(underlying).getType(), column));
				reads.add(f -> column.evaluate(read.apply(f)));
			}
		}
		final List<Integer> order = new ArrayList<Integer>();
		for (int c = 0; c < all.size(); c++) {
			order.add(c);
		}
		if (null != properties && null != properties.getHeadersComparator()) {
			order.sort((a, b) -> properties.getHeadersComparator().compare(all.get(a).getName(), all.get(b).getName()));
		}
		for (int c : order) {
			final IDrillthroughHeader h = all.get(c);
			final boolean hidden = null != properties && properties.getHiddenColumns().contains(h.getName());
			headers.add(hidden ? new DrillthroughHeader(h.getName(), h.getCaption(), false, h.getType(),
					((DrillthroughHeader) h).getColumn()) : h);
			readers.add(reads.get(c));
		}
	}

	/**
	 * @return the headers of all the columns, the hidden ones with visible <code>false</code>
	 */
	public List<IDrillthroughHeader> getHeaders() {
		return headers;
	}

	/**
	 * @param locations the locations whose facts are wanted
	 * @param first the index of the first returned row
	 * @param max the maximum number of rows, negative for no limit
	 * @param formatted whether the values are turned into their text
	 * @return the values of the visible columns for each fact under one of the locations
	 */
	public List<IDrillthroughRow> rows(Collection<ILocation> locations, int first, int max, boolean formatted) {
		final ISubCubeProperties subCube = version.getContext().get(ISubCubeProperties.class);
		final List<IDrillthroughRow> rows = new ArrayList<IDrillthroughRow>();
		int skipped = 0;
		for (StandInCube.Fact f : version.getFacts()) {
			if (max >= 0 && rows.size() >= max) {
				break;
			}
			if (!isUnder(f, locations) || (null != subCube && subCube.isLocationGranted(
					HierarchiesUtil.getHierarchyInfo(version.getHierarchies()), new Location(f.paths)) <= 0)) {
				continue;
			}
			if (skipped++ < first) {
				continue;
			}
			final List<Object> content = new ArrayList<Object>();
			for (int c = 0; c < headers.size(); c++) {
				if (headers.get(c).isVisible()) {
					final Object v = readers.get(c).apply(f);
					content.add(formatted ? DrillthroughExecutor.getDefaultFormatter().format(v) : v);
				}
			}
			final Object[] values = content.toArray();
			rows.add(() -> values);
		}
		return rows;
	}

	/**
	 * @return whether the fact is under one of the locations
	 */
	protected static boolean isUnder(StandInCube.Fact fact, Collection<ILocation> locations) {
		for (ILocation location : locations) {
			if (null != StandInVersion.under(location, fact)) {
				return true;
			}
		}
		return false;
	}

}
