package com.syvirel.pivot.mdx.plan.impl;

import com.selsaren.column.IColumn;
import com.selsaren.column.impl.ChunkedColumn;
import com.selsaren.column.impl.ColumnInteger;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.graph.IDirectedGraph;
import com.selsaren.graph.impl.DirectedGraph;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableForkJoinTask;
import com.syvirel.pivot.mdx.utils.impl.BaseUtils;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;

/**
 * Directed graph used to compute tasks in parallel 
 * <p>Graph hierarchy: node are task and their value is computed by aggregating their children values
 * <p> When a task is executed, all its children have been executed.
 * <p> after being executed {@link Execution#contribute(int, Object)} is called with its result for each of its parents
 *
 * @param <T> type of the task
 */
public class PassDirectedExecutionGraph<T extends PassDirectedExecutionGraph.ITask> {

	/** Logger */
	protected static final Logger logger = Logger.getLogger("syvirel.activepivot.mdx", "activepivot-mdx");

	/**
	 * Chunk size of the nodeParents and nodeChildrenCount columns.
	 */
	public static final int CHUNK_SIZE = 32;
	/** All the tasks */
	protected final IWritableDictionary<T> tasks = new Dictionary<>();
	/**map<{@link #map(ITask)}, set<{@link #map(ITask)}>>  used for connection check, and correctly check a node has been executed */
	protected final IColumn<TIntSet> nodeParents = new ChunkedColumn<>(CHUNK_SIZE, true, null);
	/** 
	 * map{@link #map(ITask)} -> children count <br>
	 * used for node result propagation
	 * @see Execution#contribute(int, Object)*/
	protected final ColumnInteger nodeChildrenCount = new ColumnInteger(CHUNK_SIZE, true);
	
	
	/** all nodes in the graph which have no child */
	protected final TIntSet leaves = new TIntHashSet();
	/**
	 * Set by the first execute. From then on, add, link and safeLink throw, but execute may still
	 * run again.
	 */
	protected boolean frozen = false;

	/**
	 * Task with linked with the graph
	 */
	public static interface ITask{
		
	}

	/**
	 * Generic type of task to be executed by {@link PassDirectedExecutionGraph#execute(ITaskExecutor, Object, IContext)}
	 * @template <R> type of task result
	 */
	public interface ITaskExecutor<T, R>{
		/**
		 * Called before all calculation
		 */
		void init();
		/**
		 * @return  whether the result of the task should be aggregated (for its parent) or not)
		 */
		boolean isVoid();
		/**
		 * Execute task and return its value to contribute to its parent if needed
		 * @param task the task to execute
		 * @param childrenResults result of {@link #merge(Object, Object)} for the node children
		 * @return the task result
		 */
		R execute(T task, R childrenResults);
		
		/**
		 * Aggregate result from child into its parent 
		 * @param parentResult the current parent result
		 * @param childResult the child result
		 * @return the merged result
		 */
		R merge(R parentResult, R childResult);
	}

	/**
	 * Create a link between two task.<br>
	 * No check is done against loops, see {@link #safeLink(ITask, ITask)}
	 * @param parent the parent task
	 * @param child the child task
	 */
	public synchronized void link(T parent, T child) {
		// A node runs only when all of its children have run, so a cycle built through this method
		// leaves its nodes unscheduled.
		ensureNotFrozen();
		link(map(parent), map(child));
	}

	/**
	 * Add a task to the graph
	 * @param task 
	 * @return the task associated with the graph (the already registered one if an equal task exists)
	 */
	public synchronized T add(T task) {
		ensureNotFrozen();
		// map registers the task or finds an equal one, and read returns the registered instance.
		return tasks.read(map(task));
	}

	/**
	 * Launch the execution of all the tasks. After the first call, the graph can no longer be modified.
	 * <p>A task is executed once it has no child or all its children have already been executed.
	 * @param executor the executor of the tasks
	 * @return result of the root node
	 */
	@SuppressWarnings("unchecked")
	public synchronized <R> R execute(final ITaskExecutor<T, R> executor, R initialValue, IContext contextToSet) {
		if(!frozen){
			frozen = true;
		}
		executor.init();
		// The execution arrays are sized from the task count at this point, which cannot change
		// after freezing.
		final Execution<R> execution = new Execution(executor, contextToSet);
		// Only leaves are started here. Each parent is scheduled by the child that completes its
		// children count.
		execution.executeAll(leaves, initialValue);
		
		return execution.getGlobalResult();
	}

