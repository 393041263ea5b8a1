package com.syvirel.pivot.mdx.utils.impl;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.result.IMdxResult;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.result.impl.MdxDrillthroughResultToTableConverter;
import com.syvirel.pivot.mdx.result.impl.MdxDrillthroughRowset;
import com.syvirel.pivot.mdx.result.impl.MdxResult;
import com.syvirel.pivot.mdx.result.impl.MdxResultToTableConverter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Iterator;

/**
 * <p>
 * Debugging tool to obtain formatted structural information from an MDX query execution, either as a String or
 * logged to a {@link IMdxPrinterLogger}.
 * </p>
 *
 * <p>
 * MdxPrinter allows to display the multidimensional axes, their members, measures and corresponding values for an MDX
 * query result.
 * </p>
 *
 * <br/>
 * <p>
 * Print representations of {@link IMdxResult}, {@link MdxCellSet}, {@link MdxDrillthroughRowset} and MDX
 * {@link String} queries:
 *
 * <pre>
 * MdxPrinter printer = new MdxPrinterBuilder().setLogger(System.out).build();
 * printer.prettyPrint(mdxResult);
 * </pre>
 *
 * <br/>
 *
 * <p>
 * In addition, static shortcuts printing to System.out are available:
 * <ul>
 * <li>{@link MdxPrinter#pp(String, IActivePivotManager)} to execute the MDX query on the given manager instance and
 * pretty print its result,</li>
 * <li>{@link MdxPrinter#p(IMdxResult)} to print a query result as a flatten table.</li>
 * </ul>
 *
 * <br />
 * </p>
 */
public class MdxPrinter {

	/** System line separator */
	protected static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/** List of cell properties of interest, may be null */
	protected Collection<String> cellProps;

	/** List of member properties of interest, may be null */
	protected Collection<String> memberProps;

	/**
	 * Interface for the logging of the metadata, axes coordinates and measure corresponding to the {@link MdxPrinter}.
	 */
	public interface IMdxPrinterLogger {
		/**
		 * The way to print a string.
		 *
		 * @param value
		 *            String to print.
		 */
		public void log(String value);
	}

	/**
	 * Logger where the information will be printed.
	 */
	protected IMdxPrinterLogger logger;

	/**
	 * Constructor for the MdxPrinter.
	 *
	 * @param logger
	 *            Logger for the printed results.
	 */
	public MdxPrinter(IMdxPrinterLogger logger) {
		// Null property lists leave the pretty printer on its own settings, because print(boolean,
		// Iterator) only calls the setters for non-null collections.
		this(logger, null, null);
	}

	/**
	 * Constructor for the MdxPrinter.
	 *
	 * @param logger
	 *            Logger for the printed results.
	 * @param cellProps
	 *            List of cell properties of interest
	 * @param memberProps
	 *            List of member properties of interest
	 */
	public MdxPrinter(IMdxPrinterLogger logger, Collection<String> cellProps, Collection<String> memberProps) {
		// The collections are kept by reference, so later changes made by the caller show up in
		// later prints.
		this.logger = logger;
		this.cellProps = cellProps;
		this.memberProps = memberProps;
	}

	/**
	 * Handles the print of the information.
	 *
	 * @param msg
	 *            Information to print
	 */
	protected void log(String msg) {
		// A null logger passed to the constructor surfaces here, as a NullPointerException on the
		// first print.
		logger.log(msg);
	}

	/**
	 * Prints the corresponding information according to the {@link IMdxResult} passed in a flatten table format.
	 *
	 * @param mdxResult
	 *            Result to print
	 */
	public void print(IMdxResult mdxResult) {
		print(false, mdxResult);
	}

	/**
	 * Prints the corresponding information according to the {@link MdxCellSet} passed in a flatten table format.
	 *
	 * @param cellSet
	 *            The cell set to print
	 */
	public void print(MdxCellSet cellSet) {
		print(false, cellSet);
	}

	/**
	 * Executes the MDX query and prints the corresponding information to the logger in a flatten table format.
	 *
	 * @param mdx
	 *            The mdx query to execute
	 * @param manager
	 *            The manager on which the query is to be performed
	 * @throws MdxRuntimeException
	 */
	public void print(String mdx, IActivePivotManager manager) throws MdxRuntimeException {
		print(false, mdx, manager);
	}

