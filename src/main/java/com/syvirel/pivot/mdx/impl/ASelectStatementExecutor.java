package com.syvirel.pivot.mdx.impl;

import com.selsaren.multiversion.IHeadInfo;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IFutureQueryResult;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.logging.impl.ATiming;
import com.syvirel.fwk.logging.impl.MdxTiming;
import com.syvirel.fwk.logging.impl.QueryTimingCollector;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IAliasedSet;
import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.ISelectExecutor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.impl.MdxCube;
import com.syvirel.pivot.mdx.meta.impl.MdxCubeUtil;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.plan.impl.PassExecutor;
import com.syvirel.pivot.mdx.plan.impl.PassManager;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.result.impl.EmptyMdxCellSet;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMdxStatementChecker;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.IUnknownMemberExpression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.perf4j.StopWatch;
import org.perf4j.javalog.JavaLogStopWatch;

/**
 * A {@link ISelectExecutor} holds all the logic to execute a MDX query. From
 * {@link #parse()} {@link #execute()} is expected to be called one at a time in
 * this order.
 *
 * @param <R> The type of object {@link #getResult()} will return.
 */
public abstract class ASelectStatementExecutor<R> extends AExecutor<R, ISelectStatement> implements ISelectExecutor<R> {

	/** MDX Logger */
	protected final static Logger logger = Logger.getLogger("syvirel.activepivot.mdx", "activepivot-mdx");

	/**
	 * The different steps a complete execution involves.
	 *
	 */
	protected static enum Step {
		/**
		 * Initial step
		 */
		INIT,
		/**
		 * After parsing success
		 */
		PARSED,
		/**
		 * After resolution success
		 */
		RESOLVED,
		/**
		 * After evaluation success
		 */
		EVALUATED,
		/**
		 * At failure
		 */
		FAILED
	}
	
	/**
	 * The default list of cell properties to compute.
	 */
	public static final IMdxCellProperty[] DEFAULT_CELL_PROPERTIES = new IMdxCellProperty[] {MdxCellProperty.VALUE, MdxCellProperty.FORMATTED_VALUE, MdxCellProperty.CELL_ORDINAL };	
	
	// STATS
	/**
	 * <code>boolean</code> which enables the {@link StopWatch}
	 */
	protected final boolean enableStats;
	/**
	 * The {@link StopWatch} which holds the stats of query execution.
	 */
	protected StopWatch stopWatch;

	/**
	 * Current step. Used to check whether the current step is right when a
	 * method is called.
	 */
	protected Step step = Step.INIT;

	/**
	 * The resolver used for statement.
	 */
	protected SelectStatementResolver selectResolver;

	/**
	 * The pass manager used to calculate passes.
	 */
	protected PassManager passManager;

	/** true if the plan evaluation was skipped and an empty result was produced. */
	protected Boolean emptyCube;

	/** The expression evaluator used to evaluate expression and invoke functions */
	protected ExpressionEvaluator expressionEvaluator;

	/** Holder for the result calculated */
	protected MdxCellSet cellset;

	/** true if we retrieve dependencies after evaluation */
	protected final boolean computeDependencies;

	/**
	 * Constructor for {@link ASelectStatementExecutor}
	 * 
	 * @param catalog The catalog
	 * @param statement The statement to resolve
	 * @param mdx The MDX as a string
	 * @param props Query properties
	 */
	public ASelectStatementExecutor(ICatalog catalog, ISelectStatement statement, String mdx, Properties props) {
		this(catalog, statement, mdx, props, false);
	}
	
	/**
	 * Constructor for {@link ASelectStatementExecutor}
	 * 
	 * @param catalog The catalog
	 * @param statement The statement to resolve
	 * @param mdx The MDX as a string
	 * @param props Query properties
	 * @param computeDependencies true if we retrieve dependencies after evaluation
	 */
	public ASelectStatementExecutor(ICatalog catalog, ISelectStatement statement, String mdx, Properties props, boolean computeDependencies) {
		super(catalog, statement, mdx, props);
		// Stats are on only when properties are given and "mdx.log.stats" parses as true; any
		// other value, or no properties, leaves the stop watch null.
		this.enableStats = props != null && Boolean.parseBoolean(props.getProperty("mdx.log.stats", "false"));
		this.computeDependencies = computeDependencies;
		initStopWatch();
	}