	/** @return whether the link is created or not, it is not when it would create a cycle */
	public synchronized boolean safeLink(T parent, T child) {
		ensureNotFrozen();
		final int parentId = map(parent);
		final int childId = map(child);
		// The link is refused when parent and child are the same task or when the parent descends
		// from the child, since either would close a cycle.
		if(!isOrDescendsFrom(parentId, childId)){
			link(parentId, childId);
			return true;
		} else{
			return false;
		}
	}
	
	/** @return whether child is or descends from parent */
	protected boolean isOrDescendsFrom(int childCandidate, int parentCandidate) {
		// This walks up through the parents recursively, without a visited set, so an ancestor
		// reached by several paths is visited once per path.
		if(childCandidate == parentCandidate){
			return true;
		}
		TIntSet childParents = nodeParents.read(childCandidate);
		if(null != childParents){
			for (TIntIterator childParentsIt = childParents.iterator(); childParentsIt.hasNext();) {
				if(isOrDescendsFrom(childParentsIt.next(), parentCandidate)){
					return true;
				}
			}
		}
		return false;
	}

	protected void ensureNotFrozen() {
		if(frozen){
			throw new IllegalStateException("Contribution to the graph after first execution is forbidden.");
		}
	}

	/** create a link between two {@link #map(ITask)} (registered tasks)*/
	protected void link(int parent, int child){
		// A node stops being a leaf once it has a child.
		leaves.remove(parent);
		// This set holds the parents of child.
		TIntSet parentParents = nodeParents.read(child);
		if(null == parentParents){
			nodeParents.write(child, parentParents=new TIntHashSet());
		}
		// A repeated link is ignored, so the children count equals the number of distinct children
		// that execution waits for.
		if(parentParents.add(parent)){
			nodeChildrenCount.ensureCapacity(parent + 1);
			nodeChildrenCount.addInt(parent, +1);
		}
	}
	
	/** @return the {@link #map(ITask)} value of the given task*/
	protected int map(T task){
		// Positions are assigned consecutively, so a position at or beyond the previous size means
		// a new task. For example, with 3 tasks a new task gets position 3.
		final int size = tasks.size();
		final int pos = tasks.map(task);
		if(pos >= size){
			//not previously mapped
			nodeParents.ensureCapacity(pos + 1);  // Allocate the node parent (ensureCapacity does immediate allocation)
			// A new task is a leaf until it is linked as a parent.
			leaves.add(pos);
		}
		return pos;
	}


	/**
	 * Construct an equivalent graph structure w/r node/node leaf type only.
	 * @param graph the graph to convert
	 * @return the equivalent directed graph
	 */
	public static IDirectedGraph<Integer, ITask, String> convert(final PassDirectedExecutionGraph<? extends ITask> graph){
		final DirectedGraph<Integer, ITask, String> directedGraph = new DirectedGraph<>();
		final IDictionary<? extends ITask> dic = graph.tasks;
		final int size = dic.size();
		// Node ids are dictionary positions, and each edge runs from parent to child with an empty
		// label.
		for(int i = 0; i < size; ++i){
			directedGraph.addNode(i, dic.read(i));
		}

		final IColumn<TIntSet> allParents = graph.nodeParents;
		for(int i = 0; i < size; ++i){
			final int childId = i;
			final TIntSet parents = allParents.read(childId);
			if(null != parents){
				parents.forEach(new TIntProcedure() {
					@Override public boolean execute(int parentId) {
						directedGraph.setEdge(parentId, childId, "");
						return true;
					}
				});
			} 
		}

		return directedGraph;
	} 

	/** 
	 * data used during the execution of the tasks
	 */ 
	protected class Execution<R> {
		protected final ITaskExecutor<T, R> taskExecutor;
		protected final AtomicIntegerArray executedChildren;
		protected final AtomicReferenceArray<R> results;
		protected final IContext contextToSet;
		protected final IContextSnapshot contextSnapshotToSet;

		public Execution(ITaskExecutor<T, R> taskExecutor) {
			this(taskExecutor, null);
		}
		