	/**
	 * Prints the lines of the given {@link Iterator} in a flatten table format.
	 *
	 * @param ref
	 *            The lines to print
	 */
	public void print(Iterator<String> ref) {
		print(false, ref);
	}

	/**
	 * Prints the corresponding information for the {@link IMdxResult} passed structured as a multidimensional tree
	 * instead of a flatten table.
	 *
	 * @param mdxResult
	 *            Result to print
	 */
	public void prettyPrint(IMdxResult mdxResult) {
		print(true, mdxResult);
	}

	/**
	 * Prints the corresponding information according to the {@link MdxCellSet} structured as a multidimensional tree
	 * instead of a flatten table.
	 *
	 * @param cellSet
	 *            Cell set to print
	 */
	public void prettyPrint(MdxCellSet cellSet) {
		print(true, cellSet);
	}

	/**
	 * Executes the MDX query and prints the corresponding information as a multidimensional tree.
	 *
	 * @param mdx
	 *            The mdx query to execute
	 * @param manager
	 *            The manager on which the query is to be performed
	 * @throws MdxRuntimeException
	 */
	public void prettyPrint(String mdx, IActivePivotManager manager) throws MdxRuntimeException {
		print(true, mdx, manager);
	}

	/**
	 * Prints the lines of the given {@link Iterator} structured as a multidimensional tree.
	 *
	 * @param ref
	 *            The lines to print
	 */
	public void prettyPrint(Iterator<String> ref) {
		print(true, ref);
	}

	/**
	 * Used to by debug and pretty print methods. Displays the query result either as a tree (prettyPrint = true)
	 * displaying each values as a leaf or as a "flatten" table.
	 *
	 * @param prettyPrint
	 *            True if we want the tree format, false if we want a simpler table-like display.
	 * @param mdxResult
	 *            The query result to display.
	 */
	protected void print(boolean prettyPrint, IMdxResult mdxResult) {
		if (prettyPrint) {
			// The tree format does not read the result directly. It is first rendered as table
			// text by MdxResultToTableConverter, then re-read line by line by PrettyPrinter.
			print(true, asIterator(mdxResult));
		} else {
			// The flat format logs the converter output as one string, without splitting it into
			// lines.
			log(toRawString(mdxResult));
		}
	}

	/**
	 * @param mdxResult
	 * @return The raw (simple format) string representation of an {@link IMdxResult}
	 */
	public String toRawString(IMdxResult mdxResult) {
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		final MdxResultToTableConverter converter = new MdxResultToTableConverter(mdxResult);
		converter.write(new BufferedOutputStream(outputStream));

		// Decoded with the platform default charset.
		return outputStream.toString();
	}

	/**
	 * Used to by debug and print methods. Displays the drillthrough query result as a "flatten" table.
	 *
	 * @param dtResult
	 *            The query result to display.
	 */
	public void print(MdxDrillthroughRowset dtResult) {
		// Drillthrough rowsets only have this flat form; there is no tree variant for them.
		print(false, asIterator(dtResult));
	}

	/**
	 * Used to by debug and pretty print methods. Displays the query result either as a tree (prettyPrint = true)
	 * displaying each values as a leaf or as a "flatten" table.
	 *
	 * @param prettyPrint
	 *            True if we want the tree format, false if we want a simpler table-like display.
	 * @param cellSet
	 *            to print.
	 */
	protected void print(boolean prettyPrint, MdxCellSet cellSet) {
		// Wrapping the cell set lets both formats share the IMdxResult path.
		print(prettyPrint, new MdxResult(cellSet));
	}

	/**
	 * Used to by debug and pretty print methods. Displays the query result either as a tree (prettyPrint = true)
	 * displaying each values as a leaf or as a "flatten" table.
	 *
	 * @param prettyPrint
	 *            True if we want the tree format, false if we want a simpler table-like display.
	 * @param mdx
	 *            The query to execute.
	 * @param manager
	 *            The manager to use.
	 * @throws MdxRuntimeException
	 */
	protected void print(boolean prettyPrint, String mdx, IActivePivotManager manager) throws MdxRuntimeException {
		try {
			// MdxException from query execution is checked. It is rethrown as the unchecked
			// MdxRuntimeException with the original as cause, so callers of the print and
			// prettyPrint overloads need not catch it.
			final IMdxResult result = MdxUtil.execute(manager, mdx);
			print(prettyPrint, result);
		} catch (MdxException e) {
			throw new MdxRuntimeException(e);
		}
	}

