package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.IContextExpressionDependency;

import gnu.trove.list.array.TIntArrayList;

import java.util.Arrays;

/**
 * Default hierarchy usage implementation
 * Contains the list of hierarchy usages
 * @see IContextExpressionDependency
 * See {@link AExpressionDependencyVisitor} for the description of some methods.
 */
public final class ContextExpressionDependency implements IContextExpressionDependency {

	/**
	 * All the hierarchies are unused
	 */
	public static ContextExpressionDependency EMPTY_DEPENDENCY = new ContextExpressionDependency();	
	
	/** empty array of ints */
	protected final static int[] EMPTY_INT_ARRAY		= new int[0];
	
	/**
	 * Creates a {@link ContextExpressionDependency}.
	 * @param producedHierarchies
	 * @param unusedHierarchies
	 */
	public static ContextExpressionDependency createDependency(
			int[] producedHierarchies,
			int[] unusedHierarchies
			) {
		
		// Both arrays must be ascending because the set operations below merge them in one pass. A
		// null array passes the check.
		checkSorted(producedHierarchies);
		checkSorted(unusedHierarchies);
				
		return new ContextExpressionDependency(
				producedHierarchies,
				unusedHierarchies
				);
	}
	
	/**
	 * Test if an array is sorted
	 * @param array to test
	 * @throws IllegalArgumentException if not sorted.
	 */
	protected static void checkSorted(int[] array) {
		// Null and empty arrays count as sorted. Equal neighbours are accepted; only a strictly
		// smaller value throws.
		if (array==null || array.length<=0) { return; }
		int curr = array[0];
		for (int i=1;i<array.length;i++) {
			int tmp = array[i];
			if(tmp < curr) {
				throw new IllegalArgumentException();
			}
			else {
				curr = tmp;
			}
		}
	}
	
	/**
	 * A null unused set stands for every hierarchy: intersection treats it as identity,
	 * safeUnionUnusedHierarchySets returns null for it, and its supplement is empty. Arrays are
	 * stored as given and returned by the getters without copying.
	 */
	protected final int[] unusedHierarchies;
	/**
	 * A null produced set means nothing is produced; asValue and removeProducedHierarchies test
	 * for it.
	 */
	protected final int[] producedHierarchies;
	
	private ContextExpressionDependency() {
		this(null, null);
	}
	
	private ContextExpressionDependency(
			int[] producedHierarchies,
			int[] unusedHierarchies) {
		this.unusedHierarchies = unusedHierarchies;
		this.producedHierarchies = producedHierarchies;
	}

	@Override
	public int[] getUnusedHierarchies() {
		return unusedHierarchies;
	}

	@Override
	public int[] getProducedHierarchies() {
		return producedHierarchies;
	}
	
	
	/** Returns the hierarchies that are not unused. */
	@Override
	public int[] getContextDependencies(final int hierarchyCount) {
		// Example: unused {1,3} with hierarchyCount 5 gives {0,2,4}.
		return supplementArray(unusedHierarchies, hierarchyCount);
	}

	/**
	 * Computes the supplement of a sorted array within [0, hierarchyCount)
	 * @param array array
	 * @param hierarchyCount array dimension
	 */
	public static int[] supplementArray(int[] array, int hierarchyCount) {
		// A null set covers every hierarchy, so nothing remains outside it.
		if (null == array) {
			return EMPTY_INT_ARRAY;
		}
		
		TIntArrayList result = new TIntArrayList();
		
		int u = 0;
		for(int i=0 ; i<hierarchyCount; i++) {
			// Single-pointer merge; the array must be ascending for each value to be matched in
			// turn.
			if (u<array.length && array[u]==i) { u++; }
			else { result.add(i); }
		}
		
		return result.toArray();
	}
	
	/*
	 * Dependence management
	 */
	
