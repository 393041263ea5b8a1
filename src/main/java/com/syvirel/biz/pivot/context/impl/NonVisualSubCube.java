package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.IIntersectable;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.ITransientContextValue;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.SubCubeProperties;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;
import gnu.trove.procedure.TObjectProcedure;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * {@link IContextValue} implementation restricting the members visible on each hierarchy, keyed by hierarchy
 * ordinal.
 * </p>
 * <p>
 * It can be converted into the visual {@link ISubCubeProperties} type.
 * </p>
 * 
 *
 */
public class NonVisualSubCube extends AContextValue implements IIntersectable<NonVisualSubCube>, ITransientContextValue {

	private static final long serialVersionUID = 3296519444406820346L;

	/**
	 * The map of specifications.
	 */
	protected TIntObjectMap<NonVisualSubHierarchy> subHierarchies = new TIntObjectHashMap<>();

	public Class<? extends IContextValue> getContextInterface() {
		return NonVisualSubCube.class;
	}

	/**
	 * Replaces any rule already held for the same hierarchy ordinal.
	 */
	public void addSubHierarchy(NonVisualSubHierarchy hierarchy) {
		this.subHierarchies.put(hierarchy.getOrdinal(), hierarchy);
	}

	/**
	 * Returns null when the hierarchy has no rule, which means it is unrestricted.
	 */
	public NonVisualSubHierarchy getSubHierarchy(int hierOrdinal) {
		return this.subHierarchies.get(hierOrdinal);
	}

