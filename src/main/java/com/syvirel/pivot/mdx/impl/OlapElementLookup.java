package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.statement.IIdentifier;

import java.util.List;

/**
 * Looks up the OLAP elements of a cube from a list of identifiers.
 */
public class OlapElementLookup {

	protected static String value(List<? extends IIdentifier> identifiers, int index) {
		return identifiers.get(index).getValue();
	}

	/**
	 * True when i is not the last index.
	 */
	protected static boolean hasNext(List<?> list, int i) {
		return i < (list.size() - 1);
	}

	protected static boolean hasValue(List<?> list, int index) {
		return index < list.size();
	}

	/**
	 * Resolution order: the first identifier as a dimension, then each dimension tried from index
	 * 0, then the first identifier split at a dot into dimension and hierarchy. An empty list
	 * gives the cube. Otherwise null when nothing matches.
	 */
	public static IMdxOlapElement get(final IMdxCube cube, final List<? extends IIdentifier> identifiers) {
		/**
		 * input list is empty
		 */
		if (!hasValue(identifiers, 0))
			return cube;
		String element = value(identifiers, 0);

		IMdxDimension dim = cube.lookupDimension(element);
		IMdxOlapElement foundElement;
		/**
		 * no such dimension
		 */
		if (dim == null) {
			for (int i = 0; i < cube.getDimensionCount(); i++) {
				/**
				 * input is unique member in one of the dimensions.
				 */
				final IMdxDimension d = cube.getDimension(i);
				final IMdxOlapElement e = get(d, identifiers, 0);
				if (null != e) {
					return e;
				}
			}

			/**
			 * if input contains dimension in the middle
			 */
			int i = -1;
			// Each dot is tried from the left, so "A.B.C" tries dimension "A" with hierarchy
			// "B.C", then "A.B" with "C".
			while ((i = element.indexOf('.', i + 1)) >= 0) {
				dim = cube.lookupDimension(element.substring(0, i));
				if (null != dim) {
					IMdxHierarchy h = cube.lookupHierarchy(dim, element.substring(i + 1));
					if (null != h) {
						// Index 1, because identifier 0 already named both the dimension and the
						// hierarchy.
						return get(h, identifiers, 1);
					}
				}
			}

			return null;
		}

		foundElement = get(dim, identifiers, 1);

		if (null != foundElement) {
			return foundElement;
		}
		// The unknown-member fallback runs only when a key-quoted identifier, if any, is the last
		// one.
		int lastIdx = identifiers.size() - 1;
		for (int i = 0; i < identifiers.size(); i++) {
			if (identifiers.get(i).getQuoting() == IIdentifier.Quoting.KEY && i != lastIdx) {
				return null; // no such member
			}
		}

		/**
		 * if input contains calc member in the middle try to find out if the
		 * name is present in hierarchy or level
		 */
		IMdxLevel foundLvl = null;
		IMdxHierarchy foundHier = null;
		int lvlOrdinal = 0;
		// At least two identifiers exist here: with one, get(dim, ..., 1) would have returned the
		// dimension. Likewise, a hierarchy match at index 1 implies index 2 exists.
		element = value(identifiers, 1);
		foundHier = cube.lookupHierarchy(dim, element);
		if (foundHier == null) {
			for (int i = 0; i < dim.getHierarchyCount(); i++) {
				IMdxHierarchy hierarchy = dim.getHierarchy(i);
				IMdxLevel lvl = cube.lookupLevel(hierarchy, element);
				if (lvl != null) {
					foundLvl = lvl;
					foundHier = hierarchy;
					lvlOrdinal = 1;
					break;
				}
			}
		} else {
			IMdxLevel lvl = cube.lookupLevel(foundHier, value(identifiers, 2));
			if (lvl != null) {
				foundLvl = lvl;
				lvlOrdinal = 2;
			}
		}
		if (foundLvl == null) {
			return null;
		}
		IIdentifier lastIdentifier = identifiers.get(identifiers.size() - 1);
		// The parent is looked up from all identifiers but the last, and kept only if it is a
		// member.
		IMdxOlapElement parent = get(foundLvl, identifiers.subList(0, identifiers.size() - 1), lvlOrdinal + 1);
		if (!(parent instanceof IMdxMember)) {
			parent = null;
		}
		if (lastIdentifier.getQuoting() == IIdentifier.Quoting.KEY) {
			return new UnknownMdxMember(foundLvl, identifiers, ((IMdxMember) parent));

		}
		// Counts identifiers after the level name. For [Dim, Hier, Lvl, a, b], lvlOrdinal is 2, so
		// pathLength is 2. A member at Lvl ordinal 1 then lands on level 1 + 2 - 1 = 2.
		int pathLength = identifiers.size() - lvlOrdinal - 1;

		int potentialLevelOrdinalOfMember = foundLvl.getOrdinal() + pathLength - 1;
		if (potentialLevelOrdinalOfMember < foundHier.getLevelCount() && potentialLevelOrdinalOfMember >= 0) {
			return new UnknownMdxMember(foundHier.getLevel(potentialLevelOrdinalOfMember), identifiers,
					((IMdxMember) parent));
		}

		return null;

	}

