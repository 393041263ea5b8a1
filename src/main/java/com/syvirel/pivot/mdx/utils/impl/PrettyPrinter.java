/*
 * Reads a line-oriented text dump of a query result (cube name, a blank line, axis sections, then
 * a Cells section) and writes it as bordered text tables. print() parses the lines into AxisToken
 * and Cells objects, filtered by the configured member and cell property names, wraps them in
 * CellSetData and hands them to MainTablePrinter. MainTablePrinter maps each cell ordinal to
 * per-axis positions and puts axes 0 and 1 into a TablePrinter's columns and rows. It starts a
 * separate TablePrinter, preceded by Page lines, for each distinct combination of positions on the
 * further axes. The property-name setters must be called before print(), since parsing reads those
 * sets, and failures become a message on the output rather than an exception.
 */
package com.syvirel.pivot.mdx.utils.impl;

import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Pretty Printer for pivot data
 * <br>
 * The printer will print a table per page (if any) with columns and rows
 * 
 */
public class PrettyPrinter {

	/** writer to write the pretty printed data */
	protected final PrintWriter writer;
	/** iterator to read the data */
	protected final Iterator<String> data;
	/** property names to be printed out for members */
	protected Set<String> memberPropertyNames = new HashSet<>(Arrays.asList("MEMBER_UNIQUE_NAME"));
	/** property names to be printed out for cells */
	protected Set<String> cellPropertyNames = new HashSet<>(Arrays.asList(MdxCellProperty.FORMATTED_VALUE.getName()));
	
	/**
	 * Default constructor
	 * @param out The output stream to write the pretty printed representation 
	 * @param data The data to be printed
	 */
	public PrettyPrinter(OutputStream out, Iterator<String> data) {
		// Uses the platform default charset; the print methods flush the buffered PrintWriter but
		// never close it, so out stays open for the caller.
		OutputStreamWriter oswriter = new OutputStreamWriter(out);
		this.writer = new PrintWriter(new BufferedWriter(oswriter));
		this.data = data;
	}
	
	/**
	 * Set the names of the properties to be retrieved for cell values.
	 * 
	 * These properties will be included in the printout
	 * 
	 * @param mdProperties the caption names of the measure properties to be retrieved. 
	 * See {@link com.syvirel.pivot.mdx.property.IMdxProperty IMdxProperty} or {@link com.syvirel.pivot.mdx.property.impl.MdxCellProperty MdxCellProperty} 
	 * for a list of accepted caption values.
	 */
	public void setCellPropertyNamesStr(Collection<String> mdProperties) {
		// Replaces rather than merges the selection; names must match the semicolon-separated
		// Cells header entries exactly, and only a later print() sees the change because
		// Cells.setHeaderRow reads this set.
		this.cellPropertyNames.clear();
		this.cellPropertyNames.addAll(mdProperties);
	}
	
	/**
	 * Set the names of the properties to be retrieved for members.
	 * 
	 * These properties will be included in the printout
	 
	 * @param mdProperties the caption of the member properties to be retrieved.  See {@link com.syvirel.pivot.mdx.property.IMdxProperty IMdxProperty} 
	 * for a list of accepted caption values.
	 */
	public void setMemberPropertyNamesStr(Collection<String> mdProperties) {
		// Names are compared with the last bracketed segment of each axis header entry, so with
		// MEMBER_UNIQUE_NAME a header entry [Time].[MEMBER_UNIQUE_NAME] is printed.
		this.memberPropertyNames.clear();
		this.memberPropertyNames.addAll(mdProperties);
	}
	
