package com.syvirel.pivot.mdx.plan.impl;

import com.selsaren.gui.impl.JungDirectedGraphPrinter;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.IRTImpactCalculator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.epoch.IMdxVersionRestriction;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.plan.impl.CellPlanExecutionTask.AggregateKeyTask;
import com.syvirel.pivot.mdx.plan.impl.CellPlanExecutionTask.NamedSetExecTask;
import com.syvirel.pivot.mdx.plan.impl.CellPlanExecutionTask.TupleExecTask;
import com.syvirel.pivot.mdx.plan.impl.PassDirectedExecutionGraph.ITaskExecutor;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.realtime.impl.MdxEvent;
import com.syvirel.pivot.mdx.realtime.impl.RTCellPlanExecutor;
import com.syvirel.pivot.mdx.realtime.impl.RTCellPlanUpdater;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.utils.impl.ClassMap;

import gnu.trove.set.TIntSet;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Cell plan. Used to transform a multi-dimensional expression into an evaluation plan.
 */
public class CellPlan {

	/** System property: when "true", each plan is shown by {@link #display} before it is evaluated */
	public static final String DISPLAY_PROPERTY = "mdx.cellplan.display";

	// Properties

	/** Execution graph */
	protected final PassDirectedExecutionGraph<CellPlanExecutionTask> execBag;
	/** Current execution task */
	protected CellPlanExecutionTask currentExecTask;
	/**
	 * True only inside planProperties and reset when nested planning is forwarded.
	 */
	protected boolean isPropertyPlanning;
	/**
	 * Task whose cell properties are being planned; null outside property planning.
	 */
	protected CellPlanExecutionTask valueTask;

	protected final int hierarchyCount;

	/** TRUE if expressions are evaluated as soon as they are planned */
	protected final boolean eagerEvaluation;

	/** Named sets planned so far, in planning order */
	protected LinkedList<INamedSetReference> namedSets;
	/** Hierarchies on which a planned tuple differs from the default context */
	protected final TIntSet movingHierarchies;

	/**
	 * Reverses ExecUtils.compareSolveOrder, so a TreeSet built with it yields the
	 * highest-precedence formula first. Formulas comparing equal collapse into one set entry.
	 */
	protected final Comparator<IMdxFormulaMember> precedenceComparator = new Comparator<IMdxFormulaMember>() {
		@Override
		public int compare(IMdxFormulaMember o1, IMdxFormulaMember o2) {
			return -1 * ExecUtils.compareSolveOrder(o1, o2);
		}
	};

	/**
	 * Creates a new {@link CellPlan}
	 *
	 * @param hierarchies the size of tuples to plan
	 */
	public CellPlan(int hierarchies, boolean eager) {
		this.currentExecTask = null;
		this.isPropertyPlanning = false;
		this.valueTask = null;
		this.namedSets = new LinkedList<INamedSetReference>();
		this.hierarchyCount = hierarchies;
		this.movingHierarchies = new QIntSet(hierarchies, -1);
		this.eagerEvaluation = eager;
		this.execBag = new PassDirectedExecutionGraph<CellPlanExecutionTask>();
	}

	/**
	 * @return whether the plan contains eagerly evaluated expressions
	 */
	public boolean isEager() {
		return this.eagerEvaluation;
	}

	/**
	 * @return the sorted ordinals of the hierarchies on which a planned tuple
	 *         differs from the default context.
	 */
	public int[] getMovingHierarchies() {
		// Sorted because the set returns its ordinals in no defined order.
		int[] hiers = this.movingHierarchies.toArray();
		Arrays.sort(hiers);
		return hiers;
	}

	/**
	 * Evaluates the plan
	 *
	 * @param eval the base evaluator
	 * @param result the output evaluation result
	 */
	public void evaluate(
		IExpressionEvaluator eval,
		CellPlanResult result,
		ClassMap eventContext) {
		ITaskExecutor<CellPlanExecutionTask, Void> taskExecutor;
		// Real-time contexts use the real-time executor; both read the same visual totals from the
		// event context.
		if (((IEvaluationContext) eval.getContext()).has(ExecutionFlag.REAL_TIME)) {
			taskExecutor = new RTCellPlanExecutor(eval, result, eventContext.get(VisualTotalsContainer.class));
		} else {
			taskExecutor = new BasicCellPlanExecutor(eval, result, eventContext.get(VisualTotalsContainer.class));
		}
		if (Boolean.getBoolean(DISPLAY_PROPERTY)) {
			display(this, false);
		}
		this.execBag.execute(taskExecutor, null, ((IEvaluationContext) eval.getContext()).getPivotContext());
	}

