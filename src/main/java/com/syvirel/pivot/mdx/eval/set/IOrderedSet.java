package com.syvirel.pivot.mdx.eval.set;

import com.syvirel.pivot.mdx.eval.IOrder;

/**
 * A set whose tuples are those of an underlying set, sorted along an order.
 */
public interface IOrderedSet extends ISet {

	/**
	 * @return the order of the set
	 */
	IOrder getOrder();

	/**
	 * @return the set holding the same tuples, without this order
	 */
	ISet getUnderlyingSet();

}