	/**
	 * Write the pretty printed representation of the result of a query on the output stream.
	 * Any failure is reported on the output instead of being thrown.
	 */
	public void print()  {
		
		try {
			String cubeName = data.next();
			// The line after the cube name must be blank; otherwise this exception, which has no
			// message, is reported as "Pretty Print Failed: null".
			if (!data.next().isEmpty()) {
				throw new IllegalStateException();
			}

			List<AxisToken> axes = new ArrayList<>();
			AxisToken slicerAxis = null;
			AxisToken tmpAxisToken = null;
			String tmpRow;
			// Product of the position counts of the non-slicer axes, each counted as at least 1;
			// with 3 columns and 4 rows, any cell ordinal of 12 or above triggers the warning
			// below.
			int maxCells = 1;
			// Each pass reads one axis section: a name line, a semicolon-separated header line,
			// and position rows ended by a blank line; the Cells line ends the sequence.
			while (!"Cells".equals(tmpRow = data.next()) && data.hasNext()) {
				tmpAxisToken = new AxisToken(tmpRow);
				String headerRow = data.next();
				// An empty header means the axis has no positions, and no position rows or blank
				// terminator are read for it.
				if (headerRow.length() > 0) {
					tmpAxisToken.setHeaderRow(headerRow);
					while ((tmpRow = data.next()).length() > 0) {
						tmpAxisToken.addPositionRow(tmpRow);
					}
				}
				// The slicer is kept apart: it is printed as a Slicer line and neither adds to
				// maxCells nor becomes a table dimension.
				if ("SlicerAxis".equals(tmpAxisToken.axisName)) {
					slicerAxis = tmpAxisToken;
				} else {
					axes.add(tmpAxisToken);
					maxCells *= Math.max(tmpAxisToken.getPositions().size(), 1);
				}
				tmpAxisToken = null;
			}
			Cells cells = new Cells();
			// Without a Cells section, cells stays empty and the tables show only headers with
			// blank cells, or the empty-table notice when there are no axes either.
			if (data.hasNext()) {
				cells.setHeaderRow(data.next());
				// Cell rows run until a blank line or the end of input; a later row with the same
				// ordinal overwrites the earlier value in the map.
				while (data.hasNext() && (tmpRow = data.next()).length() > 0) {
					cells.addCellRow(tmpRow);
				}
			}
			
			MainTablePrinter printer = new MainTablePrinter(
				new CellSetData(cubeName, axes, slicerAxis, cells), writer);
			printer.print();
			
			// Warn when a cell ordinal lies beyond the size given by the axes
			int[] ordinals = cells.getCells().keys();
			if (ordinals.length > 0) {
				Arrays.sort(ordinals);
				if (ordinals[ordinals.length - 1] >= maxCells) {
					writer.println("WARNING: The biggest ordinal ("+ordinals[ordinals.length - 1]+") is higher than the max possible ordinal ("+maxCells+')');
					writer.flush();
				}
			}
		} catch (Exception e) {
			writer.println("Pretty Print Failed: "+e.getMessage());
			writer.flush();
		}
	}
		
	/**
	 * Wrapper to hold all the data to be printed out
	 */
	@SuppressWarnings("javadoc")
	protected class CellSetData {
		
		protected final String cubeName;
		protected final List<AxisToken> axes;
		protected final AxisToken slicerAxis;
		protected final Cells cells;
		protected Modulo modulo;
		
		public CellSetData(String cubeName, List<AxisToken> axes, AxisToken slicerAxis, Cells cells) {
			super();
			this.axes = axes;
			this.slicerAxis = slicerAxis;
			this.cells = cells;
			this.cubeName = cubeName;
		}

		public String getCubeName() { return cubeName; }
		
		public AxisToken getSlicerAxis() { return slicerAxis; }
		
		public List<AxisToken> getAxes() { return axes; }
		
		public Cells getCells() { return cells; }
		
		/**
		 * Builds the Modulo once from the current position counts and caches it, so axes must not
		 * change after the first computePos call.
		 */
		Modulo createModulo() {
			if (null == modulo) {
				int[] axesSizes = new int[axes.size()];
				for (int i = 0; i < axesSizes.length; ++i) {
					axesSizes[i] = axes.get(i).positions.size();
				}
				modulo = Modulo.create(axesSizes);
			}
			return modulo;
		}
		
