package com.syvirel.pivot.mdx.result.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxAxesIterator;
import com.syvirel.pivot.mdx.result.IMdxCellIterator;
import com.syvirel.pivot.mdx.result.IMdxInfo;
import com.syvirel.pivot.mdx.result.IMdxResult;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Converts an MDX Cell Set ({@link IMdxResult}) into CSV string.
 *
 * This class is not thread safe.
 */
public class MdxResultToTableConverter implements ITableConverter {

	/** Column separator */
	public static final String COLUMN_SEPARATOR = ";";

	/** Cells flag**/
	public static final String CELL_HEADER = "Cells";

	/**
	 * MDX cell set to print
	 */
	protected IMdxResult mdxResult;


	/**
	 * Constructor of {@link MdxResultToTableConverter}
	 * @param mdxResult Mdx cellset to print
	 */
	public MdxResultToTableConverter(IMdxResult mdxResult) {
		// Rejected up front, so a null result fails here rather than on the first write.
		if(mdxResult == null)
			throw new NullPointerException("The mdxResult cannot be null");
		this.mdxResult = mdxResult;
	}

	@Override
	public void write(OutputStream out) {
		write(new CSVTableOutput(out));
	}

	/**
	 * Writes the table on the given {@link ITableOutput}.
	 * 
	 * @param tableOutput the table output to write upon.
	 */
	@Override
	public void write(ITableOutput tableOutput) {
		// Call order on the output: setCubeName; then, per axis, startAxis, one addPositionRow per
		// position and endAxis; then startCells, one addCellRow per non-null cell and endCells.
		final IMdxInfo info = mdxResult.getInfo();

		// Cubename
		tableOutput.setCubeName(info.getCubeName());

		// Axes
		IMdxAxesIterator<IMdxMemberProperty> axesIterator = mdxResult.axesIterator();
		while (axesIterator.hasNextAxis()) {
			axesIterator.nextAxis();
			final String axisName = axesIterator.getAxisName();
			final List<String> flatMemberProperties	= new ArrayList<String>(); // Keep only the member property name
			List<String> hierNames	= new ArrayList<String>();

			// Collect and order member properties (per hierarchy)
			final Map<String, LinkedHashSet<String>> propertiesPerHierarchy = new LinkedHashMap<String, LinkedHashSet<String>>();
			// LinkedHashMap keeps hierarchies in first-accepted order, and LinkedHashSet drops
			// repeated property names within a hierarchy. The hierarchy name is added once per
			// property kept, so after flattening, hierNames and flatMemberProperties have the same
			// length and index i of both describes one column. Example: hierarchy H offering A, B,
			// A gives properties [A, B] and names [H, H].
			final Map<String, List<String>> hierNamesPerHierarchy = new LinkedHashMap<String, List<String>>();
			axesIterator.filterProperties(new IMdxAxesIterator.IPropertyFilter() {
				@Override
				public boolean accept(final String hierarchyUniqueName, final String level, final String property) {
					// Init map
					if (!propertiesPerHierarchy.containsKey(hierarchyUniqueName)) {
						propertiesPerHierarchy.put(hierarchyUniqueName, new LinkedHashSet<String>());
						hierNamesPerHierarchy.put(hierarchyUniqueName, new LinkedList<String>());
					}

					// Add member property
					if (propertiesPerHierarchy.get(hierarchyUniqueName).add(property)) {
						hierNamesPerHierarchy.get(hierarchyUniqueName).add(hierarchyUniqueName);
					}

					// Keep all properties
					return true;
				}
			});
			for(final Map.Entry<String, LinkedHashSet<String>> entry : propertiesPerHierarchy.entrySet()){
				flatMemberProperties.addAll(entry.getValue());
				hierNames.addAll(hierNamesPerHierarchy.get(entry.getKey()));
			}
			// Only the names shown in the header are unquoted. The keys of propertiesPerHierarchy
			// stay as the iterator returned them, and getMemberHierarchyUniqueName is matched
			// against those keys.
			hierNames = clean(hierNames);

			// Notify start of axis
			tableOutput.startAxis(axisName, hierNames, flatMemberProperties);

			// Iterate over positions
			final Object[] row = new Object[flatMemberProperties.size()];
			// One array is reused for every position and cleared after each addPositionRow, so
			// values never carry over to the next position. An output that keeps the array must
			// copy it.
			while (axesIterator.hasNextPosition()) {
				axesIterator.nextPosition();

				// Iterate over members
				int f = -1;
				// f is the column index, advanced once per property of each member's hierarchy.
				// Columns line up only if members come in the same hierarchy order as
				// propertiesPerHierarchy.
				while (axesIterator.hasNextMember()) {
					axesIterator.nextMember();

					// Retrieve member properties to display first (the same order than the property list, by hierarchy)
					final LinkedHashSet<String> props = propertiesPerHierarchy.get(axesIterator.getMemberHierarchyUniqueName());
					final Map<IMdxMemberProperty, Object> propertiesValues = axesIterator.getFilteredMemberProperties();

					// A hierarchy with no accepted property has no columns and is skipped without
					// moving f.
					if (props != null) {
						for (String p : props) {
							f++;

							// Find the first non-null value of the property
							for (final Map.Entry<IMdxMemberProperty, Object> entry : propertiesValues.entrySet()) {
								// The first non-null value for the property name wins; a null
								// match writes null, but the search goes on.
								if (entry.getKey().getName().equals(p)) {
									Object value = entry.getValue();
									if (value != null) {
										row[f] = value;
										break;
									} else {
										row[f] = null;
									}
								}
							}
						}
					}
				}

				// Notify position row
				tableOutput.addPositionRow(row);
				Arrays.fill(row, null);
			}
			tableOutput.endAxis();

		}

		// Cells
		List<IMdxCellProperty> cellProps = new ArrayList<IMdxCellProperty>();
		IMdxCellIterator cellIterator = mdxResult.cellDataIterator();

		// Collect cell properties
		cellProps.addAll(info.getCellProperties());

		// Notify start of cells
		// Collect and order all properties
		final List<String> propertyNames = new ArrayList<String>();
		for (IMdxCellProperty cellProperty : cellProps) {
			propertyNames.add(cellProperty.getName());
		}
		tableOutput.startCells(propertyNames);

		// Iterate over cells
		final Object[] row = new Object[cellProps.size()];
		// Cell rows reuse one array, and every slot is rewritten for each cell, so no clearing is
		// needed. Null cells are skipped, so the output holds one row per non-null cell and no
		// cell ordinal.
		while (cellIterator.hasNextCell()) {
			cellIterator.nextCell();

			// Notify cells
			if (!cellIterator.getCellIsNull()) {
				for (int i = 0; i < row.length; i++) {
					Object cellProp = cellIterator.getPropertyValue(cellProps.get(i).getName());
					row[i] = cellProp;
				}
				tableOutput.addCellRow(row);
			}
		}

		// Notify end of cells
		tableOutput.endCells();
	}