	/**
	 * End of list gives the dimension. Otherwise the identifier is tried as a hierarchy name. If
	 * it is not one, the same index is tried on the default hierarchy, then on the others; the
	 * default is skipped by ordinal.
	 */
	public static IMdxOlapElement get(IMdxDimension dimension, List<? extends IIdentifier> identifiers, int index) {
		// fully qualified dimension (means all elements in the list
		// corresponds to the defined hierarchy), end of the list reached.
		if (!hasValue(identifiers, index)) {
			return dimension;
		}
		String element = value(identifiers, index);
		IMdxHierarchy hier = dimension.getCube().lookupHierarchy(dimension, element);
		if (hier != null)
			return get(hier, identifiers, ++index);

		/**
		 * no such hierarchy
		 */
		/* Try default hierarchy lookup */
		final IMdxHierarchy defaultHier = dimension.getDefaultHierarchy();
		final IMdxOlapElement e = get(defaultHier, identifiers, index);
		if (null != e) {
			return e;
		}

		// then try the other hierarchies of the dimension
		for (int i = 0; i < dimension.getHierarchyCount(); i++) {
			IMdxHierarchy h = dimension.getHierarchy(i);
			if (h.getOrdinal() != defaultHier.getOrdinal()) {
				final IMdxOlapElement e1 = get(h, identifiers, index);
				if (null != e1) {
					return e1;
				}
			}
		}

		return null;

	}

	/**
	 * A matching level name is consumed. Otherwise each level is tried as the start of a member
	 * path at the same index.
	 */
	public static IMdxOlapElement get(IMdxHierarchy hierarchy, List<? extends IIdentifier> identifiers, int index) {

		if (!hasValue(identifiers, index)) { // end of the list
			return hierarchy;
		}
		String element = value(identifiers, index);
		IMdxLevel lvl = hierarchy.getCube().lookupLevel(hierarchy, element);
		if (lvl != null) { // level found
			return get(lvl, identifiers, ++index);
		}

		// try each level of the hierarchy
		for (int i = 0; i < hierarchy.getLevelCount(); i++) {
			IMdxLevel l = hierarchy.getLevel(i);
			final IMdxOlapElement e = get(l, identifiers, index);
			if (null != e) {
				return e;
			}
		}

		return null;

	}

