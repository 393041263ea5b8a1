package com.syvirel.pivot.mdx.eval.set.impl;

import com.selsaren.trove.impl.QIntIntHashMap;
import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.ATuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.NoRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;

import gnu.trove.map.TIntIntMap;

import java.util.Arrays;

/**
 * An augmented dimensionality set is composed of a set, (for instance
 * {(A,C),(B, C)}) and a template, (X, Y) validating the condition:
 * |set.getHierarchies() u template.getHierarchies()| =
 * |dimensionality.getHierarchies()| That is to say, template and set brings
 * together all the hierarchies of the dimensionality. In the previous example,
 * an augmented dimensionality set containing {(A, X, C),(B, Y, C)} could be
 * created using the template.
 * 
 * 
 * @param <S>
 *            the type of set.
 */
public class AugmentedDimensionalitySet<S extends ISet> implements ISet {

	/** The underlying set */
	protected final S					underlying;
	/** The underlying template */
	protected final IMdxMember[]		template;
	/** The augmented dimensionality */
	protected final IMdxHierarchy[]		dimensionality;
	/**
	 * Mapping : inTemplate[globalHierarchyIndex] = true if the hierarchy is in
	 * the template, false otherwise (in the underlying set).
	 */
	protected final boolean[]			inTemplate;

	/**
	 * The global to local mapping: mapping[globalHierarchyIndex] is the index of
	 * the hierarchy in the underlying set or in the underlying template.
	 */
	protected final int[]				mapping;

	/** Is the template range ?  */
	protected final boolean				rangeTemplate;

	/**
	 * Augmented dimensionality sets, is a pattern which consists in creating a
	 * new view of a set with another dimensionality than the original
	 * dimensionality.
	 * 
	 * @param dimensionality
	 *            the augmented dimensionality
	 * @param set
	 *            the underlying set
	 * @param template
	 *            the template
	 * @throws IllegalArgumentException
	 *             if :
	 *             <ul>
	 *             <li>The set intersects with the dimensionality of the
	 *             template</li>
	 *             <li>The underlying set, the template and the augmented
	 *             dimensionality are not compatible in term of number of
	 *             hierarchies</li>
	 *             </ul>
	 */
	protected AugmentedDimensionalitySet(IHasDimensionality dimensionality, S set, IMdxMember[] template)
			throws IllegalArgumentException {
		// Disjointness plus the count check below do not guarantee coverage; each hierarchy is
		// still looked up in the loop.
		if (!HaveDimensionality.disjointDimensionality(set, HaveDimensionality.fromMembers(template))) {
			throw new IllegalArgumentException("The imensionalities of the set and the template are not disjoined: "
					+ Arrays.toString(HaveDimensionality.extractHierarchies(set)) + " , "
					+ HaveDimensionality.fromMembers(template));
		}
		// Example: a set over 2 hierarchies with a 1-member template needs a 3-hierarchy
		// dimensionality.
		if (set.getHierarchyCount() + template.length != dimensionality.getHierarchyCount()) {
			throw new IllegalArgumentException("Incompatible number of hierarchies "
					+ Arrays.toString(HaveDimensionality.extractHierarchies(dimensionality)));
		}
		// Sets the underlying members
		this.underlying = set;
		this.template = template;
		// Sets the new dimensionality of this augmented dimensionality set
		this.dimensionality = HaveDimensionality.extractHierarchies(dimensionality);
		// Extracts the hierarchyCount of the augmented dimensionality
		final int hierarchyCount = this.dimensionality.length;

		// Maps a hierarchy ordinal to its local index in the underlying set.
		final QIntIntHashMap setOrdinals = new QIntIntHashMap(set.getHierarchyCount());
		for (int i = set.getHierarchyCount()-1; i >= 0; i--) {
			((TIntIntMap) setOrdinals).put(set.getHierarchy(i).getOrdinal(), i);
		}
		final QIntIntHashMap templateOrdinals = new QIntIntHashMap(template.length);
		boolean rangeT = false;
		for (int i = 0; i < template.length; i++) {
			final IMdxMember m = template[i];
			((TIntIntMap) templateOrdinals).put(m.getHierarchy().getOrdinal(), i);
			// The template is range if any of its members is.
			rangeT |= m.isRange();
		}
		this.rangeTemplate = rangeT;

		// Create mapping arrays
		inTemplate = new boolean[hierarchyCount];
		mapping = new int[hierarchyCount];
		// For each hierarchy of the augmented dimensionality
		for (int i = 0; i < hierarchyCount; i++) {
			int ordinal = dimensionality.getHierarchy(i).getOrdinal();
			int index;
			// This relies on a missing ordinal returning a value below 0. The set is looked up
			// before the template.
			if ((index = ((TIntIntMap) setOrdinals).get(ordinal)) > -1) {
				inTemplate[i] = false;
			} else if ((index = ((TIntIntMap) templateOrdinals).get(ordinal)) > -1) {
				inTemplate[i] = true;
			} else {
				throw new IllegalArgumentException("Missing hierarchy "
						+ dimensionality.getHierarchy(i).toString());
			}
			// Example: dimensionality (H1,T,H2), set (H1,H2), template (T) gives inTemplate
			// {false,true,false} and mapping {0,0,1}.
			mapping[i] = index;
		}
	}

	/**
	 * The new dimensionality of this augmented dimensionality set
	 */
	public int getHierarchyCount() {
		return dimensionality.length;
	}
	

	public IMdxHierarchy getHierarchy(int index) {
		return dimensionality[index];
	}

