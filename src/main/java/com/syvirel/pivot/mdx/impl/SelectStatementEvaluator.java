package com.syvirel.pivot.mdx.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.bitmap.impl.QFSBitmap;
import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IAliasedSet;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IMdxSlicer;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxTooManyCellsException;
import com.syvirel.pivot.mdx.eval.IFilter;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.HierarchizeOrder;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.NoRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.SetBuilder;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.meta.impl.MdxContextHelper;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult.ICellPlanResultTupleCursor;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.impl.BasicMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.impl.FilteredMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.result.impl.MdxCellSetAxis;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.ISelectBase;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Evaluator class for {@link ISelectStatement}s. This evaluator expects the following arguments:
 * <ul>
 * <li>An instance of {@link ISelectStatement}
 * <li>An {@link ExpressionEvaluator}
 * </ul>
 * 
 */
@SuppressWarnings("rawtypes")
public class SelectStatementEvaluator extends ASelectBaseEvaluator<ISelectBase> {

	/**
	 * The resulting {@link MdxCellSet}
	 */
	protected MdxCellSet cellSet;
	
	/**
	 * Constructor
	 * 
	 * @param statement the resolved {@link ISelectStatement}
	 * @param evaluator the evaluator
	 */
	public SelectStatementEvaluator(ISelectStatement statement, ExpressionEvaluator evaluator) {
		super(statement,evaluator);
	}

	@Override
	protected void beforeSlicer() throws MdxException {
		// We de-activate the sub-select mode within the slicer
		getContext().set(ExecutionFlag.SUB_SELECT, false);
	}
	
	@Override
	protected void beforeAxes() throws MdxException {
		super.beforeAxes();

		// Set AXIS mode flag to true
		IExecutionContext context = ((ExpressionEvaluator)getExecutor()).getContext();
		// The AXIS flag stays on until afterAxes clears it.
		context.set(ExecutionFlag.AXIS, true);

		// Set ORDERED mode flag to true
		context.set(ExecutionFlag.ORDERED, true);
		
		IMdxContext ctx = context.getMdxContext();
		context.set(ExecutionFlag.LIGHT_CROSSJOIN,MdxContextUtil.getLightCrossJoinEnabled(ctx));
	}


	@Override
	protected ISet executeAxis(IAxisSpecification axis) throws MdxException {
		// We set the NON_EMPTY flag
		getContext().set(ExecutionFlag.NON_EMPTY, axis.getIsNonEmpty());
		// The NON_EMPTY flag is set per axis before that axis is evaluated.
		return super.executeAxis(axis);
	}
	
	@Override
	protected void afterAxes(ISet[] sets,IMdxSlicer slicer) throws MdxException {
		IExecutionContext context = ((ExpressionEvaluator)getExecutor()).getContext();
		context.set(ExecutionFlag.AXIS, false);
		
		// Axis-only flags are switched off before cell values are evaluated.
		context.set(ExecutionFlag.DISTINCT, false);
		context.set(ExecutionFlag.NON_EMPTY, false);

		// Order again set as reference SelectStatement must be ordered
		context.set(ExecutionFlag.ORDERED,true);
		context.set(ExecutionFlag.LIGHT_CROSSJOIN,false);
		context.set(ExecutionFlag.VALUE_EXECUTION, true);
		
		
		
		getExecutor().setCurrentPass(getExecutor().getCellPass());

		// Needs the cell pass set as current and the flags above reset before the cursor is
		// created over the final axis sets.
		ICellPlanResultTupleCursor cursor = getExecutor().getCellPass().createCursor( getContext().getSlicedContext(), sets);
		
		cursor.startIteration();
		
		try {
			finishExec(sets,slicer,cursor);
		}
		finally {
			// The cursor is stopped even when finishExec throws, matching startIteration above.
			cursor.stopIteration();
		}
	}
	