	@Override
	public String getMdx() {
		return this.mdx;
	}

	@Override
	public ISelectStatement getStatement() {
		return this.statement;
	}

	/**
	 * Records the step reached and laps the stop watch under that step's name, so laps appear in
	 * execution order.
	 */
	protected void success(Step step) {
		this.step = step;
		if (null != this.stopWatch) {
			this.stopWatch.lap(step.name());
		}
	}

	/**
	 * The step argument only names the lap; the state always becomes FAILED, after which parse,
	 * resolve and planEvaluate all return at their guards, so a failed executor cannot be run
	 * again.
	 */
	protected void failure(Step step, Exception e) {
		this.step = Step.FAILED;
		if (null != this.stopWatch) {
			this.stopWatch.lap(step.name(), e.getMessage());
		}
	}

	/**
	 * Initializes the pivot {@link #stopWatch} with a {@link JavaLogStopWatch}
	 * linked with a java logger called "MDX"
	 */
	protected void initStopWatch() {
		this.stopWatch = this.enableStats ? new JavaLogStopWatch(Logger.getLogger("MDX"), Level.INFO) : null;
	}

	@Override
	public void parse() throws MdxException { // NOSONAR
		// fail fast: if the query is already past the initial state,
		// we assume the parsing already is done
		if (step != Step.INIT) {
			return;
		}
		// If there is an injected MDX validator, then we use it on the
		// statement before actually trying to parse it.
		IMdxStatementChecker checker = Registry.getPlugin(IMdxStatementChecker.class).valueOf("MDX");
		if (checker != null) {
			checker.check(this.mdx);
		}

		// A statement given to the constructor is used as is, and parsing happens only when it is
		// null.
		if (null == this.statement) {
			try {
				this.statement = MdxParsingUtils.parseSelect(this.mdx);
			} catch (Exception e) {
				failure(Step.PARSED, e);
				// Line separators become spaces so the message stays on one line; a null MDX shows
				// as "null".
				final String mdx_str = String.valueOf(this.mdx).replace(System.lineSeparator(), " "); // clean mdx
				throw new MdxException(mdx_str, e);
			}
		}
		success(Step.PARSED);
	}

	@Override
	protected String getCubeName() {
		return MdxParsingUtils.getCubeName(this.statement);
	}

	/**
	 * If the step is {@link Step#PARSED} tries to resolve
	 * {@link ISelectExecutor#getStatement()}. Sets the resolved statement for
	 * successful resolution result and saves the failure if any fail.
	 * 
	 * @param mvPivot The cube on which the statement is evaluated
	 * @throws MdxException Any exception during execution.
	 */
	protected void resolve(final IMultiVersionActivePivot mvPivot) throws MdxException { // NOSONAR
		// fail fast: no parsing was done
		if (step != Step.PARSED) {
			return;
		}
		try {
			// The step moves to RESOLVED only after doResolve returns, so planEvaluate never runs
			// on a half-resolved statement.
			doResolve(mvPivot);
			success(Step.RESOLVED);
		} catch (Exception e) {
			failure(Step.RESOLVED, e);
			String mdx_str = String.valueOf(this.mdx).replace(System.lineSeparator(), " "); // clean mdx
			throw new MdxException(mdx_str, e);
		}
	}

	/**
	 * If the step is {@link Step#RESOLVED} plans and evaluates the resolved
	 * {@link ISelectExecutor#getStatement()} and if successful sets the
	 * {@link #cellset} for successful execution result and saves the failure if
	 * any fail.
	 */
	protected void planEvaluate() throws MdxException { // NOSONAR
		// fail fast: no resolution was done
		if (step != Step.RESOLVED) {
			return;
		}
		try {
			doPlanEvaluate();
			success(Step.EVALUATED);
		} catch (Exception e) {
			failure(Step.EVALUATED, e);
			String mdx_str = String.valueOf(this.mdx).replace(System.lineSeparator(), " "); // clean mdx
			throw new MdxException(mdx_str, e);
		}
	}

