package com.syvirel.pivot.mdx.eval.set.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.IFilter;
import com.syvirel.pivot.mdx.eval.IOrder;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.IncompatibleSetsException;
import com.syvirel.pivot.mdx.eval.impl.ATuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.ContainsFilter;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.NoRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.eval.set.IOrderedSet;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.utils.impl.CyclicArray;

import gnu.trove.list.TIntList;
import gnu.trove.list.linked.TIntLinkedList;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * Set of static methods to handle {@link ISet}s.<br/>
 * Provide utility functions like :
 * <ul>
 * <li>Union, intersection, cross join between two sets</li>
 * <li>Building and filtering an existing set</li>
 * <li>etc.</li>
 * </ul>
 *
 */
public class Sets {

	/**
	 * Search for a tuple in a set and returns its position inside the set
	 *
	 *
	 * @param lookedUp
	 *            the tuple to seek for
	 * @param in
	 *            the set to seek in
	 * @return the index of the tuple inside the set or -1 if it was not
	 *         found or if the dimensionality of the tuple didn't match with the dimensionality of the set
	 */
	public static int indexOf(final ITuple lookedUp, final ISet in) throws MdxException {
		// An empty set, or a tuple of another dimensionality, gives -1 without iterating.
		if (isEmpty(in) || !HaveDimensionality.sameDimensionality(lookedUp, in)) {
			return -1;
		}

		// A one-element array lets the anonymous procedure write the result. Returning false stops
		// at the first match, and ordered iteration makes the count follow the set's order.
		final int[] result = new int[] { -1 };
		in.forEachTuple(new AllowRecyclingProcedure<ITuple>() {

			int i = 0;
			@Override
			public boolean execute(ITuple element) {
				if (element.equals(lookedUp)) {
					result[0] = i;
					return false;
				}
				i++;
				return true;
			}
		}, true);

		return result[0];
	}

	/**
	 * Creates an empty set with the given dimensionality
	 * @param spec {@link IHasDimensionality} giving the dimensionality of the set
	 * @return {@link ISet}
	 */
	public static IIndexedSet emptySet(IHasDimensionality spec) {
		return new EmptySet(spec);
	}

	/**
	 * Creates an empty set.
	 * @return {@link ISet}
	 */
	public static IIndexedSet emptySet() {
		return new EmptySet(new IMdxHierarchy[0]);
	}

	/**
	 * Creates a set that only contains the given tuple
	 * @param tuple {@link ITuple} to add
	 * @return {@link ISet}
	 */
	public static IIndexedSet singletonSet(ITuple tuple) {
		return new SingletonSet(tuple);
	}

	/**
	 * Creates a set that only contains the given {@link IMdxMember}
	 * @param memberLocation {@link IMdxMember} to add
	 * @return {@link ISet}
	 */
	public static ISet singleMemberSet(IMdxMember memberLocation) {
		return new SingleMemberSet(memberLocation);
	}