	/**
	 * Returns a new list holding the unquoted hierarchy names.
	 */
	protected List<String> clean(final List<String> hierNames) {
		final List<String> result = new ArrayList<String>(hierNames.size());
		for(String hierarchy : hierNames){
			hierarchy = MdxNamingUtil.unquote(hierarchy).toString();
			result.add(hierarchy);
		}
		return result;
	}

	/**
	 * Abstraction of an output producing a MDX result table.
	 */
	public interface ITableOutput {

		/**
		 * Sets the name of the cube relevant to the table produced.
		 * 
		 * @param cubeName the name of the cube relevant to the table produced.
		 */
		void setCubeName(String cubeName);

		/**
		 * Called on axis start
		 * @param axisName the axis name
		 * @param hierNames the hierarchy name of each property
		 * @param propertyNames the member property names
		 */
		void startAxis(
				String axisName,
				List<String> hierNames,
				List<String> propertyNames);
		
		/**
		 * Called on position row (row or column)
		 * @param row the table row
		 */
		void addPositionRow(Object[] row);

		/**
		 * Called on axis end
		 */
		void endAxis();

		/**
		 * Called on cell header
		 * @param propertyNames the cell property names
		 */
		void startCells(List<String> propertyNames);

		/**
		 * Adds a table row.
		 * 
		 * @param row the table row.
		 */
		void addCellRow(Object[] row);

