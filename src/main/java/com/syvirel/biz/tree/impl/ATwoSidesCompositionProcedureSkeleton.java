package com.syvirel.biz.tree.impl;

import com.syvirel.biz.tree.ITreeIteratorFactory;
import com.syvirel.biz.tree.ITreeProcedure;

import java.util.function.UnaryOperator;

/**
 * Composes a tree procedure on the left side with an element procedure on the right side. The
 * resulting action is an iteration over the outer sequence of elements resulting from the
 * successive application of an inner transform on the input element. The middle sequence of
 * elements for each outer element is returned by iterator factory.
 * <p>
 * For example, the inner transform can be the parent operation on a hierarchy (a navigation up),
 * the middle iterator factory can return the neighbors of the iterated item and the outer
 * iterator can be the identity (stay on the same level). It is then possible to do a
 * depth-ancestors iteration, i.e. an iteration on each ancestor with another iteration on the
 * children of this ancestor.
 * </p>
 * 
 * Implementation note: Since the implementation is generic, the tails composition is
 * {@link MapTreeProcedure}. This implementation is intended to be parameterized for efficiency
 * by subclassing.
 * 
 * 
 * @see MapTreeProcedure
 * 
 * @see UnaryOperator
 * 
 * @param <E> Tree structure node type.
 * @param <R> Return type of execute().
 * 
 */
public class ATwoSidesCompositionProcedureSkeleton<E, R> extends ATreeProcedure<E, R> {

	/**
	 * The inner action that performs the upper level operation (i.e. a tree traversal).
	 */
	protected final UnaryOperator<E> inner;

	/**
	 * The factory that iterates on the current inner tree's level.
	 */
	protected final ITreeIteratorFactory<E> middle;

	/**
	 * The factory that iterates on the traversal of an inner tree node.
	 */
	protected final ITreeIteratorFactory<E> outer;

	/**
	 * Composes a tree procedure on the left side and iterators on the right side.
	 * 
	 * @param proc The tree procedure. Never null.
	 * @param outer The outer (left side) tree iterator factory. Never null.
	 * @param middle The middle (right side) tree iterator factory. Never null.
	 * @param inner The inner (left side) transform that produces the elements of the outer
	 *        sequence. Never null.
	 */
	public ATwoSidesCompositionProcedureSkeleton(ITreeProcedure<? super E, ? extends R> proc,
			ITreeIteratorFactory<E> outer, ITreeIteratorFactory<E> middle,
			UnaryOperator<E> inner) {
		super(proc);
		this.inner = inner;
		this.middle = middle;
		this.outer = outer;
	}

	/**
	 * Applies the current element procedure on the left and feeds with elements of the outer
	 * sequence of the current inner transform traversal for each element of middle sequence.
	 * 
	 * @param elt Current element to procedure.
	 * 
	 * @see ITreeProcedure#execute(Object)
	 */
	@Override
	public boolean execute(E elt) {
		// Walks elt, inner(elt), inner(inner(elt)), and so on, running the middle iterator at each
		// step until inner yields null.
		E from = elt;
		ITreeProcedure<? super E, ? extends R> p = proc;
		while (null != from) {
			// At step k, p carries k layers of outer. For example, at the third element each
			// middle item goes through outer twice before reaching proc.
			ITreeProcedure<E, R> m = new MapTreeProcedure<>(p, middle);
			// A false from any stage stops the whole walk at once.
			if (!m.execute(from)) {
				return false;
			}
			// The loop ends only when inner returns null. An inner that never yields null never
			// terminates.
			from = inner.apply(from);
			// Wrapping accumulates, so each further level adds one outer expansion.
			p = new MapTreeProcedure<>(p, outer);
		}
		return true;
	}
}
