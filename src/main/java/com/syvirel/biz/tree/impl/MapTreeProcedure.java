package com.syvirel.biz.tree.impl;

import com.syvirel.biz.tree.ITreeIteratorFactory;
import com.syvirel.biz.tree.ITreeProcedure;

import java.util.Iterator;

/**
 * Maps a tree procedure on each item of an iterated tree. For each element in each generated
 * iterator. This kind of procedures can performs complex transform that may produce a sequence of
 * elements (unfolding), like in SQL joins. This procedure delegates the iterated items to a wrapped
 * element procedure given at construction.
 * <p>
 * For example, an iterator factory can allow to iterate on the parent branch of any node of a
 * hierarchy. For every parent, we could iterate on their own parents using the same factory, each
 * of them being recursively procedured.
 * </p>
 * 
 * @param <E> Tree structure node type.
 * @param <R> Return type of execute().
 * 
 */
public class MapTreeProcedure<E, R> extends ATreeProcedure<E, R> {

	/**
	 * The iterator factory that generates a sequence of elements for each element to procedure.
	 * 
	 * @see ITreeIteratorFactory#create(Object)
	 */
	protected final ITreeIteratorFactory<E> factory;

	/**
	 * Constructor that stores a reference to a given wrapped element procedure.
	 * 
	 * @param proc Inner element to process.
	 * @param itFactory Iterator factory that provides a sequence of elements in order to feed the
	 *        inner element.
	 */
	public MapTreeProcedure(ITreeProcedure<? super E, ? extends R> proc,
			ITreeIteratorFactory<E> itFactory) {
		super(proc);
		this.factory = itFactory;
	}

	/**
	 * Feeds current element to process into an iterator of elements that are further
	 * procedured with the inner element procedure.
	 * 
	 * @param element The element to procedure.
	 */
	@Override
	public boolean execute(E element) {
		// The factory is called once per element. An empty iterator makes execute return true
		// without touching proc.
		Iterator<? extends E> it = factory.create(element);
		while (it.hasNext()) {
			E n = it.next();
			// The first false stops iteration and propagates. The remaining elements are never
			// visited.
			if (!this.proc.execute(n)) {
				return false;
			}
		}
		return true;
	}
}