	public boolean isRange() {
		return rangeTemplate || underlying.isRange();
	}

	/**
	 * AugmentedDimensionality sets rely on their underlying set to iterate its
	 * tuples.
	 * 
	 */
	public void forEachTuple(IIterationProcedure<ITuple> procedure, boolean ordered) {
		// A recycling caller gets one reused wrapper. Otherwise each tuple gets its own wrapper
		// that the caller may keep.
		if (procedure.allowCursorRecycling()) {
			underlying.forEachTuple(new AllowRecyclingAugmentedProcedure(procedure), ordered);
		} else {
			underlying.forEachTuple(new NoRecyclingAugmentedProcedure(procedure), ordered);
		}
	}

	/**
	 * AugmentedDimensionality sets relies on their template when an index on a
	 * hierarchy within the set requires to be accessed.
	 * 
	 */
	public void forEachMember(int hierarchyIdx, IIterationProcedure<IMdxMember> procedure, boolean ordered) {
		if (inTemplate[hierarchyIdx]) {
			// A template hierarchy calls the procedure once with its member, even if the
			// underlying set is empty.
			procedure.execute(getMemberInTemplate(hierarchyIdx));
		} else {
			underlying.forEachMember(mapping[hierarchyIdx], procedure, ordered);
		}
	}

	/**
	 * Translates the global hierarchy index to a member by using
	 * the template.
	 * 
	 * @param globalHierarchyIndex
	 *            the global hierarchy index to retrieve in the template
	 * @return the template's member associated to the global index
	 */
	protected IMdxMember getMemberInTemplate(int globalHierarchyIndex) {
		// For template hierarchies, mapping holds the index into the template array.
		return template[mapping[globalHierarchyIndex]];
	}

	/**
	 * Default toString implementation.
	 * 
	 * @see Object#toString()
	 */
	public String toString() {
		final StringBuilder sb = new StringBuilder(123).append('{');
		// One wrapper is reused because each tuple is printed before the next arrives.
		underlying.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
			AugmentedDimensionalityTuple tuple = new AugmentedDimensionalityTuple(null);
			boolean first = true;

			public boolean execute(ITuple element) {
				if (first) {
					first = false;
				} else {
					sb.append(',').append(System.lineSeparator());
				}
				tuple.tuple = element;
				Tuples.append(tuple, sb);
				return true;
			}
		}, true);
		return sb.append('}').toString();
	}

	/**
	 * Tuple implementation of an augmented set. It allows to decorate an
	 * existing tuple to map its index with template's default members.
	 * 
	 * @see ITuple
	 */
	protected class AugmentedDimensionalityTuple extends ATuple {

		/** The underlying tuple */
		protected ITuple	tuple;

		/**
		 * Default constructor
		 * 
		 * @param tuple
		 *            underlying tuple.
		 */
		protected AugmentedDimensionalityTuple(ITuple tuple) {
			this.tuple = tuple;
		}

		public IMdxMember getMember(int index) {
			if (inTemplate[index]) {
				return getMemberInTemplate(index);
			} else {
				// The wrapped tuple starts as null in reused wrappers and is only set by execute.
				return tuple.getMember(mapping[index]);
			}
		}

		public int getHierarchyCount() {
			return dimensionality.length;
		}

	}

	protected class AllowRecyclingAugmentedProcedure extends AllowRecyclingProcedure<ITuple> {

		protected final IIterationProcedure<? super ITuple>	procedure;
		/**
		 * One wrapper is shared by every element, so the wrapped procedure must not keep it.
		 */
		protected final AugmentedDimensionalityTuple		tuple	= new AugmentedDimensionalityTuple(null);

		public AllowRecyclingAugmentedProcedure(IIterationProcedure<? super ITuple> procedure) {
			// Only checked when assertions are enabled.
			assert procedure.allowCursorRecycling();
			this.procedure = procedure;
		}

		@Override
		public boolean execute(ITuple element) {
			tuple.tuple = element;
			return procedure.execute(tuple);
		}

	}

	protected class NoRecyclingAugmentedProcedure extends NoRecyclingProcedure<ITuple> {

		protected final IIterationProcedure<? super ITuple>	procedure;

		public NoRecyclingAugmentedProcedure(IIterationProcedure<? super ITuple> procedure) {
			assert !procedure.allowCursorRecycling();
			this.procedure = procedure;
		}

		@Override
		public boolean execute(ITuple element) {
			// A fresh wrapper per element, because the procedure may retain it.
			return procedure.execute(new AugmentedDimensionalityTuple(element));
		}

	}

	/**
	 * Creates an augmented dimensionality set. Delegates to the factory
	 * pattern.
	 * 
	 * @see {@link AugmentedDimensionalitySet#AugmentedDimensionalitySet(IHasDimensionality, ISet, IMdxMember[])}
	 * 
	 * @param dimensionality
	 *            augmented dimensionality of the resulting set
	 * @param set
	 *            the underlying set to augment
	 * @param template
	 *            the template to augment the set with
	 * @return a new augmented dimensionality set.
	 */
	public static ISet build(IHasDimensionality dimensionality, ISet set, IMdxMember[] template) {
		// The random access variant keeps index-based access available on the result.
		if (set instanceof IRandomAccessSet) {
			return new AugmentedDimensionalityRandomAccessSet(dimensionality, (IRandomAccessSet) set, template);
		} else {
			return new AugmentedDimensionalitySet<ISet>(dimensionality, set, template);
		}
	}

}
