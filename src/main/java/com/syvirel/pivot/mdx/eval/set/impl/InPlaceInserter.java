package com.syvirel.pivot.mdx.eval.set.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.eval.set.ISet;

import java.util.ArrayList;
import java.util.List;

/**
 * Algorithm for in-place insertion in {@link ISet}s. In addition to actually producing the appropriate {@link ISet}s, 
 * this API implementation exposes further means to optimize the insertion process:
 * 
 * <ul>
 * <li>The type of sets returned can be tweaked in order to expose optimizations in the next steps of the query evaluation.
 * It is possible, e.g., to return an {@link IUnorderedSet}, indicating that the insertion does not need to be performed
 * independently for each tuple, and thus returning the original {@link ISet} would actually be sufficient.</li>
 * <li>The insertion might be either performed before or after each tuple. This flexibility is required, e.g., when
 * insertion points are tagged and intermediate results resetting is eventually performed for non-uniform intervals,
 * which might be the case for relative hierarchies.
 * </ul>
 */
public class InPlaceInserter {
	
	/** Default {@link InsertProcedure} instance that should be used to evaluate the insertion */
	protected final InsertProcedure<?> procedure;
	
	/**
	 * Constructor from an {@link ISet}, an {@link ITupleToSet} procedure, and a flag indicating
	 * potential unordering of the result. Inserts after each {@link ITuple}, and returns {@link ISet}s as
	 * allowed by the various parameters.
	 * 
	 * @param set original {@link ISet}
	 * @param builder procedure to build an {@link ISet} from a given {@link ITuple}
	 * @param unorder {@code true} iff insertions can be performed at once and the order might be lost
	 * 
	 * @see InPlaceInserter#InPlaceInserter(ISet, ITupleToSet, boolean, boolean)
	 */
	public InPlaceInserter(ISet set, ITupleToSet builder, boolean unorder) {
		this(set, builder, unorder, false);
	}
	
	/**
	 * Constructor from an {@link ISet}, an {@link ITupleToSet} procedure, an {@link InPlaceInserter} flag indicating
	 * potential unordering of the result, and a flag indicating whether the insertion is performed before or after each
	 * tuple. Returned {@link ISet}s are optimized based on whether the original {@link ISet} is an {@link IRandomAccessSet}
	 * or not.
	 * 
	 * @param set original {@link ISet}
	 * @param builder procedure to build an {@link ISet} from a given {@link ITuple}
	 * @param unorder {@code true} iff insertions can be performed at once and the order might be lost
	 * @param insertBefore {@code true} iff insertions should be performed before each tuple
	 */
	public InPlaceInserter(ISet set, ITupleToSet builder, boolean unorder, boolean insertBefore) {
		// The unordered variant wins over both the set type and insertBefore; insertBefore is
		// ignored in that case.
		if(unorder)
			procedure = new UnorderInsertProcedure(set, builder);
		else if(set instanceof IRandomAccessSet)
			procedure = new RandomAccessInsertProcedure((IRandomAccessSet) set, builder, insertBefore);
		else
			procedure = new DefaultInsertProcedure(set, builder, insertBefore);
	}
	
	/** Evaluates the insertion and returns the resulting {@link ISet} */
	public ISet run() throws MdxException {
		return procedure.produceResult();
	}
	
	/**
	 * Implements in-place insertions.
	 */
	protected static abstract class InsertProcedure<S extends ISet> implements IIterationProcedure<ITuple> {
		
		/** Build for the insert set passed on execution */
		protected final ITupleToSet tupleToSet;
		
		/** Set onto which insertion is performed */
		protected final S set;
		
		/** Subsets of {@link #set}, alternating with {@link #tupleToSet} insert sets */
		protected final List<ISet> toUnion = new ArrayList<ISet>();
		
		/** {@code true} iff insertions are performed before each tuple */
		protected final boolean insertBefore;
		
		/** {@code null} until actual evaluation of the insertion result */
		protected ISet result = null;
		
		/**
		 * Constructor from input {@link ISet}, tuple procedure, and {@link InPlaceInserter} flag.
		 * 
		 * @param set input {@link ISet}
		 * @param tupleToSet tuple procedure to generate insertion {@link ISet}
		 * @param insertBefore {@code true} iff insertions are performed before the corresponding tuple
		 */
		protected InsertProcedure(S set, ITupleToSet tupleToSet, boolean insertBefore) {
			this.tupleToSet = tupleToSet;
			this.set = set;
			this.insertBefore = insertBefore;
		}

		/** {@link IIterationProcedure#allowCursorRecycling()} */
		@Override
		public boolean allowCursorRecycling() {
			// The decision is left entirely to the builder.
			return tupleToSet.allowCursorRecycling();
		}
		
		@Override
		public boolean execute(ITuple element) {
			
			// if insertions are performed before each tuple
			if(insertBefore) {
				// builds an insert set and flushes it (if any)
				ISet toInsert = tupleToSet.build(element);
				// Pending tuples are flushed before the insert set, and the current tuple joins
				// the next flush. For tuples a, b, c with an insert X built from b, the union is
				// [a], X, [b, c].
				if(toInsert != null) {
					doFlush();
					toUnion.add(toInsert);
				}
				
				// update the state, i.e. add the tuple to the next flush
				next(element);
				
				// mandatory - reaching this point means that everything went well
				return true;
			} else {
				// update the state, i.e. add the tuple to the next flush
				next(element);
				
				// builds and flushes an insert set (if any)
				ISet toInsert = tupleToSet.build(element);
				// The tuple is recorded first, so the flush includes it. For tuples a, b, c with
				// an insert X built from b, the union is [a, b], X, [c].
				if(toInsert != null) {
					doFlush();
					toUnion.add(toInsert);
				}
				
				// mandatory - reaching this point means that everything went well
				return true;
			}
		}
		