		/**
		 * One slot per non-slicer axis, the shape computePos fills.
		 */
		public int[] allocatePosArray() {
			return new int[axes.size()];
		}
		
		/**
		 * Delegates to the cached Modulo; MainTablePrinter then reads toPos[0] as the column,
		 * toPos[1] as the row and the rest as page coordinates.
		 */
		public void computePos(int ord, int[] toPos) {
			createModulo().computePos(ord, toPos);
		}
	}
	
	
	/** Helper class to read the Cells section of pivot data */
	protected class Cells {
		/**
		 * Header indices of the selected cell properties, in header order.
		 */
		protected int[] cellPos;
		/**
		 * Header index of the cell ordinal column; it stays -1 until setHeaderRow finds it, which
		 * must happen before addCellRow.
		 */
		protected int ordPos = -1;
		protected TIntObjectHashMap<String> cells = new TIntObjectHashMap<String>();
		
		public TIntObjectHashMap<String> getCells() { return cells; }
		
		/** init */
		public void setHeaderRow(String headerRow) {
			// Example: for header X;Y;Z where X is the cell ordinal name and only Z is selected,
			// ordPos becomes 0 and cellPos {2}.
			String[] hSplit = headerRow.split(";");
			String cellOrdinalName = MdxCellProperty.CELL_ORDINAL.getName();
			TIntArrayList tmpList = new TIntArrayList();
			for (int i = 0; i < hSplit.length; ++i) {
				String propName = hSplit[i];
				if (cellOrdinalName.equals(propName)) {
					ordPos = i;
				}
				if (cellPropertyNames.contains(propName)) {
					tmpList.add(i);
				}
			}
			// The ordinal is what places a value in the table, so data without it cannot be
			// printed; print() turns this into a failure message.
			if (ordPos < 0) {
				throw new UnsupportedOperationException("Cannot pretty print this data because the cell ordinal is not available");
			}
			cellPos = tmpList.toArray();
		}
		/** add 1 row */
		public void addCellRow(String cellRow) {
			String[] rSplit = cellRow.split(";");
			int ord = Integer.parseInt(rSplit[ordPos]);
			String val;
			// A single selected property prints bare; otherwise values are joined as {a, b}, and
			// with no selected property every cell reads {}.
			if (cellPos.length == 1) {
				val = rSplit[cellPos[0]]; 
			} else {
				StringBuilder sb = new StringBuilder("{");
				for (int j = 0; j < cellPos.length; ++j) {
					if (j > 0) {
						sb.append(", ");
					}
					sb.append(rSplit[cellPos[j]]);
				}
				sb.append('}');
				val = sb.toString();
			}
			cells.put(ord, val);
		}
		
	}
	
	/** Helper class to read an axis section of pivot data */
	protected class AxisToken {
		/** Axis name (Slicer, Columns, Rows, Axis(2)...) */
		protected final String axisName;
		/** for each hierarchy of the axis, an array of connected properties */
		protected int[][] memberPos;
		/** For each position on the axis, an array of properties displayed in the pretty printed result */
		protected List<String[]> positions = new ArrayList<>();

		/** init */
		public AxisToken(String axisName) {
			this.axisName = axisName;
		}
		
		/** the getter */
		public List<String[]> getPositions() { return positions; }
		
