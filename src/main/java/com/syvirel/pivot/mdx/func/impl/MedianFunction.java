package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IExpression;

import gnu.trove.list.array.TDoubleArrayList;

public class MedianFunction extends ABasicMathFunction {
	/** Serial version UID */
	private static final long serialVersionUID = 8939591916425467397L;

	/** Median */
	public MedianFunction() {
		super("Median");
	}

	@Override
	protected BasicMathProcedure createProcedure(IExpressionEvaluator evaluator, IExpression expression)
			throws MdxException {
		return new BasicMathProcedure(evaluator, expression) {
			final TDoubleArrayList values = new TDoubleArrayList();

			@Override
			public void contributeNonNullNumber(Number n) {
				values.add(n.doubleValue());
			}

			@Override
			public Double getValue() {
				if (0 == values.size())
					return null;
				return calculateMedian(values.toArray());
			}
		};
	}

	public static double calculateMedian(double[] a) {
		int n = a.length;
		// For even n, k is the upper middle index. The lower middle is the largest of a[0..k-1],
		// which selectKth leaves holding values not above a[k]. Example: {4,1,3,2} gives k = 2,
		// mid = 3, max = 2, median 2.5.
		int k = (int) (n / 2);
		double mid = selectKth(a, k);
		if (n % 2 == 1)
			return mid;
		else {
			double max = a[k - 1];
			for (int i = k - 2; i >= 0; i--)
				if (a[i] > max)
					max = a[i];
			return (mid + max) / 2;
		}
	}

	/**
	 * Reorders arr in place and returns its k-th smallest value, counting from 0. Throws for a
	 * null array or k >= length, which includes an empty array.
	 */
	public static double selectKth(final double[] arr, final int k) {

		if (arr == null || arr.length <= k)
			throw new IllegalArgumentException();

		int from = 0, to = arr.length - 1;

		// if from == to we reached the kth element
		while (from < to) {
			int r = from, w = to;
			double mid = arr[(r + w) / 2];

			// stop if the reader and writer meets
			while (r < w) {

				if (arr[r] >= mid) { // put the large values at the end
					double tmp = arr[w];
					arr[w] = arr[r];
					arr[r] = tmp;
					w--;
				} else { // the value is smaller than the pivot, skip
					r++;
				}
			}

			// if we stepped up (r++) we need to step one down
			if (arr[r] > mid)
				r--;

			// the r pointer is on the end of the first k elements
			if (k <= r) {
				to = r;
			} else {
				from = r + 1;
			}
		}

		return arr[k];
	}

}