	/**
	 * Re-evaluates the plan after an update impacted the data.
	 *
	 * @param eval the base evaluator
	 * @param result the output evaluation result
	 * @param rtImpactCalculator the Real Time impact calculator
	 * @return the Real Time event recording the update
	 */
	public MdxEvent update(IExpressionEvaluator eval, CellPlanResult result, ClassMap eventContext, IRTImpactCalculator rtImpactCalculator) {
		// Updates only make sense for a plan run in real-time mode.
		if (!((IEvaluationContext) eval.getContext()).has(ExecutionFlag.REAL_TIME)) {
			throw new IllegalStateException("Cannot update outside of real-time execution");
		}
		RTCellPlanUpdater updater = new RTCellPlanUpdater(eval, result, eventContext.get(VisualTotalsContainer.class), rtImpactCalculator, false);
		this.execBag.execute(updater, null, ((IEvaluationContext) eval.getContext()).getPivotContext());
		return updater.getGlobalEvent();
	}
	
	/**
	 * Re-evaluates the plan after an update impacted the data.
	 * It returns the iterator to the tuples updated by this update.
	 *
	 * @param eval the base evaluator
	 * @param result the output evaluation result
	 * @param rtImpactCalculator the Real Time impact calculator
	 * @return the Real Time event recording the update
	 */
	public IPair<MdxEvent, CellPlanResult.ICellPlanResultIterator> updateAndTrack(IExpressionEvaluator eval, CellPlanResult result, ClassMap eventContext, IRTImpactCalculator rtImpactCalculator) {
		if (!((IEvaluationContext) eval.getContext()).has(ExecutionFlag.REAL_TIME)) {
			throw new IllegalStateException("Cannot update outside of real-time execution");
		}
		// true asks the updater to track updated tuples, read below through getTrackedIterator.
		RTCellPlanUpdater updater = new RTCellPlanUpdater(eval, result, eventContext.get(VisualTotalsContainer.class), rtImpactCalculator, true);
		this.execBag.execute(updater, null, ((IEvaluationContext) eval.getContext()).getPivotContext());
		return new Pair<MdxEvent, CellPlanResult.ICellPlanResultIterator>(updater.getGlobalEvent(), updater.getTrackedIterator());
	}

	// ///////////////////// Planning functions ////////////////////////////

	/**
	 * Links two tasks if possible
	 *
	 * @param from
	 * @param to
	 */
	protected void safeLink(CellPlanExecutionTask from, CellPlanExecutionTask to) {
		// A missing end means nothing to link. When the graph refuses the link (the comment below
		// says it would make a cycle), only a TupleExecTask target can be recorded as unavailable
		// on the source; any other target type is an error.
		if (from == null) {
			return;
		}
		else if (to == null) {
			return;
		}
		else if (!this.execBag.safeLink(from, to)) {
			// Linking would introduce a cycle
			if (!(to instanceof TupleExecTask)) {
				throw new IllegalStateException(from.toString() + ", " + to.toString());
			}
			from.addUnavailable((TupleExecTask) to);
		}
	}

	/**
	 * Plans a named set expression
	 *
	 * @param namedSet the named set to plan
	 * @param planner for chained execution
	 * @return the result of the plan
	 * @throws MdxException
	 */
	public Collection<ISet> plan(INamedSetReference namedSet, IExpressionPlanner planner) throws MdxException {
		// Named sets are planned only at top level, never while another task forwards its
		// planning.
		if (null != this.currentExecTask) {
			throw new IllegalStateException("currentExecTask != null (" + this.currentExecTask + ')');
		}

		// Read before the add, so it refers to the previously planned named set.
		INamedSetReference previousNamedSet = this.namedSets.isEmpty() ? null : this.namedSets.getLast();

		if (!this.namedSets.add(namedSet)) {
			throw new IllegalStateException(namedSet + " was already planned");
		}

		// Get or create the task
		NamedSetExecTask task = new NamedSetExecTask(namedSet);
		NamedSetExecTask planned = (NamedSetExecTask) addTask(task);

		if (previousNamedSet != null) {
			// Each named set is linked to the one planned just before it, chaining named sets in
			// planning order.
			safeLink(planned, new NamedSetExecTask(previousNamedSet));
		}

		PlanState pstate = beforeForward(planned);

		// The finally block restores the plan state even when planning throws.
		try {
			return planner.planSet(namedSet.getNamedSet().getExpression());
		} finally {
			afterForward(pstate);
		}
	}

