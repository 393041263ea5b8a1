package com.syvirel.pivot.mdx.impl;

import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughProperties;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.context.impl.MdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.query.IDrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.DrillthroughExecutor;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.syvirel.biz.pivot.query.impl.DrillthroughHeadersQuery;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.logging.impl.ATiming;
import com.syvirel.fwk.logging.impl.MdxTiming;
import com.syvirel.fwk.logging.impl.QueryTimingCollector;
import com.syvirel.fwk.ordering.impl.CustomComparator;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.query.UnsupportedQueryException;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.impl.MdxCubeUtil;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.result.impl.MdxCellIterator;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.statement.IDrillthroughStatement;
import com.syvirel.pivot.mdx.statement.IMdxStatementChecker;
import com.syvirel.pivot.mdx.statement.IReturnColumn;
import com.syvirel.pivot.mdx.statement.IReturnElement;
import com.syvirel.pivot.mdx.statement.IReturnFunction;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.impl.SelectStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Abstract executor of MDX DRILLTHROUGH statements, reusing the
 * {@link DrillthroughExecutor} helpers.
 * </p>
 */
public abstract class ADrillthroughExecutor<R> extends AExecutor<R, IDrillthroughStatement>
{
	/** Unified logger for Mdx engine */
	protected static final Logger logger = Logger.getLogger("syvirel.activepivot.mdx", "activepivot-mdx");

	/**
	 * Name of the Drillthrough query property that enables the disambiguation of
	 * columns / headers with an unique and default caption for each column.
	 */
	public static final String RETURN_FIELD_CAPTION = "mdx.drillthrough.return.default.caption";
	/** List of pseudo-cell properties that should be added to DRILLTHROUGH cellsets as returned headers */
	public static final List<String> dtCellProperties = Arrays.asList(MdxCellProperty.VALUE.name()
			, MdxCellProperty._EPOCH.name()
			, MdxCellProperty._IS_REAL_TIME.name()
			, MdxCellProperty._LOCATION.name()
			, MdxCellProperty._MEASURE.name()
			);
	
	/** The final result */
	protected R result;

	/**
	 * Constructor
	 * 
	 * @param catalog         the {@link ICatalog} of the MDX query
	 * @param mdx             the MDX String
	 * @param queryProperties the query properties
	 */
	public ADrillthroughExecutor(ICatalog catalog, String mdx, Properties queryProperties) {
		// A null statement makes parse() build it from the MDX string.
		this(catalog, null, mdx, queryProperties);
	}

	/**
	 * Constructor
	 * 
	 * @param catalog         the {@link ICatalog} associated to the query
	 * @param statement       the parsed MDX statement
	 * @param mdx             the MDX query
	 * @param queryProperties the query Properties
	 */
	public ADrillthroughExecutor(ICatalog catalog, IDrillthroughStatement statement, String mdx, Properties queryProperties) {
		super(catalog, statement, mdx, queryProperties);
	}

	@Override
	public void parse() throws MdxException {
		// The checker is optional. Without a registered plugin, no check is made.
		IMdxStatementChecker checker = Registry.getPlugin(IMdxStatementChecker.class)
				.valueOf("MDX_DRILLTHROUGH");
		if (checker != null) {
			checker.check(mdx);
		}

		// A statement given at construction is not parsed again, but the checker above still sees
		// the raw MDX.
		if (statement == null) {
			doParse();
		}
	}

	protected void doParse() throws MdxException {
		try {
			statement = MdxParsingUtils.parseDrillthrough(mdx);
		} catch (Exception e) {
			// Any parsing failure surfaces as an MdxException carrying the MDX text.
			throw new MdxException(mdx, e); // Rethrow known format : use a dedicated exception.
		}
	}

	@Override
	protected String getCubeName() {
		return MdxParsingUtils.getCubeName(statement.getSelect());
	}


	public void execute() throws MdxException {
		executeAfterParse(parseAndGetPivot());
	}
	