		/** read the header of the axis */
		public void setHeaderRow(String headerRow) {
			String[] hSplit = headerRow.split(";");
			List<int[]> tmpMemberPos = new ArrayList<>();
			String tmpHierName = null;
			TIntArrayList tmpList = new TIntArrayList();
			for (int i = 0; i < hSplit.length; ++i) {
				// The second ].[ if present, else the first, splits hierarchy key from property
				// name: [Time].[Year].[MEMBER_UNIQUE_NAME] gives key Time].[Year, and
				// [Time].[MEMBER_UNIQUE_NAME] gives key Time.
				int index = hSplit[i].indexOf("].[");
				int sepIdx = Math.max(hSplit[i].indexOf("].[", index + 1), index);
				String hierName = hSplit[i].substring(1, sepIdx);
				String propName = hSplit[i].substring(sepIdx + 3,hSplit[i].length() - 1);
				// Consecutive entries with the same key form one hierarchy group; a change of key
				// closes the group, so a key that reappears later starts a new group.
				if (tmpHierName == null) {
					tmpHierName = hierName;
				} else if (!hierName.equals(tmpHierName)) {
					tmpMemberPos.add(tmpList.toArray());
					tmpList.clear();
					tmpHierName = hierName;
				}
				if (memberPropertyNames.contains(propName)) {
					tmpList.add(i);
				}
			}
			// Closes the last group; a group with no selected property gets an empty index array
			// and later prints as {}.
			tmpMemberPos.add(tmpList.toArray());
			memberPos = tmpMemberPos.toArray(new int[0][]);
		}
		/** add 1 position row to the axis */
		public void addPositionRow(String row) {
			String[] rSplit = row.split(";");
			// One display string per hierarchy group, so each position has memberPos.length
			// entries, which become the header lines of a column or the header cells of a row.
			String[] pos = new String[memberPos.length];
			for (int i = 0; i < memberPos.length; ++i) {
				if (memberPos[i].length == 1) {
					pos[i] = rSplit[memberPos[i][0]];
				} else {
					StringBuilder sb = new StringBuilder("{");
					for (int j = 0; j < memberPos[i].length; ++j) {
						if (j > 0) {
							sb.append(", ");
						}
						sb.append(rSplit[memberPos[i][j]]);
					}
					sb.append('}');
					pos[i] = sb.toString();
				}
			}
			positions.add(pos);
		}
	}
	
	/** Helper class to print the pivot table */
	protected static class MainTablePrinter {
		
		protected final CellSetData cellSetData;
		protected final PrintWriter writer;
		
		public MainTablePrinter(CellSetData cellSetData, PrintWriter writer) {
			super();
			this.cellSetData = cellSetData;
			this.writer = writer;
		}

		/** print helper for the positions and page */
		protected void writePos(String title, AxisToken axis, int index) {
			writer.print(title);
			writer.print(": [");
			boolean f = true;
			for (String m: axis.getPositions().get(index)) {
				if (!f) {
					writer.print(", ");
				}
				f = false;
				writer.print(m);
			}
			writer.println("]");
		}
		
