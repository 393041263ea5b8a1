package com.syvirel.pivot.mdx.utils.impl;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Set that compares its elements by reference (<code>==</code>) rather than with
 * <code>equals</code>.
 *
 * @param <T> type of the elements
 */
public class IdentityHashSet<T> extends AbstractSet<T> {

	/** The elements, as the keys of an identity map */
	protected final Map<T, Boolean> map = new IdentityHashMap<T, Boolean>();

	@Override
	public boolean add(T element) {
		// Every stored value is TRUE, so a null previous value means the element was absent. Two
		// equal but distinct objects are both kept.
		return map.put(element, Boolean.TRUE) == null;
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public boolean remove(Object o) {
		// A non-null removed value means the reference itself was present.
		return map.remove(o) != null;
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Iterator<T> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}

}