	protected void executeAfterParse(final IMultiVersionActivePivot mvPivot) throws MdxException
	{
		if(statement == null) {
			throw new QuartetRuntimeException("Drillthrough statement should be not null");
		}
		
		// A null return list means the query has no RETURN clause. All visible headers are then
		// returned.
		final boolean hasReturnClause = statement.getReturns() != null;
		
		final List<String> headerNames = new ArrayList<>();
		
		// Contains drillthrough functions: Name, Caption or MemberValue.
		final List<String> dtFunctions = new ArrayList<>();
		
		if(hasReturnClause) {
			// Extracts and checks the compound identifiers of the `RETURN` clause.
			validateHeaders(statement.getReturns(), headerNames, dtFunctions);
		}

		long startTime = System.nanoTime();

		// Only used to run under the sync lock. The version actually queried is taken from the
		// cube and may be replaced by a historical one.
		IActivePivotVersion pivot = MdxCubeUtil.getMostRecentHead(mvPivot.getHeads());

		try {
				ActivePivotSyncUtils.activePivotSyncExec(pivot, new ActivePivotSyncUtils.ANoArgAction() {
					
					@Override
					public void execute(IActivePivotSession session) throws QuartetException {
					// Rewrites the DRILLTHROUGH into a basic SELECT
					ISelectStatement select = rewriteForDrillthrough(statement.getSelect());

					Properties props = new Properties(properties); // avoid deep copy, we'll just add something
					// Set on the new Properties object: the caller's properties only serve as its
					// defaults and are left unchanged.
					props.setProperty("mdx.disableCompilation", "true"); // the rewritten query is not compiled
					BasicSelectExecutor basicSelect = new BasicSelectExecutor(catalog, "", props, select);
					basicSelect.parse();
					basicSelect.noSyncExecuteAfterParse(mvPivot);

					// Get the context associated to the querying ActivePivot.
					IMdxCube cube = basicSelect.selectResolver.getContext().getCube();
					IActivePivotVersion pivot = cube.getVersion();

					// get addressing data from the Drillthrough basic select
					MdxCellSet cellSet = basicSelect.getResult();

					// The addressing must resolve to exactly one data point. Several cells cannot
					// be drilled through together.
					if (cellSet.getCellCount() > 1) {
						// A DRILLTHROUGH  statement must address explicitly one single datapoint, which cannot contain more than one cell !
						throw new MdxException("DT_MULTIPLE_CELLS");
					}

					ISubCubeProperties subCube = cellSet.getSubCubeProperties(); // some operation in the addressing may have reduced or excluded some cells
					// Zero cells can mean the addressed member does not exist or was excluded by
					// the subcube. The result is set here and the rest of the action is skipped.
					if (cellSet.getCellCount() == 0) {
						// addressing is empty : look for an unknown member
						result = lookForUnknownMember(session, subCube);
						return;
					}

					// cellset holds a single cell
					MdxCellIterator cellIterator = new MdxCellIterator(cellSet);
					// Moves onto the single cell so its pseudo-properties can be read.
					cellIterator.nextCell();

					Object epochValue = cellIterator.getPropertyValue(MdxCellProperty._EPOCH.name());
					Object isRealTimeValue = cellIterator.getPropertyValue(MdxCellProperty._IS_REAL_TIME.name());
					Object locationValue = cellIterator.getPropertyValue(MdxCellProperty._LOCATION.name());
					Object measureValue = cellIterator.getPropertyValue(MdxCellProperty._MEASURE.name());

					// check drillthrough on calculated measure requested ?
					if (measureValue != null && !(measureValue instanceof Collection<?>)) {
						// Any non-collection value of the measure property is taken as the error
						// raised for a calculated measure.
						throw new MdxException((Throwable) measureValue, "activepivot-mdx",
								"UNSUPPORTED_CALCULATED_MEASURE");
					}
					// a priori one single value
					@SuppressWarnings("unchecked")
					Collection<String> measures = measureValue != null ? (Collection<String>) measureValue
							: null;

					if (locationValue != null && locationValue instanceof ILocation) {
						ILocation location = (ILocation) locationValue;
						// A negative answer from the subcube is handled like an empty addressing,
						// so no rows outside the granted area are returned.
						if (subCube != null &&
								subCube.isLocationGranted(HierarchiesUtil.getHierarchyInfo(pivot.getHierarchies()), location) < 0) {
							result = lookForUnknownMember(session, subCube);

						} else {
							// Use the pivot version that corresponds to the epoch of the result cell.
							IEpoch epoch = null;
							if (epochValue != null && epochValue instanceof IEpoch) {
								epoch = (IEpoch) epochValue;
								// Only an older epoch switches to a historical version. A cell at
								// the current epoch or later keeps the version resolved from the
								// cube.
								if (epoch.getId() < pivot.getEpochId()) {
									// Checked only when assertions are enabled. Without them, a
									// missing version is reported just below.
									assert cube.getEpochHierarchyOrdinal() > -1 : "The targeted version with epoch " + epoch.getId() + " cannot be queried if the epoch dimension is not enabled.";
									pivot = cube.getVersion(epoch);
									if (null == pivot) {
										// The version for that epoch is no longer held, so the
										// rows cannot be read at the epoch the cell was computed
										// for.
										throw new MdxException(new AbandonedEpochException("The pivot version was discarded: " + epoch));
									}
								}
							} else {
								// Also reached when the cell carries no epoch at all (null).
								throw new MdxException("Unexpected epoch " + epochValue);
							}
							
							// compute available headers
							List<IDrillthroughHeader> headers = computeHeaders(pivot, measures,
									Collections.singleton(location), subCube);
							
							// is formatted
							boolean isFormatted = false;
							
							// The headers that were requested by the RETURN clause or by the user.
							List<IDrillthroughHeader> requestedDrillthroughHeaders = null;
							DrillthroughProperties properties = null;

							// Builds the requested headers from the RETURN clause.
							if(hasReturnClause) {
								// A later header with the same name overwrites an earlier one in
								// this map.
								Map<String, IDrillthroughHeader> headerNameToDtHeader = new HashMap<>();
								for (IDrillthroughHeader header : headers) {
									headerNameToDtHeader.put(header.getName(), header);
								}
								
								// Formats the columns according to the `RETURN` clause.
								IMdxContext currentMdxContext = pivot.getContext().get(IMdxContext.class);
								ICubeFormatter cubeFormatter = MdxContextUtil.createCubeFormatter(pivot.getId(), currentMdxContext);
								Map<String, IFormatter> currentFormatter = DrillthroughExecutor.getFormatters(cubeFormatter);
								
								// The columns definitions (extra value to compute for each row).
								List<ICalculatedDrillthroughColumnDescription> columnDescriptions = new ArrayList<ICalculatedDrillthroughColumnDescription>();
																
								// The property returned headers.
								List<String> firstObjects = new ArrayList<>(headerNames.size());
								
								requestedDrillthroughHeaders = new ArrayList<>(headerNames.size());
								
								Map<String, Integer> friendlyHeaderNames = new HashMap<>();

								for(int k = 0; k < headerNames.size(); k++) {
									String header = headerNames.get(k);
									
									// Verifies that each requested header exists.
									if(!headerNameToDtHeader.keySet().contains(header)) {
										// Under THROW this aborts the query. Under any other
										// behavior the header is skipped: no column, id or
										// external header is produced for it.
										handleUndefinedHeader(
												header,
												DrillthroughProperties.getUnknownColumnBehaviorWithDefault(pivot.getContext().get(IDrillthroughProperties.class)));
									}
									else {
										// headerNames and dtFunctions are filled in pairs by
										// checkDrillthroughCompoundIdentifier, so index k refers
										// to the same RETURN entry in both lists.
										String dtFunction = dtFunctions.get(k); // either 'Name', 'Caption' or 'MemberValue'
										
										IDrillthroughHeader dtHeader = headerNameToDtHeader.get(header);
										IDrillthroughColumn column = null;
										String caption = dtHeader.getCaption();
										
										// The column type.
										String pluginKey = null;
										
										Properties columnProperties = new Properties();

										if("Name".equals(dtFunction)) {
											pluginKey = "NameDrillthroughColumn";
										}
										else if("Caption".equals(dtFunction)) {
											pluginKey = "CaptionDrillthroughColumn";
											
											// The formatter is looked up by header name first,
											// then by the name of the level the property belongs
											// to. Without either, the default formatter is used.
											IFormatter formatter = currentFormatter.containsKey(header)
													? currentFormatter.get(header)
													: null;
													
											if(formatter == null) {
												ILevel lvl = HierarchiesUtil.getLevelFromProperty(pivot.getHierarchies(), header);
												if(lvl != null) {
													formatter = currentFormatter.get(lvl.getName());
												}
													
											}

											columnProperties.put("formatter",
													formatter != null ? formatter : DrillthroughExecutor.getDefaultFormatter());
										}
										else /* memberValue is the default drillthrough function */ {
											pluginKey = "MemberValueDrillthroughColumn";
										}
										
										// The RETURN position k keeps ids unique even when the
										// same header and function appear twice, e.g.
										// "Currency.CaptionDrillthroughColumn.2" for the third
										// RETURN entry.
										String id = buildPostProcessedPropertyIdentifier(header, pluginKey, k);
										column = Registry.getExtendedPlugin(ICalculatedDrillthroughColumn.class)
												.valueOf(pluginKey)
												.create(id, header, columnProperties);

										columnDescriptions.add(new CalculatedDrillthroughColumnDescription(pluginKey, id, header, columnProperties));
										firstObjects.add(id);
										
										// Counts how often each header has been requested so far,
										// so a header returned twice gets occurrence 1, then 2.
										// The count goes into the external name so repeated
										// headers stay distinct.
										friendlyHeaderNames.put(dtHeader.getName(),
												friendlyHeaderNames.containsKey(dtHeader.getName())
														? friendlyHeaderNames.get(dtHeader.getName()) + 1
														: 1);

										// Force the visible attribute to true.
										String externalName = DrillthroughExecutor.buildExternalHeaderName(dtHeader.getName(), friendlyHeaderNames.get(dtHeader.getName()));
										// The external header is always visible, whatever the
										// visibility of the header it comes from.
										requestedDrillthroughHeaders.add(new DrillthroughHeader(externalName, caption, true, dtHeader.getType(), column));
									}
								}
								
								// Hide all the drillthrough headers and put the
								// drillthrough function columns first.
								List<String> hiddenColumns = new ArrayList<>();
								// Every header found by the headers query is hidden. Only the
								// calculated columns built above stay visible, and the comparator
								// puts them first in RETURN order.
								hiddenColumns.addAll(headerNameToDtHeader.keySet());
								
								CustomComparator<String> comparator = new CustomComparator<>();
								comparator.setFirstObjects(firstObjects);
								properties = new DrillthroughProperties(comparator, hiddenColumns, new ArrayList<>(columnDescriptions), null);
							}
							else {
								// Keeps only displayed headers in #DrillthroughHeadersQuery result.
								requestedDrillthroughHeaders = new ArrayList<>();
								for (IDrillthroughHeader header : headers) {
									if (header.isVisible()) {
										requestedDrillthroughHeaders.add(header);
									}
								}
								
								// Formatting is only taken from the query properties when there is
								// no RETURN clause. With one, the Caption columns format values
								// themselves. The property is read as false when absent.
								isFormatted =
										null != ADrillthroughExecutor.this.properties && Boolean.parseBoolean(ADrillthroughExecutor.this.properties.getProperty(RETURN_FIELD_CAPTION, "false"));
							}
							
							result = doExecute(pivot, location, getFirstRow(), getMaxRowCout(), measures, isFormatted, subCube, (Boolean) isRealTimeValue, requestedDrillthroughHeaders, properties);
						}
					} else {
						throw new MdxException("Unexpected location " + locationValue);
					}
				}
					/**
					 * Returns the MDX query being executed.
					 */
					@Override
					public String toString() {
						return super.toString() + ": " + mdx;
					}
				}, null);
		} catch (MdxException me) {
			throw me;
		} catch (QuartetException qe) {
			// From other kind of exception
			throw new MdxException(qe);
		} finally {
			// Runs in finally, so failed drillthroughs are timed too. The user and epoch come from
			// the most recent head, not from any historical version queried.
			long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
			QueryTimingCollector.collectTiming(QueryTimingCollector.QueryCategory.PIVOT_AD_HOC, () -> {
				String user = ATiming.extractUsername(pivot);
				MdxTiming queryTime = new MdxTiming();
				queryTime.setRealtime(false);
				queryTime.setUser(user);
				queryTime.setType("MDX_DRILLTHROUGH");
				queryTime.setQueryTime(elapsedTime);
				// Line separators are removed so the MDX is logged on one line.
				queryTime.setMdx(mdx.replace(System.lineSeparator(), ""));
				queryTime.setEpochId(pivot.getEpoch().getId());
				return queryTime;
			});
		}
	}
	