	/**
	 * Check if all members of the tuple are granted.
	 * 
	 * @param tuple
	 *            the {@link ITuple} to check
	 * @return true if the tuple is granted
	 */
	public boolean isGranted(ITuple tuple) {
		// Stops at the first denied member; a tuple with no hierarchies is granted.
		for (int i = 0; i < tuple.getHierarchyCount(); i++) {
			if (!isGranted(tuple.getMember(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Check if the input member is granted.
	 * 
	 * @param member
	 *            the member to check
	 * @return true if the input member is granted
	 */
	public boolean isGranted(IMdxMember member) {
		// A missing rule grants everything, but a rule with an empty member set denies everything.
		NonVisualSubHierarchy nbd = this.subHierarchies.get(member.getHierarchy().getOrdinal());

		if (nbd == null) {
			// No restriction on the hierarchy of this member
			return true;
		}

		return nbd.isGranted(member);
	}

	@Override
	public NonVisualSubCube intersect(final NonVisualSubCube other) {
		// The clone shares the rule objects, so every key of this cube is replaced below with a
		// new rule and this cube's rules are never changed.
		final NonVisualSubCube intersection = clone();

		for (int d : subHierarchies.keys()) {
			final NonVisualSubHierarchy otherH = other.getSubHierarchy(d);
			if (otherH == null) {
				// Only restricted by this sub cube: keep a copy of its rule
				intersection.addSubHierarchy(new NonVisualSubHierarchy(subHierarchies.get(d)));
				continue;
			}

			// An empty intersection leaves a rule with no members, which denies the whole
			// hierarchy.
			intersection.addSubHierarchy(subHierarchies.get(d).intersect(otherH));
		}

		// Add the hierarchies only restricted by the other sub cube
		for (int d : other.subHierarchies.keys()) {
			// The intersection already holds every key of this cube, so only keys restricted by
			// the other cube alone are added.
			final NonVisualSubHierarchy thisH = intersection.getSubHierarchy(d);
			if (thisH != null) {
				continue;
			}

			intersection.addSubHierarchy(new NonVisualSubHierarchy(other.subHierarchies.get(d)));
		}

		return intersection;
	}

	@Override
	public NonVisualSubCube clone() {
		// The superclass clone is shallow; without a new map, adding rules to the clone would
		// change this cube's map. The rule objects themselves stay shared.
		NonVisualSubCube clone = (NonVisualSubCube) super.clone();

		// Give the clone its own map, holding the same sub hierarchies
		clone.subHierarchies = new TIntObjectHashMap<>();
		this.subHierarchies.forEachValue(new TObjectProcedure<NonVisualSubHierarchy>() {
			@Override
			public boolean execute(NonVisualSubHierarchy object) {
				clone.addSubHierarchy(object);
				return true;
			}
		});

		return clone;
	}

	/**
	 * <p>
	 * Convert this {@link NonVisualSubCube} into {@link ISubCubeProperties}.
	 * </p>
	 * <p>
	 * Access is denied as soon as one hierarchy has no specified member.
	 * </p>
	 * 
	 * @return the ISubCubeProperties like view on this context value
	 */
	public ISubCubeProperties toSubCubeProperties() {
		final SubCubeProperties sc = new SubCubeProperties();
		// Held in an array so the anonymous procedure can write it; it stays true when there are
		// no rules.
		final boolean[] accessGranted = {true};

		subHierarchies.forEachEntry(new TIntObjectProcedure<NonVisualSubHierarchy>() {

			@Override
			public boolean execute(int ordinal, NonVisualSubHierarchy nvHier) {
				final IMdxMember[] nvMembers = nvHier.specified.toArray(new IMdxMember[nvHier.specified.size()]);

				if (nvMembers.length > 0) {
					accessGranted[0] = true;

					final IMdxMember firstMember = nvMembers[0];
					final IMdxHierarchy hier = firstMember.getHierarchy();

					// The first member's hierarchy decides whether all members are granted as
					// measures or as members.
					if (MdxUtil.isMeasureHierarchy(hier)) {
						for (final IMdxMember m : nvMembers) {
							sc.grantMeasure(m.getName());
						}
					} else {
						final String dimName = hier.getDimension().getName();
						final String hierName = hier.getName();
						for (final IMdxMember m : nvMembers) {
							sc.grantMembers(dimName, hierName, Members.convertToStringList(m));
						}
					}
					return true;
				} else {
					// Returning false stops the iteration. Grants already added for other
					// hierarchies stay in the result, but access is denied.
					accessGranted[0] = false;
					// We can stop we found an empty hierarchy that implies access denied at end
					return false;
				}
			}
		});
		sc.setAccessGranted(accessGranted[0]);

		return sc;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((subHierarchies == null) ? 0 : subHierarchies.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NonVisualSubCube other = (NonVisualSubCube) obj;
		if (subHierarchies == null) {
			if (other.subHierarchies != null)
				return false;
		} else if (!subHierarchies.equals(other.subHierarchies))
			return false;
		return true;
	}

	/**
	 * Specification of the visibility rule on a single hierarchy.
	 */
	public static class NonVisualSubHierarchy {
		/** The ordinal of the bounded hierarchy. */
		protected final int ordinal;
		/** The set of specified members for this granularity. */
		protected final Set<IMdxMember> specified = new HashSet<IMdxMember>();
		/** The ascendants of the members. */
		protected transient volatile Set<IMdxMember> ascendants = null;

		public NonVisualSubHierarchy(NonVisualSubHierarchy other) {
			this.ordinal = other.ordinal;
			// Copies the members but not the ascendant cache, which is rebuilt lazily.
			this.specified.addAll(other.specified);
		}

		public NonVisualSubHierarchy(int ordinal) {
			this.ordinal = ordinal;
		}

		/**
		 * @param other
		 *            the other visibility rule specified on the same granularity
		 * @return the intersection of the specified {@link IMdxMember members} of this rule with the specified
		 *         {@link IMdxMember members} of the provided rule
		 */
		public NonVisualSubHierarchy intersect(NonVisualSubHierarchy other) {
			NonVisualSubHierarchy intersect = new NonVisualSubHierarchy(this);
			intersect.specified.retainAll(other.specified);

			return intersect;
		}

		/**
		 * @return the hierarchy ordinal
		 */
		public int getOrdinal() {
			return ordinal;
		}

		/**
		 * Grant the provided {@link IMdxMember member} on this granularity.
		 * 
		 * @param member
		 *            the {@link IMdxMember member} to grant
		 */
		public void grantMember(IMdxMember member) {
			specified.add(member);
		}

		/**
		 * Check if the input {@link IMdxMember member} is granted by this visibility rule.
		 * 
		 * @param member
		 *            the member to check
		 * @return true if the input member is granted
		 */
		public boolean isGranted(IMdxMember member) {
			// An empty member set denies every member of the hierarchy.
			if (specified.isEmpty()) {
				// Nothing is granted as this granularity has no member
				return false;
			}
			if (specified.contains(member)) {
				return true;
			}
			// Ancestors of a specified member are granted, so the path down to a granted member
			// stays visible.
			if (getAscendants().contains(member)) {
				return true;
			}
			IMdxMember tmp = member;
			while ((tmp = tmp.getParent()) != null) {
				// Descendants of a granted member are granted too.
				if (specified.contains(tmp)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * @return the ascendants of all specified {@link IMdxMember members}. This method lazily builds the set if
		 *         necessary and only publishes it to the volatile field once it is complete.
		 */
		protected Set<IMdxMember> getAscendants() {
			// Several threads may build the set at once; each builds a complete set before
			// publishing it, and all of them hold the same content.
			if (ascendants == null) {
				Set<IMdxMember> asc = new HashSet<IMdxMember>();
				IMdxMember tmp;
				for (IMdxMember m : specified) {
					tmp = m;
					while ((tmp = tmp.getParent()) != null) {
						asc.add(tmp);
					}
				}

				ascendants = asc;
			}
			return ascendants;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ordinal;
			// The derived ascendant cache is left out of hashCode and equals.
			result = prime * result + ((specified == null) ? 0 : specified.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			NonVisualSubHierarchy other = (NonVisualSubHierarchy) obj;
			if (ordinal != other.ordinal)
				return false;
			if (specified == null) {
				if (other.specified != null)
					return false;
			} else if (!specified.equals(other.specified))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "NonVisualSubHierarchy [ordinal=" + ordinal + ", specified=" + specified + ", ascendants=" + ascendants + "]";
		}
	}
}
