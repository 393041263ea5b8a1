/*
 * Forwards every IContextBase call unchanged to one wrapped context, so a subclass overrides only
 * the calls it needs to alter and all others reach the delegate. The delegate is fixed at
 * construction and is the only holder of state: flags, flag sets and the push and pop stack are
 * all read and written on it.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IContextBase;
import com.syvirel.pivot.mdx.IFlag;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.meta.IMdxCube;

import java.util.Set;

/**
 * {@link IContextBase} decorator
 */
public abstract class ADelegatingContextBase<C extends IContextBase> implements IContextBase {
	/**
	 * Decorated context
	 */
	protected final C delegate;

	/**
	 * Builds a decorator around the specified context.
	 * 
	 * @param delegate the decoratee
	 */
	public ADelegatingContextBase(C delegate) {
		super();
		// The delegate is stored without a null check, so a null one fails only at the first
		// forwarded call.
		this.delegate = delegate;
	}

	@Override
	public IMdxCube getCube() {
		return delegate.getCube();
	}

	@Override
	public IActivePivotContext getPivotContext() {
		return delegate.getPivotContext();
	}

	@Override
	public IMdxContext getMdxContext() {
		return delegate.getMdxContext();
	}

	@Override
	public boolean has(IFlag flag) {
		return delegate.has(flag);
	}

	@Override
	public void set(IFlag flag, boolean state) {
		delegate.set(flag, state);
	}

	@Override
	public boolean hasAndSet(IFlag flag, boolean state) {
		return delegate.hasAndSet(flag, state);
	}

	@Override
	public Set<ExecutionFlag> currentExecutionFlags() {
		// Whatever set the delegate returns is handed back as is, so clearing or refilling it
		// changes the delegate's own flags.
		return delegate.currentExecutionFlags();
	}

	@Override
	public Set<ResultFlag> currentResultFlags() {
		return delegate.currentResultFlags();
	}

	@Override
	public IContextState snapshot() {
		return delegate.snapshot();
	}

	/**
	 * The push variants and pop all go to the same delegate, so a subclass that overrides one of
	 * them must keep the pairing with the others.
	 */
	@Override
	public void push() {
		delegate.push();
	}

	@Override
	public void push(IContextState state) {
		delegate.push(state);
	}

	@Override
	public void pop() {
		delegate.pop();
	}

	@Override
	public void set(IContextState state) {
		delegate.set(state);
	}
}