		/** print the pivot data  */
		public void print() {
			writer.print("Cube: ");
			writer.println(cellSetData.getCubeName());
			// The slicer line is printed only when the slicer has exactly one position.
			if (null != cellSetData.getSlicerAxis() && cellSetData.getSlicerAxis().getPositions().size() == 1) {
				writePos("Slicer", cellSetData.getSlicerAxis(), 0);
			}
			final int[] pos = cellSetData.allocatePosArray();
			// Axes beyond the first two are page axes: with four axes, pos has 4 slots, page 2 and
			// tabPos 2; with one axis, page is empty and tabPos has 1 slot.
			final int[] page = new int[Math.max(0, pos.length - 2)];
			final int[] tabPos = new int[Math.min(2, pos.length)];
			// Maps each distinct page coordinate array to a printer index; without page axes
			// everything goes to one table and no dictionary is needed.
			final IntegerArrayDictionary iad = page.length > 0 ? new IntegerArrayDictionary(page.length) : null;
			final List<TablePrinter> printers = new ArrayList<>();
			// Printer 0 is created up front, so without page axes a result with no cells still
			// prints its headers.
			printers.add(createTablePrinter());
			// The order in which page combinations are first met follows hash-map iteration, not
			// the page coordinates.
			cellSetData.getCells().getCells().forEachEntry(new TIntObjectProcedure<String>() {
				
				@Override
				public boolean execute(int ord, String val) {
					cellSetData.computePos(ord, pos);
					int printerIdx;
					if (page.length == 0) {
						printerIdx = 0;
					} else {
						for (int i = 0; i < page.length; ++i) {
							// Copies the trailing page coordinates; with pos {c, r, p0, p1}, page
							// becomes {p0, p1}.
							page[page.length - 1 - i] = pos[pos.length - 1 - i];
						}
						int tmp = iad.getPosition(page);
						if (tmp < 0) {
							// A clone is mapped because page is overwritten for every cell.
							printerIdx = iad.map(page.clone());
						} else {
							printerIdx = tmp;
						}
					}
					// Indices from the dictionary may lie beyond the list, so it is padded with
					// nulls and printers are created on demand.
					while (printerIdx >= printers.size()) {
						printers.add(null);
					}
					TablePrinter tp = printers.get(printerIdx);
					if (null == tp) {
						tp = createTablePrinter();
						printers.set(printerIdx, tp);
					}
					if (tabPos.length > 0) {
						// tabPos takes the column and, if present, row coordinate; its length
						// picks the setValue layout: 2 for a grid, 1 for a single row, 0 for a
						// lone value.
						System.arraycopy(pos, 0, tabPos, 0, tabPos.length);
					}
					tp.setValue(tabPos, val);
					return true;
				}
			});
			for (int i = 0; i < printers.size(); i++) {
				if (null != printers.get(i)) {
					if (null != iad) {
						// Recovers the page coordinates of printer i and prints one Page line per
						// page axis, using axis 2 + k for coordinate k, before that table.
						int[] p = (int[]) iad.read(i);
						for (int k = 0; k < p.length; ++k) {
							writePos("Page", cellSetData.getAxes().get(2 + k), p[k]);
						}
					}
					printers.get(i).print(writer);
				}
			}
			writer.flush();
		}
		
		/** init the table printer with axes members */
		protected TablePrinter createTablePrinter() {
			// Every table, including each page, lists all columns of axis 0 and all rows of axis
			// 1, so cells absent from a page show as blanks.
			TablePrinter tp = new TablePrinter();
			int axisCount = cellSetData.getAxes().size();
			if (axisCount > 0) {
				int i = 0;
				for (String[] pos: cellSetData.getAxes().get(0).getPositions()) {
					tp.setTuple(0, i++, pos);
				}
				if (axisCount > 1) {
					i = 0;
					for (String[] pos: cellSetData.getAxes().get(1).getPositions()) {
						tp.setTuple(1, i++, pos);
					}
				}
			}
			return tp;
		}
	}
	
	/** Helper */
	protected static class IntArrayWrapper {
		protected final int[] inta;

		public IntArrayWrapper(int[] inta) {
			super();
			this.inta = inta;
		}

		@Override
		public int hashCode() {
			// The hash is computed from the array contents.
			return Arrays.hashCode(inta);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof int[] && Arrays.equals(inta, (int[]) obj);
		}
	}
	