		public Execution(ITaskExecutor<T, R> taskExecutor, IContext contextToSet) {
			super();
			this.taskExecutor = taskExecutor;
			this.executedChildren = new AtomicIntegerArray(tasks.size());
			// One extra slot at index tasks.size() holds the global result. With 4 tasks, slots 0
			// to 3 belong to nodes and slot 4 to the global result.
			this.results = taskExecutor.isVoid() ? null : new AtomicReferenceArray<R>(tasks.size() + 1);
			this.contextToSet = contextToSet;
			// The user context is captured once, on the calling thread, and every forked task
			// reuses that capture.
			this.contextSnapshotToSet = contextToSet != null ? contextToSet.getAllUser() : null;
		}

		/** @return the result of the root node or null (if not set or {@link ITaskExecutor#isVoid()}) */
		public R getGlobalResult(){
			return results != null ? results.get(tasks.size()) : null;
		}

		/** 
		 * Executes the given tasks, each starting with the given initial value
		 */
		public void executeAll(TIntCollection taskIds, R initialValue) {
			TIntIterator it = taskIds.iterator();
			@SuppressWarnings("unchecked")
			final ForkJoinTask<?>[] etasks = new ForkJoinTask[taskIds.size()];
			int i = 0;
			while(it.hasNext()){
				int taskId = it.next();
				// Only leaves are seeded with the initial value, and a null initial value seeds
				// nothing.
				if(null != initialValue && null != results){
					results.set(taskId, initialValue);
				}
				etasks[i++] = createTask(taskId);
			}
			BaseUtils.safeInvokeAll(etasks);
		}

		
		/** execute the given task (and then try to tasks parents) */
		public void execute(int taskId){
			// All children have contributed to this slot before the node runs, because it is
			// scheduled only after its last child.
			R taskChildrenResult = results != null ? results.get(taskId) : null;
			T task = tasks.read(taskId);
			R taskResult = taskExecutor.execute(task, taskChildrenResult);
			TIntSet taskParents = nodeParents.read(taskId);
			if(null != taskParents){
				List<ForkJoinTask<Void>> followUp = null;
				TIntIterator taskParentsIt = taskParents.iterator();
				while(taskParentsIt.hasNext()){
					final int parentId = taskParentsIt.next();
					// The contribution happens before the count is incremented, so the parent's
					// slot is complete when the parent gets scheduled.
					contribute(parentId, taskResult);
					final int count = executedChildren.incrementAndGet(parentId);
					final int parentChildCount = nodeChildrenCount.readInt(parentId);
					// The atomic increment lets exactly one child see the full count, so each
					// parent is scheduled once.
					if(count == parentChildCount){
						if(followUp == null){
							followUp = new ArrayList<ForkJoinTask<Void>>();
						}
						followUp.add(createTask(parentId));
					}
				}
				// Parents whose children have all been executed are ready to be executed
				BaseUtils.safeInvokeAll(followUp);
			} else{
				// Nodes without parents contribute to the global slot, and several roots are
				// merged there.
				contribute(tasks.size(), taskResult);
			}
		}

		/** accumulate the given result to its parent (if non null) */
		protected void contribute(int index, R result){
			// A null result is never merged. A non-null result from an executor whose isVoid is
			// true throws, because there is no results array.
			if(null != result){
				if(null == results){
					throw new IllegalStateException();
				}
				// When another thread updates the slot first, merge runs again on the new value.
				// Only the merge whose reference compareAndSet succeeds is kept.
				while(true){
					R parentResult = results.get(index);
					R merged = taskExecutor.merge(parentResult, result);
					if(results.compareAndSet(index, parentResult, merged)){
						break;
					}
				}
			}
		}
		
		/** @return a new task to execute the node of given index */
		protected ForkJoinTask<Void> createTask(final int taskId) {
			return new ContextualExecTask(taskId, this.contextToSet, this.contextSnapshotToSet);
		}
		
		protected class ContextualExecTask extends ContextualCancellableForkJoinTask<Void> {
			
			private static final long serialVersionUID = 3641507531864035611L;

			protected final int taskId;
			
			public ContextualExecTask(int taskId, IContext contextToSet) {
				super(contextToSet);
				this.taskId = taskId;
			}
			
			public ContextualExecTask(int taskId, IContext contextToSet, IContextSnapshot contextSnapshotToSet) {
				super(contextToSet, contextSnapshotToSet);
				this.taskId = taskId;
			}

			@Override
			public Void getRawResult() {
				return null;
			}

			@Override
			protected void setRawResult(Void value) {
				// No post treatment
			}

			protected boolean executeTask() {
				// Runs the node and then, inside this same task, invokes the parents that became
				// ready.
				Execution.this.execute(taskId);
				return true;
			}
		}
	}
}