	/**
	 * Adds a dependency from the current execution task to an already planned named set.
	 *
	 * @param namedSet the named set to link to the current evaluation
	 */
	public void addDependency(INamedSetReference namedSet) {
		// Ignored outside a forwarded task or for a named set not planned yet.
		if (null != this.currentExecTask && this.namedSets.contains(namedSet)) {
			NamedSetExecTask task = new NamedSetExecTask(namedSet);
			NamedSetExecTask planned = (NamedSetExecTask) addTask(task);
			planned.setNonOptimizedEvaluation(true);
			safeLink(this.currentExecTask, planned);
		}
	}

	/**
	 * Adds required evaluations and continues to plan.
	 */
	public Collection<?> contributeAndForwardPlanning(
		IExpression exp,
		IExpressionPlanner planner,
		boolean planProperties) throws MdxException {

		/*
		 * Limit the explosion of execution if the evaluation of the tuple with
		 * the definitive context yields explicit values.
		 */
		if (exp != null) {
			final Type expType = exp.getType();
			if (!Type.isScalar(expType)) {
				throw new IllegalArgumentException("Cannot plan non-scalar expression");
			}
			if (ExecUtils.isAggregate(exp)) {
				throw new UnsupportedOperationException();
			}

			// A literal scalar or presentation expression is answered directly and creates no
			// task.
			Object val = FunctionUtil.asLiteralScalar(exp);

			if (null != val) {
				return Collections.singleton(val);
			}
			else if (FunctionUtil.isPresentationExpression(exp)) {
				return FunctionUtil.NULL_SINGLETON_COLLEC;
			}
		}

		IPlanContext context = (IPlanContext) planner.getContext();

		/*
		 * Create the equivalent of a union over the measures referenced by the range.
		 */
		if (context.getTuple().getMember(0).isRange()) {
			// A range on the first member is planned once for each measure it expands to. The
			// results are merged into a set, so duplicates collapse and order is lost. push and
			// pop restore the context.
			final IMdxCube cube = context.getCube();
			final List<IMdxFixedMember> referencedMeasures = cube.expandPivot(context.getTuple().getMember(0));
			context.push();

			try {
				final Set<Object> results = new HashSet<Object>();
				for (final IMdxFixedMember m : referencedMeasures) {
					context.setMember(m);
					results.addAll(contributeAndForwardPlanning(exp, planner, planProperties));
				}
				return results;
			} finally {
				context.pop();
			}
		}
		else {

			/*
			 * Get the current tuples. Compute the hierarchies that define a
			 * different member on this tuple than the default tuple.
			 */
			ITuple defaultTuple = context.getDefaultContext();
			// Copied so tasks keep this tuple even after the context member changes made later in
			// this method.
			ITuple currentTuple = (ITuple) context.getTuple().clone();
			// Only grows: a hierarchy stays moving once any planned tuple differs from the default
			// there.
			for (int i = 0; i < this.hierarchyCount; ++i) {
				if (!currentTuple.getMember(i).equals(defaultTuple.getMember(i))) {
					this.movingHierarchies.add(i);
				}
			}

			// Create or get current exec task
			CellPlanExecutionTask localCurrentExecTask = this.currentExecTask;

			// Get the plan results
			Collection<?> returnValue = FunctionUtil.NULL_SINGLETON_COLLEC;
			if (exp != null) {
				// Create the tuples task
				TupleExecTask tupleExecTask = new TupleExecTask(currentTuple, exp, this.eagerEvaluation);
				TupleExecTask planned = addTask(tupleExecTask);
				// While properties are planned, the tuple is forced to evaluate and depends on the
				// value task whose properties it computes.
				if (this.isPropertyPlanning) {
					planned.forceEvaluation();
					safeLink(planned, this.valueTask);
				}
				safeLink(localCurrentExecTask, planned);

				// addTask returns the task already in the bag when an equal one exists. Planning
				// is forwarded only when this call created the task, so a tuple is planned once
				// however often it is reached.
				if (planned == tupleExecTask) {
					PlanState pstate = beforeForward(tupleExecTask);
					try {
						returnValue = (Collection<?>) exp.accept(planner.getVisitor());
					} finally {
						afterForward(pstate);
					}
				}
			}
			else {
				// Collect the calculated members of the tuple, sorted by precedence
				boolean hasNonAggregate = false;
				SortedSet<IMdxFormulaMember> formulas = null;
				for (int i = 0; i < currentTuple.getHierarchyCount(); ++i) {
					IMdxMember m = currentTuple.getMember(i);
					if (m.isCalculated()) {
						// A tuple task is needed only if some calculated member is not an
						// aggregate. Otherwise the tuple goes to an aggregate key task.
						if (!hasNonAggregate && !ExecUtils.isAggregate(m)) {
							hasNonAggregate = true;
						}
						IMdxFormulaMember fm = (IMdxFormulaMember) m;
						if (null == formulas) {
							formulas = new TreeSet<IMdxFormulaMember>(this.precedenceComparator);
						}
						formulas.add(fm);
					}
				}

				if (hasNonAggregate) {
					// Create the tuples task
					TupleExecTask tupleExecTask = new TupleExecTask(currentTuple, this.eagerEvaluation);
					TupleExecTask planned = addTask(tupleExecTask);

					safeLink(localCurrentExecTask, planned);

					// Same rule as for expression tuples: only a newly added task forwards
					// planning; a reused one only gets its properties planned, once.
					if (planned == tupleExecTask) {
						// Solve the formula with the highest precedence
						Iterator<IMdxFormulaMember> formulasIt = formulas.iterator();
							IMdxFormulaMember first = formulasIt.next();

							PlanState pstate = beforeForward(tupleExecTask);
							try {
								int hOrdinal = first.getHierarchy().getOrdinal();
								IMdxMember defaultMember = defaultTuple.getMember(hOrdinal);
								// The formula's own hierarchy is set to its default member while
								// the formula is planned. The finally block puts the formula back,
								// so callers see the context unchanged.
								context.setMember(defaultMember);

								try {
									// Retrieve the expression and plan it
									IExpression expToPlan = getExpressionToPlan(first, !formulasIt.hasNext());
									if (Type.isScalar(expToPlan.getType())) {
										returnValue = (Collection<?>) expToPlan.accept(planner.getVisitor());
									} else {
										returnValue = planner.planValue(expToPlan);
									}

									// If aggressive mode is configured on the member, plan the default member evaluation.
									if (first.getAggressiveEvaluation()) {
										// Use the companion or the default member on the formula hierarchy,
										// except for the epoch hierarchy
										IMdxMember companion = first.getCompanion();
										// When there is no companion, the default member is used,
										// except on the epoch hierarchy, which then plans no
										// default evaluation.
										if (null == companion && hOrdinal != context.getCube().getEpochHierarchyOrdinal()) {
											companion = defaultMember;
										}

										if (null != companion) {
											assert companion.getHierarchy().getOrdinal() == hOrdinal:
												Members.uniqueName(first) + " "  + Members.uniqueName(companion);
											context.setMember(companion);
											/*
											 * This call will reiterate the tuple, find formulas not yet planned, we will start a new recursion
											 * to plan default members for those formulas.
											 */
											contributeAndForwardPlanning(null, planner, false);
										}
									}
								} finally {
									context.setMember(first);
								}
							} finally {
								afterForward(pstate);
							}
							if (planProperties) {
								planned.markCellPropertiesPlanned();
								planProperties(first, planner, planned);
							}
					}
					else if (planProperties) {
						// A reused task may already carry its properties; they are planned at most
						// once per task.
						if (!planned.getCellPropertiesPlanned()) {
							planned.markCellPropertiesPlanned();
							final IMdxFormulaMember first = formulas.first();
							planProperties(first, planner, planned);
						}
					}
				}
				else {
					/*
					 * No formula to be computed by the tuple exec task so we add
					 * it in an aggregate key task, from which it will derive
					 * its restricted values.
					 */
					AggregateKey key =
						null != formulas && !formulas.isEmpty() ? new AggregateKey(formulas, currentTuple, this.hierarchyCount)
								: null;
					AggregateKeyTask aggKeyTask =
						new AggregateKeyTask(
							key,
							extractVersionRestriction(currentTuple));
					AggregateKeyTask planned = addTask(aggKeyTask);

					safeLink(localCurrentExecTask, planned);

					// The tuple is added even to a reused task, so one aggregate key task gathers
					// every tuple with the same key.
					planned.add(currentTuple);

					IMdxMember topSolveOrderMember = currentTuple.getMember(0);
					/*
					 * Plan the set argument of each formula, with the members of its dependency
					 * hierarchies taken from the current tuple, unless they are formulas already seen.
					 */
					if (planned == aggKeyTask && null != formulas && !formulas.isEmpty()) {
						PlanState pstate = beforeForward(aggKeyTask);
						// Dependency hierarchies take members from the current tuple over the
						// default tuple. Formulas already visited, including the current one, are
						// not copied in. setMember returns the replaced member, which is put back
						// after the set argument is planned.
						context.push(defaultTuple);
						try {
							Set<IMdxMember> precedenceFilter = new HashSet<IMdxMember>(formulas.size());
							List<IMdxMember> overrides = new ArrayList<IMdxMember>();
							for (IMdxFormulaMember formula : formulas) {
								precedenceFilter.add(formula);
								int[] dependencies = ExecUtils.getDependencies(formula.getExpression(), this.hierarchyCount);
								if (null != dependencies && dependencies.length > 0) {
									overrides.clear();
									for (int d = 0; d < dependencies.length; d++) {
										IMdxMember member = currentTuple.getMember(dependencies[d]);
										if (!precedenceFilter.contains(member)) {
											overrides.add(context.setMember(member));
										}
									}

									// This expects the formula expression to be a function call
									// whose first argument is the set to plan.
									IExpression setExpresion = (IExpression) ((IFunctionCall) formula.getExpression()).getArgs().get(0);
									setExpresion.accept(planner.getVisitor());

									for (IMdxMember override : overrides) {
										context.setMember(override);
									}
								}
							}

							// The formula with the highest precedence holds the properties.
							topSolveOrderMember = formulas.first();
						}
						finally {
							context.pop();
							afterForward(pstate);
						}
					}

					if (planProperties) {
						planProperties(topSolveOrderMember, planner, planned);
					}
				}
			}
			return returnValue;
		}
	}