	/**
	 * <p>
	 * Execute the query corresponding to the MDX statement being executed.
	 * <p>
	 * @param pivot the pivot version to execute the query on.
	 * @param location The requested drillthrough location.
	 * @param firstRow The index of the first row to retrieve.
	 * @param maxRowCount The maximum number of rows to retrieve.
	 * @param wantedMeasures The measures, including calculated ones, to retrieve
	 * @param isFormatted If true then the values returned by this query will be formatted
	 * @param subCube The sub cube resulting from MDX calculations, can be null. If non-null it will override any sub cube
	 *            set in the context of the specified {@link IActivePivotVersion}.
	 * @param isRealTime whether the query is a real-time one
	 * @param visibleDrillthroughHeaders The drillthrough headers.
	 * @param drillthroughProperties drillthrough extended properties.
	 *
	 * @return the result built by {@link #createResult(List, List)}.
	 */
	protected R doExecute(
			IActivePivotVersion pivot,
			ILocation location,
			int firstRow, 
			int maxRowCount,
			Collection<String> wantedMeasures,
			boolean isFormatted,
			ISubCubeProperties subCube,
			boolean isRealTime,
			List<IDrillthroughHeader> visibleDrillthroughHeaders,
			IDrillthroughProperties drillthroughProperties) throws UnsupportedQueryException, QueryException {

		List<IDrillthroughRow> drillthroughRows;
		// The subcube and drillthrough properties are set on the shared pivot context only for
		// this query. The snapshot is restored in finally, even if execution fails.
		IContextSnapshot oldContextSnapshot = ContextUtils.snapshotUserContext(pivot.getContext());

		try {
			if (subCube != null) {
				pivot.getContext().set(ISubCubeProperties.class, subCube);
			}
			
			// Enrich or override the drillthrough properties.
			if(drillthroughProperties != null) {
				IDrillthroughProperties currentDrillthroughProperties = pivot.getContext().get(IDrillthroughProperties.class);
				if (currentDrillthroughProperties != null) {
					// Existing drillthrough properties in the context are merged with the
					// requested ones rather than replaced.
					IDrillthroughProperties newDrillthroughProperties = (IDrillthroughProperties) drillthroughProperties.intersect(currentDrillthroughProperties);
					pivot.getContext().set(IDrillthroughProperties.class, newDrillthroughProperties);
				}
				else {
					pivot.getContext().set(IDrillthroughProperties.class, drillthroughProperties);
				}
			}
			
			drillthroughRows = (List<IDrillthroughRow>) pivot.execute(
					Registry.create(IDrillthroughQuery.class, Collections.singletonList(location),
							firstRow, maxRowCount, wantedMeasures, isFormatted
							
					));
			
			
		} finally {
			ContextUtils.restoreContext(pivot.getContext(), oldContextSnapshot);
		}
		
		return createResult(visibleDrillthroughHeaders, drillthroughRows);
	}
	
