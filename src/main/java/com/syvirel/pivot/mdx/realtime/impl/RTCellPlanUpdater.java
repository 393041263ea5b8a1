/*
 * Re-evaluates an already computed cell plan after a realtime change and reports, as an MdxEvent,
 * how much of the result changed. Each visit method uses the parent task's event and the impact
 * calculator to choose one of three outcomes: recompute the task, patch it from the pivot's added
 * and removed cell sets, or leave it alone. It then folds its event into a shared global event
 * and, when tracking is on, folds its old and new scopes into a shared MultiScope. init sets the
 * updated epoch member and branch that pivot patching reads; while that member is unset on a cube
 * with an epoch hierarchy, patching is skipped. An unmatched pivot dependency or an unresolvable
 * new branch sets a failure flag. After that, aggregate and tuple visits return null and
 * getGlobalEvent returns null.
 */
package com.syvirel.pivot.mdx.realtime.impl;

import com.selsaren.concurrent.impl.BoundedTask;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableRecursiveBoundedTaskWrapper;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IRTExpressionDependency;
import com.syvirel.pivot.mdx.IRTImpactCalculator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.epoch.IMdxEpochManager;
import com.syvirel.pivot.mdx.epoch.IMdxVersionRestriction;
import com.syvirel.pivot.mdx.impl.RTExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxPivotMemberDecoder;
import com.syvirel.pivot.mdx.meta.impl.MdxCubeUtil;
import com.syvirel.pivot.mdx.plan.impl.ACellPlanExecutor;
import com.syvirel.pivot.mdx.plan.impl.CellPlanExecutionTask;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.plan.impl.ExecUtils;
import com.syvirel.pivot.mdx.plan.impl.FormulaExecutionTracker;
import com.syvirel.pivot.mdx.plan.impl.MultiScope;
import com.syvirel.pivot.mdx.plan.impl.VisualTotalsContainer;
import com.syvirel.pivot.mdx.statement.IExpression;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link ACellPlanExecutor} for realtime updates.
 */
