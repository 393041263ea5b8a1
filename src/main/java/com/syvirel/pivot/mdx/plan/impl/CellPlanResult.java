package com.syvirel.pivot.mdx.plan.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.bitmap.impl.QFSBitmap;
import com.selsaren.bitmap.impl.QFSBitmapIndex;
import com.selsaren.column.IColumn;
import com.selsaren.column.impl.SparseChunkedColumn;
import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveBoundedTask;
import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveTask;
import com.selsaren.concurrent.impl.BoundedTask;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.selsaren.dic.impl.PointReferenceDictionary;
import com.selsaren.trove.impl.QIntArrayList;
import com.selsaren.trove.impl.QObjectIntMap;
import com.selsaren.util.impl.InterruptionUtil;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.pivot.mdx.ICellCursor;
import com.syvirel.pivot.mdx.ISetExpander;
import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.IncompatibleSetsException;
import com.syvirel.pivot.mdx.eval.impl.HierarchizeOrder;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.NoRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.ASet;
import com.syvirel.pivot.mdx.eval.set.impl.AugmentedDimensionalitySet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.impl.MutableTuple;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.MdxActiveMeasureMember;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IPresentationExpression;
import com.syvirel.pivot.mdx.utils.impl.BaseUtils;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.procedure.TIntProcedure;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p>
 * Store the evaluated values for a set of tuples. Tuples are expressed as
 * 'Point' in a bitmap database, more precisely a Point per Hierarchy, and a
 * pair Measure, Expression - encoded as a single value -. Store, for each point
 * a different set of values associated to the pair measure/expression.
 * </p>
 */
public class CellPlanResult {

	// HASH-MAP for creating coordinate hash-points => ie assigning a code
	// to each coordinates
	// BITMAP-INDEX for associating a BitMap to each hash-point
	// Several COLUMN - one per measure/expression pair - for storing actual
	// values.

	protected final ReadWriteLock rwLock = new ReentrantReadWriteLock();

	/**
	 * Expander keeping the data members
	 */
	protected final Expander expander = new Expander(true);
	
	/**
	 * Expander skipping the data members
	 */
	protected final ISetExpander noDataMemberexpander = new Expander(false);

	/**
	 * Dictionary of the tuple points. The position of a tuple point is the
	 * row of its values in each column and of its bitmap point in the bitmap
	 * index.
	 */
	protected final IntegerArrayDictionary tuplePoints;

	/**
	 * Bitmap index of the bitmap points, one per tuple point.
	 */
	protected final IBitmapIndex bitmapIndex;

	/**
	 * The values. One column per measure/expression association to store a
	 * value.
	 * 
	 */
	protected final List<IColumn<Object>> expressionValues = new ArrayList<IColumn<Object>>();

	/**
	 * The position of a pair is the index of its column in expressionValues. A null expression
	 * stands for the plain measure value.
	 */
	protected final IWritableDictionary<IPair<IMdxMember, IExpression>> measureAndExpression = new Dictionary<IPair<IMdxMember, IExpression>>();

	/**
	 * Thread local lookup pair measure/expression
	 */
	protected final ThreadLocal<IPair<IMdxMember, IExpression>> measureAndExpressionLookup = new ThreadLocal<IPair<IMdxMember, IExpression>>();

	/**
	 * Thread local lookup tuple point
	 */
	protected final ThreadLocal<int[]> tuplePointLookup = new ThreadLocal<int[]>();

	/**
	 * Tells if this result uses eager evaluation
	 */
	protected boolean eager;

	/**
	 * The header of this result to get general information.
	 */
	protected final CellPlanResultHeader header;
	/**
	 * An helper to operate on Tuple and Bitmap coordinates
	 */
	protected final CellPlanResultHelper helper;

	/**
	 * Tracker to track who compute what
	 */
	protected final FormulaExecutionTracker tracker = new FormulaExecutionTracker();

	/**
	 * Build the PlanResult.
	 * 
	 * @param header
	 * @param defaultTuple
	 */
	public CellPlanResult(CellPlanResultHeader header, ITuple defaultTuple) {
		this(header, new CellPlanResultHelper(header.getCube(), defaultTuple));
	}

	/**
	 * Build the PlanResult.
	 * 
	 * @param header
	 * @param movingHierarchies the hierarchies given to the {@link CellPlanResultHelper}
	 * @param defaultTuple
	 */
	public CellPlanResult(CellPlanResultHeader header, int[] movingHierarchies, ITuple defaultTuple) {
		this(header, new CellPlanResultHelper(movingHierarchies, header.getCube(), defaultTuple));
	}

	/**
	 * The bitmap index width comes from the helper. tuplePoints and bitmapIndex must always grow
	 * together so that row n of each describes the same point.
	 */
	protected CellPlanResult(CellPlanResultHeader header, CellPlanResultHelper h) {
		this.header = header;
		this.helper = h;
		bitmapIndex = new QFSBitmapIndex(h.bitmapPointSize());
		tuplePoints = new IntegerArrayDictionary();
	}

	/**
	 * Set whether this result uses eager evaluation
	 */
	public void setEagerEvaluation(boolean eager) {
		// Eager mode lets tryGetValue return the in-computation marker for expression lookups too,
		// not only for plain values.
		this.eager = eager;
	}

	/**
	 * Tells if this result uses eager evaluation
	 */
	public boolean isEagerEvaluation() {
		return eager;
	}

	/**
	 * Get the dependency / subscription 
	 */
	public CellPlanPivotDependency getPivotDependency() {
		return header.getPivotDependency();
	}

	/**
	 * Declare a dependency on part of the cube.
	 * <p>
	 * This dependency is added to {@link #getPivotDependency()}.
	 * <p>
	 * 
	 * @param subCube
	 * @param query
	 * @param realtime
	 * @param branches
	 * @return
	 * @see CellPlanPivotDependency#addDependency(ISubCubeProperties, IGetAggregatesQuery, boolean, Set)
	 */
	public int addDependency(ISubCubeProperties subCube, IGetAggregatesQuery query, boolean realtime,
			Set<String> branches) {
		CellPlanPivotDependency dep = getPivotDependency();
		return dep.addDependency(subCube, query, realtime, branches);
	}

	/**
	 * Create a writer to dump data into this result
	 */
	public IResultWriter createWriter(IMdxMember measureMember) {
		return createWriter(measureMember, null);
	}

	/**
	 * Create a writer to dump data into this result
	 */
	public IResultWriter createWriter(IMdxMember measureMember, IExpression forExpression) {
		IPair<Integer, IColumn<Object>> col = getColumn(measureMember, forExpression, true);
		return new ResultWriter(col.getRight(), col.getLeft());
	}

	/**
	 * Create a position based cursor to iterate over the tuples of result
	 */
	public ICellPlanResultTupleCursor createCursor(ITuple defaultTuple, IHasDimensionality[] axesSpec) {
		return new CellPlanResultCursor(defaultTuple, axesSpec);
	}

	/**
	 * Create an iterator over the tuples of result
	 */
	public ICellPlanResultIterator createIterator(MultiScope scope) {
		return new CellPlanResultIterator(scope);
	}
	
	/**
	 * @param tuple the tuple point for the value of interest
	 * @param exp optional expression, if we want to associate a presentation expression
	 *            to store / find the value
	 * @return the value or null if not found
	 * 
	 * @see #tryGetValue(ITuple, IExpression, Object)
	 */
	public Object getValue(ITuple tuple, IExpression exp) {
		return tryGetValue(tuple, exp, null);
	}