	/**
	 * <p>
	 * Creates the final result according to the given headers and rows.
	 * </p>
	 * 
	 * @param headers the headers of the drillthrough query.
	 * @param rows the rows of the drillthrough query.
	 * 
	 * @return The final answer of the drillthrough query.
	 */
	protected abstract R createResult(List<IDrillthroughHeader> headers, List<IDrillthroughRow> rows);

	/**
	 * @param pivotVersion the ActivePivot version to use
	 * @param subCube the sub cube to set on the ActivePivot context
	 * @return the drillthrough header for the given pivot version
	 */
	protected List<IDrillthroughHeader> computeHeaders(
			IActivePivotVersion pivotVersion,
			Collection<String> partialFieldNames,
			Collection<ILocation> locations,
			ISubCubeProperties subCube) throws UnsupportedQueryException, QueryException {
		IContextSnapshot oldContextSnapshot = ContextUtils.snapshotUserContext(pivotVersion.getContext());
		try {
			if (subCube != null) {
				pivotVersion.getContext().set(ISubCubeProperties.class, subCube);
			}
			return (List<IDrillthroughHeader>) pivotVersion.execute(new DrillthroughHeadersQuery(partialFieldNames, locations));
		}
		finally {
			ContextUtils.restoreContext(pivotVersion.getContext(), oldContextSnapshot);
		}
	}
	
