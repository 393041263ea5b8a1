/*
 * Chains orders lexicographically: compare returns the first nonzero result, and beginSort/endSort
 * are forwarded to each order in sequence.
 */
package com.syvirel.pivot.mdx.eval.impl;

import com.syvirel.pivot.mdx.eval.IOrder;
import com.syvirel.pivot.mdx.eval.ITuple;

public class MultiOrder implements IOrder {

	protected final IOrder[] orders;
	
	
	public MultiOrder(IOrder... orders) {
		this.orders = orders;
	}
	@Override
	public void beginSort() {
		for (int i=0;i<orders.length;i++) {
			orders[i].beginSort();
		}
	}

	@Override
	public void endSort() {
		for (int i=0;i<orders.length;i++) {
			orders[i].endSort();
		}
	}

	@Override
	public int compare(ITuple o1, ITuple o2) {
		for (int i=0;i<orders.length;i++) {
			int c = orders[i].compare(o1, o2);
			if (c!=0) {
				return c;
			}
		}

		// Zero only when every order ties, or when no orders were given.
		return 0;
	}

}