		/**
		 * Called on cell footer.
		 */
		void endCells();
		
	}

	/**
	 * Concrete implementation of an {@link ITableOutput}, which prints the table CSV style.
	 */
	public static class CSVTableOutput implements ITableOutput {
		
		/** Output stream writer */
		protected final PrintWriter writer;

		/**
		 * Constructor
		 * @param out Output stream
		 */
		public CSVTableOutput(OutputStream out){
			// An OutputStreamWriter without a charset uses the platform default encoding.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out);
			// Buffered, so text reaches the stream only when endCells flushes; the stream is not
			// closed here.
			this.writer = new PrintWriter(new BufferedWriter(outputStreamWriter));
		}
		
		@Override
		public void setCubeName(String cubeName) {
			writer.println(cubeName);
			writer.println();
		}

		@Override
		public void startAxis(
				final String axisName,
				final List<String> hierNames,
				final List<String> propertyNames) {
			writer.println(axisName);
			// An axis with no properties gets its name line but no header line.
			if (!hierNames.isEmpty() && !propertyNames.isEmpty()) {
				writeProperties(hierNames, propertyNames);
			}
		}
		
		@Override
		public void addPositionRow(Object[] row) {
			writeRow(row);
		}

		@Override
		public void endAxis() {
			writer.println();
		}

		@Override
		public void startCells(List<String> propertyNames) {
			writer.println(CELL_HEADER);
			writeProperties(null, propertyNames);
		}

		@Override
		public void addCellRow(Object[] row) {
			writeRow(row);
		}

		@Override
		public void endCells() {
			writer.println();
			writer.flush();
		}

		/**
		 * Writes a row from a list of properties.
		 * 
		 * @param asChildOf the names of the parent of the properties listed after, or <code>null</code> if not relevant.
		 * @param propertyNames the list of property names.
		 */
		protected void writeProperties(List<String> asChildOf, List<String> propertyNames) {
			boolean f = true;
			int i = 0;
			for (String propertyName : propertyNames) {
				if (!f) {
					writer.print(COLUMN_SEPARATOR);
				}
				f = false;
				// asChildOf is read in step with propertyNames, so it needs at least as many
				// entries. Each column is then written as [hierarchy].[property].
				if(asChildOf != null){
					writer.print("[");
					writer.print(asChildOf.get(i));
					writer.print("].[");
					writer.print(propertyName);
					writer.print("]");
				}
				else{
					writer.print(propertyName);
				}
				i++;
			}
			writer.println();
		}
		
		/**
		 * Writes the given row in the output stream in a CSV way.
		 * 
		 * @param row the row data to be written.
		 */
		protected void writeRow(Object[] row) {
			for (int i = 0; i < row.length; i++) {
				if (i > 0) {
					this.writer.print(COLUMN_SEPARATOR);
				}
				// A null value leaves an empty field between separators.
				if (row[i] != null) {
					// An MdxException value is written as Error(message) instead of its toString.
					if (row[i].getClass().isAssignableFrom(MdxException.class)) {
						this.writer.append("Error(").append(((MdxException) row[i]).getMessage()).append(")");
					} else {
						this.writer.print(row[i].toString());
					}
				}
			}
			this.writer.println();
		}
		
	}
}