	/**
	 * <p>
	 * Rewrites for drillthrough features.
	 * </p>
	 * <p>
	 * Rewrite temporarily the statement to get the needed information
	 * in the cellset : the cell properties of {@link #dtCellProperties}.
	 * </p>
	 * 
	 * @param selectStatement {@link ISelectStatement} read from the query
	 * @return the {@link ISelectStatement} after re-writting for drillthrough
	 */
	protected ISelectStatement rewriteForDrillthrough(ISelectStatement selectStatement) {
		// Keeps the WITH list, axes, slicer and FROM clause, but always requests exactly
		// dtCellProperties, whatever cell properties the original query asked for.
		return new SelectStatement(
				selectStatement.getWithList(),
				selectStatement.getAxes(),
				selectStatement.getSlicerAxis(),
				selectStatement.getFromClause(),
				dtCellProperties
				);
	}

	/**
	 * <p>
	 * Checks the given DT headers and extracts their names to headerNames and the DT functions to dtFunctions.
	 * </p>
	 * 
	 * <p>
	 * The given dtExpression can be either one of:
	 * 	<ul>
	 * 		<li>An {@link IReturnFunction} such as Name([Currency].[ISO 4217]), Caption([Currency].[ISO 4217]) or memberValue([Currency].[ISO 4217]).</li>
	 * 		<li>An {@link IReturnElement}.</li>
	 *  </ul>
	 * 
	 * @param returns the columns of the RETURN clause.
	 * @param headerNames output list to fill up.
	 * @param dtFunctions output list that stores the drillthrough functions, can be either of 'Name', 'Caption' or 'MemberValue'.
	 *
	 * @throws MdxException when a DT field is not correct.
	 */
	protected void validateHeaders(List<IReturnColumn> returns, List<String> headerNames, List<String> dtFunctions) throws MdxException {
		 Iterator<IReturnColumn> it = returns.iterator();

		while (it.hasNext()) {
			IReturnColumn dtExpression = it.next();
			if (dtExpression != null) {
				// A function such as Name, Caption or MemberValue must wrap a field.
				if(dtExpression instanceof IReturnFunction) {// Name, Caption or MemberValue function
					// The function must have an argument.
					if(((IReturnFunction)dtExpression).getArgument() == null) {
						throw new MdxException("Argument of function " + ((IReturnFunction)dtExpression).getName() + " cannot be null.");
					}

					IReturnFunction dtFunc = (IReturnFunction)dtExpression;
					
					checkDrillthroughCompoundIdentifier(dtFunc.getArgument(), headerNames, dtFunctions, dtFunc.getName());
				}
				else { // RETURN Field ID
					// A bare field in RETURN is treated as MemberValue(field).
					checkDrillthroughCompoundIdentifier((IReturnElement) dtExpression, headerNames, dtFunctions, "MemberValue");
				}
			}
		}				
	}