	/** Helper class to print a single table with bordered cells */
	public static class TablePrinter {
	    public static final char vBorder = '|', hBorder = '-', cBorder = '+';
	    public static final int spacing = 1;
	    /**
	     * Set once a single-coordinate value arrives; after that, row tuples are refused.
	     */
	    boolean onlycols = false;
	    /**
	     * Widest member per row header level, sized by the first row tuple.
	     */
	    int[] rowHdrMSizes = null;
	    /**
	     * Width of each data column: the longest column header member or value at that index.
	     */
	    List<Integer> dataCols = new ArrayList<>();
	    /**
	     * Number of column header lines, taken from the first column tuple; -1 means no column
	     * tuple yet, and then no header lines are printed.
	     */
	    int colHdrDepth = -1;
	    List<String[]> rows = new ArrayList<>();
	    List<String[]> cols = new ArrayList<>();
		/**
		 * Cell strings indexed by row, then column.
		 */
		List<List<String>> values = new ArrayList<>();
	    public void print(Writer pwriter) {
	        int rowOff = 0;
	        int rowHdrDepth = rowHdrMSizes != null ? rowHdrMSizes.length : 0;
	        for (int i = 0; i < rowHdrDepth; ++i) {
	            rowOff += rowHdrMSizes[i];
	        }
	        // Width of the row header block inside its outer borders: member widths, one space on
	        // each side per level, plus the inner separators; widths {5, 3} give 8 + 4 + 1 = 13.
	        int colHdrForRowsLength = rowOff + spacing * 2 * rowHdrDepth
	                + (rowHdrDepth - 1);
	        StringBuilder hLine = new StringBuilder();
	        // Example: row widths {5, 3} and one data column of width 4 give
	        // +-------------+------+.
	        hLine.append(cBorder);
	        if (rowHdrDepth > 0) {
	            for (int i = 0; i < colHdrForRowsLength; ++i) {
	                hLine.append(hBorder);
	            }
	            hLine.append(cBorder);
	        }
	        for (int i = 0; i < dataCols.size(); ++i) {
	            for (int j = 0; j < dataCols.get(i) + spacing * 2; ++j) {
	                hLine.append(hBorder);
	            }
	            hLine.append(cBorder);
	        }
	        hLine.append(System.lineSeparator());
	        StringBuilder main = new StringBuilder();
	        // With neither rows nor columns only the zero-axis case remains: one boxed value, or a
	        // notice when there is none.
	        if (rows.isEmpty() && cols.isEmpty()) {
	        	if (values.isEmpty()) {
	        		main.append("Empty pivot table");
	        	} else {
	        		main.append(hLine).append(vBorder);
	        		main.append(' ').append(values.get(0).get(0)).append(' ');
	        		main.append(vBorder).append(System.lineSeparator()).append(hLine);
	        	}
	        } else {
	        	main.append(hLine);
	        	// Column header line i shows member i of each column tuple, left aligned, while
	        	// the row header block stays blank.
	        	for (int i = 0; i < colHdrDepth; ++i) {
	        		main.append(vBorder);
	        		if (rowHdrDepth > 0) {
	        			for (int j = 0; j < colHdrForRowsLength; ++j) {
	        				main.append(' ');
	        			}
	        			main.append(vBorder);
	        		}
	        		for (int j = 0; j < cols.size(); ++j) {
	        			main.append(' ').append(cols.get(j)[i]);
	        			for (int k = cols.get(j)[i].length(); k < dataCols.get(j); ++k) {
	        				main.append(' ');
	        			}
	        			main.append(' ').append(vBorder);
	        		}
	        		main.append(System.lineSeparator()).append(hLine);
	        	}
	        	// The row count is the larger of row tuples and value rows, so values without a
	        	// row tuple, as in the single-row layout, still print.
	        	for (int i = 0; i < Math.max(rows.size(), values.size()); ++i) {
	        		main.append(vBorder);
	        		String[] row = i < rows.size() ? rows.get(i) : null;
	        		if (null != row) {
	        			for (int j = 0; j < row.length; ++j) {
	        				main.append(' ').append(row[j]);
	        				// Row members are left aligned to their level width; values are right
	        				// aligned, with padding written before the text.
	        				for (int k = row[j].length(); k < rowHdrMSizes[j]; ++k) {
	        					main.append(' ');
	        				}
	        				main.append(' ').append(vBorder);
	        			}
	        		}
	        		List<String> rowC = i < values.size() ? values.get(i) : null;
	        		for (int j = 0; j < cols.size(); ++j) {
	        			// A missing value, or one beyond the end of its row list, prints as blank
	        			// padding.
	        			String v = null != rowC && j < rowC.size() ? rowC.get(j) : "";
	        			main.append(' ');
	        			for (int k = v.length(); k < dataCols.get(j); ++k) {
	        				main.append(' ');
	        			}
	        			main.append(v).append(' ').append(vBorder);
	        		}
	        		main.append(System.lineSeparator()).append(hLine);
	        	}
	        }
	        try {
	            pwriter.append(main);
	            pwriter.append(System.lineSeparator());
	        } catch (IOException e) {
	            // Wrapping lets the failure reach the catch in PrettyPrinter.print as an unchecked
	            // exception.
	            throw new RuntimeException(e);
	        }
	    }