	protected void finishExec(ISet[] sets,IMdxSlicer slicer,ICellPlanResultTupleCursor cursor) throws MdxException {
		
		// Retrieve the axis expressions
		ISelectStatement statement = (ISelectStatement)select;
		IAxisSpecification[] axes = (statement.getAxes() == null)? new IAxisSpecification[0] : 
					(IAxisSpecification[]) statement.getAxes().toArray(new IAxisSpecification[0]); 
	
		// One evaluated set per axis specification, in the same order.
		assert axes.length == sets.length;
		
		// Compute the slicer
		MdxCellSetAxis slicerAxis;
		
		// An "empty cells" slicer yields an empty slicer axis. A null slicer tuple yields no
		// slicer axis at all.
		if(slicer.emptyCells()) {
			// Special case of an "empty cells"

			slicerAxis = new BasicMdxCellSetAxis(statement.getSlicerAxis().getAxisName(),Sets.emptySet());
		}
		else {
			ITuple slicerTuple = slicer.getTuple();
			if(slicerTuple!=null) {
				slicerAxis = new BasicMdxCellSetAxis(statement.getSlicerAxis().getAxisName(),Sets.singletonSet(slicerTuple));
			}
			else {
				 slicerAxis = null;
			}
		}
		
		IRandomAccessSet[] rsets = new IRandomAccessSet[sets.length];
		
		IBitmap[] emptyPositionsFilters = new IBitmap[sets.length];
				
		int[] axisSizes = new int[rsets.length];
		

		if(rsets.length > 0) {
			IMdxContext mdxContext = getContext().getMdxContext();
	
			// Retrieve the subtotals hiding rules
			TIntObjectMap<TIntSet> hiddenSubtotals =
					new MdxContextHelper(mdxContext).getHiddenSubtotals(getContext().getCube());
	
			boolean emptySet = slicer.emptyCells();
		
			boolean atLeastOneNonEmptyFlag = false;
			// Determine sets to be indexed because:
			// - not NonEmpty and hierarchy have hidden subtotals set
			// - else if set is empty, go on without indexing.
			for (int i = 0; i < rsets.length; i++) {
				boolean nonEmpty = axes[i].getIsNonEmpty(); 
				atLeastOneNonEmptyFlag |= nonEmpty;
				boolean indexSet = false;
				
				// Only axes without NON EMPTY whose hierarchies have hidden subtotals are indexed
				// at this point.
				if((!nonEmpty) && (null!=hiddenSubtotals)) {
					for (int j = 0; j < sets[i].getHierarchyCount(); j++) {
						if(hiddenSubtotals.containsKey(sets[i].getHierarchy(j).getOrdinal())) {
							indexSet = true;
							break;
						}
					}
				}
				// Indexing is needed later by filterTotals and find; other sets only need random
				// access.
				IRandomAccessSet s = indexSet ? Sets.index(sets[i], true) : Sets.asRandomAccess(sets[i]);
				int size = s.size();
				
				// axisSizes[i] stays at its initial 0, so the cell count becomes 0.
				if(size == 0) {
					emptySet = true; // empty set => entire query will be empty
				} else {
					axisSizes[i] = size;
				}
				
				rsets[i] = s; 
			}
			
			
			// With no NON EMPTY axis, emptyPositionsFilters stays all null.
			if(atLeastOneNonEmptyFlag) {
				if(emptySet) {
					// If one axis is already empty, we must return an empty resultset immediately
					clearAxesWithNonEmpty(rsets, axes, emptyPositionsFilters, axisSizes);
				}
				else {
					// Axes are processed in ascending order because findEmptyHyperplansOnAxis
					// reads the filters already computed for lower axes.
					for(int i=0;i<rsets.length;i++) {
						if(axes[i].getIsNonEmpty()) {
							// we check for empty positions on the axis
							axisSizes[i] -= findEmptyHyperplansOnAxis(i,cursor,rsets,emptyPositionsFilters);
							if(0==axisSizes[i]) {
								// If one axis is already empty, we must return an empty resultset immediately
								clearAxesWithNonEmpty(rsets, axes, emptyPositionsFilters, axisSizes);
								// clearAxesWithNonEmpty has zeroed every size, so no further axis
								// needs scanning.
								break;
							}
						}
						else {
							// Axes without NON EMPTY never carry an empty-position filter.
							emptyPositionsFilters[i] = null;
						}
					}
				}
			}
		
			
			TIntSet hiddenGrandTotals = null;
			int[] ordinals = mdxContext.getHiddenGrandTotals();
			if(null!=ordinals) {
				// Some hidden grand totals were found
				// We must find axis indices corresponding to these hidden grandtotals.
				hiddenGrandTotals = new TIntHashSet();
				for(int i=0;i<axes.length;i++) {
					// Arrays.binarySearch requires getHiddenGrandTotals to return ordinals sorted
					// in ascending order.
					if(Arrays.binarySearch(ordinals, axes[i].getAxisName().getIndex())>=0) {
						hiddenGrandTotals.add(i);
					}
				}
			}
	
			IExpression[] axisExpressions = new IExpression[rsets.length];
			for (int i = 0; i < axisExpressions.length; i++) {
				axisExpressions[i] = axes[i].getExpression();
			}
	
			filterTotals(rsets, emptyPositionsFilters, axisSizes, axisExpressions, hiddenGrandTotals, hiddenSubtotals);
		}

		// Generate MdxCellSetAxes
		List<IMdxCellSetAxis> cellSetAxes = new ArrayList<IMdxCellSetAxis>(axes.length);

		
		int axisPositionLimit = MdxContextUtil.getAxisPositionLimit(getExecutor().getContext().getMdxContext());
		// The product of the axis sizes capped at Integer.MAX_VALUE, e.g. 10 rows by 20 columns gives 200. With no axes it
		// stays 1, and any axis of size 0 gives 0.
		int cellCount = 1;
		for (int i = 0; i < rsets.length; i++) {
			// A negative limit disables the check.
			if (axisPositionLimit >= 0 && axisSizes[i] > axisPositionLimit)
				throw new MdxException("activepivot-mdx", "AXIS_POSITION_LIMIT_REACHED",
						new Object[] {axes[i].getAxisName(), axisSizes[i], axisPositionLimit});
			cellCount = (int) Math.min((long) cellCount * axisSizes[i], Integer.MAX_VALUE);

			if (emptyPositionsFilters[i] == null)
				cellSetAxes.add(new BasicMdxCellSetAxis(axes[i].getAxisName(), rsets[i]));
			else
				cellSetAxes.add(new FilteredMdxCellSetAxis(axes[i].getAxisName(), rsets[i], axisSizes[i],
						emptyPositionsFilters[i]));
		}
		
		int resultLimit = MdxContextUtil.getResultLimit(getExecutor().getContext().getMdxContext());
		// A negative limit disables the check.
		if (resultLimit >= 0 && cellCount > resultLimit) {
			throwTooManyCellsException(axes, axisSizes, cellCount, resultLimit);
		}

		// Generate the resulting MDXCellSet
		cellSet = new MdxCellSet(getContext().getCube().getVersion().getEpoch(),
				getContext().getCube().getName(), statement, cellSetAxes,
				slicerAxis,
				Arrays.asList(getContext().getInitialDefaultContext().arrayCopy()),
				cursor, getContext().getCellProperties(),
				(ISubCubeProperties) getContext().getPivotContext().get(ISubCubeProperties.class));

	}
	