	public static IContextExpressionDependency contextLookup(IContextExpressionDependency from, int hierarchyCount) {
		
		// usage = ProducedH * Unused -> Unused
		final int[] unused = supplementArray(from.getProducedHierarchies(), hierarchyCount);
		// The unused set is the complement of the produced set, narrowed by the existing unused
		// set. Example: count 4, produced {1}, unused {0,1,3} gives {0,2,3} ∩ {0,1,3} = {0,3}. A
		// null produced set has an empty complement, so the result is then empty.
		final int[] unusedHierarchies = safeIntersectUnusedHierarchySets(
				unused,
				from.getUnusedHierarchies());
				
		return new ContextExpressionDependency(from.getProducedHierarchies(), unusedHierarchies);
	}

	/**
	 * Creator for a crossjoin dependency.
	 * Always return a dependency.
	 * @param left sub dependency
	 * @param right sub dependency
	 * @return a context dependency on the sum of hierarchies
	 */
	public static IContextExpressionDependency crossjoin(
			IContextExpressionDependency left, 
			IContextExpressionDependency right) {
		// UNUSED -> (unused(L) * unused(R)) 
		final int[] unusedHierarchies = safeIntersectUnusedHierarchySets(
				left.getUnusedHierarchies(),
				right.getUnusedHierarchies());
		
		// (produced(G)=produced(L) + produced(R))
		return new ContextExpressionDependency(
				unionHierarchiesSets(left.getProducedHierarchies(), right.getProducedHierarchies()),
				unusedHierarchies 
				);
	}
	
	/**
	 * Creator for union dependence.
	 * @param left
	 * @param right
	 * @return dependence to use when computing the union of two dependencies.
	 */
	public static IContextExpressionDependency union(
			IContextExpressionDependency left,
			IContextExpressionDependency right
			){
		/* unused = unused(L) * unused(R) */
		final int[] unusedHierarchies = safeIntersectUnusedHierarchySets(
				left.getUnusedHierarchies(), 
				right.getUnusedHierarchies());
		/* produced = produced(L) */
		return new ContextExpressionDependency(left.getProducedHierarchies(), unusedHierarchies);
	}

	/**
	 * Creator for the union of two dependencies evaluated as values.
	 * @param left 
	 * @param right
	 * @return union of asValue(left) and asValue(right)
	 */
	public static IContextExpressionDependency unionAsValue(
			IContextExpressionDependency left,
			IContextExpressionDependency right
			) {
		return union(asValue(left), asValue(right));
	}

	/** 
	 * union of left and asValue(right) 
	 */
	public static IContextExpressionDependency sideEval(
			IContextExpressionDependency left,
			IContextExpressionDependency right) {
		return union(left, asValue(right));
	}
	


	public static IContextExpressionDependency generateSet(
			IContextExpressionDependency set1,
			IContextExpressionDependency set2
			) {
		//dep1 * (Produced(Dep1) + unused(Dep2))
		final int[] unusedHierarchies = safeIntersectUnusedHierarchySets(
				set1.getUnusedHierarchies(),
				safeUnionUnusedHierarchySets(set1.getProducedHierarchies(), set2.getUnusedHierarchies())
				);
		//produced(Dep2)
		return new ContextExpressionDependency(set2.getProducedHierarchies(), unusedHierarchies);
	}
	
	/** 
	 * Evaluation of right as a value in the context of left; produced hierarchies are those of left.
	 */
	public static IContextExpressionDependency joinedEval(
			IContextExpressionDependency left,
			IContextExpressionDependency right) {
		final IContextExpressionDependency rightAsValue = asValue(right);
				
		// left * (Produced(left) + unused(rightAsValue)) -> unused
		final int[] unusedHierarchies = safeIntersectUnusedHierarchySets(
				left.getUnusedHierarchies(),
				safeUnionUnusedHierarchySets(left.getProducedHierarchies(), rightAsValue.getUnusedHierarchies()));		
		return new ContextExpressionDependency(left.getProducedHierarchies(), unusedHierarchies);		
	}

