package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.context.impl.ContextualCancellableRecursiveTask;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ForkJoinTask;

/**
 *
 * Memoizes the expand of member locations
 *
 */
public class StaticExpandMemoizer {

	/** Cache of the expand tasks, per member */
	protected final ConcurrentMap<IMdxMember, ExpandMemberTask> cache = new ConcurrentHashMap<>();
	/** Cube */
	protected final IMdxCube cube;
	
	/**
	 * Default constructor.
	 *
	 * @param cube Cube
	 */
	public StaticExpandMemoizer(final IMdxCube cube){
		this.cube = cube;
	}
	
	/**
	 * Forces expansion of specified locations.
	 *
	 * @param locs Tuple locations
	 * @return Expansions
	 */
	public IMdxFixedMember[][] expandAll(IMdxMember[] locs) {
		// Created only if this call registers at least one new task.
		List<ExpandMemberTask> toExec = null; // lazy init
		for (int i=0;i<locs.length;i++) 
			if (null == cache.get(locs[i])) {
				ExpandMemberTask task = new ExpandMemberTask(locs[i], cube);
                // Only the thread whose putIfAbsent succeeds runs the task; other threads wait on
                // that same task in expand().
                if (null == cache.putIfAbsent(locs[i], task)) {
                	if (null == toExec) toExec = new ArrayList<>();
                    toExec.add(task);
                }
			}
		
		// Runs the newly registered tasks in parallel and waits for them. The joins in expand()
		// then also wait for tasks started by other threads.
		if (toExec != null) ForkJoinTask.invokeAll(toExec);
		
		IMdxFixedMember[][] result = new IMdxFixedMember[locs.length][];
		// Duplicate locations share one cache entry and are computed once.
		for (int i=0;i<locs.length;i++) result[i] = expand(locs[i]);
		return result;
	}
	
	/**
	 * Expands the given member, reusing a cached expansion if any.
	 *
	 * @param member the location
	 * @return the expanded members
	 */
	public IMdxFixedMember[] expand(IMdxMember member) {
		// first try cache
        ExpandMemberTask task = cache.get(member);
        // found, wait for its result
        if (task != null) return task.join();
        // Now try to cache again the task atomically
        task = new ExpandMemberTask(member,cube);
        // When another thread registered the member first, its task is joined instead of computing
        // the expansion twice.
        ExpandMemberTask conc = cache.putIfAbsent(member, task);
        // if we found no conflict, then execute
        return (conc != null) ? conc.join() : task.invoke();
	}


	/**
	 * Implementation of {@link ContextualCancellableRecursiveTask}.
	 * Evaluates the value expand.
	 *
	 * @see ContextualCancellableRecursiveTask
	 */
	protected static class ExpandMemberTask extends ContextualCancellableRecursiveTask<IMdxFixedMember[]> {
		private static final long serialVersionUID = -5073064248039467698L;
		private static final IMdxFixedMember[] EMPTY_ARRAY = new IMdxFixedMember[0];
		protected final IMdxMember member;
		protected final IMdxCube cube;

		/**
		 * Default constructor.
		 *
		 * @param member The member to expand
		 * @param cube The cube
		 */
		public ExpandMemberTask(final IMdxMember member, final IMdxCube cube){
			// Each task captures the context of the cube version it was created against.
			super(cube.getVersion().getContext());
			this.member = member;
			this.cube = cube;
		}

		/** {@inheritDoc} */
		@Override
		protected IMdxFixedMember[] compute() {
			List<IMdxFixedMember> expanded = cube.expandPivot(member);
			// An empty expansion returns the shared empty array.
			return expanded.isEmpty() ? EMPTY_ARRAY : expanded.toArray(EMPTY_ARRAY);
		}
	}
}