	/**
	 * Static Pivot expansion
	 *
	 *
	 * @param set
	 *            the set to expand
	 * @param cube
	 *            the pivot from which to lookup hierarchy
	 * @param keepDuplicates whether to keep duplicates after expansion
	 * @param ordered whether or not to preserve iteration order
	 * @return the Pivot expansion of the set
	 */
	public static ISet staticPivotExpand(ISet set, final IMdxCube cube, boolean keepDuplicates, boolean ordered) {
		// A set without ranges has nothing to expand and is returned unchanged.
		if (!set.isRange()) {
			return set;
		}
		final List<ISet> exps = new ArrayList<ISet>();
		set.forEachTuple(new NoRecyclingProcedure<ITuple>() {

			@Override
			public boolean execute(ITuple element) {
				ISet exp = Tuples.staticPivotExpand(element, cube);
				// Tuples whose expansion is null contribute nothing.
				if (exp != null) {
					exps.add(exp);
				}
				return true;
			}
		}, ordered);
		try {
			// Expansions are combined without merging, keeping duplicates as requested.
			return union(exps, keepDuplicates, ordered, false);
		} catch (IncompatibleSetsException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Creates a {@link SetBuilder} for a set based on a given {@link IHasDimensionality} specification.
	 *
	 * @param spec
	 *            The dimensionality specification.
	 * @return The builder.
	 */
	public static SetBuilder createBuilder(IHasDimensionality spec) {
		return new SetBuilder(spec);
	}

	/**
	 * Pick or create an Indexed Ordered Set with the same content and dimensionality
	 * than the provided one.
	 *
	 *
	 * @param set
	 *            the original set
	 * @return the Indexed Ordered Set
	 */
	public static IRandomAccessSet asRandomAccess(ISet set) {
		if (set instanceof IRandomAccessSet)  {
			return (IRandomAccessSet) set;
		} else {
			SetBuilder builder = createBuilder(set).preserveOrder();
			builder.addAll(set);
			return builder.finish();
		}
	}

	/**
	 * Takes the last elements of the set.
	 *
	 *
	 * @param set
	 *            the original set
	 * @param count
	 *            the number of elements we want to keep
	 * @return the last elements of the set
	 */
	public static IRandomAccessSet tail(ISet set, int count) {
		// A zero or negative count gives an empty set with the input's dimensionality.
		if (count <= 0) {
			return Sets.emptySet(set);
		}
		if (set instanceof IRandomAccessSet) {
			IRandomAccessSet ras = (IRandomAccessSet) set;
			// For instance, size 5 and count 8 give subSet(0, 5).
			return ras.subSet(Math.max(0, ras.size() - count), ras.size());
		} else {
			// Keep only the last 'count' tuples in a circular buffer
			final CyclicArray<ITuple> cy = new CyclicArray<ITuple>(new ITuple[count]);
			set.forEachTuple(new AllowRecyclingProcedure<ITuple>() {

				@Override
				public boolean execute(ITuple element) {
					cy.append(element);
					return true;
				}
			}, true);
			CyclicArray.CyclicArrayList<ITuple> cyl = new CyclicArray.CyclicArrayList<ITuple>(cy);
			// The kept tuples can contain ranges only if the source does, so the check on them is
			// skipped otherwise.
			boolean isRange = set.isRange() ? Tuples.isRange(cyl) : false;
			return safeFromRandomAccessList(cyl, isRange, set);
		}
	}

	/**
	 * Takes the first elements of the set.
	 *
	 * @param set
	 *            the original set
	 * @param count
	 *            the number of elementes we want to keep
	 * @return the first elements of the set
	 */
	public static ISet head(ISet set, int count) {
		return subSet(set, 0, count);
	}

	/**
	 * Indexes a set, giving it fast contains and indexOf lookups.
	 *
	 *
	 * @param setToIndex
	 *            the set to index
	 * @param ordered
	 *            whether or not the indexed set must have an order based on the original one
	 * @return the indexed set
	 */
	public static IIndexedSet index(ISet setToIndex, boolean ordered) {
		// Let's not redo the job twice !
		if (setToIndex instanceof IIndexedSet) {
			return (IIndexedSet) setToIndex;
		}
		// Let's remove ordering before we index
		else if(!ordered && setToIndex instanceof IOrderedSet) {
			// Order need not be kept, so the underlying set is indexed instead.
			return index(((IOrderedSet) setToIndex).getUnderlyingSet(), false);
		}
		//Builds an indexed set.
		SetBuilder builder = createBuilder(setToIndex).indexed();
		if (ordered) {
			builder.preserveOrder();
		}
		builder.addAll(setToIndex);
		return (IIndexedSet) builder.finish();
	}

	/**
	 * Indexes an ordered set by removing duplicates
	 *
	 *
	 * @param setToIndex
	 *            the set to index
	 * @param ordered
	 *            whether or not the indexed set must have an order based on the original one
	 * @return the indexed set
	 */
	public static IIndexedSet distinct(ISet setToIndex, boolean ordered) {
		// Let's not redo the job twice !
		if (setToIndex.getClass() == IndexedSet.class) {
			// Only instances of exactly IndexedSet reach here; subclasses go through the builder
			// below. The result is built from the same tuple dictionary.
			IndexedSet indexedSet = (IndexedSet) setToIndex;
			{
				return safeFromDictionary(indexedSet.tuples, setToIndex.isRange(), indexedSet);
			}
		}
		else if (setToIndex.getClass() == DictionarySet.class) {
			return (IIndexedSet) setToIndex;
		}
		// Let's remove ordering before we index
		else if(!ordered && setToIndex instanceof IOrderedSet) {
			// Order need not be kept, so the underlying set is deduplicated instead.
			return distinct(((IOrderedSet) setToIndex).getUnderlyingSet(), false);
		}

		//Builds an indexed set.
		final SetBuilder builder = createBuilder(setToIndex).distinct();
		if (ordered) {
			builder.preserveOrder();
		}
		// Unlike index(), tuples are added one at a time, in the requested iteration order.
		setToIndex.forEachTuple(new AllowRecyclingProcedure<ITuple>() {

			@Override
			public boolean execute(ITuple element) {
				builder.add(element);
				return true;
			}
		}, ordered);
		return (IIndexedSet) builder.finish();
	}

	/**
	 * Creates a set from a Dictionary<ITuple>.
	 *
	 * @param dico the Dictionary containing the Tuples of the set
	 * @param isRange whether or not the set contains ranges
	 * @return The set
	 */
	public static IIndexedSet fromDictionary(IDictionary<ITuple> dico, boolean isRange) {
		// Callers that may hold an empty dictionary use safeFromDictionary, which returns an empty
		// set instead of throwing.
		if(dico.size() == 0) {
			throw new IllegalArgumentException("The dictionary is empty");
		} else {
			return new DictionarySet(dico, isRange);
		}
	}

	/**
	 * Creates a set safely from a Dictionary<ITuple>.
	 * Returns an EmptySet if dico is empty
	 *
	 * @param dico the Dictionary containing the Tuples of the set
	 * @param isRange whether or not the set contains ranges
	 * @param spec Any {@link IHasDimensionality} object containing the dimensionality of the set
	 * @return The set
	 */
	public static IIndexedSet safeFromDictionary(IDictionary<ITuple> dico, boolean isRange, IHasDimensionality spec) {
		if(dico.size() == 0) {
			return emptySet(spec);
		} else {
			return fromDictionary(dico, isRange);
		}
	}

	/**
	 * Wraps a {@link RandomAccess} list as a set.<br/>
	 * <br/>
	 * No extra indices are added to the list, thus the set will have to scan all the element.<br/>
	 * <br/>
	 * The list is <b>NOT</b> copied.<br/>
	 * Any modification to the list will affect the set.
	 * @param list The List of Tuples containing the content
	 * @param isRange Whether or not this set contains ranges
	 * @return The set
	 */
	public static <T extends List<ITuple> & RandomAccess> IRandomAccessSet fromRandomAccessList(T list, boolean isRange) {
		if(list.isEmpty()) {
			// The empty set returned here has no hierarchies; safeFromRandomAccessList keeps a
			// given dimensionality.
			return emptySet();
		} else {
			return new RandomAccessListSet(list, isRange);
		}
	}

	/**
	 * Wraps a {@link RandomAccess} list as a set.<br/>
	 * <br/>
	 * No extra indices are added to the list, thus the set will have to scan all the element.<br/>
	 * <br/>
	 * The list is <b>NOT</b> copied.<br/>
	 * Any modification to the list will affect the set.
	 * @param list The List of Tuples containing the content
	 * @param isRange Whether or not this set contains ranges
	 * @param spec Any {@link IHasDimensionality} object containing the dimensionality of the set
	 * @return The set
	 */
	@SuppressWarnings("unchecked")
	public static <T extends List<ITuple> & RandomAccess> IRandomAccessSet safeFromRandomAccessList(T list, boolean isRange, IHasDimensionality spec) {
		if(list.isEmpty()) {
			return emptySet(spec);
		} else {
			return new RandomAccessListSet(list, isRange);
		}
	}

	/**
	 * <p>
	 * This function validates and prepares a collection of {@link ISet} to be used
	 * in {@link #union(Collection, boolean, boolean, boolean)}. It reduces
	 * the amount of operation needed by {@code union(Collection, boolean, boolean, boolean)}.
	 * </p>
	 *
	 * @param sets A collection of sets to validate and prepare for a union between
	 * them.
	 * @return A collection of {@link ISet} representing the sets that are going to be
	 * used for the computation of the union.
	 * @throws IncompatibleSetsException Will be thrown is the {@code sets} given
	 * are not compatible in their {@code dimensionality}.
	 * @see #union(Collection, boolean, boolean, boolean)
	 */
	protected static Collection<ISet> prefilterForUnion(final Collection<ISet> sets) throws IncompatibleSetsException {

		// The input collection is copied only once a set without hierarchies is found. The copy
		// holds the sets seen before that one, and every later set with hierarchies is appended.
		// For instance, [A, E, B], where E has no hierarchies, gives a new list [A, B] and leaves
		// the input untouched.
		Collection<ISet> result = sets;
		ISet first = null;
		for (ISet rs : sets) {
			if (rs.getHierarchyCount() == 0) {
				if (result == sets) {
					result = new ArrayList<ISet>();
					for (ISet rsBis : sets) {
						if (rs == rsBis) {
							break;
						}
						result.add(rsBis);
					}
				}
				continue;
			}

			if (result != sets) {
				result.add(rs);
			}

			if (first == null) {
				first = rs;
				continue;
			}

			// Every set with hierarchies is checked against the first such set.
			if (!HaveDimensionality.sameDimensionality(first, rs)) {
				throw new IncompatibleSetsException(
						"activepivot-mdx",
						"NOT_SAME_DIMENTIONALITY",
						new Object[]{Arrays.toString(HaveDimensionality.extractHierarchies(first)),
								Arrays.toString(HaveDimensionality.extractHierarchies(rs))});
			}
		}
		return result;
	}

	/**
	 * Calculates the union between two sets<br/>
	 * <br/>
	 * For example:
	 * <ul>
	 * <li>Calculate the union between [a-c] and [b-d] would yield [a-d]</li>
	 * <li>Calculate the union between [a-c] and [1-5] would yield [a-c] and [1-5]</li>
	 * <li>Calculate the union between [a,c] and [b-d] would yield [a,b-d]</li>
	 * </ul>
	 *
	 *
	 * @param set1 first set of the union
	 * @param set2 second set of the union
	 * @param preserveDuplicates whether or not duplicated values must be kept in the result
	 * @param preserveOrder whether the iteration order of the input sets must be preserved
	 * @param allowMerge whether covering or mergeable tuples may be merged together
	 *
	 * @return the union of the input sets
	 * @throws IncompatibleSetsException Thrown when dimensionalities don't match
	 */
	public static ISet union(ISet set1, ISet set2, boolean preserveDuplicates, boolean preserveOrder, boolean allowMerge) throws IncompatibleSetsException {
		return union(Arrays.asList(set1, set2), preserveDuplicates, preserveOrder, allowMerge);
	}

	/**
	 * Calculates the union between several sets<br/>
	 * <br/>
	 * For example:
	 * <ul>
	 * <li>Calculate the union between [a,c], [b-d], [j-l] would yield [a,b-d,j-l]</li>
	 * </ul>
	 *
	 *
	 * @param sets the sets for which we want to compute the union
	 * @param preserveDuplicates whether or not duplicated values must be kept in the result
	 * @param preserveOrder whether the iteration order of the input sets must be preserved
	 * @param allowMerge whether covering or mergeable tuples may be merged together
	 *
	 * @return the union of the input sets
	 * @throws IncompatibleSetsException Thrown when dimensionalities don't match
	 */
	public static ISet union(Collection<ISet> sets, boolean preserveDuplicates, boolean preserveOrder, boolean allowMerge) throws IncompatibleSetsException {
		Collection<ISet> filtered = Sets.prefilterForUnion(sets);

		if (filtered.isEmpty()) {
			return Sets.emptySet();
		}

		// When duplicates may stay, a single set is returned as is, with no merging and no
		// copying.
		if (filtered.size() == 1 && preserveDuplicates) {
			return filtered.iterator().next();
		}

		// We can exploit the fact that sets are homogeneous to further optimize
		// the process.
		if (filtered.isEmpty()) {
			return Sets.emptySet();
		}
		// Easy and optimized code path
		else if (allowMerge) {
			RangeSetUnionProcedure unionProcedure = new RangeSetUnionProcedure();
			for (ISet s : filtered) {
				s.forEachTuple(unionProcedure, preserveOrder);
				// Marking after each set makes its tuples comparable only with the tuples of the
				// following sets.
				unionProcedure.mark();
			}
			ISet ret =  unionProcedure.createSet();
			if(ret == null) {
				// The dimensionality comes from the first set that has hierarchies.
				return new EmptySet(filtered.iterator().next());
			} else {
				return ret;
			}
		}
		// Filling the builder
		else if (!preserveDuplicates) {
			SetBuilder sb = createBuilder(filtered.iterator().next()).distinct();
			if (preserveOrder) sb.preserveOrder();
			for (ISet s : filtered) {
				sb.addAll(s);
			}
			return sb.finish();

		}

		return new UnionSet(sets);
	}

	/**
	 * Test if a given set is empty (more efficient that computing a set's size)
	 * @param set the set to test
	 * @return true if the set is empty.
	 */
	public static boolean isEmpty(ISet set){
		if (set instanceof IRandomAccessSet) {
			return ((IRandomAccessSet) set).size() == 0;
		} else if (set.getHierarchyCount() == 0) {
			return true;
		} else {
			// Stops at the first tuple. Order does not matter here, so unordered iteration is
			// requested.
			final boolean[] isE = new boolean[]{ true };
			set.forEachTuple(new AllowRecyclingProcedure<ITuple>() {

				@Override
				public boolean execute(ITuple element) {
					isE[0] = false;
					return false;
				}
			}, false);
			return isE[0];
		}
	}

	/**
	 * Fill an existing collection with elements of a set
	 * @param collectionToFill collection to fill with the elements of the set
	 * @param origin the set to read from
	 * @param ordered whether or not origin should be read in order
	 */
	public static void fill(final Collection<ITuple> collectionToFill, ISet origin, boolean ordered) {
		origin.forEachTuple(new NoRecyclingProcedure<ITuple>() {

			@Override
			public boolean execute(ITuple element) {
				collectionToFill.add(element);
				return true;
			}
		}, ordered);
	}

	/**
	 * Apply an order to a set
	 * @param set the set to order
	 * @param order the order to apply, a <code>null</code> order means taking the natural order
	 * of the set (same as no order at all).
	 * @return the ordered set
	 */
	public static ISet order(ISet set, IOrder order) {
		if (set == null) {
			return null;
		}
		else if (order == null) {
			return set;
		}

		// Any existing ordering is stripped first, so orders never stack on each other.
		return new OrderedSet(unorder(set), order);
	}

	/**
	 * Reverse the order of a set, obtained recursively by calling
	 * {@link #asRandomAccess(ISet)} on the input set
	 * @param set the set to reverse order on
	 * @return the reverse set
	 */
	public static ISet reverseOrder(ISet set) {
		if (set == null) {
			return null;
		}
		else if (set instanceof IOrderedSet) {
			return new OrderedSet(unorder(set), new IOrder() {

				protected IOrder order;

				@Override
				public void beginSort() {
					// The wrapped order is fetched when sorting begins, and each comparison is
					// negated.
					order = ((IOrderedSet) set).getOrder();
					order.beginSort();
				}

				@Override
				public int compare(ITuple o1, ITuple o2) {
					return -order.compare(o1, o2);
				}

				@Override
				public void endSort() {
					order.endSort();
				}
				
			});
		}

		// A set without an order is materialized and copied from back to front.
		IRandomAccessSet rSet = Sets.asRandomAccess(set);
		int size = rSet.size();
		ArrayList<ITuple> reverse = new ArrayList<ITuple>(size);
		for (int i = size - 1; i >= 0; i--) {
			reverse.add(rSet.getTuple(i));
		}

		return safeFromRandomAccessList(reverse, set.isRange(), set);
	}

	/**
	 * Removes any ordering from a set
	 * @param set the set to unorder
	 * @return the unordered set
	 */
	public static ISet unorder(ISet set) {
		if (set == null) {
			return null;
		}
		else if (set instanceof IOrderedSet) {
			// The recursion removes nested ordering wrappers.
			return unorder(((IOrderedSet) set).getUnderlyingSet());
		}

		return set;
	}

	/**
	 * Filter a set using criteria defined by the {@link IFilter} filter.
	 *
	 * @param set
	 *            the set to filter
	 * @param filter
	 *            the {@link IFilter} to use
	 * @return the filtered set
	 */
	public static ISet filter(ISet set, IFilter filter) {
		SetBuilder builder = createBuilder(set).filter(filter).preserveOrder();
		builder.addAll(set);
		return builder.finish();
	}

	/**
	 * Calculates the cross join between two sets.<br/>
	 * <br/>
	 * For example:
	 * <ul>
	 * <li>Calculate the cross join between [0,1] and [a,b] would yield [0,a], [1,a], [0,b], [1,b]</li>
	 * </ul>
	 *
	 *
	 * @param set1
	 *            first set of the cross join
	 * @param set2
	 *            second set of the cross join
	 * @param lightCrossjoin
	 * 			  whether a lightweight crossjoin set must be used or not
	 * @return the cross join of the set1 and set2
	 */
	public static ISet crossjoin(ISet set1, ISet set2, boolean lightCrossjoin) throws IncompatibleSetsException {
		// Validate hierarchies
		int hierCount;
		TIntHashSet hierOrdinals = new TIntHashSet(set1.getHierarchyCount() + set2.getHierarchyCount());

		// Add the set2 hierarchies and check their unicity
		hierCount = set2.getHierarchyCount();
		// An operand without hierarchies gives an empty set with no hierarchies.
		if (0 == hierCount) {
			return emptySet();
		}
		for (int i = 0; i < hierCount; i++) {
			if (!hierOrdinals.add(set2.getHierarchy(i).getOrdinal())) {
				throw new IncompatibleSetsException(
					"activepivot-mdx",
					"DETAILED_INVALID_DIMENSION_SET",
					new Object[] {
						set2.getHierarchy(i).getOrdinal(),
						set2.getHierarchy(i).getName(),
						"set2"
					});
			}
		}

		// Check and add the set1 hierarchies
		hierCount = set1.getHierarchyCount();
		if (0 == hierCount) {
			return emptySet();
		}
		for (int i = 0; i < hierCount; i++) {
			// Each set1 hierarchy is checked against set2's hierarchies and against set1's own
			// earlier ones, which is why the message names both sets.
			if (!hierOrdinals.add(set1.getHierarchy(i).getOrdinal())) {
				throw new IncompatibleSetsException(
					"activepivot-mdx",
					"DETAILED_INVALID_DIMENSION_SET",
					new Object[] {
						set1.getHierarchy(i).getOrdinal(),
						set1.getHierarchy(i).getName(),
						"set1 & set2"
					});
			}
		}


		return quickCrossjoin(set1, set2, lightCrossjoin);
	}

	/**
	 * Calculates the crossjoin between two sets. The set1 used in this function can have duplicate hierarchies. These duplicate
	 * hierarchies are suppressed and should be used in cube functions like Nonemptycrossjoin.
	 *
	 *
	 * @param set1 the first set
	 * @param set2 the second set
	 * @param lightCrossjoin whether the cross join should be light or not.
	 *
	 * @return the crossjoin between the two sets
	 * @throws IncompatibleSetsException
	 */
	public static ISet crossjoinForNonEmptyFunction(ISet set1, ISet set2, boolean lightCrossjoin) throws IncompatibleSetsException {
		// Validate hierarchies
		int hierarchyCount = set2.getHierarchyCount();
		TIntHashSet hierarchyOrdinals = new TIntHashSet();

		// Add the set2 hierarchies and check their unicity
		for (int i = 0; i < hierarchyCount; i++) {
			if (!hierarchyOrdinals.add(set2.getHierarchy(i).getOrdinal())) {
				throw new IncompatibleSetsException(
					"activepivot-mdx",
					"DETAILED_INVALID_DIMENSION_SET",
					new Object[] {
						set2.getHierarchy(i).getOrdinal(),
						set2.getHierarchy(i).getName(),
						"set2"
					});
			}
		}

		// Check and add the set1 hierarchies
		if (!HaveDimensionality.disjointDimensionality(set1)) {
			// At this point we are sure that there is a duplicate dimension
			throw new IncompatibleSetsException(
				"activepivot-mdx",
				"INVALID_DIMENSION_SET",
				new Object[] { "set1" });
		}


		hierarchyCount = set1.getHierarchyCount();
		/*
		 * When ordered progressively, the positive sequence of integers
		 * contained in positionDuplicates is already naturally sorted, and can
		 * directly be used as an argument to ReducedDimensionalitySet.
		 */
		TIntList positionDuplicates = new TIntLinkedList();
		// Positions are collected in increasing order. For instance, set2 on ordinals {3, 5} and
		// set1 on [5, 7, 3] give positions [0, 2], so set1 is reduced to the hierarchy with
		// ordinal 7.
		for (int i = 0; i < hierarchyCount; i++) {
			final int ordinal = set1.getHierarchy(i).getOrdinal();
			if (!hierarchyOrdinals.add(ordinal)) {
				positionDuplicates.add(i);
			}
		}


		if (!positionDuplicates.isEmpty()) {

			// Every hierarchy of set1 is already in set2
			if (positionDuplicates.size() == hierarchyCount) {
				// No hierarchy of set1 would remain, so set2 is returned alone.
				return set2;
			}

			set1=new ReducedDimensionalitySet(set1, positionDuplicates.toArray());


		}

		return quickCrossjoin(set1, set2, lightCrossjoin);
	}


	/**
	 * Calculates the cross join between two sets. Assume that both sets have disjoint dimenionalities and not duplicate set
	 *
	 *
	 * @param set1
	 *            first set of the cross join
	 * @param set2
	 *            second set of the cross join
	 * @param lightCrossjoin
	 * 			  whether a lightweight crossjoin set must be used or not
	 * @return the cross join of the set1 and set2
	 */
	public static ISet quickCrossjoin(ISet set1, ISet set2, boolean lightCrossjoin) {
		return new CrossjoinSet(set1, set2, lightCrossjoin);
	}


	/**
	 * Calculates the intersection of two sets
	 *
	 *
	 * @param set1
	 *            first set
	 * @param set2
	 *            second set
	 * @param preserveNullRanges
	 * 			  whether to return ranges that start and end at the same
	 * 			  point, ex from [a].[all].[b] to [a].[all].[b]
	 * @param retainDuplicates
	 *            currently unsupported feature
	 * @return a set representing the intersection of two sets
	 */
	public static ISet intersect(final ISet set1, final ISet set2, boolean retainDuplicates,  boolean preserveNullRanges) throws IncompatibleSetsException {
		// Null and empty inputs are examined only when the dimensionalities differ. An empty
		// operand then yields an empty set shaped like the other operand.
		if (!HaveDimensionality.sameDimensionality(set1, set2)) {
			if (set1 == null) {
				throw new IllegalArgumentException(MessageUtil.formMessage("activepivot-mdx", "FIRST_SET_NULL", new Object[0]));
			}

			if(set2 == null) {
				throw new IllegalArgumentException(MessageUtil.formMessage("activepivot-mdx", "SECOND_SET_NULL", new Object[0]));
			}

			if(isEmpty(set1)) {
				return emptySet(set2);
			} else if (isEmpty(set2)) {
				return emptySet(set1);
			} else {
				throw new IncompatibleSetsException(
					"activepivot-mdx",
					"NOT_SAME_DIMENTIONALITY",
					new Object[]{Arrays.toString(HaveDimensionality.extractHierarchies(set1)),
							Arrays.toString(HaveDimensionality.extractHierarchies(set2))});
			}
		}

		return quickIntersect(set1, set2, retainDuplicates,  preserveNullRanges);
	}

	/**
	 * Calculates the intersection of two sets knowing that they have the same dimensionality.
	 *
	 * @param set1
	 *            first set
	 * @param set2
	 *            second set
	 * @param preserveNullRanges
	 * 			  whether to return ranges that start and end at the same
	 * 			  point, ex from [a].[all].[b] to [a].[all].[b]
	 * @param retainDuplicates
	 *            currently unsupported feature
	 * @return a set representing the intersection of two sets
	 */
	public static IIndexedSet quickIntersect(final ISet set1,
			final ISet set2,
			boolean retainDuplicates, final boolean preserveNullRanges) {
		if (retainDuplicates) {
			throw new UnsupportedOperationException("Intersect with retaining duplicates is not supported");
		}

		final int hierCount = set1.getHierarchyCount();

		// With ranges, every pair of tuples is intersected member by member, so the cost grows
		// with the product of the two sizes.
		if (set1.isRange() || set2.isRange()) {
			final DimensionTupleAccumulator acc = new DimensionTupleAccumulator(set1);


			set1.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
				@Override
				public boolean execute(final ITuple tuple1) {

					set2.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
						@Override
						public boolean execute(ITuple tuple2) {


							acc.startTuple();
							for (int i = 0; i < hierCount; ++i) {
								IMdxMember intersected = Members.quickIntersect(tuple1.getMember(i), tuple2.getMember(i), preserveNullRanges);
								if (null == intersected) {
									// A hierarchy with no common part drops this pair; returning
									// true moves on to the next tuple of set2.
									return true;
								}

								acc.buildTuple(intersected);
							}

							acc.writeTuple();

							return true;
						}

					}, false);

					return true;

				}
			}, false);