	/**
	 * Checks if the given identifier is correct.
	 * 
	 * @param dtCompoundIdentifier an {@link IReturnElement} that represents a field or the argument of a function.
	 * @param headerNames the current list of headers.
	 * @param dtFunctions the current list of DT functions.
	 * @param drillthroughFunctionName is either 'Name', 'Caption' or 'MemberValue' when the given dtCompoundIdentifier
	 *          is an argument of a function.
	 * 
	 * @throws MdxException when the DT compound identifier is found out to be of size greater than 1 or empty because
	 *           we do not support nested headers.
	 */
	protected void checkDrillthroughCompoundIdentifier(
			IReturnElement dtCompoundIdentifier,
			List<String> headerNames,
			List<String> dtFunctions,
			String drillthroughFunctionName) throws MdxException {
		
		// The compound identifier must not be empty.
		if(dtCompoundIdentifier.getParts().isEmpty()) {
			// Nested headers are not supported: the identifier must have exactly one part, e.g.
			// [Currency] but not [Currency].[ISO 4217].
			throw new MdxException(IReturnElement.class + " was received without any identifier.");
		}
		else if(dtCompoundIdentifier.getParts().size() != 1) {
			throw new MdxException(IReturnElement.class + " can only be of size 1. One of size " + dtCompoundIdentifier.getParts().size() + " was received (" +
					dtCompoundIdentifier.getParts().toString() + " ).");
		}

		headerNames.add(dtCompoundIdentifier.getFirst().getValue());
		dtFunctions.add(drillthroughFunctionName);
	}