	/**
	 * Run resolution. After a call to this method, {@link #statement} holds
	 * the resolved statement.
	 * 
	 * @param mvPivot The cube on which the statement is evaluated
	 */
	protected void doResolve(IMultiVersionActivePivot mvPivot) throws Exception { // NOSONAR
		// selectResolver must be set here because doPlanEvaluate and skipPlanEvaluate read the
		// cube and context from it.
		this.selectResolver = new SelectStatementResolver(createCube(mvPivot), this.properties);
		this.statement = this.selectResolver.resolve(this.statement);
	}
	
	/**
	 * Creates the cube on the provided Active Pivot
	 * @param mvPivot the Active Pivot
	 * @return the created cube
	 * @throws MdxException
	 */
	protected IMdxCube createCube(IMultiVersionActivePivot mvPivot) throws MdxException {
		return new MdxCube(mvPivot);
	}

	/**
	 * Run planning and evaluation. After a call to this method,
	 * {@link #cellset} holds the result.
	 */
	protected void doPlanEvaluate() throws Exception { // NOSONAR
		final IMdxCube cube = this.selectResolver.getContext().getCube();
		final IMdxCellProperty[] cellProps = getCellPropertiesToCompute(this.statement.getCellProperties());
		// emptyCube is set on both paths, so after evaluation it tells whether the plan ran.
		this.emptyCube = skipPlanEvaluate();
		if (this.emptyCube) {
			// if the evaluation can be skipped, create an empty result
			this.cellset = new EmptyMdxCellSet(cube.getVersion().getEpoch(), this.selectResolver.getContext().getCube().getName(), this.statement, cellProps, null);
			return;
		}
		final PlanContext planContext = new PlanContext(this.selectResolver.getContext(), cellProps);
		// Only executors built to compute dependencies flag the plan as REAL_TIME.
		if (computeDependencies) {
			planContext.set(ExecutionFlag.REAL_TIME, true);
		}
		final EvaluationContext evalContext = new EvaluationContext(planContext);
		this.passManager = new PassManager(cube, cellProps);
		ExpressionPlanner planner = new ExpressionPlanner(planContext, passManager);
		this.expressionEvaluator = new ExpressionEvaluator(evalContext, this.passManager);
		PassExecutor passExecutor = new PassExecutor(this.expressionEvaluator);
		// The named sets recorded during resolution are handed on so the planner can reuse them.
		final RecursiveSelectPlanuator selectVisitor = new RecursiveSelectPlanuator(planner, this.expressionEvaluator, passExecutor, this.selectResolver.getContext().getUsedNamedSets());
		this.cellset = selectVisitor.visit(this.statement);
	}

	/**
	 * @return True if {@link #planEvaluate()} can be skipped, false otherwise.
	 *         {@link #planEvaluate()} can be skipped when the cube is empty or
	 *         when all the axes are 'NON EMPTY' and the slicer contains an
	 *         unknown member.
	 * @throws MdxException in case of resolution error - should not happen
	 */
	protected boolean skipPlanEvaluate() throws MdxException { // NOSONAR
		final IMdxCube cube = selectResolver.getContext().getCube();
		// Shortcuts

		// Empty cube returns an empty set in any case.
		if (cube.isEmpty()) {
			return true;
		}

		// An axis without 'NON EMPTY' can produce a non-empty result.
		for (IAxisSpecification axis : statement.getAxes()) {
			if (!axis.getIsNonEmpty()) {
				return false;
			}
		}

		final IAxisSpecification slicer = statement.getSlicerAxis();
		// Skipping needs a slicer holding an unknown member; with no slicer the plan is evaluated.
		return (null != slicer && slicer.getExpression().accept(UnknownTupleVisitor.INSTANCE)) ? true : false;
	}
	
	public void execute() throws MdxException {
		executeAfterParse(parseAndGetPivot());
	}
	
	public void executeAfterParse(IMultiVersionActivePivot mvPivot) throws MdxException {
		executeAfterParse(mvPivot.getHeads());
	}