	/**
	 * Returns the expression used to plan an {@link IMdxFormulaMember}.
	 * If isLast is true, returns the compiled expression, if present,
	 * otherwise returns the expression.
	 *
	 * @param formulaMember the formula to plan
	 * @param isLast whether this is the last formula to plan
	 * @return the correct expression to plan
	 */
	protected IExpression getExpressionToPlan(final IMdxFormulaMember formulaMember, boolean isLast) {
		if (isLast) {
			final IExpression compiledExp = formulaMember.getCompiledExpression();
			if (compiledExp != null) {
				return compiledExp;
			}
		}

		return formulaMember.getExpression();
	}

	/**
	 * Adds a task to the bag
	 */
	@SuppressWarnings("unchecked")
	protected <T extends CellPlanExecutionTask> T addTask(T task) {
		return (T) this.execBag.add(task);
	}

	/**
	 * Forward-requests properties measures and create the appropriate task dependencies.
	 *
	 * @param formula
	 * @param planner
	 * @param valueTask
	 * @throws MdxException
	 */
	protected void planProperties(
		IMdxMember formula,
		IExpressionPlanner planner,
		CellPlanExecutionTask valueTask) throws MdxException {

		// Not reentrant: property planning cannot start while another is running.
		assert (!this.isPropertyPlanning) : valueTask.toString();

		this.isPropertyPlanning = true;
		this.valueTask = valueTask;

		try {
			for (IMdxCellProperty property : ((IPlanContext) planner.getContext()).getCellProperties()) {

				// Compute formula property
				IExpression exp =
					ExecUtils.computeProperty(property.getName(), formula, ((IPlanContext) planner.getContext()).getTuple()
						.getMember(0), ((IPlanContext) planner.getContext()).getCube());
				if (exp != null) {
					planner.planValue(exp);
				}
			}
		} finally {
			// Reset to the idle state rather than saved values; the assert above guarantees the
			// plan was not planning properties.
			this.isPropertyPlanning = false;
			this.valueTask = null;
		}
	}