	public static IMdxOlapElement get(IMdxLevel level, List<? extends IIdentifier> identifiers, int index) {
		if (!hasValue(identifiers, index)) { // end of the list
			return level;
		}
		final IMdxHierarchy hierarchy = level.getHierarchy();

		// A key-quoted name must be the last identifier. Only the slot at the level ordinal is
		// filled, and the other path entries stay null.
		if (identifiers.get(index).getQuoting() == IIdentifier.Quoting.KEY) {
			// List element must be the last
			if (index != (identifiers.size() - 1)) {
				return null; // no such member
			}
			final String[] memberPath = new String[level.getOrdinal() + 1];
			final String name = value(identifiers, index);
			memberPath[memberPath.length - 1] = name;
			try {
				return hierarchy.getCube().lookupMember(hierarchy, memberPath, true);
			} catch (IllegalStateException e) {
				// Rethrown with the name and level added, so the ambiguity can be traced.
				throw new IllegalStateException("Several members have the name " + name + " on level "
						+ level.toString(), e);
			}
		}

		// fully qualified level (all elements in the list corresponds to
		// the defined hierarchy) - add to array up to the specific index ,
		// end of the list reached
		final int fromOrd = level.getOrdinal();

		// For example, level ordinal 1 with 2 identifiers left gives path length 3: entries 1 and
		// 2 are filled, entry 0 stays null. A path deeper than the hierarchy gives null.
		final int pathLength = identifiers.size() - index;
		if (fromOrd + pathLength > hierarchy.getLevelCount()) {
			return null;
		}

		String memberPath[] = new String[fromOrd + pathLength];

		for (int memberPathIndex = fromOrd; memberPathIndex < memberPath.length;) {
			memberPath[memberPathIndex++] = value(identifiers, index);
			if (hasNext(identifiers, index++)) {
				continue;
			}
			break;
		}

		return hierarchy.getCube().lookupMember(hierarchy, memberPath);
	}

	/**
	 * Unknown member interface
	 */
	public static interface IUnknownMdxMember extends IMdxMember {

		@Override
		IMdxLevel getLevel();

	}

	/**
	 * Unknown member implementation
	 */
	protected static class UnknownMdxMember implements IUnknownMdxMember {

		final List<? extends IIdentifier> identifiers;
		final IMdxLevel level;
		final IMdxMember parent;

		/**
		 * Instantiates a new unknown mdx member.
		 *
		 * @param level the level
		 * @param identifiers the identifiers
		 * @param parent the parent
		 */
		public UnknownMdxMember(IMdxLevel level, List<? extends IIdentifier> identifiers, IMdxMember parent) {
			super();
			this.level = level;
			this.identifiers = identifiers;
			this.parent = parent;
		}

		@Override
		public Object getDiscriminator() throws IllegalStateException {
			throw new IllegalStateException();
		}

		@Override
		public boolean isCalculated() {
			return false;
		}

		@Override
		public boolean isRange() {
			return false;
		}

		@Override
		public IMdxHierarchy getHierarchy() {
			return level.getHierarchy();
		}

		@Override
		public IMdxLevel getLevel() {
			return level;
		}

		@Override
		public int getDepth() {
			// One more than the level ordinal, matching the location depth used by getLevelDepth.
			return level.getOrdinal() + 1;
		}

		@Override
		public String getName() {
			// The name is always the last identifier, whatever its quoting.
			return identifiers.get(identifiers.size() - 1).getValue();
		}

		@Override
		public IMdxMember getParent() {
			return parent;
		}

		/**
		 * @see IMdxOlapElement#arrayCopy()
		 */
		@Override
		public Object[] arrayCopy() throws IllegalStateException {
			throw new IllegalStateException();
		}

		/**
		 * @see IMdxOlapElement#locationHashCode()
		 */
		@Override
		public int locationHashCode() throws IllegalStateException {
			throw new IllegalStateException();
		}

		/**
		 * @see IMdxOlapElement#appendQuotedName(java.lang.StringBuilder)
		 */
		@Override
		public StringBuilder appendQuotedName(StringBuilder sb) throws IllegalStateException {
			throw new IllegalStateException();
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "UnknownMdxMember " + identifiers.toString();

		}

	}
}
