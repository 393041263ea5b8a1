package com.syvirel.pivot.mdx.eval.set.impl;

import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.IOrder;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.NoRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.set.IOrderedSet;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;

/**
 * Set sorted along an {@link IOrder}, the sort being performed on demand.
 */
public class OrderedSet extends ASet implements IOrderedSet, IRandomAccessSet {
	
	/** {@link InterruptionUtil} check context name */
	public static final String INTERRUPTION_CHECK_ARRAYS_SORT_NAME = "ordered-set-arrays-sort";
	
	/** Set to sort, {@code null} once sorted */
	protected volatile ISet underlying;
	
	/** Order of the set, decorated with interruption checks */
	protected final IOrder order;
	
	/** Sorted set, built on demand */
	protected volatile IRandomAccessSet ordered;
	
	/** Constructor from the set to sort and the order to sort it along */
	OrderedSet(ISet underlying, IOrder order) {
		// The order is wrapped so that a long sort checks for interruption.
		super(underlying.isRange());
		this.underlying = underlying;
		this.order = new InterruptCheckOrder(order);
	}
	
	/** Internal use to build on demand */
	protected IRandomAccessSet getOrdered() {
		// Double-checked locking: both fields are volatile, and the lock is the per-instance
		// wrapped order.
		if(ordered == null) {
			// protection against race condition
			synchronized(order) {
				if(ordered == null) {
					// Local copy, because the finally block clears the field.
					ISet underlying = this.underlying;
					
					try {
						// starts the order sort
						order.beginSort();
						
						final ITuple tuples[];
						
						if(underlying instanceof IRandomAccessSet) {
							int size = ((IRandomAccessSet)underlying).size();
							if(size == 0) {
								// Returning inside try still runs finally, so underlying is
								// cleared and endSort is called.
								ordered = Sets.emptySet(underlying);
								return ordered;
							}
							tuples = new ITuple[size];
							// The index starts at -1 so the first pre-increment writes slot 0.
							// This assumes the iteration yields exactly size tuples. No recycling,
							// because the tuples are kept in the array.
							underlying.forEachTuple(new NoRecyclingProcedure<ITuple>() {
												  int index = -1;
												  @Override
												  public boolean execute(ITuple t) {
													  tuples[++index] = t;
													  return true;
												  }
												}, false);
						} else { 
							// track tuples
							final List<ITuple> tupleList = new ArrayList<ITuple>();
							// execute forEachTuple and track all tuples in the list
							underlying.forEachTuple(new NoRecyclingProcedure<ITuple>() {
								  @Override
								  public boolean execute(ITuple t) {
									  tupleList.add(t);
									  return true;
								  }
								}, false);
							
							// Extract the array from list
							tuples = tupleList.toArray(new ITuple[tupleList.size()]);
						}

						// sort it according to the order
						Arrays.sort(tuples, order);
						// maker a random access set without reusing ITuples
						ordered = Sets.safeFromRandomAccessList(castToRandomAccess(Arrays.asList(tuples)), false, underlying);
					} finally {
						// once sorted, we no longer need the underlying set
						if(ordered != null)
							this.underlying = null;

						// end the order sort.
						order.endSort();
					}
				}
			}
		}
		
		return ordered;
	}
	
	/** Static cast helper */
	private static <T extends List<ITuple> & RandomAccess> T castToRandomAccess(List<ITuple> l) {
		// Unchecked cast, valid here because Arrays.asList returns a list that implements
		// RandomAccess.
		return (T) l;
	}
	
	// ISet#iterate

	public void forEachTuple(IIterationProcedure<ITuple> procedure, boolean ordered) {
		// Unordered iteration reads the unsorted set, so it never triggers a sort.
		if(!ordered)
			getUnderlyingSet().forEachTuple(procedure, false);
		else
			getOrdered().forEachTuple(procedure, true);
	}

	public void forEachMember(int hierarchyIdx, IIterationProcedure<IMdxMember> procedure, boolean ordered) {
		if(ordered)
			getOrdered().forEachMember(hierarchyIdx, procedure, true);
		else
			getUnderlyingSet().forEachMember(hierarchyIdx, procedure, ordered);
	}
	