		/** Updates the internal state, to be able to flush up to and including {@code element} */
		protected abstract void next(ITuple element);
		
		/** Produces a subset of {@link #set} based on the internal state */
		protected abstract ISet flush();
		
		/** Actual flush */
		protected void doFlush() {
			// gets the new set (if any)
			ISet flush = flush();
			
			// adds it to the union (if any)
			if(null != flush)
				toUnion.add(flush);
		}

		/** Evaluates the union of all flushed set and inserted sets, and returns it */
		public ISet produceResult() throws MdxException {
			// The result is cached, so the set is iterated at most once per procedure. Ordered
			// iteration keeps the positions counted by next() in line with tuple indices.
			if(null == result) {
				// evaluates the union
				set.forEachTuple(this, true);
				// Picks up the tuples after the last insertion.
				doFlush();
				
				// if no insertion found, the original set is the result
				if(toUnion.size() == 0)
					result = set;
				// otherwise the union is the result
				else
					result = Sets.union(toUnion, true, true, false);
			}
			return result;
		}
	}
	
	/** Optimized implementation for {@link IUnorderedSet}s, indeed the insertion order is lost */
	protected final class UnorderInsertProcedure extends InsertProcedure<ISet> {

		/** To optimize the output, {@link #flush()} returns the given {@link #set} and thus flushes it at most once */
		protected boolean inserted = false;
		
		/** @see InsertProcedure#InsertProcedure(ISet, ITupleToSet, boolean) */
		protected UnorderInsertProcedure(ISet set, ITupleToSet tupleToSet) {
			// insertBefore is fixed to false; next() does nothing, so flushing before or after
			// makes no difference here.
			super(set, tupleToSet, false);
		}

		/** @see InsertProcedure#next(ITuple) */
		@Override
		protected void next(ITuple element) { }

		/** @see InsertProcedure#flush() */
		@Override
		protected ISet flush() {
			// The whole set is added at the first flush, which is either the first insertion or
			// the final flush in produceResult. The result is then the set followed by all insert
			// sets.
			if(!inserted) {
				inserted = true;
				return set;
			} else
				return null;
		}
	}

	/** Optimized implementation for {@link IRandomAccessSet}s */
	protected final class RandomAccessInsertProcedure extends InsertProcedure<IRandomAccessSet> {

		/** Starting position of the next {@link #set} subset to flush */
		protected int from = 0;
		
		/** Ending position of the next {@link #set} subset to flush */
		protected int to = 0;
		
		/** @see InsertProcedure#InsertProcedure(ISet, ITupleToSet, boolean) */
		protected RandomAccessInsertProcedure(IRandomAccessSet set, ITupleToSet tupleToSet, boolean insertBefore) {
			super(set, tupleToSet, insertBefore);
		}

		/** @see InsertProcedure#next(ITuple) */
		@Override
		protected void next(ITuple element) {
			// Counts iterated tuples, which equals the position of the next tuple only because
			// produceResult iterates in order.
			to++;
		}

		/** @see InsertProcedure#flush() */
		@Override
		protected ISet flush() {
			// if there is at least one tuple to flush
			if(from < to) {
				// returns the underlying sub set [from, to)
				ISet subSet = new SubSet(set, from, to);
				// Ranges are half-open and chained, so they never overlap. With 5 tuples and one
				// insertion after position 1, the subsets are [0, 2) and [2, 5).
				from = to;
				return subSet;
			} else
				return null;
		}
	}
	
	/** Naive implementation to be used on all other undetermined {@link ISet} */
	protected final class DefaultInsertProcedure extends InsertProcedure<ISet> {

		/** Buffer of non flushed tuples */
		protected ArrayList<ITuple> buffer = null;
		
		/** @see InsertProcedure#InsertProcedure(ISet, ITupleToSet, boolean) */
		protected DefaultInsertProcedure(ISet set, ITupleToSet tupleToSet, boolean insertBefore) {
			super(set, tupleToSet, insertBefore);
		}

		/** @see InsertProcedure#flush() */
		@Override
		protected ISet flush() {
			if(buffer != null) {
				// RandomAccessListSet reads the first element, so the buffer must not be empty.
				// next() creates it and adds to it in the same call, so a non-null buffer always
				// holds a tuple.
				ISet bSet = new RandomAccessListSet(buffer);
				// The list now belongs to the new set, so a new buffer is started instead of
				// clearing this one.
				buffer = null;
				return bSet;
			} else
				return null;
		}

		/** @see InsertProcedure#next(ITuple) */
		@Override
		protected void next(ITuple element) {
			if(buffer == null)
				buffer = new ArrayList<ITuple>();
			// The buffer outlives the call: a recycled cursor must be copied
			buffer.add(allowCursorRecycling() ? element.clone() : element);
		}
	}
	
	/**
	 * Build function from an insert {@link ITuple} to an {@link ISet}
	 */
	public static interface ITupleToSet {
		
		/** @see IIterationProcedure#allowCursorRecycling() */
		public boolean allowCursorRecycling();
		
		/** @return an insert {@link ISet} from a given insert {@link ITuple} */
		public ISet build(ITuple tuple);
	}
}