	/**
	 * This method is used by independent tasks that forward their planning, no lineage in particular has to be respected.
	 * it protects the state of the Plan, updates it's variables and return the current state so that it can be restored
	 * later.
	 * 
	 * @param task the current task
	 * @return the state of the plan before it was modified.
	 */
	protected PlanState beforeForward(final CellPlanExecutionTask task) {
		// Nested planning starts outside property mode, so tuples reached from it are not forced
		// or linked to the outer value task.
		final PlanState pstate = new PlanState(this.currentExecTask, this.isPropertyPlanning, this.valueTask);
		this.currentExecTask = task;
		this.isPropertyPlanning = false;
		this.valueTask = null;
		return pstate;
	}

	protected void afterForward(final PlanState planState) {
		this.currentExecTask = planState.getCurrentTask();
		this.isPropertyPlanning = planState.isProperties();
		this.valueTask = planState.getValueTask();
	}

	protected IMdxVersionRestriction extractVersionRestriction(ITuple tuple) {
		IMdxCube cube = tuple.getMember(0).getHierarchy().getCube();
		int epochOrdinal = cube.getEpochHierarchyOrdinal();

		// A cube without an epoch hierarchy gives no version restriction.
		if (epochOrdinal < 0)
			return null;

		return cube.getEpochManager().asRestriction(tuple.getMember(epochOrdinal));
	}