	// ISet#IHasDimensionality

	/** @see ISet.IHasDimensionality#getHierarchyCount() */
	@Override
	public int getHierarchyCount() {
		return getUnderlyingSet().getHierarchyCount();
	}
	
	/** @see ISet.IHasDimensionality#getHierarchy(int) */
	@Override
	public IMdxHierarchy getHierarchy(int hierarchyIdx) {
		return getUnderlyingSet().getHierarchy(hierarchyIdx);
	}

	// IOrderedSet
	
	/** @see IOrderedSet#getOrder() */
	@Override
	public IOrder getOrder() {
		return order;
	}

	/** @see IOrderedSet#getUnderlyingSet() */
	@Override
	public ISet getUnderlyingSet() {
		// the underlying is not null until it is sorted
		ISet u = underlying;
		if(u == null)
			// once sorted, the ordered set holds the same tuples
			u = ordered;
		return u;
	}
	
	// ISizeable

	/** @see ISizeable#size() */
	@Override
	public int size() {
		ISet u = getUnderlyingSet();
		// Avoids sorting when the unsorted set already knows its size; otherwise forces the sort.
		return u instanceof IRandomAccessSet ? ((IRandomAccessSet)u).size() : getOrdered().size();
	}
	
	// ISet#IRandomAccess

	/** @see IRandomAccess#getTuple(int) */
	@Override
	public ITuple getTuple(int index) {
		return getOrdered().getTuple(index);
	}

	/** @see IRandomAccess#getMember(int, int) */
	@Override
	public IMdxMember getMember(int index, int hierarchyIdx) {
		return getOrdered().getMember(index, hierarchyIdx);
	}

	public void forEachTuple(IIterationProcedure<ITuple> procedure, boolean ordered, int from, int to) {
		getOrdered().forEachTuple(procedure, ordered, from, to);
	}

	public void forEachMember(int hierarchyIdx, IIterationProcedure<IMdxMember> procedure, boolean ordered, int from,
			int to) {
		getOrdered().forEachMember(hierarchyIdx, procedure, ordered, from, to);
	}
	
	// IRandomAccessSet

	/** @see IRandomAccessSet#subSet(int, int) */
	@Override
	public IRandomAccessSet subSet(int fromIndex, int toIndex) {
		return getOrdered().subSet(fromIndex, toIndex);
	}
	
	/**
	 * An {@link IOrder} decorator for interrupting the order-sort call when needed.
	 */
	public static class InterruptCheckOrder implements IOrder  {
		
		/** An integer mask for the check-interrupt call counter */
		protected static final int INTERRUPTION_MASK = 1024 - 1;
		
		/** An underlying {@link IOrder} implementation */
		protected final IOrder underlying;
		
		/** The comparison calls counter */
		protected int callCount;

		/**
		 * Initializes and returns a new InterruptCheckOrder instance.
		 * 
		 * @param underlying An underlying {@link IOrder} implementation
		 */
		public InterruptCheckOrder(IOrder underlying) {
			this.underlying = underlying;
			this.callCount = 0;
		}

		/**
		 * Check for interruption and delegate the call to 
		 * the {@link #underlying} {@link IOrder}.
		 * 
		 * {@link IOrder#compare(ITuple, ITuple)}
		 */
		@Override
		public int compare(ITuple o1, ITuple o2) {
			// Checks on calls 0, 1024, 2048, and so on. The mask keeps working after callCount
			// overflows. The counter is not synchronized, and sorts run under the lock in
			// getOrdered.
			if((callCount++ & INTERRUPTION_MASK) == 0) {
				// Here we check for interruption on the calling thread
				InterruptionUtil.checkInterruption(INTERRUPTION_CHECK_ARRAYS_SORT_NAME);
			}
			
			return underlying.compare(o1, o2);
		}

		/** {@link IOrder#beginSort()} */
		@Override
		public void beginSort() {
			underlying.beginSort();
		}

		/** {@link IOrder#endSort()} */
		@Override
		public void endSort() {
			underlying.endSort();
		}
	}
}