			IIndexedSet ret = acc.createSet();
			if(ret == null) {
				return new EmptySet(set1);
			}

			return ret;
		} else {
			// set2 is indexed once, so each tuple of set1 costs a single contains lookup.
			IIndexedSet idxSet2 = distinct(set2, false);
			if (retainDuplicates) {
				SetBuilder builder = Sets.createBuilder(set1).filter(new ContainsFilter(idxSet2)).indexed().preserveOrder();
				builder.addAll(set1);
				return (IIndexedSet) builder.finish();
			} else {
				final IWritableDictionary<ITuple> tupleDico = new Dictionary<ITuple>();
				set1.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
					@Override
					public boolean execute(ITuple element) {
						if (idxSet2.contains(element)) {
							// The tuple is cloned because the iterated instance may be recycled.
							// Ordered iteration keeps set1's order in the result.
							tupleDico.map(element.clone());
						}
						return true;
					}
				}, true);
				return Sets.safeFromDictionary(tupleDico, false, set1);
			}
		}
	}

	/**
	 * Creates a subSet of a given set.
	 * @param set the set to create a subSet of
	 * @param start the 0-based inclusive index of the first tuple
	 * @param count the number of tuples to return
	 * @return the subSet.
	 */
	public static ISet subSet(ISet set, int start, int count) {
		// A count of zero gives an empty set with the input's dimensionality. Start 0 with count
		// Integer.MAX_VALUE returns the input itself.
		if (count == 0) {
			return emptySet(set);
		} else if (count == Integer.MAX_VALUE && start == 0) {
			return set;
		}

		// start + count can overflow to a negative value, which is read as no upper bound. For
		// instance, start 10 and count Integer.MAX_VALUE give a negative sum, so toIndex becomes
		// Integer.MAX_VALUE.
		int toI = start + count;
		int toIndex;
		if(toI < 0) {
			toIndex = Integer.MAX_VALUE;
		} else {
			toIndex = toI;
		}

		if(set instanceof IRandomAccessSet) {
			IRandomAccessSet rSet = (IRandomAccessSet) set;
			int size = rSet.size();
			// We won't be able to extract anything, we need to start before the size
			if(start >= size) {
				return emptySet(set);
			} else {
				// The end index is capped at the size. For instance, size 5, start 3 and count 4
				// give subSet(3, 5).
				return rSet.subSet(start, Math.min(toIndex, rSet.size()));
			}
		} else {
			final SetBuilder builder = createBuilder(set).preserveOrder();
			set.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
				protected int index = 0;
				@Override
				public boolean execute(ITuple element) {
					// Tuples before start are skipped. After each added tuple, iteration stops
					// once index reaches toIndex. With start 2 and count 3, tuples 2, 3 and 4 are
					// kept, and the iteration stops after tuple 4.
					if (index++ < start) {
						return true;
					} else {
						builder.add(element);
						return index < toIndex;
					}
				}
			}, true);

			return builder.finish();
		}
	}

	/**
	 * Collects intersected tuples into an indexed builder, member by member. Calls go startTuple,
	 * then one buildTuple per hierarchy, then writeTuple; leaving out writeTuple discards the
	 * partial tuple.
	 */
	protected static class DimensionTupleAccumulator {
		protected final SetBuilder setBuilder;
		protected final int hierCount;

		public DimensionTupleAccumulator(IHasDimensionality spec) {

			setBuilder = Sets.createBuilder(spec).dontClone().indexed();
			hierCount = spec.getHierarchyCount();
		}

		protected IMdxMember[] buffer;
		protected int index;
		protected boolean tmpIsRange;

		public void startTuple() {
			if (null ==  buffer) {
				buffer = new IMdxMember[hierCount];
			}

			index = 0;
			tmpIsRange = false;

		}

		public void buildTuple(IMdxMember d) {
			buffer[index++] = d;
			// The tuple is a range as soon as any one of its members is a range.
			tmpIsRange |= d.isRange();
		}

		public void writeTuple() {
			setBuilder.add(new Tuple(buffer, tmpIsRange));
			// The builder does not clone and the array goes into the written Tuple, so it must not
			// be reused; the next startTuple allocates a new one. A tuple abandoned after
			// startTuple leaves the buffer in place to be overwritten.
			buffer = null;
		}

		public IIndexedSet createSet() {
			return (IIndexedSet) setBuilder.finish();
		}
	}

	/**
	 * Accumulates the union of several input sets, dropping, replacing or merging elements
	 * according to covers(). An element is compared only with the entries that precede the last
	 * mark.
	 */
	protected abstract static class AUnionProcedure<T> extends AllowRecyclingProcedure<T> {
		protected final ArrayList<T> union = new ArrayList<T>();
		protected int mark = 0;
		protected boolean isRange = false;

		@Override
		public boolean execute(T element) {
			T toAdd = element;

			boolean merged = false;
			// Only the first mark entries are compared; these come from earlier input sets or from
			// merges. Walking downward means removing entry i shifts only the entries above it,
			// which were already visited. For instance, with mark 3, removing entry 1 leaves entry
			// 0 to be visited next at an unchanged index.
			for (int i = mark - 1; i >= 0; --i) {
				Members.Coverage c = covers(union.get(i), toAdd);

				switch (c) {
				case IS_COVERED:
					// The stored entry is dropped and the loop goes on, so one incoming element
					// can absorb several earlier entries.
					union.remove(i);
					mark--;
					break;
				case COVERS:
				case EQUALS:
					// Nothing is added; the incoming element is discarded.
					return true;
				case DIFF_MERGEABLE:
					T rem = union.remove(i);
					mark--;

					// The merge result replaces the incoming element, so comparisons at lower
					// indices use the merged value.
					toAdd = merge(rem, toAdd);
					merged = true;
					break;
				default:
					// do nothing
				}
			}

			isRange |= isRange(toAdd);
			if (merged) {
				// A merged value is inserted at the end of the compared region and mark grows, so
				// later elements of the same input set are compared against it.
				union.add(mark, toAdd);
				mark++;
			} else {
				// An unmerged element goes after mark and is not compared with the rest of its own
				// set until mark() is called.
				union.add(safeToStore(toAdd));
			}

			return true;
		}

		/**
		 * Called after each input set, so that its elements are compared with the elements of the
		 * following sets.
		 */
		public void mark() {
			mark = union.size();
		}

		protected T safeToStore(T element) {
			return element;
		}

		abstract protected boolean isRange(T element);

		abstract protected Members.Coverage covers(T lht, T rht);

		abstract protected T merge(T lht, T rht);

		/*
		 * Does it make sense to return null? It doesn't seem that easy for
		 * caller to check if null has be been returned? May be better to return
		 * an empty set?
		 */
		abstract public ISet createSet();
	}

	public static class RangeSetUnionProcedure extends AUnionProcedure<ITuple> {


		@Override
		protected boolean isRange(ITuple element) {
			return element.isRange();
		}

		@Override
		protected ITuple safeToStore(ITuple element) {
			// Stored entries are cloned so they do not depend on the instance handed in by a
			// recycling iteration; merged values are stored as returned by merge.
			return (ITuple) element.clone();
		}

		@Override
		protected Members.Coverage covers(ITuple lht, ITuple rht) {
			return Tuples.quickTupleCovers(lht, rht);
		}

		@Override
		protected ITuple merge(ITuple lht, ITuple rht) {
			return Tuples.quickMerge(lht, rht);
		}

		@Override
		public ISet createSet() {
			// Returns null rather than an empty set when nothing was collected; union() replaces
			// it with an EmptySet of the first set's dimensionality.
			return union.size() == 0 ? null : new RandomAccessListSet(union, isRange);
		}
	}

	public static class RangeMemberSetUnionProcedure extends AUnionProcedure<IMdxMember> {

		protected final IHasDimensionality spec;

		public RangeMemberSetUnionProcedure(IHasDimensionality spec) {
			this.spec = spec;
		}

		@Override
		protected boolean isRange(IMdxMember element) {
			return element.isRange();
		}

		@Override
		protected Members.Coverage covers(IMdxMember lht, IMdxMember rht) {
			return Members.quickCovers(lht, rht);
		}

		@Override
		protected IMdxMember merge(IMdxMember lht, IMdxMember rht) {
			return Members.recursiveMerge(lht, rht);
		}

		@Override
		public ISet createSet() {
			// Each member becomes a single-hierarchy tuple. An empty union gives an empty set with
			// the spec's dimensionality.
			if(union.size() > 0) {
				ArrayList<ITuple> tuples = new ArrayList<ITuple>(union.size());
				for (IMdxMember member : union) {
					tuples.add(Tuples.singleHierarchyTuple(member));
				}

				return new RandomAccessListSet(tuples, isRange);
			} else {
				return Sets.emptySet(spec);
			}
		}
	}

	public static IIndexedSet distinctDirectParents(ISet set) {
		final ShallowParentTuple parentTuple = new ShallowParentTuple();
		final IWritableDictionary<ITuple> parents = new Dictionary<ITuple>();
		final boolean[] isRange = new boolean[] { false };
		final int hierCount = set.getHierarchyCount();

		set.forEachTuple(new AllowRecyclingProcedure<ITuple>() {

			@Override
			public boolean execute(ITuple element) {

				for (int i = 0; i < hierCount; ++i) {
					// Only members deeper than 1 get a parent tuple. A tuple with two such members
					// yields two parent tuples, each replacing one of those members by its parent.
					if (element.getMember(i).getDepth() > 1) {

						parentTuple.setParent(element, i);
						// The shared view is cloned only when its parent tuple is new, so a
						// repeated parent costs no allocation.
						if (parents.getPosition(parentTuple) < 0) {

                            ITuple toAdd = parentTuple.clone();
							parents.map(toAdd);
							if (!isRange[0]) {
								isRange[0] |= toAdd.isRange();
							}

						}
					}
				}

				return true;
			}
		}, false);

		return Sets.safeFromDictionary(parents, isRange[0], set);
	}

	/**
	 * A mutable view of a tuple with one member replaced by its parent. setParent repositions the
	 * view, so it must be cloned before being kept.
	 */
	protected static class ShallowParentTuple extends ATuple {
		protected ITuple tuple;
		protected int parentIndex;
		protected IMdxMember parentMember;

		public void setParent(ITuple tuple, int parentIndex) {
			this.tuple = tuple;
			this.parentIndex = parentIndex;
			this.parentMember = tuple.getMember(parentIndex).getParent();


		}

		@Override
		public boolean isRange() {
			if (parentMember.isRange()) {
				return true;
			}

			// getMember returns the parent at parentIndex, so the replaced child member is never
			// consulted.
			for (int i = 0; i < getHierarchyCount(); ++i) {
				if (getMember(i).isRange()) {
					return true;
				}
			}

			return false;
		}

		@Override
		public int getHierarchyCount() {
			return tuple.getHierarchyCount();
		}

		@Override
		public IMdxMember getMember(int index) {
			return index == parentIndex ? parentMember : tuple.getMember(index);
		}

	}

	public interface ISpecialIterationProcedure<T> {
		/**
		 * Executes the procedure.
		 * @param previous the value before the current one or null if it doesn't exist
		 * @param current the current value, never null (the procedure iterates all values preceded and followed by a null)
		 * @param next the value after the current one or null if it doesn't exist
		 * @return whether to continue iterating or not
		 */
		boolean execute(T previous, T current, T next);
	}

	public static void specialIteration(ISet set, ISpecialIterationProcedure<ITuple> proc) {
		if (set == null)
			return;
		IterationProcedureHelper<ITuple> helper = new IterationProcedureHelper<ITuple>(proc);
		set.forEachTuple(helper, true);
		// lastResult stays false on an empty set and turns false when the procedure asks to stop;
		// in both cases the closing call is skipped.
		if (!helper.getLastResult())
			return;
		ITuple next = helper.getNext();
		// Handles the last element, which has no successor. For a single-element set this is the
		// only call, made as (null, a, null).
		if (next != null)
			proc.execute(helper.getCurrent(), next, null);
	}

	public static void specialIteration(List<ITuple> tuples, ISpecialIterationProcedure<ITuple> proc) {
		// The empty case is checked here because this loop never consults lastResult.
		if (tuples == null || tuples.isEmpty())
			return;
		IterationProcedureHelper<ITuple> helper = new IterationProcedureHelper<ITuple>(proc);
		for (ITuple tuple : tuples)
			if (!helper.execute(tuple))
				return;

		ITuple next = helper.getNext();
		if (next != null)
			proc.execute(helper.getCurrent(), next, null);
	}


	public static void specialIteration(ISet set, int hierIndex, ISpecialIterationProcedure<IMdxMember> proc) {
		if (set == null)
			return;

		IterationProcedureHelper<IMdxMember> helper = new IterationProcedureHelper<IMdxMember>(proc);
		set.forEachMember(hierIndex, helper, true);
		if (!helper.getLastResult())
			return;
		IMdxMember next = helper.getNext();
		if (next != null)
			proc.execute(helper.getCurrent(), next, null);
	}

	/**
	 * Delays each element by one step, so the procedure sees its predecessor and its successor.
	 * For elements a, b, c the calls are (null, a, b) and (a, b, c); the caller then adds (b, c,
	 * null).
	 */
	private static class IterationProcedureHelper<T> extends NoRecyclingProcedure<T> {
		protected T current;
		protected T next;
		protected boolean lastResult = false;
		protected final ISpecialIterationProcedure<T> proc;

		protected IterationProcedureHelper(ISpecialIterationProcedure<T> procedure) {
			this.proc = procedure;
		}

		@Override
		public boolean execute(T element) {
			if (next != null) {
				T prev = current;
				current = next;
				next = element;
				return (lastResult = proc.execute(prev, current, next));
			} else {
				// The first element is only stored; no call happens until a second one arrives.
				next = element;
				lastResult = true;
				return true;
			}
		}

		public T getCurrent() {
			return current;
		}

		public T getNext() {
			return next;
		}

		public boolean getLastResult() {
			return lastResult;
		}
	}
}