	/**
	 * Utility method meant to factorize the code throwing the {@link MdxTooManyCellsException}.
	 * 
	 * @param axes
	 * @param axisSizes
	 * @param cellCount
	 * @param resultLimit
	 * @throws MdxTooManyCellsException
	 */
	private void throwTooManyCellsException(IAxisSpecification[] axes, int[] axisSizes, int cellCount, int resultLimit)
			throws MdxTooManyCellsException {
		// Compute and display the size of each axis
		if (axes.length > 0) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < axes.length; i++) {
				if (i > 0)
					b.append(", ");
				// Each axis is listed as name=size, separated by commas.
				b.append(axes[i].getAxisName()).append('=').append(axisSizes[i]);
			}
			throw new MdxTooManyCellsException("activepivot-mdx", "RESULT_LIMIT_REACHED",
					new Object[] {cellCount, resultLimit, b.toString()});
		} else
			throw new MdxTooManyCellsException("activepivot-mdx", "RESULT_LIMIT_REACHED_NO_AXIS",
					new Object[] {cellCount, resultLimit});
	}
	
	
	/**
	 * Handles the removal of the hidden sub-totals and grand totals from the axis sets.
	 * 
	 * 
	 * @param sets the sets to be filtered (will be overwritten)
	 * @param excludeFilters the {@link IBitmap bitmaps} where the indices of the elements to exclude from the
	 *            corresponding {@link IRandomAccessSet set} are written
	 * @param setSizes the final sizes of the set (specified because a non empty has potentially already removed some
	 *            elements)
	 * @param expressions the resolved expression used to evaluate the sets
	 * @param hiddenGrandTotals the set of axis indices where the grandtotal is hidden
	 * @param globalHiddenSubtotals a {@link TIntObjectMap} keyed by hierarchy ordinal, mapping to the {@link TIntSet set
	 *            of level ordinals} for which the subtotals are hidden. Can be <code>null</code> if no subtotals must be
	 *            taken into account.
	 * @throws MdxException
	 */
	@SuppressWarnings("unchecked")
	protected void filterTotals(IRandomAccessSet[] sets,
			IBitmap[] excludeFilters,
			int[] setSizes,
			IExpression[] expressions,
			TIntSet hiddenGrandTotals,
			TIntObjectMap<TIntSet> globalHiddenSubtotals) throws MdxException {
		// An empty grand-total set is treated as null, and with no subtotal map either there is
		// nothing to filter.
		if(null==hiddenGrandTotals || hiddenGrandTotals.isEmpty()) {
			if(null==globalHiddenSubtotals) {
				return;
			} else {
				hiddenGrandTotals = null;
			}
			
		}
			
		
		for (int i = 0; i < sets.length; i++) {
			IRandomAccessSet s = sets[i];
			if (s.size() == 0)
				continue;

			int hierarchyCount = s.getHierarchyCount();

			// For each axis, determine which hidden subtotals must be taken into account:
			// compute the set of axis specific hidden subtotals
			TIntObjectMap<TIntSet> hiddenSubtotals;

			// Index of the first hierarchy of the axis with hidden subtotals. It stays -1 only
			// when hiddenSubtotals is null, so the scan below is then never run.
			int lowestIndexTmp = -1;

			if (globalHiddenSubtotals != null) {
			  // Compute the set of hidden subtotals for hierarchies involved by the current axis.
			  TIntObjectMap<TIntSet> map = new TIntObjectHashMap<TIntSet>(hierarchyCount);
	
			  for (int j = 0; j < hierarchyCount; j++) {
				int ordinal = s.getHierarchy(j).getOrdinal();
				if (globalHiddenSubtotals.containsKey(ordinal)) {
					map.put(ordinal, globalHiddenSubtotals.get(ordinal));
					if (lowestIndexTmp < 0)
						lowestIndexTmp = j;
				}
			  }
			  hiddenSubtotals = map.isEmpty() ? null : map;
			} else 
				hiddenSubtotals = null;
			
			final int lowestIndex = lowestIndexTmp;
			final int measureIndex = HaveDimensionality.findMeasureHierarchyIndex(s);
			// An axis made of the measure hierarchy alone never has its grand total hidden.
			final boolean hideGrandTotal = (null != hiddenGrandTotals) && hiddenGrandTotals.contains(i)
					&& (measureIndex < 0 || hierarchyCount > 1);

			
			if (hideGrandTotal || (null != hiddenSubtotals)) {
				IIndexedSet set ;
				// An existing NON EMPTY filter holds positions in s. A new filter will hold
				// positions in the rebuilt set, so the old one is applied physically first. For
				// example, filter {1,3} over 5 tuples keeps positions 0, 2 and 4.
				if(null==excludeFilters[i]) {
					set = Sets.index(s, true);
				}
				else {
					// We must filter "s" according to "excludeFilters" and then index the filtered set
					final Iterator<Long> it = excludeFilters[i].iterator();
					final SetBuilder builder = Sets.createBuilder(s).preserveOrder().dontClone().indexed();
					s.forEachTuple(new NoRecyclingProcedure<ITuple>(){
						int pos = 0;
						// Relies on the bitmap iterating in ascending order. The value -1 marks an
						// exhausted filter, since pos never reaches it.
						int nextSkip = it.hasNext() ? (int)(long)it.next(): -1;

						@Override
						public boolean execute(ITuple tuple) {
							if(pos==nextSkip) {
								nextSkip = it.hasNext() ? (int)(long)it.next(): -1;
							}
							else {
								builder.add(tuple);
							}
							pos++;
							return true;
						}}, true );
					
					set = (IIndexedSet) builder.finish();

					// Now that the set has been entirely filtered, we reset the filter as the set does not need to be filtered again.
					excludeFilters[i] = null;
				}
				
				
				if (null != hiddenSubtotals) {
					// We can only remove the subtotals if the result is actually hierarchized.
					boolean isHierarchized = expressions[i].accept((IsHierarchizedVisitor.INSTANCE));
					IRandomAccessSet hierarchizedSet;
					if (isHierarchized) {
						hierarchizedSet = set;
					} else {
						// If not hierarchized, we order it to "simulate" hierarchization.
						hierarchizedSet = Sets.asRandomAccess(Sets.order(set, new HierarchizeOrder()));
					}

					// Highest hierarchy index to consider, skipping a trailing measure hierarchy
					final int highestIndex;

					// A trailing measure hierarchy is left out of the subtotal scan.
					if (measureIndex == hierarchyCount - 1)
						highestIndex = hierarchyCount - 2;
					else
						highestIndex = hierarchyCount - 1;

					final Bitmap excludeFilter = new Bitmap();
					excludeFilters[i] = excludeFilter;

					Sets.specialIteration(hierarchizedSet, new Sets.ISpecialIterationProcedure<ITuple>() {

						/** Grand total hiding is coded as removing (sub)totals associated to the "All" member */
						protected boolean hideGT = hideGrandTotal;

						@Override
						public boolean execute(ITuple prev, ITuple current, ITuple next) {
							boolean removeTuple = false;

							// Hidden grand total
							if (hideGT) {

								// Due to folding, the grand total tuple will not be hidden but instead
								// all the Members on all the hierarchies but the measure hierarchy will be the "All" Member.
								boolean onlyAllMembersOrMeasure = onlyAllMembersOrMeasure(current, measureIndex, hierarchyCount);
								if (onlyAllMembersOrMeasure) {
									removeTuple = true;
								} else {
									// As soon as we find a tuple that is not only composed of "All" members (or measure),
									// we know that we won't have an tuples that should be removed because of a hidden grand total.
									hideGT = false;
								}
							}

							// Hidden subtotal (subtotal "{A,B,All}" is hidden if there is another element of the axis that belongs to the subtree "{A,B}"
							if (!removeTuple && (null != next)) {
								// Scan from the deepest hierarchy towards lowestIndex; the first
								// member that is neither "All" nor the measure decides whether the
								// tuple is a hidden subtotal, so every path through this loop ends
								// in a break.
								for (int j = highestIndex; j >= lowestIndex; j--) {
									IMdxMember m = current.getMember(j);

									// Skip "All" members and the measure hierarchy
									if ( Members.isAll(m) || (measureIndex==j) )
										continue;
									else
									{
										
										// Now we know this guy is not a 'All' member
										
										TIntSet levels;
										// We only take care of this index only if he is involved in an hidden subtotal scheme
										if ((null == (levels = hiddenSubtotals.get(m.getHierarchy().getOrdinal())))
												|| (!levels.contains(m.getLevel().getOrdinal()))) {
											break;
										}


									
										
										IMdxMember mInNext = next.getMember(j);
										// Every non-measure member deeper than j in current is
										// "All". If next keeps m at j but has a different member
										// deeper, current is a total over next, e.g. current
										// (2020, All) and next (2020, Jan).
										if( m.equals(mInNext) ) {
											// It may be a subtotal if there is at least one dimension, above j, such that m_i != next_i
											for (int k = highestIndex; k > j; k--) {
												if( (measureIndex!=k) && ( ! current.getMember(k).equals(next.getMember(k))) ) {
													removeTuple = true;	
													break;
												}
											}
										}
										else {
											// Same hierarchy at j: current (2020) is a subtotal
											// when next holds a descendant such as (2020/Jan).
											removeTuple = Members.quickIsDescendant(m, mInNext);
										}
										
								    	// Next must share every member before j, otherwise it sits
								    	// under another parent tuple and current is a leaf, not a
								    	// subtotal.
								    	if( removeTuple ) {
								    		// It is not a subtotal if the next tuple differs on a lower index hierarchy
									    	for(int k=j-1;k>=0;k--) {
									    		if( !  current.getMember(k).equals(next.getMember(k)) ) {
									    			removeTuple = false;
									    			break;
									    		}
									    	}	
								    	}
										
										break;
									}
								}
							}

							if (removeTuple) {
								// Positions refer to set, not hierarchizedSet, because the filter
								// is applied to set. A tuple found at several positions is
								// excluded at all of them.
								int[] toExclude = set.find(current);
								for(int j=0;j<toExclude.length;j++) {
									excludeFilter.set(toExclude[j]);
								}
							}

							return true;
						}
					});

					sets[i] = set;
					int filterSize = excludeFilter.cardinality();
					// An empty filter is dropped so that the axis is built as a
					// BasicMdxCellSetAxis.
					if(0==filterSize) {
						excludeFilters[i] = null;
					}
					else {
						setSizes[i] -= filterSize;
					}
					
				} else { // We only remove the grand total
					// The grand-total-only path leaves excludeFilters[i] null, so the size is read
					// from the rebuilt set.
					final SetBuilder builder = Sets.createBuilder(set).preserveOrder().dontClone(); 
					builder.filter(new IFilter(){
						@Override
						public boolean check(ITuple tuple) {
							return !onlyAllMembersOrMeasure(tuple, measureIndex, hierarchyCount);
						}

						@Override
						public void beginFilter() {
							
						}

						@Override
						public void endFilter() {
							
						}});
					
					builder.addAll(set);
					
					sets[i] = builder.finish();
					
					setSizes[i] = sets[i].size();
				}
			}
		}
	}
	
	public MdxCellSet getCellSet() {
		return cellSet;
	}
	
	/**
	 * 
	 * @param sets The sets in synchronized order with the cursor
	 */
	protected static void clearAxesWithNonEmpty(IRandomAccessSet[] sets,IAxisSpecification[] specifications, IBitmap[] emptyPosFilters,int[] axisSizes) {
		// Only NON EMPTY axes lose their tuples. Every size is set to 0, so the result holds no
		// cells, and all filters are cleared.
		for (int i = 0; i < sets.length; i++) {
			if (specifications[i].getIsNonEmpty()) {
				sets[i] = Sets.emptySet(sets[i]);
			}
			emptyPosFilters[i]= null;
			axisSizes[i] = 0;
		}
	}
	
	protected static int findEmptyHyperplansOnAxis(int axis,ICellPlanResultTupleCursor cursor,IRandomAccessSet[] sets,IBitmap[] emptyPositionsFilters) {
		IRandomAccessSet set = sets[axis];
		int size = set.size();
		IBitmap filterOut = new QFSBitmap();
		

		int emptyPositions = 0;
		
		for(int p = 0;p<size;p++) {
			// Polls for interruption once every 16 positions (p = 0, 16, 32, ...).
			if( (p&0xf) == 0) {
				InterruptionUtil.checkInterruption();
			}
			
			cursor.setTuple(axis, set.getTuple(p));
			
			if( isEmptyPositionRecurse(axis,0,cursor,sets,emptyPositionsFilters) ) {
				filterOut.set(p);
				emptyPositions++;
			}
		}
		
		
		// A filter is stored only when at least one position is empty. The return value is
		// subtracted from the axis size.
		if( emptyPositions > 0 ) {
			emptyPositionsFilters[axis] = filterOut;
		}
		else {
			emptyPositionsFilters[axis] = null;
		}
		
		return emptyPositions;
	}
	

	/**
	 * A position on axis is empty only when every cell of its hyperplane is null. Axes are bound
	 * on the cursor in order, and the search returns false at the first non-null cell.
	 */
	protected static boolean isEmptyPositionRecurse(int axis, int i,ICellPlanResultTupleCursor cursor,IRandomAccessSet[] sets,IBitmap[] emptyPositionsFilters) {
		// Every axis is bound on the cursor, and a null value means the cell is empty.
		if(sets.length==i) {
			return ( cursor.getValue()==null );
		}
		else if(i>axis) {
			IRandomAccessSet set = sets[i];
			int size = set.size();
			for(int j=0;j<size;j++) {
				
				if( (j&0xf) == 1) {
					InterruptionUtil.checkInterruption();
				}
				
				cursor.setTuple(i, set.getTuple(j));
				// Later axes have no final filter yet, so all of their positions are visited.
				if(!isEmptyPositionRecurse(axis,i+1,cursor,sets,null)) {
					return false;
				}
			}
			return true;
		}
		else if(i==axis) {
			return isEmptyPositionRecurse(axis,i+1,cursor,sets,null);
		}

		// Axes before the current one already have their NON EMPTY filters, so positions known to
		// be empty are skipped and the search shrinks.
		IRandomAccessSet set = sets[i];
		IBitmap filterOut = emptyPositionsFilters[i];
		
		int size = set.size();
		
		final Iterator<Long> it;
		long nextSkip;
		if (null == filterOut) {
			nextSkip = -1;
			it = null;
		} else {
			it = filterOut.iterator();
			if (it.hasNext())
				nextSkip = it.next();
			else
				nextSkip = -1;
		}

		for (int pos = 0; pos < size; pos++) {
			if ((pos & 0xf) == 1) {
				InterruptionUtil.checkInterruption();
			}

			if (pos == nextSkip) {
				if (it.hasNext())
					nextSkip = it.next();
				else
					nextSkip = -1;
			} else {

				cursor.setTuple(i, set.getTuple(pos));

				if (!isEmptyPositionRecurse(axis, i + 1, cursor, sets, emptyPositionsFilters)) {
					return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * Retrieve the underlying {@link ISet} from a {@link MdxCellSetAxis cellset axis}.
	 * 
	 * @param axis
	 * @return null if the underlying set can not be identified.
	 */
	public static ISet getUnderlyingSet(MdxCellSetAxis axis) {
		// Returns null for any axis type other than BasicMdxCellSetAxis.
		if(!(axis instanceof BasicMdxCellSetAxis)) {
			return null;
		}
		
		return BasicMdxCellSetAxis.getUnderlyingSet((BasicMdxCellSetAxis)axis);
	}
	
	/**
	 * Retrieve the underlying {@link IBitmap} from a {@link MdxCellSetAxis cellset axis}.
	 * 
	 * @param axis
	 * @return null if the underlying {@link IBitmap} can not be identified.
	 */
	public static IBitmap getFilter(MdxCellSetAxis axis) {
		// Returns null for any axis type other than FilteredMdxCellSetAxis.
		if(!(axis instanceof FilteredMdxCellSetAxis)) {
			return null;
		}
		
		return FilteredMdxCellSetAxis.getFilter((FilteredMdxCellSetAxis)axis);
	}

	/**
	 * Determine whether a tuple is composed of only "All" members or measure hierarchy. Used to hide grand total.
	 */
	private static boolean onlyAllMembersOrMeasure(ITuple tuple, int measureIndex, int hierarchyCount) {
		// For example, (All, All, a measure member) with measureIndex 2 returns true. A negative
		// measureIndex means every member must be "All".
		for (int i = 0; i < hierarchyCount; i++) {
			IMdxMember m = tuple.getMember(i);
			if (!Members.isAll(m) && measureIndex != i)
				return false;
		}
		return true;
	}

	/**
	 * {@link IResolvedExpressionVisitor} used to determine whether a set expression returns a hierarchized set. Used to
	 * implement the logic for sub total filtering: we only want to filter them out if the returned set is hierarchized.
	 * 
	 */
	private static class IsHierarchizedVisitor extends AResolvedExpressionVisitor<Boolean> {

		public static IsHierarchizedVisitor INSTANCE = new IsHierarchizedVisitor();

		@Override
		public Boolean visit(IFunctionCall functionCall) throws MdxException {
			// The name is compared case-sensitively with "Hierarchize". Any other function returns
			// false, even when its result happens to be ordered.
			return "Hierarchize".equals(functionCall.getFunctionDefinition().getName());
		}

		@Override
		public Boolean visit(INamedSetReference namedSet) throws MdxException {
			// Named sets are followed through to their defining expression.
			return namedSet.getNamedSet().getExpression().accept(this);
		}

		@Override
		public Boolean visit(IAliasedSet aliasedSet) throws MdxException {
			return aliasedSet.getExpression().accept(this);
		}

		@Override
		public <T> Boolean visit(ILiteral<T> literal) throws MdxException {
			return false;
		}

		@Override
		public Boolean visit(IMemberExpression member) throws MdxException {
			return false;
		}

		@Override
		public Boolean visit(ILevelExpression level) throws MdxException {
			return false;
		}

		@Override
		public Boolean visit(IHierarchyExpression hier) throws MdxException {
			return false;
		}

		@Override
		public Boolean visit(IDimensionExpression dim) throws MdxException {
			return false;
		}

		@Override
		public Boolean visit(IFunctionKeyword keyword) throws MdxException {
			return false;
		}

	}

}