	public static IContextExpressionDependency asValue(IContextExpressionDependency dep) {
		// A dependency that produces nothing is already a value and is returned as the same
		// instance.
		if (dep.getProducedHierarchies()==null) {
			return dep;
		}
		else {
			// Produced hierarchies become unused once evaluated, so only those produced
			// hierarchies stay that were also unused. Example: produced {2,5}, unused {1,2,5,7}
			// gives {2,5}. A null unused set gives the produced set itself.
			final int[] unusedHierarchies = safeIntersectUnusedHierarchySets(
					dep.getProducedHierarchies(), // eval -> all unused
					dep.getUnusedHierarchies()); // unused is kept
			return new ContextExpressionDependency(null, unusedHierarchies);
		}
	}

	public static IContextExpressionDependency removeProducedHierarchies(IContextExpressionDependency dep) {
		if (dep.getProducedHierarchies() == null) {
			return dep;
		}
		else {
			// Unlike asValue, the unused set is kept unchanged rather than intersected with the
			// produced set.
			return new ContextExpressionDependency(null, dep.getUnusedHierarchies());
		}
	}
	
	/**
	 * Returns the intersection of two sorted unused hierarchies sets
	 */
	public static int[] safeIntersectUnusedHierarchySets(int[] set1, int[] set2) {
		// Null is the identity, and the other argument is returned as the same array.
		if (null == set1) {
			return set2;
		}
		if (null == set2) {
			return set1;
		}
		
		// Fast path: an empty side makes the intersection empty.
		if(set1.length==0 || set2.length==0) {
			return EMPTY_INT_ARRAY;
		}
		
		final TIntArrayList result = new TIntArrayList(Math.min(set1.length, set2.length));
		
		int i=0, j=0;
		// Both sets must be ascending. Example: {1,3,5} ∩ {3,4,5} gives {3,5}.
		while(i<set1.length && j<set2.length) {
			final int s1 = set1[i];
			final int s2 = set2[j];
			if(s1<s2) {
				i++; //increase set1 only if it is lesser
			}
			else if(s1==s2) {
				// same value, one step further for both of them
				result.add(s1);
				i++;
				j++;
			}
			else {
				j++; //increase set2 only if it is lesser
			}
		}

		return result.toArray();
	}
	
	/**
	 * Returns the union of two sorted unused hierarchies sets 
     * O(n) algo
	 */
	public static int[] safeUnionUnusedHierarchySets(int[] set1, int[] set2) {
		// Null covers every hierarchy, so the union with it is null as well.
		if (set1 == null || set2 == null) {
			return null;
		}
		// Example: {1,4} ∪ {2,4,6} gives {1,2,4,6}.
		final TIntArrayList result = new TIntArrayList(set1.length+set2.length);

		int i=0, j=0;
		while(i<set1.length && j<set2.length) {
			final int s1 = set1[i];
			final int s2 = set2[j];
			if(s1<s2) {
				result.add(s1);
				i++; //increase set1 only if it is lesser
			}
			else if(s1==s2) {
				// same value, one step further for both of them
				result.add(s1);
				i++;
				j++;
			} else {
				result.add(s2);
				j++; //increase set2 only if it is lesser
			}
		}

		// After the loop at most one side has elements left, so one append is enough.
		if(i<set1.length) {
			result.add(set1, i, set1.length - i);
		}
		else if(j<set2.length) {
			result.add(set2, j, set2.length - j);
		}
		
		return result.toArray();
	}
	
	/** Union of two sorted hierarchy sets; a null set is ignored. */
	public static int[] unionHierarchiesSets(int[] set1, int[] set2) {
		// Here null means an empty set and is skipped, unlike safeUnionUnusedHierarchySets where
		// null absorbs the other set.
		if (set1 == null) {
			return set2;
		}
		if (set2 == null) {
			return set1;
		}
		
		return safeUnionUnusedHierarchySets(set1, set2);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		// Produced
		builder.append(Arrays.toString(producedHierarchies));
		
		// Output is "produced | unused"; Arrays.toString prints a null array as "null".
		builder.append(" | ").append(Arrays.toString(unusedHierarchies));
		
		return builder.toString();
	}

}