	protected static class PlanState {
		protected final CellPlanExecutionTask currentTask;
		protected final boolean isProperties;
		protected final CellPlanExecutionTask valueTask;

		/**
		 * @param currentTask
		 * @param isProperties
		 * @param valueTask
		 */
		public PlanState(final CellPlanExecutionTask currentTask, boolean isProperties, CellPlanExecutionTask valueTask) {
			super();
			this.currentTask = currentTask;
			this.isProperties = isProperties;
			this.valueTask = valueTask;
		}

		/**
		 * @return the currentTask
		 */
		public CellPlanExecutionTask getCurrentTask() {
			return this.currentTask;
		}

		/**
		 * @return the isProperties
		 */
		public boolean isProperties() {
			return this.isProperties;
		}

		/**
		 * @return the valueTask
		 */
		public CellPlanExecutionTask getValueTask() {
			return this.valueTask;
		}
	}

	/**
	 * Shows the graph: aggregate key tasks in blue, tuple tasks with an expression in yellow,
	 * those without in red, named set tasks in green.
	 */
	public static void display(CellPlan cellPlan, boolean blocking) {
		JungDirectedGraphPrinter<Integer, PassDirectedExecutionGraph.ITask, String> printer =
			new JungDirectedGraphPrinter<Integer, PassDirectedExecutionGraph.ITask, String>(blocking);

		printer.setVerticeLabelTransformer(new Function<IPair<Integer, PassDirectedExecutionGraph.ITask>, String>() {
			@Override
			public String apply(IPair<Integer, PassDirectedExecutionGraph.ITask> p) {
				if (p.getRight() instanceof CellPlanExecutionTask.AggregateKeyTask) {
					AggregateKeyTask task = (AggregateKeyTask) p.getRight();
					return QfsArrays.join(",\n", task.tuples.toArray()).toString();
				} else if (!(p.getRight() instanceof TupleExecTask)) {
					return String.valueOf(p.getRight());
				} else {
					TupleExecTask task = (TupleExecTask) p.getRight();
					final StringBuilder b = new StringBuilder();
					if (null != task.expression) {
						b.append(task.expression.toMdx()).append(" -- ");
					}

					b.append(task.tuple);
					return b.toString();
				}
			}
		});

		printer.setVertexFillPaintTransformer(new Function<IPair<Integer, PassDirectedExecutionGraph.ITask>, Paint>() {
			@Override
			public Paint apply(IPair<Integer, PassDirectedExecutionGraph.ITask> p) {
				if (p.getRight() instanceof CellPlanExecutionTask.AggregateKeyTask) {
					return Color.BLUE;
				} else if (!(p.getRight() instanceof TupleExecTask)) {
					return Color.GREEN;
				} else {
					TupleExecTask task = (TupleExecTask) p.getRight();

					if (null != task.expression) {
						return Color.YELLOW;
					}
					return Color.RED;
				}
			}
		});

		printer.print("Cellplan", PassDirectedExecutionGraph.convert(cellPlan.execBag));
	}

}