public class RTCellPlanUpdater extends
		ACellPlanExecutor<RTCellPlanUpdater.RTUpdateWriteCallback, RTCellPlanUpdater.RTUpdateScope, MdxEvent> {

	/**
	 * Source of the change being applied. It answers whether tuples or expression dependencies are
	 * impacted, and supplies the pivot's added/removed cell sets per dependency key, the updated
	 * epoch and the previous epoch of each branch.
	 */
	protected final IRTImpactCalculator rtImpactCalculator;

	/**
	 * Hierarchy count of the evaluation cube, read once at construction to size the dependency
	 * visitor.
	 */
	protected final int nbHierarchies;

	/**
	 * Turns an expression into an IRTExpressionDependency that the impact calculator can test; one
	 * instance is shared by every visit.
	 */
	protected final RTExpressionDependencyVisitor visitor;

	/**
	 * Accumulated event of every visit and of init; it is mutated only under its own monitor in
	 * contribute.
	 */
	protected final MdxEvent globalEvent = new MdxEvent();

	/**
	 * Union of every old and new scope touched by the update, so getTrackedIterator can restrict
	 * the result to those cells; null when tracking was not requested, and then trackContribute
	 * does nothing.
	 */
	protected final MultiScope globalMultiScope;

	/**
	 * Set when a pivot dependency cannot be matched or a new branch cannot be resolved; once set,
	 * aggregate and tuple visits return null and getGlobalEvent returns null.
	 */
	protected boolean globalFailure = false;

	/**
	 * Cube member of the updated epoch, set by init; while it is null on a cube with an epoch
	 * hierarchy, UpdateFromPivotTask is skipped.
	 */
	protected IMdxMember epochMemberOfUpdate;

	/**
	 * Branch of the updated epoch, set by init together with epochMemberOfUpdate and compared with
	 * branch members found in pivot dependency templates.
	 */
	protected String branchOfUpdate;

	public RTCellPlanUpdater(IExpressionEvaluator evaluator,
			CellPlanResult result, VisualTotalsContainer vtcontainer,
			IRTImpactCalculator rtImpactCalculator, boolean track) {
		super(evaluator, result, vtcontainer);
		this.rtImpactCalculator = rtImpactCalculator;
		this.nbHierarchies = ((IEvaluationContext) evaluator.getContext())
				.getCube().getHierarchyCount();
		this.visitor = new RTExpressionDependencyVisitor(nbHierarchies);
		globalMultiScope = track ? new MultiScope() : null;
	}



	/**
	 * Returns an iterator on the {@link #result} restricted to the cells
	 * tracked by this {@link RTCellPlanUpdater}.
	 * 
	 * @return the new iterator
	 */
	public CellPlanResult.ICellPlanResultIterator getTrackedIterator() {
		return result.createIterator(globalMultiScope);
	}

	protected void trackContribute(MultiScope scope) {
		if (null != globalMultiScope) {
			// unionIn mutates the shared scope and contributions come from every visit, so each
			// one is serialized on the scope's own monitor.
			synchronized (globalMultiScope) {
				globalMultiScope.unionIn(scope);
			}
		}
	}

	@Override
	public boolean isVoid() {
		return false;
	}

	public MdxEvent getGlobalEvent() {
		// After a failure, whatever was merged so far is hidden: null is returned instead of the
		// partial event.
		return globalFailure ? null : globalEvent;
	}

	@Override
	public MdxEvent merge(MdxEvent result1, MdxEvent result2) {
		return MdxEvent.merge(result1, result2);
	}

	/**
	 * Adds to {@link #globalEvent} in a thread safe manner.
	 * 
	 * @param event the event to merge into the global event
	 */
	protected void contribute(MdxEvent event) {
		synchronized (globalEvent) {
			globalEvent.merge(event);
		}
	}
	
	@Override
	public MdxEvent visit(
			com.syvirel.pivot.mdx.plan.impl.CellPlanExecutionTask.AggregateKeyTask aggregateKeyTask,
			MdxEvent from) throws MdxException {
		
		// After a failure no further cells are computed or written for this task.
		if(globalFailure){
			return null;
		}
		boolean recompute = false;
		// A change reported by the parent task forces recomputation; otherwise the task is
		// recomputed only if one of its aggregate formulas depends on impacted data, stopping at
		// the first that does.
		if(from != null && from.getState() != UpdateState.NO_UPDATE){
			recompute = true;
		}else if(null != aggregateKeyTask.getKey()){
			//the tasks dependencies.
			for(IMdxFormulaMember aggregate : aggregateKeyTask.getKey().getAggregates()){
					
				// In this branch the second argument evaluates to false, because the parent
				// reported no update.
				IRTExpressionDependency dependency = (IRTExpressionDependency)aggregate.getExpression().accept(visitor);
				recompute = rtImpactCalculator.isRTImpacted(dependency, from != null && from.getState() != UpdateState.NO_UPDATE);
				if(recompute){
					break;
				}
				
			}
		}

		UpdateState newState;
		if(recompute){
			// Recompute path: re-run the aggregation for the task's tuples, then replace the
			// task's scope and pivot dependencies with the fresh ones.
			RTUpdateScope rtScope = executeAggregateTask(aggregateKeyTask.getKey(), aggregateKeyTask.getEpoch(),aggregateKeyTask.getTuples());
			if(globalFailure){
				return null;
			}
			
			MultiScope oldScope = aggregateKeyTask.getScope();
			aggregateKeyTask.setScope(rtScope.getScope());
			aggregateKeyTask.setPivotDependencies(rtScope.getPivotDependencies());
			newState = rtScope.getState();
			
			// Cells in the old scope but not in the new one are cleared; if any were, a state
			// whose enum constant is declared before VALUE_TO_NULL is raised to VALUE_TO_NULL,
			// since compareTo follows declaration order.
			if(clearCells(oldScope, rtScope.getScope()) && UpdateState.VALUE_TO_NULL.compareTo(newState) > 0){
				newState = UpdateState.VALUE_TO_NULL;
			}
			
			// Both scopes are tracked so that vanished cells as well as rewritten cells appear in
			// the tracked iterator.
			trackContribute(oldScope);
			trackContribute(rtScope.getScope());
			
		}else{
			// Patch path: no formula is impacted, so only the pivot's added and removed cell sets
			// for this task's dependencies are copied in, through a cancellable task bound to the
			// pivot context, unless the epoch cannot be resolved.
			UpdateFromPivotTask updateFromPivotTask = new UpdateFromPivotTask(aggregateKeyTask);
			IPair<RTUpdateScope,RTUpdateScope> updateScopes = null;
			if(!updateFromPivotTask.canBeSkipped()){
				updateScopes = new ContextualCancellableRecursiveBoundedTaskWrapper<IPair<RTUpdateScope,RTUpdateScope>>(((IEvaluationContext)evaluator.getContext()).getPivotContext(), updateFromPivotTask).invoke();				
			}
			
			
			//Update the task according to result
			MultiScope oldScope = aggregateKeyTask.getScope();
			MultiScope newScope = oldScope;
			newState = UpdateState.NO_UPDATE;
			if(updateScopes != null){
				RTUpdateScope left = updateScopes.getLeft();
				if(left != null){
					// Added cells widen the scope and removed cells are subtracted from it; the
					// state kept is whichever has the higher priority, a tie going to the side's
					// state.
					newScope = newScope.union(left.getScope());
					newState = newState.getPriority() > left.getState().getPriority() ? newState : left.getState();
					trackContribute(left.getScope());
				}
				RTUpdateScope right = updateScopes.getRight();
				if(right != null){
					newScope = newScope.except(right.getScope());
					newState = newState.getPriority() > right.getState().getPriority() ? newState : right.getState();
					trackContribute(right.getScope());
				}
				// The task scope is replaced only when the patch produced a result; a skipped or
				// empty patch leaves both the scope and the NO_UPDATE state unchanged.
				aggregateKeyTask.setScope(newScope);
			}
		}
			
		// The returned event carries the parent's content with this task's state, and the same
		// event is merged into the global event.
		MdxEvent event = new MdxEvent();
		event.merge(from);
		event.setState(newState);
		
		contribute(event);
		
		return event;
	}

	
	@Override
	protected void handleNonDecodableMembers(Collection<IPair<Integer, Object[]>> nonDecodableMembers,
			RTUpdateWriteCallback result, boolean negativeCellSet) {
		super.handleNonDecodableMembers(nonDecodableMembers, result, negativeCellSet);
		
		//update side, update the result cellset
		if(negativeCellSet){
			// For a removed-cells set, members that could not be decoded are also hard-cleared
			// from the result at the callback's value index.
			this.result.hardClear(result.getValueIndex(), nonDecodableMembers, result);
		}			
	}

	
	@Override
	protected int registerPivotDependency(ISubCubeProperties subCube,IGetAggregatesQuery query, boolean realtime, Set<String> branches) {
		Pair<ISubCubeProperties,IGetAggregatesQuery> pair = new Pair<ISubCubeProperties,IGetAggregatesQuery>(subCube,query);
		// Finds the position of this sub-cube/query pair among the dependencies recorded in the
		// result; a negative position is treated as not recorded.
		int pos = result.getPivotDependency().getDependencies().get(pair);
		
		if(realtime && pos >= 0){
			Set<String> rtBranches = result.getPivotDependency().getRealTimeDependencies().get(pos);
			// A realtime dependency must also cover every requested branch, and a recorded set
			// containing null is accepted for any branches; e.g. recorded {main} with requested
			// {main, dev} yields -1.
			if(!rtBranches.contains(null) && !rtBranches.containsAll(branches)){
				//The query does not have the right branch dependencies.
				pos = -1;
			}
		}
		if(pos < 0){
			// The update cannot be expressed through the recorded dependencies, so the whole
			// update is marked failed.
			globalFailure = true;
		}
		return pos;
		
	}

	/**
	 * Records on the task's result scope that this template is fed by the given pivot dependency;
	 * visit stores these on the task, and UpdateFromPivotTask later reads them back by key.
	 */
	@Override
	protected void registerTaskDependency(IMdxMember[] template,int pivotDependencyId, RTUpdateScope taskResult) {
		//there is a change in the task pivot dependencies.
		taskResult.addPivotDependency(template, pivotDependencyId);
	}

	/**
	 * Clears from the result the cells of inThis that are not in andNotThat and returns what
	 * result.clear reports; a null inThis clears nothing and returns false.
	 */
	protected boolean clearCells(MultiScope inThis, MultiScope andNotThat){
		if(inThis != null){
			MultiScope except = inThis.except(andNotThat);
			return result.clear(except);
		}
		return false;
	}

	


	@Override
	public MdxEvent visit(
			com.syvirel.pivot.mdx.plan.impl.CellPlanExecutionTask.TupleExecTask tupleExecTask,
			MdxEvent from) throws MdxException {
		if(globalFailure){
			return null;
		}
		
		if(tupleExecTask.getExpression() != null && !tupleExecTask.isEagerEvaluation()){
			//Lazy evaluation calculated tuple, recompute at the top of the update.
			MdxEvent event = new MdxEvent();
			event.merge(from);
			event.setState(UpdateState.TOP);
			
			contribute(event);
			
			return event;
		}
		
		
		boolean recompute;
		// Recompute when the parent changed, when the tuple itself is impacted, or when the
		// formula behind the tuple depends on impacted data.
		if(from != null && from.getState() != UpdateState.NO_UPDATE){
			recompute = true;
		}else{
			recompute = rtImpactCalculator.isRTImpacted(tupleExecTask.getTuple());
			if(!recompute){
				IExpression exp = tupleExecTask.getExpression();
				// With no expression, the formula tested is the one with the top solve order among
				// the tuple's calculated members.
				if(exp == null){
					//Calculated tuple.
					exp = ExecUtils.getTopSolveOrder(tupleExecTask.getTuple()).getRight();
				}
				IRTExpressionDependency dependency = (IRTExpressionDependency) exp.accept(visitor);
				recompute = rtImpactCalculator.isRTImpacted(dependency, false);
			}
		}
	
		if(recompute){
			// Tracking brackets the formula run and is undone in finally, so an exception from
			// executeFormulaTask does not leave the tuple tracked.
			FormulaExecutionTracker.ComputeTracker tracker = track(tupleExecTask.getTuple(), tupleExecTask.getExpression());
			try{
			
				RTUpdateScope rtScope = executeFormulaTask(tupleExecTask.getTuple(), tupleExecTask.getExpression());
				
				MultiScope oldScope = tupleExecTask.getScope();
				tupleExecTask.setScope(rtScope.getScope());
				
				UpdateState newState = rtScope.getState();
				// Same clearing rule as for aggregates: if cells were cleared, a state declared
				// before VALUE_TO_NULL is lifted to it.
				if(clearCells(oldScope,rtScope.getScope()) && UpdateState.VALUE_TO_NULL.compareTo(newState) > 0){
					newState = UpdateState.VALUE_TO_NULL;
				}
				
				MdxEvent event = new MdxEvent();
				event.merge(from);
				event.setState(newState);
				
				trackContribute(oldScope);
				trackContribute(rtScope.getScope());
				
				contribute(event);
				
				return event;
			}finally{
				untrack(tracker);
			}
		}else{
			// Unaffected tuples still emit a NO_UPDATE event, so the parent's content reaches the
			// global event.
			MdxEvent event = new MdxEvent();
			event.merge(from);
			event.setState(UpdateState.NO_UPDATE);
			contribute(event);
			return event;
		}
	}

	@Override
	public MdxEvent visit(
			com.syvirel.pivot.mdx.plan.impl.CellPlanExecutionTask.NamedSetExecTask namedSetExecTask,
			MdxEvent from) throws MdxException {
		
		boolean recompute = false;
		// Named sets are not patched cell by cell: any impact makes the event TOP and records the
		// set as updated.
		if(from != null && from.getState() != UpdateState.NO_UPDATE){
			recompute = true;
		}else{
			IExpression exp = namedSetExecTask.getNamedSet().getNamedSet().getExpression();
			IRTExpressionDependency dependency = (IRTExpressionDependency) exp.accept(visitor);
			recompute = rtImpactCalculator.isRTImpacted(dependency, from != null && from.getState() != UpdateState.NO_UPDATE);
		}
	
		if(recompute){
			MdxEvent event = new MdxEvent();
			event.merge(from);
			event.setState(UpdateState.TOP);
			event.addUpdatedNamedSet(namedSetExecTask.getNamedSet());
			// Sets flagged for non-optimized evaluation are re-evaluated immediately with this
			// updater's evaluator.
			if(namedSetExecTask.isNonOptimizedEvaluation()){
				namedSetExecTask.getNamedSet().nonOptimizedEvaluate(evaluator, true);
			}
			contribute(event);
			return event;
		}else{
			MdxEvent event = new MdxEvent();
			event.merge(from);
			event.setState(UpdateState.NO_UPDATE);
			contribute(event);
			return event;
		}
	}

	
	
	/**
	 * Stateless merge rules shared through INSTANCE; each merge accepts null on either side and
	 * returns the other, so empty partial results combine without special cases.
	 */
	protected static class RTUpdateIntermediateResultHandler implements IIntermediateResultHandler<RTUpdateWriteCallback,RTUpdateScope>{

		protected static final RTUpdateIntermediateResultHandler INSTANCE = new RTUpdateIntermediateResultHandler();

		@Override
		public RTUpdateScope createMainResult() {
			return new RTUpdateScope();
		}

		@Override
		public RTUpdateWriteCallback createIntermediateResult(int valueIndex) {
			return new RTUpdateWriteCallback(valueIndex);
		}

		@Override
		public RTUpdateWriteCallback mergeIntermediate(RTUpdateWriteCallback interm1, RTUpdateWriteCallback interm2) {
			if(interm1 == null){
				return interm2;
			}else if(interm2 == null){
				return interm1;
			}else{
				// With both present, a combined callback is built whose state is the
				// higher-priority of the two.
				return new RTUpdateWriteCallback(interm1, interm2);
			}
		}

		@Override
		public RTUpdateScope mergeIntermediateToMain(
				RTUpdateScope main, RTUpdateWriteCallback interm) {
			if(main == null){
				return interm == null ? null : new RTUpdateScope(interm);
			}else if(interm == null){
				return main;
			}else{
				return new RTUpdateScope(main, interm);
			}
		}

		@Override
		public RTUpdateScope mergeMain(RTUpdateScope main1, RTUpdateScope main2) {
			if(main1 == null){
				return main2;
			}else if(main2 == null){
				return main1;
			}else{
				return new RTUpdateScope(main1, main2);
			}
		}
		
	}

	@Override
	protected IIntermediateResultHandler<RTUpdateWriteCallback, RTUpdateScope> getIntermediateResultHandler() {
		return RTUpdateIntermediateResultHandler.INSTANCE;
	}

	
	/**
	 * Copies the pivot's added and removed cell sets into the result for each pivot dependency key
	 * of the task. The work spans keys.length * 2 slots: slot i uses key keys[i / 2], and i % 2
	 * selects the added (0) or removed (1) cell set. The result pair holds added-cell scopes on
	 * the left and removed-cell scopes on the right, and either side may be null.
	 */
	protected class UpdateFromPivotTask extends BoundedTask<IPair<RTUpdateScope,RTUpdateScope>>{

		protected static final int NUM_CELLSETS_PER_UPDATE = 2;
		
		protected static final int ADDED = 0;
		
		protected static final int REMOVED = 1;
		
		protected final int[] keys;
		
		protected final CellPlanExecutionTask.AggregateKeyTask task;
		
		protected final int epochHierarchyOrdinal;
		
		public UpdateFromPivotTask(CellPlanExecutionTask.AggregateKeyTask task) {
			// A task without pivot dependencies gets an empty key array and therefore a size of
			// zero.
			if(task.getPivotDependencies()== null){
				this.keys   = new int[0];
			}else{
				this.keys = task.getPivotDependencies().keys();
			}
			this.task = task;
			this.epochHierarchyOrdinal = ((IEvaluationContext)evaluator.getContext()).getCube().getEpochHierarchyOrdinal();
		}
		
		@Override
		public IPair<RTUpdateScope,RTUpdateScope> execute(int from, int to) throws Exception {
			if(to == from){
				return null;
			}
			// Only slot from is handled; e.g. slot 5 maps to key index 2 and cell-set index 1,
			// which is the removed cell set, copied as negative.
			int updateIndex = from/NUM_CELLSETS_PER_UPDATE;
			int cellSetIndexWithinUpdate = from % NUM_CELLSETS_PER_UPDATE;
			boolean negative;
			ICellSet cellSet;
			int key = keys[updateIndex];
			IPair<ICellSet, ICellSet> update = rtImpactCalculator.getPivotUpdate(key);
			// No pivot update for this key leaves nothing to copy.
			if(update == null){
				return null;
			}else{
				switch(cellSetIndexWithinUpdate){
				case ADDED: 
					negative = false;
					cellSet = update.getLeft();
					break;
				case REMOVED:
					negative = true;
					cellSet = update.getRight();
					break;
				default:
					throw new IllegalStateException("Illegal cellset index");
				}
			}
			// Cloned because the epoch slot may be rewritten below, while the stored dependency
			// template must stay as recorded.
			IMdxMember[] template = task.getPivotDependencies().get(key).clone();
			// On a versioned cube the template's epoch slot decides whether the change applies. An
			// open slot takes the updated epoch member, or its parent for branch-level
			// restrictions, when the task's restriction is realtime for the updated branch. A
			// branch member must equal the updated branch, and any other member receives no
			// realtime cells.
			if(epochHierarchyOrdinal > -1){
				assert !canBeSkipped() : task.toString();
				//Resolve the epoch member of the template against the updated branch
				IMdxMember epochOrBranchMember = template[epochHierarchyOrdinal];
				if(null == epochOrBranchMember){
					IMdxVersionRestriction restriction = task.getEpoch();
					if(restriction.isRealTime(branchOfUpdate)){
						if(restriction.isOnBranch()){
							template[epochHierarchyOrdinal] = epochMemberOfUpdate.getParent();
						}else{
							template[epochHierarchyOrdinal] = epochMemberOfUpdate;
						}
					}else{
						return null;
					}
				}else if(MdxCubeUtil.isBranchMember(epochOrBranchMember)){
					if(!branchOfUpdate.equals(MdxCubeUtil.getBranch(epochOrBranchMember))){
						return null;
					}
				}else{
					return null;
				}
			}
			IMdxCube cube = ((IEvaluationContext)evaluator.getContext()).getCube();
			// Cell set members are decoded with the decoder of the cube's current epoch.
			IMdxPivotMemberDecoder decoder = cube.getDecoder(cube.getVersion().getEpoch());
		
			// The copy runs synchronously here, and a null scope leaves this slot without a
			// result.
			ACellPlanExecutor<RTUpdateWriteCallback, RTUpdateScope, MdxEvent>.CellSetCopyTask  copyTask = new CellSetCopyTask(((IEvaluationContext)evaluator.getContext()).getPivotContext(),decoder,cellSet,template,negative);
			RTUpdateScope updateScope = copyTask.invoke();
			if(updateScope == null){
				return null;
			}
			// Removed cells go right and added cells go left, matching how visit unions the left
			// and subtracts the right.
			if(negative){
				return new Pair<RTUpdateScope,RTUpdateScope>(null,updateScope);
			}else{
				return new Pair<RTUpdateScope,RTUpdateScope>(updateScope,null);
			}
		}

		public int getSize() {
			return keys.length * NUM_CELLSETS_PER_UPDATE;
		}

		public int getThreshold() {
			return 1;
		}

		/**
		 * True when the cube is versioned but init found no member for the updated epoch, so
		 * template epoch slots cannot be resolved.
		 */
		protected boolean canBeSkipped(){
			return epochHierarchyOrdinal > -1 && null == epochMemberOfUpdate;
		}
		@Override
		public IPair<RTUpdateScope, RTUpdateScope> merge(IPair<RTUpdateScope, RTUpdateScope> res1,
				IPair<RTUpdateScope, RTUpdateScope> res2) {
			if(res1 == null){
				if(res2 != null){
					return res2;
				}else{
					return null;
				}
			}else if(res2 != null){
				// With both present, the left sides and the right sides are merged separately
				// through the null-tolerant mergeMain.
				return new Pair<RTUpdateScope,RTUpdateScope>( RTUpdateIntermediateResultHandler.INSTANCE.mergeMain(res1.getLeft(), res2.getLeft()),
						RTUpdateIntermediateResultHandler.INSTANCE.mergeMain(res1.getRight(), res2.getRight()) );
			}else{
				return res1;
			}
		}
		
	}
	
	/**
	 * Seeds the updated epoch from its predecessor: the previous epoch of its branch, or for a new
	 * branch the parent branch's previous epoch, plus the parent branch member's cells. It returns
	 * early and leaves the cells untouched when the cube is unversioned, when a member is not
	 * loaded or when the epoch did not move.
	 */
	@Override
	public void init() {
		IMdxCube cube = ((IEvaluationContext)evaluator.getContext()).getCube();
		int ordinal = cube.getEpochHierarchyOrdinal();
		if(ordinal < 0){
			return;
		}
		//Initialize the cells of the updated epoch from the previous epoch of its branch, or of its parent branch for a new branch.
		IEpoch sourceEpoch = rtImpactCalculator.getEpoch(); 
		IMdxFixedMember to = MdxCubeUtil.getMember(cube, sourceEpoch);
		if(null == to){
			return; //not loaded yet, just don't set
		}
		epochMemberOfUpdate = to;
		branchOfUpdate = sourceEpoch.getBranch();
		IEpoch previousEpoch = rtImpactCalculator.getPreviousBranches().get(branchOfUpdate);
		
		// Same epoch as the last one recorded for this branch, so there is nothing to seed.
		if(sourceEpoch.equals(previousEpoch)){
			return;
		}
		boolean newBranch = null == previousEpoch;
		// A branch missing from the previous branches map is new, and it is handled only when
		// exactly one new branch appeared; e.g. previous {main, dev} and manager {main, dev, fix}
		// give newBranches {fix}, while a second new branch fails the update.
		if( newBranch ){
			IMdxEpochManager epochManager = cube.getEpochManager();
			Set<String> newBranches = new HashSet<>(epochManager.getBranches());
			newBranches.removeAll(rtImpactCalculator.getPreviousBranches().keySet());

			if(newBranches.size() > 1){
				globalFailure = true;
				return;
			}
			String parentBranch = epochManager.getParentBranch(this.branchOfUpdate);
			
			previousEpoch =  parentBranch == null ? null :  rtImpactCalculator.getPreviousBranches().get(parentBranch);
			if(null == previousEpoch){
				globalFailure = true;
				return;
			}
		}
		
		IMdxFixedMember from = MdxCubeUtil.getMember(cube, previousEpoch);
		if(null == from){
			return; //not loaded yet, just don't set
		}
		// Branch members are taken as the parents of the epoch members.
		IMdxFixedMember fromBranch = from.getParent();
		IMdxFixedMember toBranch = to.getParent();
		
		List<IMdxFixedMember> measures = cube.retrieveMeasures(true, false, true);
		IIntermediateResultHandler<RTUpdateWriteCallback,RTUpdateScope> handler = getIntermediateResultHandler();
		RTUpdateScope main = null;
		for(IMdxFixedMember measure : measures){
			// Measures absent from the result are skipped; each kept measure gets its own write
			// callback, which collects written positions and the kind of change.
			int valueIndex = result.getValueIndex(measure, null);
			if(valueIndex < 0){
				//Measure not part of the result.
				continue;
			}
			RTUpdateWriteCallback callback = handler.createIntermediateResult(valueIndex);
			result.copy(from, to, measure, callback);
			if(newBranch){
				result.copy(fromBranch, toBranch, measure, callback);
			}
			main = handler.mergeMain(main, handler.mergeIntermediateToMain(null, callback));
		}
		// init's copies are reported like a task's: the combined state goes to the global event
		// and the written scope to tracking.
		if(null != main){
			MdxEvent event = new MdxEvent();
			event.setState(main.getState());
			contribute(event);
			trackContribute(main.getScope());
		}
	}

	/**
	 * Main result of an update computation: the RTScope of written cells plus the highest-priority
	 * UpdateState among what was merged into it.
	 */
	protected static class RTUpdateScope extends RTScope{

		protected UpdateState state = UpdateState.NO_UPDATE;

		public RTUpdateScope() {
		}

		public RTUpdateScope(RTUpdateWriteCallback interm) {
			super(interm);
			this.state = interm.getState();
		}

		public RTUpdateScope(RTUpdateScope main, RTUpdateWriteCallback interm) {
			super(main, interm);
			// On equal priority the callback's state wins.
			this.state = main.getState().getPriority() > interm.getState().getPriority() ? main.getState() : interm.getState();
		}

		public RTUpdateScope(RTUpdateScope main1, RTUpdateScope main2) {
			super(main1, main2);
			this.state = main1.getState().getPriority() > main2.getState().getPriority() ? main1.getState() : main2.getState();
		}

		public UpdateState getState() {
			return state;
		}
	}

	/**
	 * Per-value-index write callback that, besides collecting written positions, classifies the
	 * strongest kind of change seen.
	 */
	protected static class RTUpdateWriteCallback extends RTWriteCallback{

		protected UpdateState state = UpdateState.NO_UPDATE;

		public RTUpdateWriteCallback(int valueIndex) {
			super(valueIndex);
		}

		public UpdateState getState() {
			return state;
		}

		public RTUpdateWriteCallback(RTUpdateWriteCallback cb1, RTUpdateWriteCallback cb2) {
			super(cb1, cb2);
			this.state = cb1.getState().getPriority() > cb2.getState().getPriority() ? cb1.getState() : cb2.getState();
		}

		@Override
		public void onWrite(int pos, Object from, Object to) {
			// Every write enters the scope, even when the value is unchanged.
			scope.add(pos);
			//Record the kind of change, moving only towards the states checked first.
			switch(state){
			// Example: starting from NO_UPDATE, a write of 5 to 7 gives VALUE_CHANGE; a later
			// write of null to 3 gives NULL_TO_VALUE, and after that no write changes the state.
			case NULL_TO_VALUE:
				return;
			case VALUE_TO_NULL:
				if(from == null && to != null){
					state = UpdateState.NULL_TO_VALUE;
				}
				return;
			case VALUE_CHANGE:
				// A reference comparison suffices here, since equal non-null values would keep
				// VALUE_CHANGE anyway.
				if(from != to){
					if(from == null){
						state = UpdateState.NULL_TO_VALUE;
					}else if(to == null){
						state = UpdateState.VALUE_TO_NULL;
					}
				}
				return;
			// Any other state, including the initial NO_UPDATE, takes the first kind of change
			// seen; values equal by equals count as no change.
			default:
				if(from != to){
					if(from == null){
						state = UpdateState.NULL_TO_VALUE;
					}else if(to == null){
						state = UpdateState.VALUE_TO_NULL;
					}else if(!from.equals(to)){
						state = UpdateState.VALUE_CHANGE;
					}
				}
				return;
			}
		}
	}
}