	/**
	 * Analog to {@link #getValue(ITuple, IExpression)} several behavior can be
	 * used to find the values.
	 * 
	 * @param tuple the tuple point for the value of interest
	 * @param exp optional expression, if we want to associate a presentation expression
	 *            to store / find the value
	 * @param inComputationValue value to return if a value for the target point has been scheduled for computation and is not yet readable
	 * 
	 * @return the value or null if not found
	 * 
	 * @see #getValue(ITuple, IExpression)
	 */
	public Object tryGetValue(ITuple tuple, IExpression exp, Object inComputationValue) {
		// Ask for a literal scalar expression, just return its value
		if (exp != null) {
			Object literalScalar = FunctionUtil.asLiteralScalar(exp);
			if (null != literalScalar) {
				return literalScalar;
			} else {
				if (FunctionUtil.isPresentationExpression(exp)) {
					IPresentationExpression pexp = (IPresentationExpression) exp;
					// A presentation expression formats the plain value, so the raw value is
					// looked up with no expression.
					Object v = tryGetValue(tuple, null, inComputationValue);
					// Compared by identity, so the in-computation marker comes back unchanged and
					// is never passed to the presentation expression.
					if(inComputationValue == v) {
						return inComputationValue;
					} else {
						return pexp.forValue(v);
					}
				}
			}
		}
		// Find the position of the measure/expression pair
		IPair<IMdxMember, IExpression> localMeasureAndExpressionLookup = getLookupMeasureAndExpression();
		// The thread-local pair avoids allocating a key per lookup. It is cleared afterwards so
		// that it holds no members between calls.
		localMeasureAndExpressionLookup.setLeft(tuple.getMember(0));
		localMeasureAndExpressionLookup.setRight(exp);
		int expPos = measureAndExpression.getPosition(localMeasureAndExpressionLookup);
		localMeasureAndExpressionLookup.setLeft(null);
		localMeasureAndExpressionLookup.setRight(null);

		
		// Fail early, if no values are registered AND no in-computation value
		// has been provided => we have nothing to return
		// from exp != null to track an exp calling itself
		if (expPos >= 0 || inComputationValue != null && (exp == null || eager)) {
			boolean hasLocked = false;
			Object value = null;
			try {
				// Check if a value is stored
				if(expPos >= 0) {
					int[] point = getLookupTuplePoint();
					// This is false when the tuple has no tuple point, in which case nothing is
					// stored for it.
					if (helper.tupleToPoint(tuple, point)) {
						// position in the column
						if(!hasLocked) {
							// Interruption is checked before blocking on the lock.
							InterruptionUtil.checkInterruption();
							rwLock.readLock().lock();
							hasLocked = true;
						}

						// Get the column to read
						IColumn<Object> colToRead = expressionValues.get(expPos);
						// Get the position of the tuple
						int pos = tuplePoints.getPosition(point);

						// read the value
						if (pos >= 0 && pos < colToRead.getCapacity()) {
							value = colToRead.read(pos);
						}
					}
				}

				// Return the value if set
				if (value != null) {
					return value;
				}
				
				// If no value and no in-computation value is present => we have nothing to return
				// from exp != null to track an exp calling itself
				if (inComputationValue == null || exp != null && !eager) {
					return value;
				}
				
				if(!hasLocked) {
					InterruptionUtil.checkInterruption();
					rwLock.readLock().lock();
					hasLocked = true;
				}

				// Check if a value is scheduled for computation
				if (tracker.covers(tuple, exp)) {
					// Yes => Return the in-computation value
					return inComputationValue;
				} else {
					// no => return the null value
					return value;
				}
			} finally {
				if(hasLocked) {
					rwLock.readLock().unlock();
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * @return the current thread local lookup point
	 */
	protected IPair<IMdxMember, IExpression> getLookupMeasureAndExpression() {
		IPair<IMdxMember, IExpression> pair = measureAndExpressionLookup.get();
		if (null == pair) {
			pair = new Pair<IMdxMember, IExpression>(null, null);
			measureAndExpressionLookup.set(pair);
		}
		return pair;
	}

	/**
	 * @return the current thread local tuple point
	 */
	protected int[] getLookupTuplePoint() {
		int[] tuplePoint = tuplePointLookup.get();
		if (null == tuplePoint) {
			tuplePoint = helper.newTuplePoint();
			tuplePointLookup.set(tuplePoint);
		}
		assert tuplePoint.length == helper.tuplePointSize();
		return tuplePoint;
	}

	/**
	 * <p>
	 * Track a compute operation. Once calculation have been performed,
	 * tracking should be removed using {@link #untrack(FormulaExecutionTracker.ComputeTracker)}.
	 * </p>
	 * 
	 * @param tuple
	 * @param exp
	 * @return
	 */
	public FormulaExecutionTracker.ComputeTracker track(ITuple tuple, IExpression exp) {
		rwLock.writeLock().lock();
		try {
			return tracker.track(tuple, exp);
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * <p>
	 * Untrack compute operation. 
	 * </p>
	 * 
	 * @see #track(ITuple, IExpression)
	 * @param ctracker
	 */
	public void untrack(FormulaExecutionTracker.ComputeTracker ctracker) {
		rwLock.writeLock().lock();
		try {
			tracker.untrack(ctracker);
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Get the column for the pair
	 * 
	 * @param measureMember
	 * @param forExpression 
	 * @param allowAllocate If set to true: allows to 'allocate and reserve' a space in this plan for
	 *                      a combination of 'measureMember' and 'forExpression'
	 * @return the column and columns index
	 */
	protected IPair<Integer, IColumn<Object>> getColumn(IMdxMember measureMember, IExpression forExpression, boolean allowAllocate) {

		// Compute / check the measure tuple value
		IPair<IMdxMember, IExpression> localMeasureAndExpressionLookup = getLookupMeasureAndExpression();
		localMeasureAndExpressionLookup.setLeft(measureMember);
		localMeasureAndExpressionLookup.setRight(forExpression);

		// Get the column
		int pos = measureAndExpression.getPosition(localMeasureAndExpressionLookup);
		IPair<Integer, IColumn<Object>> result = null;

		// Found ?
		if (pos >= 0) {
			// The column list is read under the read lock because columns are added under the
			// write lock.
			rwLock.readLock().lock();
			try {
				result = new Pair<Integer, IColumn<Object>>(pos, expressionValues.get(pos));
			} finally {
				rwLock.readLock().unlock();
			}
		}

		// Not Found ?
		if (result == null && allowAllocate) {

			// Reset the thread local lookup as the one given to 'map' may be kept
			// by the dictionary.
			measureAndExpressionLookup.remove();

			// Get a more restrictive lock for the allocation of a new space
			rwLock.writeLock().lock();
			try {
				// Allocate a new space
				int npos = measureAndExpression.map(localMeasureAndExpressionLookup);
				// Add the column if not there
				while (expressionValues.size() <= npos) {
					expressionValues.add(new SparseChunkedColumn<Object>(256, true, null));
				}

				// return the new position and column
				result = new Pair<Integer, IColumn<Object>>(npos, expressionValues.get(npos));
			} finally {
				rwLock.writeLock().unlock();
			}
		} else {
			// The lookups will not be stored, reset their content.
			localMeasureAndExpressionLookup.setLeft(null);
			localMeasureAndExpressionLookup.setRight(null);
		}

		return result;
	}

	/**
	 * Get the index of the column where value is stored
	 * 
	 * @param measureMember Measure to use
	 * @param forExpression an optional expression when performing the search
	 * 
	 * @return the index of the column or -1 if nothing was found
	 */
	public int getValueIndex(IMdxMember measureMember, IExpression forExpression) {
		// This never allocates a column.
		IPair<Integer, ?> p = getColumn(measureMember, forExpression, false);
		if(null == p) {
			return -1;
		} else {
			return p.getLeft();
		}
	}

	/**
	 * This copies the values of measureMember from every point holding 'from' to the same point
	 * with 'to' in its place, creating missing points and overwriting values already there. Rows
	 * with a null value are skipped. It does nothing when the hierarchy is not in the point, the
	 * members are equal, the measure has no column, or 'from' yields an invalid pattern.
	 */
	public void copy(final IMdxFixedMember from, final IMdxFixedMember to, final IMdxFixedMember measureMember, final IWriteCallback writeCallback) {

		// Same hierarchy
		assert from.getHierarchy().getOrdinal() == to.getHierarchy().getOrdinal():from.toString()+" , "+to.toString();
		// Not a measure
		assert !Members.isMeasure(from):from.toString();

		// if the hierarchy is not in the point no data to copy
		final int index = helper.toTuplePointCoordIndex(from.getHierarchy().getOrdinal());
		if (index < 0) {
			return;
		}

		if (from.equals(to)) {
			return;
		}

		// Look for the column of value stores
		IPair<Integer, IColumn<Object>> p = getColumn(measureMember, null, false);
		if (p == null) {
			return;
		}

		Pattern fromP = new Pattern(helper.newAnyBitmapPoint());
		expander.contribute(fromP, from);
		// Valid pattern
		if (!fromP.isValid()) {
			return;
		}

		final int[] fromBitmapPattern = fromP.getPoint();
		final int[] toTuplePoint = getLookupTuplePoint();

		final int[] toBitmapPattern = helper.newAnyBitmapPoint();
		// The coordinates of 'to' land in toTuplePoint and toBitmapPattern, but only the tuple
		// coordinate at index is used.
		helper.mapMember(toTuplePoint, toBitmapPattern, to);
		final int toTupleCoordinateValue = toTuplePoint[index];

		// Retrieve the bitmap of interest
		rwLock.readLock().lock();
		final IBitmap fromBitmap;
		try {
			fromBitmap = bitmapIndex.matchBitmap(fromBitmapPattern);
		} finally {
			rwLock.readLock().unlock();
		}

		// Copy each value from the 'from' points to the 'to' points
		rwLock.writeLock().lock(); 
		try {
			final IColumn<Object> c = (IColumn<Object>) p.getRight();
			fromBitmap.forEachBit(new IMatchProcedure() {

				protected final int INTERRUPTION_CHECK_FACTOR = 127;
				protected int interruptChecker = -1;
				protected final int[] useless = helper.newTuplePoint();

				public boolean match(long row) {
					// The counter starts at -1 and the mask is 127, so interruption is checked on
					// the first row and then every 128 rows.
					if (0 == (++interruptChecker & INTERRUPTION_CHECK_FACTOR)) {
						InterruptionUtil.checkInterruption();
					}
					
					int fromRow = (int) row;

					Object value = c.read(fromRow);
					if (null == value) {
						return true;
					}

					{
						int[] fromTuplePoint = tuplePoints.readCoordinates(fromRow);				

						// The copy differs from the source only at index, so fromTuplePoint stays
						// intact for the loop below.
						int[] toTuplePoint = fromTuplePoint.clone();
						toTuplePoint[index] = toTupleCoordinateValue;

						int size = tuplePoints.size();

						int pos = tuplePoints.map(toTuplePoint);

						// pos equal to the size read before map means the point is new, so a
						// bitmap point must be appended at the same row. The dictionary and the
						// bitmap index grow together, and a mismatch is fatal.
						if (pos == size) {

							// The buffer already holds the 'to' coordinates for the copied
							// hierarchy; the loop maps only the other hierarchies.
							int[] bitmapPoint = toBitmapPattern;

							// fill the bitmap point with the other coordinates
							for (int i = 0; i < fromTuplePoint.length; ++i) {
								if (i != index) {
									
									IMdxMember m = helper.member(i, fromTuplePoint[i]);
									
									// Warning don't use toTuplePoint !!!!
									helper.mapMember(useless, bitmapPoint, m);
								}
							}
							int bpos = bitmapIndex.append(bitmapPoint);
							if (pos != bpos) {
								throw new IllegalStateException(to.toString() + " " + String.valueOf(pos));
							}
						}
						// Value found
						c.ensureCapacity(pos + 1);

						// Overwrite the value
						c.write(pos, value);
						
						// Check callback
						if(null != writeCallback) {
							writeCallback.onWrite(pos, null, value);
						}
					}

					return true;
				}
			});
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Clear, in the column of 'valueIndex', all cells matching one of the
	 * given non decodable members.
	 * <p>  No values are removed from the bitmapIndex
	 * 
	 * @param valueIndex
	 */
	public void hardClear(int valueIndex, Collection<IPair<Integer, Object[]>> nonDecodableMembers, final IWriteCallback callback) {

		IBitmap current = null;
		for (IPair<Integer, Object[]> nonDecodableMember : nonDecodableMembers) {

			int[] bpoint = helper.newAnyBitmapPoint();

			// The left of each pair is a hierarchy ordinal. The right is the member path from the
			// top level, whose element j sits at bitmap coordinate bstart + j.
			int hierarchyIndex = helper.toTuplePointCoordIndex(nonDecodableMember.getLeft());

			Object[] path = nonDecodableMember.getRight();

			int bstart = helper.tupleToBitmapStart(hierarchyIndex);

			boolean inexistant = false;

			for (int i = bstart, j = 0; j < path.length; ++i, ++j) {
				int bpos = helper.bitmapCoordinate(i, path[j]);
				// A path level with no code can match no point, so that member adds nothing.
				if (bpos < 0) {
					inexistant = true;
					break;
				} else {
					bpoint[i] = bpos;
				}
			}

			if (!inexistant) {

				// Retrieve the bitmap of interest
				rwLock.readLock().lock();
				IBitmap tmp;
				try {
					tmp = bitmapIndex.matchBitmap(bpoint);
				} finally {
					rwLock.readLock().unlock();
				}
				if (current == null) {
					current = tmp;
				} else {
					// The matches for several members are united.
					current = current.or(tmp);
				}
			}

		}

		if (current == null || current.cardinality() == 0) {
			return;
		}

		// Declare columns in advance
		final IColumn<Object> column;

		rwLock.readLock().lock();
		try {
			if (valueIndex >= expressionValues.size()) {
				return;
			}
			column = expressionValues.get(valueIndex);
		} finally {
			rwLock.readLock().unlock();
		}

		// Clear retrieved values
		final boolean[] toNull = new boolean[1];

		current.forEachBit(new IMatchProcedure() {

			public boolean match(long row) {
				int pos = (int) row;
				// Rows beyond the column capacity were never written, so there is nothing to
				// clear.
				if (row >= column.getCapacity()) {
					return true;
				}

				Object prev = column.read(pos);
				column.write(pos, null);
				// The callback runs for every matched row within the capacity, including rows that
				// were already null, so it must not be null here.
				callback.onWrite(pos, prev, null);
				toNull[0] = (null == prev);

				return true;
			}
		});
	}

	/**
	 * Clear all value toClear
	 * 
	 * @param toClear
	 * @return the merged result of the clear of each value index
	 */
	public boolean clear(MultiScope toClear) {

		// correspond to value index
		final int[] valueIndices = toClear.valueIndices();

		@SuppressWarnings("unchecked")
		final IColumn<Object>[] columns = new IColumn[valueIndices.length];

		rwLock.readLock().lock();
		try {
			for (int i = 0; i < columns.length; ++i) {
				int valueIndex = valueIndices[i];
				// Indices with no column yet stay null, and their task reports false.
				if (expressionValues.size() > valueIndex) {
					columns[i] = expressionValues.get(valueIndex);
				}
			}
		} finally {
			rwLock.readLock().unlock();
		}

		ClearTask clearTask = new ClearTask(toClear, valueIndices, columns);
		return CancellableRecursiveBoundedTask.execute(clearTask);
	}

	/**
	 * Task to perform the clear operation
	 * 
	 */
	protected static class ClearTask extends BoundedTask<Boolean> {

		protected final MultiScope scope;
		protected final int[] valueIndices;
		protected final IColumn<Object>[] columns;

		public ClearTask(MultiScope scope, int[] valueIndices, IColumn<Object>[] columns) {
			this.scope = scope;
			this.columns = columns;
			this.valueIndices = valueIndices;
			if (columns.length != valueIndices.length) {
				throw new IllegalArgumentException();
			}
		}

		@Override
		public Boolean execute(int from, int to) throws Exception {

			if (to == from) {
				return false;
			}

			ValueScope valueScope = scope.get(valueIndices[from]);
			final IColumn<Object> column = columns[from];
			if (column != null) {

				final boolean[] toNull = new boolean[1];
				valueScope.forEach(new TIntProcedure() {

					@Override
					public boolean execute(int value) {

						// Once a null previous value has been seen the result is settled, so the
						// remaining cells are nulled without reading them.
						if (toNull[0]) {
							column.write(value, null);
						} else {
							Object prev = column.read(value);
							column.write(value, null);
							toNull[0] = (null == prev);
						}
						return true;
					}

				});

				return toNull[0];

			} else {
				return false;
			}
		}

		public int getSize() {
			return valueIndices.length;
		}

		public int getThreshold() {
			return 1;
		}

		@Override
		public Boolean merge(Boolean left, Boolean right) {
			return left || right;
		}

	}

	/**
	 * <p>
	 * Writer of result tuples. Writer is based on a pattern of members
	 * mapped to a tuple point and a bitmap point.
	 * </p>
	 * 
	 */
	public static interface IResultWriter {

		public int getValueIndex();

		/**
		 * Set whether cached values are flushed automatically once enough
		 * of them are cached
		 * 
		 * @param autoFlush
		 */
		public void setAutoFlush(boolean autoFlush);

		public void setAllWritesAreNulls(boolean allWritesAreNulls);

		/**
		 * 
		 * @return the trim offset pattern generated from this
		 * @see #writeTrimmed(IMdxMember[], Object)
		 */
		public int[] getTrimOffsetPattern();

		/**
		 * Set the pattern to be used by this writer
		 * 
		 * @param writePattern
		 */
		public void setPattern(IMdxMember[] writePattern);

		/**
		 * Setup a call back notified when things are written 
		 * @param writeCallback
		 */
		public void setWriteCallback(IWriteCallback writeCallback);

		/**
		 * Push one element to flush (need a complete tuple if a special
		 * pattern has been applied)
		 * 
		 * @param tuple
		 * @param value
		 */
		public void write(ITuple tuple, Object value);

		/**
		 * Push comprising only of relevant members of tuples
		 * 
		 * @param trimmed
		 * @param value
		 * @see #getTrimOffsetPattern()
		 */
		public void writeTrimmed(IMdxMember[] trimmed, Object value);

		/**
		 * Force flush data
		 */
		public void flush();
	}
	
	/**
	 * Call back when value are written by this result
	 * 
	 */
	public static interface IWriteCallback {
		/**
		 * 
		 * @param position the column position of value to be written
		 * @param prev the previous value 
		 * @param value the new value <code>null</code> if reseted
		 * 
		 */
		public void onWrite(int position, Object prev, Object value);
	}


	/**
	 * Writer storing its values in a column of this result
	 */
	protected class ResultWriter implements IResultWriter {

		/**
		 * The number of tuples/values to hold before flushing
		 */
		public static final int FLUSH_LIMIT = 32;

		/**
		 * Temporary storage for non flush tuple values
		 */
		protected final ArrayList<IMdxMember[]> tupleCache = new ArrayList<IMdxMember[]>(FLUSH_LIMIT);

		/**
		 * Temporary storage for non flush values
		 */
		protected final ArrayList<Object> valueCache = new ArrayList<Object>(FLUSH_LIMIT);

		protected final IColumn<Object> destinationColumn;

		protected int[][] bitmapPointsArray;

		protected boolean autoFlush = true;

		protected final int[] tuplePointPattern = helper.newTuplePoint();
		protected final int[] bitmapPointPattern = helper.newBitmapPoint();
		
		protected int[] toRead = null;
		
		protected boolean allWritesAreNulls = false;

		protected IWriteCallback writeCallback;
		
		protected final int valueIndex;

		public ResultWriter(IColumn<Object> destinationColumn, int valueIndex) {
			super();
			this.destinationColumn = destinationColumn;
			this.valueIndex = valueIndex;
		}
		
		public int getValueIndex() {
			return valueIndex;
		}

		@Override
		public void setAutoFlush(boolean autoFlush) {
			this.autoFlush = autoFlush;
			// Turning auto flush back on flushes at once a cache that has already reached the
			// limit.
			if (autoFlush && tupleCache.size() >= FLUSH_LIMIT) {
				doFlush();
			}
		}

		public void setAllWritesAreNulls(boolean allWritesAreNulls) {
			this.allWritesAreNulls = allWritesAreNulls;
		}

		@Override
		public int[] getTrimOffsetPattern() {
			// Allow to setup for trimmed tuples
			int[] trimPattern = new int[toRead.length];
			for(int i = 0; i < trimPattern.length; ++i) {
				trimPattern[i] = helper.getHierarchy(toRead[i]);
			}
			return trimPattern;
		}

		@Override
		public void setPattern(IMdxMember[] writePattern) {

			if (writePattern != null) {

				// Generate the reading pattern
				TIntArrayList toReadTmp = new TIntArrayList();
				// The loop starts at 1 because index 0 holds the measure, which the destination
				// column already stands for.
				for (int i = 1; i < writePattern.length; ++i) {
					final IMdxMember writePatternMember = writePattern[i];
					// A null entry marks a hierarchy read from each written tuple. A member fixes
					// its coordinates once in both patterns.
					if (null == writePatternMember) {
						toReadTmp.add(helper.toTuplePointCoordIndex(i));
					} else {
						// Performs a mapping of coordinates
						helper.mapMember(tuplePointPattern, bitmapPointPattern, writePatternMember);
					}
				}
				toRead = toReadTmp.toArray();
			}
		}

		@Override
		public void setWriteCallback(IWriteCallback writeCallback) {
			this.writeCallback = writeCallback;
		}

		@Override
		public void write(ITuple fullTuple, Object value) {
			// Null values are dropped unless the writer is in null mode.
			if (value == null && !allWritesAreNulls) {
				return;
			}

			IMdxMember[] tmpCopy;
			if (toRead != null) {

				tmpCopy = new IMdxMember[toRead.length];
				for (int i = 0; i < toRead.length; ++i) {
					tmpCopy[i] = fullTuple.getMember(helper.getHierarchy(toRead[i]));
				}

			} else {
				// Without a pattern, every tuple point coordinate is read, in tuple point order.
				int pointSize = helper.tuplePointSize();

				tmpCopy = new IMdxMember[pointSize];
				for (int i = 0; i < pointSize; ++i) {
					tmpCopy[i] = fullTuple.getMember(helper.getHierarchy(i));
				}
			}

			writeTrimmed(tmpCopy, value);

		}

		@Override
		public void writeTrimmed(IMdxMember[] trimmed, Object value) {
			// In null mode values are not cached, so the tuple cache alone decides when to flush.
			if (!allWritesAreNulls) {
				if (value == null) {
					return;
				}
				this.valueCache.add(value);
			}
			this.tupleCache.add(trimmed);
			if (this.autoFlush && this.tupleCache.size() >= FLUSH_LIMIT) {
				doFlush();
			}
		}

		@Override
		public synchronized void flush() {
			doFlush(); // sync for call back
		}

		protected void doFlush() {

			// Outside null mode, an empty value cache means nothing was queued.
			if (!allWritesAreNulls && valueCache.size() == 0) {
				return; // nothing to write
			}

			// An empty read pattern means the write pattern fixes every hierarchy. Every write
			// then lands on one point, and at most one value is accepted.
			if (toRead != null && toRead.length == 0) {

				if (allWritesAreNulls || valueCache.size() == 1) {

					rwLock.writeLock().lock();
					try {

						int size = tuplePoints.size();

						int pos = tuplePoints.map(tuplePointPattern);

						if (pos == size) {
							int bpos = bitmapIndex.append(bitmapPointPattern);
							if (pos != bpos) {
								throw new IllegalStateException();
							}
							++size;
						}

						// ensure capacity
						destinationColumn.ensureCapacity(pos + 1);

						// write
						Object value = allWritesAreNulls ? null : valueCache.get(0);

						// This is called before the write so that the callback still sees the
						// previous value.
						if (writeCallback != null) {
							writeCallback.onWrite(pos, destinationColumn.read(pos), value);
						}
						destinationColumn.write(pos, value);

					} finally {
						rwLock.writeLock().unlock();
					}

				} else {
					throw new IllegalStateException("The location pattern of this writer denotes a point location "
							+ "but it has received multiple values to write for this pattern, valueCache=" + valueCache);
				}

			} else {

				int[][] tuplePointsArray = new int[tupleCache.size()][];
				boolean newBP = false;
				// The bitmap point buffers are kept between flushes and reallocated only when a
				// batch is larger than the arrays already held. newBP tells multiMap that the rows
				// are fresh.
				if (null == bitmapPointsArray || bitmapPointsArray.length < tupleCache.size()) {
					bitmapPointsArray = new int[tupleCache.size()][helper.bitmapPointSize()];
					newBP = true;
				}

				helper.multiMap(tuplePointPattern, bitmapPointPattern, toRead, tuplePointsArray, bitmapPointsArray,
						tupleCache, newBP);

				rwLock.writeLock().lock();
				try {

					int size = tuplePoints.size();

					for (int i = 0; i < tupleCache.size(); ++i) {

						int pos;
						Object value;

						// In null mode only existing points are cleared. getPosition never adds a
						// point, so this path never appends to the bitmap index.
						if (allWritesAreNulls) {
							pos = tuplePoints.getPosition(tuplePointsArray[i]);
							if (pos < 0) {
								continue;
							}
							value = null; // append "null" value
						} else {
							pos = tuplePoints.map(tuplePointsArray[i]);
							value = valueCache.get(i);
						}

						// A position equal to the size before map means map just added this tuple
						// point. Appending its bitmap point at the same row keeps both structures
						// aligned. size is advanced so that a second new point in the batch is
						// detected, while a tuple repeated in the batch resolves to the row
						// already added.
						if (pos == size) {
							int bpos = bitmapIndex.append(bitmapPointsArray[i]);
							if (pos != bpos) {
								throw new IllegalStateException();
							}

							++size;
						}

						// ensure capacity
						destinationColumn.ensureCapacity(pos + 1);

						// write
						if (writeCallback != null) {
							writeCallback.onWrite(pos, destinationColumn.read(pos), value);
						}
						destinationColumn.write(pos, value);
					}

				} finally {
					rwLock.writeLock().unlock();
				}
			}

			// The caches are cleared only after a complete write; an exception leaves them in
			// place.
			valueCache.clear();
			tupleCache.clear();
		}

	}

	// Need an expander to extract, data rather than the cube store for each hierarchy
	// Need an expander to deal with calculated elements
	// Need an expander to complete levels for a given tuple, a partial hierarchization
	public ISetExpander getExpander(boolean keepDataMembers) {
		return keepDataMembers?expander:noDataMemberexpander;
	}
	
	/**
	 * <p>
	 * Set expander to provide basic ways to extract data
	 * </p>
	 * 
	 * 
	 */
	protected class Expander implements ISetExpander {

		/**
		 * Pair < BitmapIndex Size, Per bitmap coordinate not undefined bitmap >.
		 * Cache of the bitmaps telling, for each bitmap coordinate, which
		 * points hold a defined coordinate.
		 */
		protected volatile IPair<Integer, IBitmap[]> cachedUndefBitmaps;

		/**
		 * Bitmap to set within the cache when no point holds a defined
		 * coordinate
		 */
		protected final IBitmap falseBitmap = new QFSBitmap();

		/**
		 * Bitmap to set within the cache when there is no restriction on a
		 * hierarchy.
		 */
		protected IBitmap trueBitmap;

		/**
		 * if true: the expander should keep the data members when doing the
		 * expansion (same semantic as DATA_MEMBERS in MDX)
		 */
		protected final boolean keepDataMembers;

		public Expander(boolean keepDataMembers) {
			this.keepDataMembers = keepDataMembers;
		}

		@Override
		public ISet expand(final ITuple tuple, boolean ordered) {
			// Quick way to handle tuple
			return expand(Sets.singletonSet(tuple), false, ordered);
		}

		@Override
		public ISet expand(final ISet set, final boolean keepDuplicates, final boolean ordered) {
			rwLock.readLock().lock();

			try {
				ensureTrueBitmap();
				return new ExpandSet(set, keepDuplicates, ordered);
			} finally {
				rwLock.readLock().unlock();
			}
		}

		protected void ensureTrueBitmap() {
			IBitmap tB = trueBitmap;
			// The index grows only through append, so a cardinality differing from its size means
			// points were added since the bitmap was built. not(size) on an empty bitmap sets rows
			// 0 to size - 1.
			if (null == tB || tB.cardinality() != bitmapIndex.size()) {
				synchronized (this) {
					tB = new QFSBitmap();
					tB.not(bitmapIndex.size());
					trueBitmap = tB;
				}
			}
		}
		
		/**
		 * Return the bitmap containing all the points that DO NOT hold an undefined coordinate for the given bitmap coordinate index.
		 */
		protected IBitmap getNotUndefined(int pointIndex) {
			IPair<Integer, IBitmap[]> cachedUndefBitmapsL = cachedUndefBitmaps;
			// The cache is keyed on the bitmap index size, so any appended point discards every
			// cached bitmap.
			if (null == cachedUndefBitmapsL || cachedUndefBitmapsL.getLeft() != bitmapIndex.size()) {
				// Clean and rebuild cache
				cachedUndefBitmapsL = new Pair<Integer, IBitmap[]>(bitmapIndex
						.size(), new IBitmap[helper.bitmapPointSize()]);
				cachedUndefBitmaps = cachedUndefBitmapsL;
			}

			IBitmap[] notUndefs = cachedUndefBitmapsL.getRight();

			// Get cached bitmap
			IBitmap notUndef = notUndefs[pointIndex];
			if (notUndef == null) {
				// Not in cache => Compute the bitmap
				
				if(keepDataMembers) {
					
					// Construct a pattern that match all (bitmap) rows that hold an undefined bitmap coordinate
					int[] notUndefPattern = helper.newAnyBitmapPoint();
					notUndefPattern[pointIndex] = helper.undefinedBitmapCoordinate(pointIndex);
					
					// This matches the rows to exclude; the result is negated below to keep the
					// others.
					notUndef = bitmapIndex.matchBitmap(notUndefPattern);
					
				} else {

					// Construct a pattern that match all (bitmap) rows that hold an undefined or data bitmap coordinate
					int[][] notUndefPattern = helper.newAnyBitmaMultipPoint();
					notUndefPattern[pointIndex] = new int[] { helper.undefinedBitmapCoordinate(pointIndex),
							helper.dataMemberBitmapCoordinate(pointIndex) };
					
					notUndef = bitmapIndex.matchBitmap(notUndefPattern);
				}

				// Negate only if not null
				if (notUndef != null) {
					// Every row holds the excluded coordinate. The shared falseBitmap is cached so
					// that callers can test for it by identity.
					if (notUndef.cardinality() == bitmapIndex.size()) {
						// All the points are undefined
						notUndef = falseBitmap;
					} else {
						notUndef.not(bitmapIndex.size());
					}
				} else {
					notUndef = trueBitmap;
				}
				notUndefs[pointIndex] = notUndef;
			}

			return notUndef;
		}

		protected Pattern buildPattern(ITuple tuple) {

			Pattern pattern = new Pattern(helper.newAnyBitmapPoint());

			int hierCount = tuple.getHierarchyCount();
			for (int i = 0; i < hierCount; ++i) {
				IMdxMember dl = tuple.getMember(i);

				// Dont apply filters on measure
				if (!Members.isMeasure(dl)) {
					// Built pattern for each fixed element
					contribute(pattern, dl);
				}

				// Well complex to match the current pattern
				if (!pattern.isValid()) {
					// A coordinate unknown to this result means no point can match, so null tells
					// the caller there is nothing to expand.
					return null;
				}

			}

			return pattern;
		}

		/**
		 * apply the filter on the correct hierarchy
		 */
		protected void contribute(Pattern pattern, IMdxMember member) {

			// if the hierarchy is not in the point nothing to contribute
			final int index = helper.toTuplePointCoordIndex(member.getHierarchy().getOrdinal());
			if (index < 0) {
				return;
			}

			// Coordinate allow to reach 'this' hierarchy for a bitmap point
			// start in array
			final int bstart = helper.tupleToBitmapStart(index);

			// Coordinate allow to know the number of coordinate related to
			// 'this' hierarchy for a bitmap point length
			final int blength = helper.tupleToBitmapLength(index);

			// When using range or function hierarchy, we can't know the exact
			// depth, combine the information with the difference.
			int depth = recursiveContribute(pattern, member, bstart, blength);

			if (!pattern.isValid()) {
				return;
			}

			// Coordinates below the member's depth are set to the undefined coordinate, so only
			// points stored at exactly that level match. Example: a member with one parent gives
			// depth 2; with blength 4, coordinates bstart+2 and bstart+3 become undefined.
			for (int i = depth, j = depth + bstart; i < blength; ++i, ++j) {
				pattern.setPointCoordinate(j, helper.undefinedBitmapCoordinate(j));
			}

			return;
		}

		/**
		 * Set on 'pattern' the coordinates of the member and of its ancestors
		 * 
		 * @return the depth reached or -1 if the pattern became invalid
		 */
		protected int recursiveContribute(Pattern pattern, IMdxMember member, int bitmapPointStart, int bitmapPointLength) {

			int pos = 0;

			// Recursive depth
			if (member.getParent() == null) {
				// We started the pattern
				pos = 0;
			} else {
				pos = recursiveContribute(pattern, member.getParent(), bitmapPointStart, bitmapPointLength);
			}

			if (!pattern.isValid()) {
				return -1;
			}

			// set value per depth
			int bitmapPos = pos + bitmapPointStart;
			Object coordinate = member.getDiscriminator();

			if (!Members.isRangeDiscriminator(coordinate)) {

				// find the coordinate code
				int position = helper.bitmapCoordinate(bitmapPos, coordinate);

				// An unknown coordinate can match no point, and neither can the data member
				// coordinate when data members are dropped. The pattern is invalidated and callers
				// stop.
				if (position == -1 || (!keepDataMembers && position == helper.dataMemberBitmapCoordinate(bitmapPos))) {
					// This code does not correspond to any of the
					// coordinate code in the pattern add null
					pattern.invalidate();
					return -1;
				} else {
					pattern.setPointCoordinate(bitmapPos, position);
				}

			} else {
				pattern.setPointCoordinate(bitmapPos, -1); // has a range symbol special value
				// build a bitmap query to remove undefined point.

				/**
				 * Did not find a specific way to retrieve a range (need a walk
				 * between sub / particular bitmap). Sharp solution is to find
				 * absence of undefined !
				 */
				if (null == coordinate) { // pure range member

					// A bitmap satisfying all keys that don't hold an undefined bitmap coordinate must be built once.
					// This bitmap is used when a range is present.
					IBitmap notUndefBitmap = getNotUndefined(bitmapPos);
					
					// These are identity tests against the shared bitmaps cached by
					// getNotUndefined: either no row qualifies, or no filter is needed.
					if(notUndefBitmap == falseBitmap) {
						// false bitmap => no value
						pattern.invalidate();
						return -1;
					} else if(notUndefBitmap != trueBitmap) {
						pattern.addFilter(notUndefBitmap);
					} else {
						// true bitmap means no filter
					}
				} else {
					Collection<?> values = (Collection<?>) coordinate;
					TIntArrayList list = new TIntArrayList(values.size());
					for(Object value: values) {
						// Data member values are dropped unless data members are kept, and values
						// with no code are dropped below. If nothing remains, the pattern is
						// invalidated.
						if(!keepDataMembers && CellPlanResultHelper.DATA_MEMBER_PROPERTY.equals(value)) {
							continue;
						}
						int position = helper.bitmapCoordinate(bitmapPos, value);
						if(position >= 0) {
							list.add(position);
						}
					}
					if(list.size() == 0) {
						pattern.invalidate();
						return -1;
					} else {
						// This switches the pattern to its multi-point form.
						pattern.setPointMultiCoordinate(bitmapPos, list.toArray());
					}
				}

			}


			// The depth counts the member and its ancestors, so a root member returns 1.
			return pos + 1;
		}

		/**
		 * <p>
		 * Worker set to expand the set
		 * </p>
		 * 
		 * 
		 */
		protected class ExpandSet extends ASet {

			protected final ISet from;
			protected final boolean keepDuplicates;
			protected final boolean ordered;
			protected ISet solved;

			public ExpandSet(ISet from, boolean keepDuplicates, boolean ordered) {
				super(false);
				this.keepDuplicates = keepDuplicates;
				this.ordered = ordered;
				this.from = from;
				// Solving here in the constructor runs every expand task while expand() still
				// holds the read lock, so no writer can append points or values under them. The
				// tasks themselves take no lock.
				getSolved();
			}

			protected ISet getSolved() {

				if (solved == null) {

					// Start to go each tuple of the current set and expand the
					// result
					List<ExpandTask> expandTasks = new ArrayList<ExpandTask>();
					from.forEachTuple(new NoRecyclingProcedure<ITuple>() {

						@Override
						public boolean execute(ITuple element) {
							expandTasks.add(new ExpandTask(element, ordered));
							return true;
						}
					}, false);

					BaseUtils.safeInvokeAll(expandTasks);

					List<ISet> results = new ArrayList<ISet>();
					for (int i = 0; i < expandTasks.size(); ++i) {

						ISet res;
						try {
							res = expandTasks.get(i).get();
						} catch (Exception e) {
							throw new QuartetRuntimeException(e);
						}
						if (res != null) {
							results.add(res);
						}
					}

					// Select all tuple that can be found
					if (results.size() == 0) {
						solved = Sets.emptySet(from);
					} else if (results.size() == 1) {
						solved = results.get(0);
					} else {
						try {
							solved = Sets.union(results, keepDuplicates, ordered, false);
						} catch (IncompatibleSetsException e) {
							throw new IllegalStateException(e);
						}
					}

				}
				return solved;
			}

			//
			// ISSET - Delegate
			//

			public void forEachTuple(IIterationProcedure<ITuple> procedure, boolean ordered) {
				getSolved().forEachTuple(procedure, ordered);
			}

			public void forEachMember(int hierIndex, IIterationProcedure<IMdxMember> procedure, boolean ordered) {
				getSolved().forEachMember(hierIndex, procedure, ordered);
			}

			//
			// Dimentionality - Delegate
			//

			public int getHierarchyCount() {
				return from.getHierarchyCount();
			}

			public IMdxHierarchy getHierarchy(int index) {
				return from.getHierarchy(index);
			}

		}

		/**
		 * Task expanding a single tuple
		 * 
		 * 
		 */
		protected class ExpandTask extends CancellableRecursiveTask<ISet> {

			private static final long serialVersionUID = 2202641822825532787L;

			public static final int INTERRUPTION_CHECK_FACTOR = 100;
			protected int interruptChecker = 0;

			protected final boolean ordered;
			protected final ITuple tuple;

			public ExpandTask(ITuple tuple, boolean ordered) {
				this.tuple = tuple;
				this.ordered = ordered;
			}

			@Override
			protected ISet compute() {

				InterruptionUtil.checkInterruption();

				Pattern p = buildPattern(tuple);

				// Was a tuple with a coordinate not found => no values
				if (p == null) {
					return null;
				}

				// retrieve the index in tuple of range or function elements
				// the set returned 'may' miss addition coordinate
				// For performance reason we'll decode range or function
				// elements from the cube hierarchy store rather that from the
				// function or range discriminator

				QIntArrayList list = new QIntArrayList();

				List<IMdxMember> template = new ArrayList<IMdxMember>(tuple.getHierarchyCount());
				for (int i = 0, n = tuple.getHierarchyCount(); i < n; ++i) {
					IMdxMember m = tuple.getMember(i);

					// A range member whose hierarchy is absent from the tuple point, other than a
					// measure, is replaced by the static member in the template. Every other range
					// member is decoded from the matching rows.
					if (m.isRange()) {
						// in case of range, we must track the range element being decoded
						
						// if the range hierarchy is not in the point BUT NOT MEASURE then use the static element
						int ordinal = m.getHierarchy().getOrdinal();
						if(helper.toTuplePointCoordIndex(ordinal) < 0 && !Members.isMeasure(m)) {
							
							// use static member when decoding this range as its value will not change
							template.add(helper.getStaticMember(ordinal));
							
						} else {
							list.add(i);
						}
					} else {
						// keep the member without any decoding
						template.add(m);
					}
				}

				// keep the range and function to expand
				int[] toDecode = list.toArray();

				int measureIndex = Tuples.findHierarchyIndex(tuple, 0);
				IMdxMember[] measures;
				IColumn<Object>[][] columns;
				int decodedMeasureIndex;
				if (measureIndex >= 0) {
					// decode also the measure into the result set
					IMdxMember m = tuple.getMember(measureIndex);
					Object coordinate = m.getDiscriminator();
					// We only keep columns that match the discriminator of the
					// range member or measure group!
					// Discriminator could be null (for the All member of the
					// measure dimension),
					// a single object, or a collection of objects
					Collection<?> collecToCheck;
					if (coordinate == null) {
						collecToCheck = null; // any discriminator matches!
					} else if (coordinate instanceof Collection) {
						collecToCheck = (Collection<?>) coordinate;
					} else {
						collecToCheck = Collections.singleton(coordinate);
					}
					// Decode the measure from the map
					Map<IMdxMember, List<IColumn<Object>>> columnsGrouper = new HashMap<IMdxMember, List<IColumn<Object>>>();
					for (int c = 0; c < expressionValues.size(); ++c) {
						IPair<IMdxMember, IExpression> pair = measureAndExpression.read(c);
						IMdxMember meas = pair.getLeft();
						
						// With a null discriminator (the All member of the measures), every column
						// of a non-calculated, non-active measure is kept. Otherwise a column is
						// kept when its measure's discriminator is in the collection.
						if (collecToCheck == null ? (!meas.isCalculated() && !MdxActiveMeasureMember.isMdxActiveMeasureMember(meas)) : collecToCheck.contains(meas
								.getDiscriminator())) {

							// One measure may own several columns, one per expression. They are
							// grouped so that a measure counts as found when any of its columns
							// holds a value.
							List<IColumn<Object>> columnsGroup = columnsGrouper.get(meas);
							if (columnsGroup == null) {
								columnsGroup = new ArrayList<IColumn<Object>>();
								columnsGrouper.put(meas, columnsGroup);
							}
							columnsGroup.add(expressionValues.get(c));
						}
					}
					if (columnsGrouper.isEmpty()) {
						// No measure with the wanted discriminator so no cell
						// in the Cube with this measure
						return null; // no values
					} else {
						measures = new IMdxMember[columnsGrouper.size()];
						columns = new IColumn[columnsGrouper.size()][];
						int t = 0;
						for (Map.Entry<IMdxMember, List<IColumn<Object>>> columnsGroupEntry : columnsGrouper
								.entrySet()) {
							measures[t] = columnsGroupEntry.getKey();
							columns[t] = columnsGroupEntry.getValue().toArray(
									new IColumn[columnsGroupEntry.getValue().size()]);
							++t;
						}
					}

					// Check if its needed to decode the measure from the map or if it has
					// already be decoded thanks to a function or a range
					decodedMeasureIndex = QfsArrays.indexOf(toDecode, measureIndex);

				} else {
					columns = null;
					measures = null;
					decodedMeasureIndex = -1;
				}

				// When no range or function or measure has to be decoded (pointwise)
				// we just need to know if there is a value for this cell
				if (toDecode.length > 0) {

					// substitution is based on tuple hashing ! Lets prepare a
					// dictionary to
					// store result
					
					IWritableDictionary<ITuple> keys = new Dictionary<ITuple>();

					// manage to build a tuple, that is only related to interesting elements
					// this avoid to walk in the tuplePoint array too many times.
					final int[] localTupleToPointTuple = new int[decodedMeasureIndex < 0 ? toDecode.length
							: toDecode.length - 1]; // decrease size if only decode a measure

					for (int i = 0, q = 0; i < toDecode.length; ++i) {
						int index = toDecode[i];
						if (index != measureIndex) {
							localTupleToPointTuple[q] = helper.toTuplePointCoordIndex(tuple.getHierarchy(index).getOrdinal());
							++q;
						}
					}

					// Build a reference dictionary - the buffer of the reference dictionary will
					// hold the matching point value (pointwize) of the partial tuple
					final PointReferenceDictionary match = new PointReferenceDictionary(tuplePoints,
							localTupleToPointTuple, true);

					IMatchProcedure matchProcedure = new IMatchProcedure() {
						// Buffer to hold the matched point (pointwise)
						final int[] buffer = match.createBuffer();
						
						int[] previousPoint = null;

						// Buffer to hold the partially decoded tuple. This
						// buffer's values will be cloned before beeing
						// dereferenced as they are to be inserted into the
						// resulting ISet.
						final IMdxMember[] partiallyDecodedTuple = new IMdxMember[toDecode.length];

						@Override
						public boolean match(long row) {

							// The counter is pre-incremented from 0 with a factor of 100, so
							// interruption is checked on rows 100, 200 and so on. The counter is a
							// field of the task, shared by both match procedures.
							if (0 == (++interruptChecker % INTERRUPTION_CHECK_FACTOR)) {
								InterruptionUtil.checkInterruption();
							}
							
							int irow = (int) row;

							// First: we check if this point in the bitmap is part of the reference dictionary doing a quick interrogation of its coordinate
							// We need to know the point of the matched row by reading in the tuplePoints dictionary with this index
							int[] matchedPoint = tuplePoints.readCoordinates(irow);
														
							// A matched row that agrees with the last accepted row on every
							// decoded coordinate would yield the same tuples, so it is skipped
							// before the dictionary lookup. Only the previous accepted row is
							// compared; other duplicates are caught by match.getPosition.
							if (null != previousPoint) {
								boolean identical = true;
								for (int i = localTupleToPointTuple.length - 1; i >= 0 ; --i) {
									int globalTupleIndex = localTupleToPointTuple[i];
									if(matchedPoint[globalTupleIndex] != previousPoint[globalTupleIndex]) {
										// Not identical
										identical = false;
										break;
									}
								}
								if(identical) {
									return true;
								}
							}
										
							int pos = match.getPosition(irow, buffer);

							if (pos < 0) {
								// Second: if the point is not already part of
								// the result
								// we compute the resulting tuple by reading
								// each column of the current point
								// -> first of the partial tuple (
								// localTupleToPointTuple.length attributes)
								// -> then the measure
								//
								// In the easiest case there is no partially
								// decoded tuples, at the end of this block,
								// this result tuple will be inserted within the
								// resulting ISet!

								int p = 0;
								for (int i = 0; i < toDecode.length; i++) {
									if (i != decodedMeasureIndex) {
										int pointTupleIdx = localTupleToPointTuple[p];
										// We get the code from the tuple point to decode
										// At this step, the current tuple has been matched by the Pattern and all partially decoded coordinates should have georgeous values !
										IMdxMember readMember = helper.member(pointTupleIdx, matchedPoint[pointTupleIdx]);
										// A calculated member on a decoded coordinate contributes
										// no key, and the whole row is skipped.
										if (readMember.isCalculated()) {
											return true; // no keys
										}
										partiallyDecodedTuple[i] = readMember;
										p++;
									}
								}

								// we found all coordinate for 'toDecode'
								// elements!
								if (measures != null) {

									boolean foundAll = true;

									for (int i = 0; i < measures.length; i++) {

										IColumn<Object>[] mColumns = columns[i];

										boolean found = false;
										for (int j = 0; j < mColumns.length; ++j) {
											Object value = mColumns[j].read(irow);
											if (null != value) {
												found = true;
												// partiallyDecodedTuple is reused for every row, so
												// each inserted tuple gets its own copy.
												IMdxMember[] clonedDecodedTuple = partiallyDecodedTuple.clone();
												if (decodedMeasureIndex > -1) {
													clonedDecodedTuple[decodedMeasureIndex] = measures[i];
												}
												keys.map(new Tuple(clonedDecodedTuple, false));
												break;
											}
										}
										foundAll &= found;
									}

									// The partial point is registered only when every measure has
									// a value on this row. Otherwise later rows with the same
									// partial point are still examined for the missing measures.
									if (foundAll) {
										match.map(irow, buffer);
										previousPoint = matchedPoint;
									}
								} else {
									keys.map(new Tuple(partiallyDecodedTuple.clone(), false));
									match.map(irow, buffer);
									previousPoint = matchedPoint;
								}

							} else {
								previousPoint = matchedPoint;
							}

							return true;
						}
					};

					// Run the procedure on the matching points
					if (p.getPoint() != null) {
						// A pattern holds either a single point or a multi-point, never both.
						bitmapIndex.matchProcedure(p.getPoint(), matchProcedure, p.filtersToArray());
					} else {
						bitmapIndex.matchProcedure(p.getMultiPoint(), matchProcedure, p.filtersToArray());
					}

					// return the sub
					if (keys.size() == 0) {
						return null;
					} else {

						ISet s = Sets.fromDictionary(keys, false);
						
						if (ordered) {
							s = Sets.order(s, new HierarchizeOrder(false));
						}

						// When every hierarchy was decoded, the dictionary set already has the
						// tuple's dimensionality. Otherwise the template supplies the fixed
						// members and the hierarchy order.
						if (toDecode.length == tuple.getHierarchyCount()) {
							return s;
						} else {
							// We need to create the set with a precise dimension mapping (different order and unearched hierarchies)
							return AugmentedDimensionalitySet.build(tuple, s, template.toArray(new IMdxMember[template.size()]));
						}
					}
				} else {

					final boolean[] found = new boolean[1];
					IMatchProcedure existProcedure = new IMatchProcedure() {

						@Override
						public boolean match(long row) {

							if (0 == (++interruptChecker % INTERRUPTION_CHECK_FACTOR)) {
								InterruptionUtil.checkInterruption();
							}
							
							int irow = (int) row;
							// check if there is an entry point within the
							// columns
							
							if (measures != null) {

								for (int i = 0; i < measures.length; i++) {
									IColumn<Object>[] mColumns = columns[i];
									for (int j = 0; j < mColumns.length; ++j) {
										Object value = mColumns[j].read(irow);
										if (value != null) {
											found[0] = true;
											return false;
										}
									}
								}
								return true; // continue
							} else {
								// Without a measure hierarchy in the tuple, any matching row
								// proves a cell exists. Returning false stops the scan at the
								// first hit.
								found[0] = true; // took measure => default is true
								return false; // stop
							}
						}
					};

					// check if value exist, no need to find key
					if (p.getPoint() != null) {
						bitmapIndex.matchProcedure(p.getPoint(), existProcedure, p.filtersToArray());
					} else {
						bitmapIndex.matchProcedure(p.getMultiPoint(), existProcedure, p.filtersToArray());
					}

					if (found[0]) {
						return Sets.singletonSet(tuple);
					} else {
						return null;
					}

				}

			}

		}

	}

	/**
	 * A Pattern is a particulier point. It can also suggest filter to apply
	 * during the search.
	 * 
	 */
	protected static class Pattern {

		protected int[] point;

		/**
		 * substitute 'point' for the introduction of set of value per
		 * coordinate
		 */
		protected int[][] multiPoint;

		protected List<IBitmap> filters;

		protected boolean invalid;

		public Pattern(int[] point) {
			this.point = point;
		}

		/**
		 * set a particular coordinate in the pointwise search pattern
		 * 
		 * @param pos
		 * @param pointCoord
		 */
		public void setPointCoordinate(int pos, int pointCoord) {
			if (point != null) {
				point[pos] = pointCoord;
			} else {
				multiPoint[pos] = new int[] { pointCoord };
			}
		}

		/**
		 * Set coordinates to consider in the pointwise search pattern
		 * 
		 * @param pos
		 * @param pointMultiCoord
		 */
		public void setPointMultiCoordinate(int pos, int[] pointMultiCoord) {
			if (point != null) {

				// Every single coordinate already set is carried over as a one-element array.
				multiPoint = new int[point.length][];

				// Copy simple coordinates
				for (int i = 0; i < point.length; ++i) {
					if (i == pos) {
						multiPoint[i] = pointMultiCoord;
					} else {
						multiPoint[i] = new int[] { point[i] };
					}
				}

				point = null;
			} else {
				multiPoint[pos] = pointMultiCoord;
			}
		}

		public void addFilter(IBitmap bitmap) {
			if (null == filters) {
				filters = new ArrayList<IBitmap>();
			}
			filters.add(bitmap);
		}

		public int[] getPoint() {
			return point;
		}

		public int[][] getMultiPoint() {
			return multiPoint;
		}

		public IBitmap[] filtersToArray() {
			return filters == null ? new IBitmap[0] : filters.toArray(new IBitmap[filters.size()]);
		}

		public void invalidate() {
			this.invalid = true;
		}

		public boolean isValid() {
			return !this.invalid;
		}
	}

	public static interface ICellPlanResultCursor extends ICellCursor {
		
		/**
		 * Indicate that a seek operation is about to start
		 */
		void startIteration();
		
		/**
		 * Indicate that a seek operation has ended
		 */
		void stopIteration();
		
	}
	
	public interface ICellPlanResultIterator extends ICellPlanResultCursor {
		
		boolean hasNext();
		
		void next();
	}


	/**
	 * Cursor seeking a certain cell in a Plan Result, positioned one axis
	 * tuple at a time.
	 */
	public static interface ICellPlanResultTupleCursor extends ICellPlanResultCursor {

		/**
		 * Required at each row seek or at each column seek
		 * 
		 * @param axisIndex
		 * @param axisTuple
		 */
		void setTuple(int axisIndex, ITuple axisTuple);

	}

	/**
	 * Iterator over the cells of a {@link MultiScope}
	 */
	protected class CellPlanResultIterator implements ICellPlanResultIterator {

		/**
		 * The scope to iterate, per value index
		 */
		protected final MultiScope cellScope = new MultiScope();

		protected final int[] cellScopeIndices;

		/**
		 * Current row in the tuple points
		 */
		protected int bitmapIt = -1;

		/**
		 * Current index in 'cellScopeIndices'
		 */
		protected int cellScopeIndexIt = 0;

		/**
		 * Number of cells to iterate
		 */
		protected final int count;

		protected int itIndex = -1;

		/**
		 * Buffer to return current found tuple
		 */
		protected MutableTuple currentTuple = null;

		protected final IMdxFormulaMember notInPointMaxSolve;

		public CellPlanResultIterator(MultiScope scope) {
			rwLock.readLock().lock();
			try {
				IPair<IMdxMember, IExpression> lookup = getLookupMeasureAndExpression();
				// Plain-measure indices keep their own scope. An expression index borrows the
				// scope of its plain measure, and is left out when that measure has no column or
				// no scope.
				for (int valueIndex : scope.valueIndices()) {
					IPair<IMdxMember, IExpression> measAndExp = measureAndExpression.read(valueIndex);
					if (measAndExp.getRight() == null) {
						cellScope.unionIn(valueIndex, scope.get(valueIndex));
					} else {
						// An expression uses the scope of its plain measure
						lookup.setLeft(measAndExp.getLeft());
						lookup.setRight(null);
						int pos = measureAndExpression.getPosition(lookup);
						lookup.setLeft(null);
						lookup.setRight(null);
						if (pos >= 0) {
							ValueScope vs = scope.get(pos);
							if (null != vs) {
								cellScope.unionIn(valueIndex, vs);
							}
						}
					}
				}
			} finally {
				rwLock.readLock().unlock();
			}

			cellScopeIndices = cellScope.valueIndices();
			// count is the sum of the cardinalities: scopes of 3 and 5 rows give 8 steps.
			int cntTmp = 0;
			for (int cellScopeIndex : cellScopeIndices) {
				cntTmp += cellScope.get(cellScopeIndex).cardinality();
			}
			count = cntTmp;

			notInPointMaxSolve = helper.getStaticMaxSolve();
		}

		@Override
		public void startIteration() {
			// The read lock taken here is held until stopIteration. Both must be called on the
			// same thread, because a read lock can only be released by the thread holding it.
			rwLock.readLock().lock();
		}

		@Override
		public void stopIteration() {
			rwLock.readLock().unlock();
		}

		public IMdxCellProperty[] getCellProperties() {
			return header.getCellProperties();
		}

		@Override
		public Object getValue() {
			IColumn<Object> column = expressionValues.get(cellScopeIndices[cellScopeIndexIt]);
			return readFrom(column);
		}

		@Override
		public Object getPropertyValue(String propertyName) {
			if (propertyName.equalsIgnoreCase(MdxCellProperty.VALUE.name())) {
				return getValue();
			}

			// Find the member with the highest solve order
			int[] p = tuplePoints.read(bitmapIt);
			IMdxFormulaMember maxSolveTmp = notInPointMaxSolve;
			for (int i = 0; i < p.length; ++i) {
				IMdxMember member = helper.member(i, p[i]);
				if (member.isCalculated()) {
					IMdxFormulaMember challenger = (IMdxFormulaMember) member;
					// Only a strictly higher solve order wins. On ties the earlier candidate is
					// kept, the static member first.
					if (maxSolveTmp == null || ExecUtils.compareSolveOrder(maxSolveTmp, challenger) < 0) {
						maxSolveTmp = challenger;
					}
				}
			}

			IPair<IMdxMember, IExpression> measAndExp = measureAndExpression.read(cellScopeIndices[cellScopeIndexIt]);
			if (measAndExp.getLeft().isCalculated()) {
				IMdxFormulaMember challenger = (IMdxFormulaMember) measAndExp.getLeft();
				if (maxSolveTmp == null || ExecUtils.compareSolveOrder(maxSolveTmp, challenger) < 0) {
					maxSolveTmp = challenger;
				}
			}

			IExpression propertyExp = ExecUtils.computeProperty(propertyName, maxSolveTmp, measAndExp.getLeft(),
					header.getCube());
			if (null == propertyExp) {
				return null;
			} else {
				return getValue(propertyExp);
			}
		}

		public Object getValue(IExpression expression) {

			if (null == expression) {
				return getValue();
			}

			if (FunctionUtil.isLiteralScalar(expression)) {
				return FunctionUtil.asLiteralScalar(expression);
			}

			if (FunctionUtil.isPresentationExpression(expression)) {
				IPresentationExpression pexp = (IPresentationExpression) expression;
				return pexp.forValue(getValue());
			}

			IPair<IMdxMember, IExpression> measAndExp = measureAndExpression.read(cellScopeIndices[cellScopeIndexIt]);
			IPair<Integer, IColumn<Object>> column = CellPlanResult.this.getColumn(measAndExp.getLeft(), expression,
					false);

			if (null == column) {
				return null;
			} else {
				return readFrom(column.getRight());
			}
		}

		/**
		 * Read a given 'column' at the current position
		 * 
		 * @param column
		 * @return
		 */
		protected Object readFrom(IColumn<Object> column) {
			int pos = bitmapIt;
			if (pos >= 0 && pos < column.getCapacity()) {
				return column.read(pos);
			} else {
				return null;
			}
		}

		/**
		 * Every call returns the same mutable tuple and overwrites it; copy it to keep it.
		 */
		public ITuple getCurrentUnsafeTuple() {
			if (null == this.currentTuple) {
				this.currentTuple = helper.getFullMutableTuple();
			}
			currentTuple.setMember(measureAndExpression.read(cellScopeIndices[cellScopeIndexIt]).getLeft());
			int[] p = tuplePoints.read(bitmapIt);
			for (int i = 0; i < p.length; ++i) {
				currentTuple.setMember(helper.member(i, p[i]));
			}

			return currentTuple;
		}

		@Override
		public boolean hasNext() {
			// itIndex counts completed next() calls, starting from -1.
			return itIndex + 1 < count;
		}

		@Override
		public void next() {
			// Move to the next position, switching to the next value index when the current one is exhausted
			do {
				ValueScope currentScope = cellScope.get(cellScopeIndices[cellScopeIndexIt]);
				// When the current scope is exhausted bitmapIt is negative, so the next scope is
				// searched from row 0.
				bitmapIt = currentScope.next(bitmapIt + 1);
			} while (bitmapIt < 0 && ++cellScopeIndexIt < cellScopeIndices.length);
			itIndex++;
		}
	}

	/**
	 * Cursor seeking the cells of this result, positioned one axis tuple at
	 * a time.
	 * <p>
	 * The cursor looks for the measure's value within the current tuple.
	 * 
	 */
	protected class CellPlanResultCursor implements ICellPlanResultTupleCursor {
		
		//
		// Fields
		//

		/**
		 * Tuple points for cursor - describing the point allowing to seek and find
		 * values
		 */
		protected final int[] tuplePoint;

		/**
		 * Tuple for cursor (multiple)- 
		 * <p>
		 * This attribute is used to relay tuple operations
		 * 
		 * @see #getCurrentUnsafeTuple()
		 */
		protected final IMdxMember[] tuple;

		/**
		 * Tells on what coordinate setting a tuple may have an impact
		 */
		protected final int[][] axisImpact;

		/**
		 * tells which axis uses the measure
		 */
		protected final int axisUsingMeasure;

		/**
		 * tells the point measureMember index in the axis
		 */
		protected final int measureIndexInAxis;

		/**
		 * Per Name stores the property index
		 */
		protected final TObjectIntHashMap<String> propertyToIndex = new QObjectIntMap<String>(-1);

		/**
		 * Per property index stores the property expression for the current
		 * max solve member and measure
		 */
		protected final IExpression[] propertyExps;

		/**
		 * The member with the highest solve order for the current tuple
		 */
		protected IMdxFormulaMember currentMaxSolve;

		/**
		 * The highest solve order member that is not part of the tuple point
		 */
		protected final IMdxFormulaMember notInPointMaxSolve;

		/**
		 * The value buffer - allowing more than one read by cursor displacement
		 */
		protected Object currentValue;

		/**
		 * {@link IColumn} into 'expressionValues' that is currently read for the current tuple at the current measure.
		 * If the measure changes, this column will need to be updated in consequence.
		 */
		protected IColumn<Object> currentColumn;

		/**
		 * Current measure of interest
		 */
		protected IMdxMember currentMeasure;

		/**
		 * Validity bit to easy storage / interpretation of a null value.
		 */
		protected boolean currentValueValidity = false;

		/**
		 * Buffer to return current found tuple
		 */
		protected MutableTuple currentTuple = null;

		/**
		 * Transitional cache, allowing to find a column given a measure
		 */
		protected final Map<IMdxMember, IColumn<Object>> localColumnCache = new HashMap<IMdxMember, IColumn<Object>>();

		public CellPlanResultCursor(ITuple defaultTuple, IHasDimensionality[] templates) {

			// Initialize the point tuple with the default 
			tuplePoint = helper.newTuplePoint();
			
			tuple = new IMdxMember[helper.tuplePointSize()];
			for (int i = 0; i < tuplePoint.length; ++i) {
				IMdxMember defaultMember = defaultTuple.getMember(helper.getHierarchy(i));
				tuple[i] = defaultMember;
				
				// enrich the tuple point with the default tuple
				int ptCoord = helper.tupleCoordinate(defaultMember);
				tuplePoint[i] = ptCoord;
			}

			notInPointMaxSolve = helper.getStaticMaxSolve();
			
			// Precompute the axis inference and look for the 'measureMember' member
			axisImpact = new int[templates.length][];
			// MIN_VALUE remains when no axis carries the measure hierarchy, so no axis index ever
			// matches it.
			int tmpAxisUsingMeasure = Integer.MIN_VALUE;
			int tmpMeasureIndexInAxis = Integer.MIN_VALUE;
			for (int i = 0; i < templates.length; ++i) {
				axisImpact[i] = new int[templates[i].getHierarchyCount()];
				IHasDimensionality template = templates[i];
				for (int j = 0; j < template.getHierarchyCount(); ++j) {
					IMdxHierarchy h = template.getHierarchy(j);
					if (MdxUtil.isMeasureHierarchy(h)) {
						// Measure slots map to -1, like hierarchies absent from the tuple point,
						// and setTuple skips every negative slot.
						axisImpact[i][j] = -1; // the measure is a nullified coordinate
						tmpAxisUsingMeasure = i;
						tmpMeasureIndexInAxis = j;
					} else {
						axisImpact[i][j] = helper.toTuplePointCoordIndex(h.getOrdinal());
					}
				}
			}
			this.axisUsingMeasure = tmpAxisUsingMeasure;
			this.measureIndexInAxis = tmpMeasureIndexInAxis;
			
			// update the looked up measure along with its associated column
			this.currentMeasure = defaultTuple.getMember(0);
			this.currentColumn = getColumn(currentMeasure, null);

			// Now precompute properties position
			int i = 0;
			for (IMdxCellProperty cellProperty : header.getCellProperties()) {
				propertyToIndex.put(cellProperty.getName(), i);
				++i;
			}
			propertyExps = new IExpression[propertyToIndex.size()];
			
			// Update the current max solve in the case the initial tuple has formulas
			updateMaxSolve();
			// Update the property data structure as the initial tuple may have formulas with their properties
			updatePropertyExps();
		}
		
		public IMdxCellProperty[] getCellProperties() {
			return header.getCellProperties();
		}

		/**
		 * Update the {@link #currentMaxSolve}
		 */
		protected void updateMaxSolve() {
			final IMdxFormulaMember max = (IMdxFormulaMember) ExecUtils.getTopSolveOrder(tuple).getLeft();
			if(null == max) {
				currentMaxSolve = notInPointMaxSolve;
			} else if(null != notInPointMaxSolve && ExecUtils.compareSolveOrder(max, notInPointMaxSolve) <= 0) {
				currentMaxSolve = notInPointMaxSolve;
			} else {
				currentMaxSolve = max;
			}
		}
		
		/**
		 * Update the data structure associates properties to their formulas, according to the current state of members
		 */
		protected void updatePropertyExps() {
			for (String propertyName : propertyToIndex.keySet()) {
				propertyExps[propertyToIndex.get(propertyName)] = ExecUtils.computeProperty(propertyName, currentMaxSolve, currentMeasure, header.getCube());
			}
		}


		/**
		 * Find the appropriate value column given the currentMeasure and (optional) expression
		 *
		 * @param currentMeasure
		 * @param exp
		 * @return
		 */
		protected IColumn<Object> getColumn(IMdxMember currentMeasure, IExpression exp) {

			if (exp == null) {
				// Use cache
				IColumn<Object> column = localColumnCache.get(currentMeasure);
				if (column == null) {
					IPair<Integer, IColumn<Object>> getCol = CellPlanResult.this.getColumn(currentMeasure, null, false);
					if (getCol != null) {
						column = getCol.getRight();
					}
					// A missing column is cached as null too, so each measure is looked up once
					// per cursor.
					localColumnCache.put(currentMeasure, column);
				}
				return column;
			}

			// slow path
			IPair<Integer, IColumn<Object>> getCol = CellPlanResult.this.getColumn(currentMeasure, exp, false);
			return getCol != null ? getCol.getRight() : null;
		}

		@Override
		public void setTuple(int axisIndex, ITuple axisTuple) {
			
			// On each coordinate impacted by this axis
			int[] impact = axisImpact[axisIndex];

			boolean redoMaxSolveOrder = false;
			
			for (int i = 0; i < impact.length; ++i) {
				
				int impactIdx = impact[i];
				
				if (impactIdx >= 0) {
					
					IMdxMember member = axisTuple.getMember(i);
					// retrieve the previous value for this member
					IMdxMember was = tuple[impactIdx];
					
					// Members are compared by identity.
					if (was != member) { // Only if different
						
						tuple[impactIdx] = member;
						int newPtCoord = helper.tupleCoordinate(member);
						tuplePoint[impactIdx] = newPtCoord;
						
						// Update maxSolveOrder cache
						if (was == currentMaxSolve 
								// the current maxSolve is being removed
								|| (member.isCalculated() // or the new member has a higher solve order
								&& (null == currentMaxSolve || ExecUtils.compareSolveOrder(
										(IMdxFormulaMember) member, currentMaxSolve) > 0))) {
							
							redoMaxSolveOrder = true;
						}
					}
				}
			}

			if (redoMaxSolveOrder) {
				updateMaxSolve();
			}
			
			// This axis corresponds to the measure axis, recompute the current measure property expressions
			if (axisIndex == axisUsingMeasure) {
				currentMeasure = axisTuple.getMember(measureIndexInAxis);
				currentColumn = getColumn(currentMeasure, null);
			}
			
			// If the max solve order has been invalidated, or if a measure is being used => update the data structure associating properties to expressions
			if(redoMaxSolveOrder || axisIndex == axisUsingMeasure) {
				updatePropertyExps();
			}

			// Any axis change invalidates the buffered value.
			currentValueValidity = false;
			currentValue = null;
		}

		@Override
		public void startIteration() {
			rwLock.readLock().lock();
		}

		@Override
		public void stopIteration() {
			rwLock.readLock().unlock();
		}
		
		@Override
		public Object getValue() {

			if (!currentValueValidity) {

				// The buffer keeps a null result too; the validity flag tells it apart from an
				// unread value.
				Object value = (null == currentColumn ? null : readFrom(currentColumn));
				currentValue = value;
				currentValueValidity = true;
				return value;
			} else {
				return currentValue;
			}
		}
		
		/**
		 * Read a given 'column' for the position of the point interested
		 * 
		 * @param column
		 * @return
		 */
		protected Object readFrom(IColumn<Object> column) {
			int pos = tuplePoints.getPosition(tuplePoint);
			Object value;

			if (pos >= 0 && pos < column.getCapacity()) {
				value = column.read(pos);
			} else {
				value = null;
			}
			return value;
		}

		@Override
		public Object getPropertyValue(String property) {

			int propertyIndex = propertyToIndex.get(property);
			
			IExpression propertyExp = propertyExps[propertyIndex];
			
			if (null == propertyExp) {
				return null;
			} else {
				return getValue(propertyExp);
			}

		}
		
		public Object getValue(IExpression expression) {

			if (null == expression) {
				return getValue();
			}

			// Ask for a literal scalar function, return its value
			if (FunctionUtil.isLiteralScalar(expression)) {
				return FunctionUtil.asLiteralScalar(expression);
			}

			// A presentation expression is evaluated against the real value
			if (FunctionUtil.isPresentationExpression(expression)) {
				IPresentationExpression pexp = (IPresentationExpression) expression;
				return pexp.forValue(getValue());
			}

			IColumn<Object> column = getColumn(currentMeasure, expression);

			if (null == column) {
				return null;
			} else {
				return readFrom(column);
			}
		}

		public ITuple getCurrentUnsafeTuple() {
			if (null == this.currentTuple) {
				this.currentTuple = helper.getFullMutableTuple();
			}
			currentTuple.setMember(currentMeasure);
			currentTuple.apply(tuple);

			return currentTuple;
		}

		
	}


	/**
	 * @param separator the separator between each column
	 * @see #toString(String)
	 */
	public void print(String separator) {
		// Use default stream
		this.print(separator, System.out);
	}

	/**
	 * Print this result on the given stream
	 * 
	 * @param separator the separator between each column
	 * @see #print(String)
	 */
	public void print(String separator, PrintStream stream) {
		stream.println(toString(separator));
	}

	/**
	 * Get a human readable representation of this result
	 * 
	 * @param separator the separator between each column
	 */
	public String toString(String separator) {
		this.rwLock.readLock().lock();
		try {

			final String lineSeparator = System.lineSeparator();

			CellPlanResultHelper header = this.helper;
			IMdxCube cube = this.header.getCube();
			
			// Per tuple
			int rowSize = this.tuplePoints.size();
			// Coordinate stuff
			int coordinateSize = header.pointHierarchies.length;

			// Nb value
			int valueIndexSize = this.measureAndExpression.size();

			StringBuilder builder = new StringBuilder();
			// Use this as a visual debug tool, allows to represent static member as well.
			builder.append(Arrays.toString(header.staticMembers)).append(lineSeparator);

			for (int c = 0; c < coordinateSize; ++c) {
				if (c != 0) {
					builder.append(separator);
				}

				builder.append(cube.getHierarchy(header.getHierarchy(c)).getName());
			}
			for (int i = 0; i < valueIndexSize; ++i) {
				builder.append(separator);

				@SuppressWarnings("unchecked")
				IPair<IMdxMember, IExpression> p = this.measureAndExpression.read(i);
				builder.append(p.getLeft().getName());
				IExpression exp = p.getRight();

				// Append expression if there is one
				if (null != exp) {
					builder.append('|').append(exp);
				}
			}

			// Reserve room for the rows
			builder.ensureCapacity(builder.length() * rowSize / 2);

			// bordure for appreciation of columns width
			char[] bordure = new char[builder.length()];
			Arrays.fill(bordure, '-');

			// After the two inserts the output starts with the border, then a line break, then the
			// header.
			builder.insert(0, lineSeparator);
			builder.insert(0, bordure);

			// Well append all row values
			for (int row = 0; row < rowSize; ++row) {
				builder.append(lineSeparator);
				appendRow(row, separator, coordinateSize, builder);
			}

			builder.append(lineSeparator);
			builder.append(bordure);

			return builder.toString();
		} finally {
			this.rwLock.readLock().unlock();
		}
	}

	/**
	 * Append a tuple path
	 * 
	 * @param m
	 * @param builder
	 */
	private static void appendPath(IMdxMember m, final StringBuilder builder) {
		// Ancestors come first, separated by backslashes: member B under A prints as A\B.
		if (m.getParent() != null) {
			appendPath(m.getParent(), builder);
			builder.append('\\');
		} 
		builder.append(m.getName());
	}

	private void appendRow(int row, final String separator, final int coordinateSize, final StringBuilder builder) {
		// Tuple
		int[] p = tuplePoints.read(row);
		for (int c = 0; c < coordinateSize; ++c) {
			if (c != 0) {
				builder.append(separator);
			}
			IMdxMember m = helper.member(c, p[c]);
			appendPath(m, builder);
		}

		// Values
		for (IColumn<Object> values : expressionValues) {
			builder.append(separator);
			Object value = values.read(row);
			builder.append(value);
		}

	}

}
