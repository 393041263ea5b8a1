package com.syvirel.pivot.mdx;

import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.pivot.mdx.meta.IMdxCube;

import java.util.Set;

/**
 * Base of the contexts in which MDX expressions are resolved, planned and evaluated.
 * <p>
 * A context holds a stack of states: {@link #push()} saves the current state, {@link #pop()}
 * restores it. Each state carries the current {@link ExecutionFlag}s and {@link ResultFlag}s.
 */
public interface IContextBase {

	/**
	 * @return the cube the queries of this context are run on
	 */
	IMdxCube getCube();

	/**
	 * @return the context of the pivot version the cube reads
	 */
	IActivePivotContext getPivotContext();

	/**
	 * @return the MDX context of the cube
	 */
	IMdxContext getMdxContext();

	/**
	 * @return a copy of the current state, that later changes of the context do not reach
	 */
	IContextState snapshot();

	/**
	 * Saves the current state; the new current state starts as a copy of it.
	 */
	void push();

	/**
	 * Saves the current state, and makes a copy of the given one the new current state.
	 *
	 * @param state a state obtained from {@link #snapshot()}
	 */
	void push(IContextState state);

	/**
	 * Restores the state saved by the matching push.
	 */
	void pop();

	/**
	 * Overwrites the current state with the given one.
	 *
	 * @param state a state obtained from {@link #snapshot()}
	 */
	void set(IContextState state);

	/**
	 * @return the execution flags of the current state (the live set, not a copy)
	 */
	Set<ExecutionFlag> currentExecutionFlags();

	/**
	 * @return the result flags of the current state (the live set, not a copy)
	 */
	Set<ResultFlag> currentResultFlags();

	/**
	 * @param flag an execution or result flag
	 * @return whether the flag is set in the current state
	 */
	boolean has(IFlag flag);

	/**
	 * Sets or clears a flag in the current state.
	 *
	 * @param flag an execution or result flag
	 * @param state <code>true</code> to set it, <code>false</code> to clear it
	 */
	void set(IFlag flag, boolean state);

	/**
	 * Sets or clears a flag and returns its previous value.
	 *
	 * @param flag an execution or result flag
	 * @param state <code>true</code> to set it, <code>false</code> to clear it
	 * @return whether the flag was set before
	 */
	boolean hasAndSet(IFlag flag, boolean state);

	/**
	 * A saved state of a context.
	 */
	interface IContextState extends Cloneable {

	}

}
