package com.syvirel.biz.tree.impl;

import com.syvirel.biz.tree.ITreeProcedure;

/**
 * Abstract base class for {@link ITreeProcedure} objects. The base class stores a reference to a
 * wrapped procedure, which is usually the target of the execute() call.
 * 
 * @param <E> Node element type.
 * @param <R> Return type for execute().
 * 
 */
public abstract class ATreeProcedure<E, R> implements ITreeProcedure<E, R> {
	/**
	 * The wrapped procedure.
	 */
	protected final ITreeProcedure<? super E, ? extends R> proc;

	/**
	 * Constructs a procedure that stores a handle on wrapped procedure.
	 * 
	 * @param proc The wrapped tree procedure. Never <em>null</em>.
	 */
	public ATreeProcedure(ITreeProcedure<? super E, ? extends R> proc) {
		// proc is not checked here. A null proc fails only on the first delegated call.
		this.proc = proc;
	}

	/**
	 * Returns the value returned by the wrapped procedure.
	 * 
	 * @return the value returned by the wrapped procedure.
	 * 
	 * @see ITreeProcedure#getResult()
	 */
	@Override
	public R getResult() {
		// Results accumulate in the wrapped procedure, so every wrapper layer forwards the same
		// value.
		return proc.getResult();
	}

	/**
	 * Returns the result of the wrapped procedure empty value.
	 * 
	 * @return the result of the wrapped procedure empty value.
	 * 
	 * @see ITreeProcedure#getEmptyResult()
	 */
	@Override
	public R getEmptyResult() {
		return proc.getEmptyResult();
	}
}
