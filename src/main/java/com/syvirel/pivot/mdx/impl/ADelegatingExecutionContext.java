/*
 * Extends the base decorator to the execution calls: cell properties, current members and tuples,
 * sliced and default contexts, named-set iteration, pass ordinal, call-stack depth and addons.
 * Each method passes its arguments to the delegate and returns its result without change, and the
 * class keeps no fields of its own. The constructor hands the same object to the base class, so
 * the inherited context calls and these calls act on one delegate.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IMdxAddon;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;

import java.util.List;

/**
 * {@link IExecutionContext} decorator where each call delegates its action, with the same parameters, to the
 * delegatee.
 */
public abstract class ADelegatingExecutionContext<C extends IExecutionContext> extends ADelegatingContextBase<C>
		implements IExecutionContext {

	/**
	 * Builds a decorator around the specified execution context.
	 * 
	 * @param execDelegate the decoratee
	 */
	public ADelegatingExecutionContext(C execDelegate) {
		// The delegate is typed C, an IExecutionContext, so the methods below can call it without
		// a cast.
		super(execDelegate);
	}

	@Override
	public IMdxCellProperty[] getCellProperties() {
		return delegate.getCellProperties();
	}

	@Override
	public IMdxMember setMember(IMdxMember member) {
		return delegate.setMember(member);
	}

	@Override
	public IMdxMember[] setMembers(ITuple tuple) {
		return delegate.setMembers(tuple);
	}

	@Override
	public IMdxMember[] setMembers(IMdxMember[] members) {
		return delegate.setMembers(members);
	}

	/**
	 * The quick setter is forwarded separately from setMembers, so overriding setMembers alone
	 * does not intercept calls that use this path.
	 */
	@Override
	public void setMembersQuick(IMdxMember[] members) {
		delegate.setMembersQuick(members);
	}

	/**
	 * The tuple push goes to the same delegate as the inherited push and pop, so their pairing is
	 * kept on one stack.
	 */
	@Override
	public void push(ITuple tuple) {
		delegate.push(tuple);
	}

	@Override
	public void setMembersQuick(ITuple tuple) {
		delegate.setMembersQuick(tuple);
	}

	@Override
	public ITuple getTuple() {
		return delegate.getTuple();
	}

	@Override
	public void markSlicedContext() {
		delegate.markSlicedContext();
	}

	@Override
	public ITuple getSlicedContext() {
		return delegate.getSlicedContext();
	}

	@Override
	public ITuple getDefaultContext() {
		return delegate.getDefaultContext();
	}

	@Override
	public ITuple getInitialDefaultContext() {
		return delegate.getInitialDefaultContext();
	}

	@Override
	public void recomputeDefaultTuple(ISubCubeProperties sc) {
		delegate.recomputeDefaultTuple(sc);
	}

	@Override
	public void clearOptimizationExecutionFlags() {
		delegate.clearOptimizationExecutionFlags();
	}

	@Override
	public Integer getCurrentOrdinalIteration(String namedSet) {
		return delegate.getCurrentOrdinalIteration(namedSet);
	}

	@Override
	public ITuple getCurrentTupleIteration(String namedSet) {
		return delegate.getCurrentTupleIteration(namedSet);
	}

	/**
	 * Ordinal and tuple are forwarded together for the named set, matching the two separate
	 * getters above.
	 */
	@Override
	public void setCurrentIteration(String namedSet, int ordinal, ITuple tuple) {
		delegate.setCurrentIteration(namedSet, ordinal, tuple);
	}

	@Override
	public int getCurrentPassOrdinal() {
		return delegate.getCurrentPassOrdinal();
	}

	@Override
	public void setCurrentPassOrdinal(int passOrdinal) {
		delegate.setCurrentPassOrdinal(passOrdinal);
	}

	/**
	 * Increment and decrement are forwarded independently; overriding only one of them would leave
	 * the delegate's depth count unbalanced.
	 */
	@Override
	public void incrementCallStackDepth() {
		delegate.incrementCallStackDepth();
	}

	@Override
	public void decrementCallStackDepth() {
		delegate.decrementCallStackDepth();
	}

	/**
	 * T is inferred at the call site from clazz; lookup by key and class happens entirely in the
	 * delegate.
	 */
	@Override
	public <T extends IMdxAddon> T getAddon(String key, Class<T> clazz) {
		return delegate.getAddon(key, clazz);
	}

	@Override
	public List<? extends IMdxAddon> getAddons() {
		return delegate.getAddons();
	}

}