	    /**
	     * Axis 0 registers a column and axis 1 a row at index hdr; the first tuple set for an
	     * index wins and later ones are ignored, as are other axis numbers.
	     */
	    public void setTuple(int axis, int hdr, String[] values) {
	        if (axis == 0) {
	            while (cols.size() <= hdr) {
	                cols.add(null);
	            }
	            if (cols.get(hdr) == null) {
	                cols.set(hdr, values);
	                // Only the first column tuple fixes the header depth, so all column tuples are
	                // expected to have the same length.
	                if (colHdrDepth < 0) {
	                    colHdrDepth = values.length;
	                }
	                int max = 0;
	                for (int i = 0; i < values.length; ++i) {
	                    max = Math.max(max, values[i].length());
	                }
	                while (dataCols.size() <= hdr) {
	                    dataCols.add(0);
	                }
	                dataCols.set(hdr, Math.max(dataCols.get(hdr), max));
	            }
	        } else if (axis == 1) {
	        	// Rows cannot be added once the single-row layout has started.
	        	if (onlycols) {
	        		throw new IllegalStateException();
	        	}
	            while (rows.size() <= hdr) {
	                rows.add(null);
	            }
	            if (rows.get(hdr) == null) {
	                rows.set(hdr, values);
	                if (rowHdrMSizes == null) {
	                    // Sized from the first row tuple, so every row tuple must have that many
	                    // members.
	                    rowHdrMSizes = new int[values.length];
	                }
	                for (int i = 0; i < values.length; ++i) {
	                    rowHdrMSizes[i] = Math.max(rowHdrMSizes[i], values[i].length());
	                }
	            }
	        }
	    }

	    public void setValue(int[] pos, Object o) {
	    	// Null values print as empty strings.
	    	String s = o == null ? "" : String.valueOf(o);
	        // pos[0] is the column and pos[1] the row; lists grow with nulls or blanks up to the
	        // target, so pos {2, 1} fills values[1] to three entries and widens column 2 to the
	        // value length.
	        if (pos.length == 2) {
		            while (values.size() <= pos[1]) {
		                values.add(null);
		            }
		            List<String> c = values.get(pos[1]);
		            if (c == null) {
		                c = new ArrayList<>();
		                values.set(pos[1], c);
		            }
		            while (c.size() <= pos[0]) {
		                c.add("");
		            }
		            c.set(pos[0], s);
		            while (dataCols.size() <= pos[0]) {
		                dataCols.add(0);
		            }
		            dataCols.set(pos[0], Math.max(dataCols.get(pos[0]), s.length()));
	        } else if (pos.length == 1) {
	        	// Marks the single-row layout, which requires that no row tuple exists yet and
	        	// rejects any from here on.
	        	onlycols = true;
	        	if (rows.size() > 0) {
	        		throw new IllegalStateException();
	        	}
	            if (values.size() < 1) {
	                values.add(null);
	            }
	            List<String> c = values.get(0);
	            if (c == null) {
	                c = new ArrayList<>();
	                values.set(0, c);
	            }
	            while (c.size() <= pos[0]) {
	                c.add("");
	            }
	            c.set(pos[0], s);
	            while (dataCols.size() <= pos[0]) {
	                dataCols.add(0);
	            }
	            dataCols.set(pos[0], Math.max(dataCols.get(pos[0]), s.length()));
	        } else if (pos.length == 0) {
	            // With no axes, each call appends a new value row and data column; print shows
	            // only the first value.
	            values.add(Arrays.asList(s));
	            dataCols.add(s.length());
	        } else {
	            // More than two table coordinates cannot be laid out; MainTablePrinter passes at
	            // most two.
	            throw new IllegalStateException(Arrays.toString(pos) + ' ' + String.valueOf(o));
	        }
	    }

	}
}