	/**
	 * Post processed property identifier.
	 *             
	 * @param header the drillthrough header.
	 * @param pluginKey the column type, such as 'MemberValue', 'Name' or 'Caption'.
	 * @param returnPosition the position of the return clause field or function
	 * @return the identifier of the computed column.
	 */
	protected String buildPostProcessedPropertyIdentifier(String header, String pluginKey, int returnPosition) {
		// For example, header "Currency", key "NameDrillthroughColumn" and position 0 give
		// "Currency.NameDrillthroughColumn.0".
		return header + "." + pluginKey + "." + returnPosition;
	}

	/**
	 * -1 when MAXROWS is absent.
	 */
	protected int getMaxRowCout() {
		return statement.getMaxRows() != null ? statement.getMaxRows() : -1;
	}
	
	/**
	 * Rows start at index 0 when FIRSTROWSET is absent.
	 */
	protected int getFirstRow() {
		return statement.getFirstRow() != null ? statement.getFirstRow() : 0;
	}

	/**
	 * This method tries to find why a MDX addressing cellset is empty.
	 *
	 * @param session the active pivot session to use.
	 * @param subCube the subcube resulting from MDX calculations.
	 * @return an empty result.
	 * @throws QuartetException Errors occurred during the resolution.
	 */
	protected R lookForUnknownMember(IActivePivotSession session, ISubCubeProperties subCube) throws QuartetException {
		IActivePivotVersion pivotVersion = session.getActivePivot();
		IContextSnapshot oldContextSnapshot = ContextUtils.snapshotUserContext(pivotVersion.getContext());

		IMdxContext mdxContext = pivotVersion.getContext().get(IMdxContext.class);
		if (mdxContext == null || MdxContextUtil.getIgnoreInvalidMembers(mdxContext)) {
			// Works on a copy, or on a fresh context, so the user's own MDX context is not
			// changed. With invalid members no longer ignored, resolving again makes an unknown
			// member raise an error instead of yielding an empty result. When invalid members are
			// already reported, no second resolution is done.
			mdxContext = mdxContext == null ? new MdxContext() : (IMdxContext) mdxContext.clone();
			mdxContext.put("ignoreinvalidmembers", Boolean.toString(false));
			// Parses again from the mdx string. This replaces the statement field before the
			// select is rewritten again.
			doParse();	// re-parses the original statement
			// apply the same transformation we just applied to the MDX
			ISelectStatement select = rewriteForDrillthrough(statement.getSelect());

			BasicSelectExecutor basicSelect = new BasicSelectExecutor(catalog, "", properties, select);
			basicSelect.parse();
			// Set only after parsing, and restored in the finally block, so the stricter context
			// applies just to the resolution.
			pivotVersion.getContext().set(IMdxContext.class, mdxContext);
			try
			{
				basicSelect.resolve(session.getMultiVersionActivePivot());
			} finally {
				ContextUtils.restoreContext(pivotVersion.getContext(), oldContextSnapshot);
			}
		}
		// Reached only when resolution raised nothing: the result has the visible headers and no
		// rows.
		return createEmptyResult(pivotVersion, null, getFirstRow(), getMaxRowCout(), null, false, subCube, true);
	}
	