	/**
	 * Used to by debug and pretty print methods. Displays the lines describing the query either as a tree
	 * (prettyPrint = true) displaying each values as a leaf or as a "flatten" table.
	 *
	 * @param prettyPrint
	 *            True if we want the tree format, false if we want a simpler table-like display.
	 * @param ref
	 *            lines to display
	 */
	protected void print(boolean prettyPrint, Iterator<String> ref) {
		if (prettyPrint) {
			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			final PrettyPrinter pp = new PrettyPrinter(new BufferedOutputStream(outputStream), ref);

			// The setters are skipped for null collections so that PrettyPrinter keeps whatever
			// selection it uses otherwise.
			if (null != this.cellProps) {
				pp.setCellPropertyNamesStr(this.cellProps);
			}

			if (null != this.memberProps) {
				pp.setMemberPropertyNamesStr(this.memberProps);
			}

			// The tree is fully written before the buffer is read. The whole tree then goes to the
			// logger as a single message.
			pp.print();

			log(outputStream.toString());
		} else {
			final StringBuilder sb = new StringBuilder();
			// Consumes the iterator completely. Every line, including the last, is followed by
			// LINE_SEPARATOR, and an empty iterator logs an empty string.
			while (ref.hasNext()) {
				sb.append(ref.next()).append(LINE_SEPARATOR);
			}
			log(sb.toString());
		}
	}

	/**
	 * Creates an iterator on the table lines of a query result.
	 *
	 * @param mdxResult
	 *            the result to convert
	 * @return the iterator on the lines
	 */
	protected Iterator<String> asIterator(IMdxResult mdxResult) {
		// The whole table is held in memory twice: once in the output buffer and once as the byte
		// array copy read by StringIterator.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final MdxResultToTableConverter conv = new MdxResultToTableConverter(mdxResult);
		conv.write(baos);

		final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		return new StringIterator(bais);
	}

	/**
	 * Creates an iterator on the table lines of a drillthrough result.
	 *
	 * @param dtResult
	 *            the drillthrough result to convert
	 * @return the iterator on the lines
	 */
	protected Iterator<String> asIterator(MdxDrillthroughRowset dtResult) {
		// Same in-memory round trip as for IMdxResult, using the drillthrough converter instead.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final MdxDrillthroughResultToTableConverter conv = new MdxDrillthroughResultToTableConverter(dtResult);
		conv.write(baos);

		final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		return new StringIterator(bais);
	}

	/**
	 * Pretty prints the MDX query result using the provided manager.
	 *
	 * @param mdx
	 *            The MDX query to pretty print
	 * @param manager
	 *            The manager on which the query will be executed
	 */
	public static void pp(String mdx, IActivePivotManager manager) {
		// A default builder targets System.out with no property lists, and a new printer is built
		// on every call.
		final MdxPrinterBuilder b = new MdxPrinterBuilder();
		b.build().prettyPrint(mdx, manager);
	}

	/**
	 * Prints the MDX query result on System.out.
	 *
	 * @param mdx
	 *            The MDX query to print
	 * @param manager
	 *            The manager on which the query will be executed
	 */
	public static void p(String mdx, IActivePivotManager manager) {
		// Flat counterpart of pp(String, IActivePivotManager); an MdxRuntimeException from
		// execution reaches the caller.
		final MdxPrinterBuilder b = new MdxPrinterBuilder();
		b.build().print(mdx, manager);
	}

	/**
	 * Pretty prints the MDX query result.
	 *
	 * @param r
	 *            The MDX query result to pretty print
	 */
	public static void pp(IMdxResult r) {
		new MdxPrinterBuilder().build().prettyPrint(r);
	}

	/**
	 * Prints the MDX query result.
	 *
	 * @param r
	 *            The MDX query result to print
	 */
	public static void p(IMdxResult r) {
		new MdxPrinterBuilder().build().print(r);
	}

}