	protected void executeAfterParse(Map<String,? extends IHeadInfo<? extends IActivePivotVersion>> heads) throws MdxException {
		try {
			// Only the most recent head of the multi-version pivot is evaluated.
			final IActivePivotVersion pivot = MdxCubeUtil.getMostRecentHead(heads);
			// Resolution and evaluation run inside the synchronised action via
			// noSyncExecuteAfterParse; a QuartetException is wrapped with the single-line MDX.
			ActivePivotSyncUtils.activePivotSyncExec(pivot, new MdxAction(mdx), this);
		} catch (QuartetException e) {
			throw new MdxException("Error with the following query: " + cleanMdxForLogging(mdx),e);
		}
	}

	/**
	 * Computes the MDX asynchronously then collect the result
	 * @param completer a completer in case the computation will be forked
	 * @param heads the gathered heads of the Multi-version pivot on which the evaluation will be run
	 * @return the result
	 * @throws MdxException
	 */
	public IFutureQueryResult<R> executeAfterParseAsync(CountedCompleter<?> completer, Map<String,? extends IHeadInfo<? extends IActivePivotVersion>> heads) throws MdxException {
		try {
			final IActivePivotVersion pivot = MdxCubeUtil.getMostRecentHead(heads);
			// Unlike the synchronous path, this action returns getResult() and records its timing
			// as continuous rather than ad hoc.
			return ActivePivotSyncUtils.<R> activePivotAsyncExec(completer, pivot, new MdxActionWithResult<>(mdx), this);
		} catch (QuartetException e) {
			throw new MdxException("Error with the following query: " + cleanMdxForLogging(mdx),e);
		}
	}

	/**
	 * Does no synchronisation itself; the actions above call it from inside the pivot's sync
	 * execution.
	 */
	protected void noSyncExecuteAfterParse(final IMultiVersionActivePivot mvPivot) throws MdxException {
		resolve(mvPivot);
		planEvaluate();
	}

	protected static String cleanMdxForLogging(final String mdx) {
		return String.valueOf(mdx).replace(System.lineSeparator(), " ");
	}

	/**
	 * Logs appropriately around MDX query computation
	 * @param startTime start time of the computation (nano-seconds)
	 * @param mdx the query
	 * @param pivot the pivot on which it is executed
	 * @param realtime is it executed on the "real-time" part of the Multi-version pivot
	 */
	protected static void collectQueryTiming(long startTime, String mdx, IActivePivotVersion pivot, boolean realtime) {
		// Elapsed time is computed before the collector is called, so building the MdxTiming is
		// not counted in it.
		long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
		QueryTimingCollector.collectTiming(realtime ? QueryTimingCollector.QueryCategory.PIVOT_CONTINUOUS
				: QueryTimingCollector.QueryCategory.PIVOT_AD_HOC, () -> {
			String user = ATiming.extractUsername(pivot);
			MdxTiming queryTime = new MdxTiming();
			queryTime.setRealtime(realtime);
			queryTime.setUser(user);
			queryTime.setQueryTime(elapsedTime);
			queryTime.setType("MDX");
			queryTime.setMdx(cleanMdxForLogging(mdx));
			queryTime.setEpochId(pivot.getEpoch().getId());
			return queryTime;
		});
	}

	/**
	 * Action to call {@link ASelectStatementExecutor#noSyncExecuteAfterParse(IMultiVersionActivePivot)}.
	 * Note: does not store the result
	 */
	protected static class MdxAction extends ActivePivotSyncUtils.AAction<Void, ASelectStatementExecutor<?>> {
		protected final String mdx;

		public MdxAction(String mdx) {
			this.mdx = mdx;
		}

		@Override
		public Void execute(IActivePivotSession session, ASelectStatementExecutor<?> executor) throws QuartetException {
			final long startTime = System.nanoTime();
			try {
				executor.noSyncExecuteAfterParse(session.getMultiVersionActivePivot());
				return null;
			} finally {
				// Runs in finally so a failed query is still timed; this action records it as ad
				// hoc.
				collectQueryTiming(startTime, mdx, session.getActivePivot(), false);
			}
		}

		@Override
		public String toString() { return this.getClass().getSimpleName() + " (mdx=" + cleanMdxForLogging(mdx) + ')'; }
	}

	/**
	 * Action to call {@link ASelectStatementExecutor#noSyncExecuteAfterParse(IMultiVersionActivePivot)} and return the result {@link ASelectStatementExecutor#getResult()}.
	 * Note: does not store the result
	 */
	protected static class MdxActionWithResult<ResultType> extends ActivePivotSyncUtils.AAction<ResultType, ASelectStatementExecutor<ResultType>> {
		protected final String mdx;