	/**
	 * If the returned header does not exist in the drillthrough headers query {@link IDrillthroughColumn}
	 * this method handles accordingly its behaviour.
	 * 
	 * @param header the user consumed column name of the requested {@link IDrillthroughHeader}.
	 * @param unknownColumnBehavior the {@link IDrillthroughProperties.DrillthroughBehavior} behaviour.
	 * 
	 * @throws MdxException when unknownColumnBehavior is {@link IDrillthroughProperties.DrillthroughBehavior#THROW}.
	 */
	protected void handleUndefinedHeader(String header, IDrillthroughProperties.DrillthroughBehavior unknownColumnBehavior) throws MdxException {
		// Any behavior other than THROW or WARN silently skips the header.
		switch (unknownColumnBehavior) {
		case THROW:
			throw new MdxException("activepivot-mdx", "ERR_HEADER_DOES_NOT_EXIST", header);
		case WARN:
			logger.log(Level.WARNING, MessageUtil.formMessage("activepivot-mdx", "ERR_HEADER_DOES_NOT_EXIST", header));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Initializes an empty result (no row) without executing the query.
	 *
	 * @param pivotVersion the active pivot version to use.
	 * @param location The requested drillthrough location.
	 * @param isRealTime true if the query must retrieve the latest distributed version.
	 * @param subCube the subcube resulting from MDX calculations.
	 * 
	 * @return empty result (no row) without executing the query.
	 */
	protected R createEmptyResult(
			IActivePivotVersion pivotVersion,
			ILocation location,
			int firstRow, 
			int maxRowCount,
			Collection<String> wantedMeasures,
			boolean isFormatted,
			ISubCubeProperties subCube,
			boolean isRealTime) throws UnsupportedQueryException, QueryException {

		// Uses the full headers query, with no location or measure restriction, since no cell was
		// addressed.
		List<IDrillthroughHeader> drillthroughHeaders = (List<IDrillthroughHeader>) pivotVersion.execute(Registry.create(IDrillthroughHeadersQuery.class));		
		List<IDrillthroughHeader> visibleHeaders = DrillthroughExecutor.visibleHeaders(drillthroughHeaders);
		return createResult(visibleHeaders, null);
	}

	@Override
	public R getResult() {
		return result;
	}
}