		public MdxActionWithResult(String mdx) {
			this.mdx = mdx;
		}

		@Override
		public ResultType execute(IActivePivotSession session, ASelectStatementExecutor<ResultType> executor) throws QuartetException {
			final long startTime = System.nanoTime();
			try {
				executor.noSyncExecuteAfterParse(session.getMultiVersionActivePivot());
				return executor.getResult();
			} finally {
				// Recorded as continuous, the opposite of MdxAction.
				collectQueryTiming(startTime, mdx, session.getActivePivot(), true);
			}
		}

		@Override
		public String toString() { return this.getClass().getSimpleName() + " (mdx=" + cleanMdxForLogging(mdx) + ')'; }
	}

	/**
	 * Gets the list of properties to compute from the select statement, or the defaults if none is found.
	 * Unknown properties are ignored.
	 * @param cellPropertiesFromStatement properties from the statement (might be null)
	 * @return the cell properties to compute
	 */
	public static IMdxCellProperty[] getCellPropertiesToCompute(List<String> cellPropertiesFromStatement) {
		// The shared default array is returned itself, so callers must not modify the result.
		if (cellPropertiesFromStatement == null || cellPropertiesFromStatement.isEmpty()) {
			return DEFAULT_CELL_PROPERTIES;
		}

		final int size = cellPropertiesFromStatement.size();

		// Names are compared exactly as written, e.g. ["VALUE", "VALUE"] throws before any lookup.
		final Set<String> doubleDefCheck = new HashSet<>(cellPropertiesFromStatement);
		if (doubleDefCheck.size() != size) {
			throw new MdxRuntimeException("Duplicate CELL PROPERTIES: " + cellPropertiesFromStatement.toString());
		}

		final List<IMdxCellProperty> cellPropertiesTmp = new ArrayList<>();
		for (String cellPropName : cellPropertiesFromStatement) {
			final IMdxCellProperty cp = CaseInsentivePlugin.findPluginValue(IMdxCellProperty.class, cellPropName, false);
			// Unknown names are only logged and dropped; if every name is unknown the defaults are
			// used.
			if (null == cp) {
				logger.warning("Unknown cell property: " + cellPropName);
			} else {
				cellPropertiesTmp.add(cp);
			}
		}
		if (cellPropertiesTmp.isEmpty()) {
			return DEFAULT_CELL_PROPERTIES;
		}

		// The array follows the order of the statement's list.
		return cellPropertiesTmp.toArray(new IMdxCellProperty[0]);
	}

	/**
	 * Visits an expression and decides whether it is an unknown tuple or not. This is the case if it contains an unknown member expression.
	 */
	protected static class UnknownTupleVisitor extends AResolvedExpressionVisitor<Boolean> {
		protected static final IExpressionVisitor<Boolean> INSTANCE = new UnknownTupleVisitor();

		@Override
		public Boolean visit(final IFunctionCall functionCall) throws MdxException {
			// Only the tuple constructor "()" is searched, e.g. (known, unknown) gives true; any
			// other function call gives false.
			if ("()".equals(functionCall.getFunctionDefinition().getName())) {
				for (final IExpression arg : functionCall.getArgs()) {
					if (arg.accept(this)) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public Boolean visit(final IMemberExpression member) throws MdxException {
			return member instanceof IUnknownMemberExpression;
		}

		@Override
		public <T> Boolean visit(final ILiteral<T> literal) throws MdxException {
			return false;
		}

		@Override
		public Boolean visit(final ILevelExpression level) throws MdxException {
			return false;
		}

		@Override
		public Boolean visit(final IHierarchyExpression hier) throws MdxException {
			return false;
		}

		@Override
		public Boolean visit(final IDimensionExpression dim) throws MdxException {
			return false;
		}

		@Override
		public Boolean visit(final IFunctionKeyword keyword) throws MdxException {
			return false;
		}

		@Override
		public Boolean visit(INamedSetReference namedSet) throws MdxException {
			return false;
		}

		@Override
		public Boolean visit(IAliasedSet aliasedSet) throws MdxException {
			return false;
		}
	}
}
