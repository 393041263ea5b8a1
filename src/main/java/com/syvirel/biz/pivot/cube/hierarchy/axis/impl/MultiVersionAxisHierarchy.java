package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.fwk.ordering.IComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

/**
 * An axis hierarchy with one version per commit. Members are added by contributing their paths of
 * discriminators to the open transaction; {@link #commit(IEpoch)} applies the transaction on top of
 * the most recent version and keeps the result as the version of that epoch. Versions are immutable.
 * The children of a member are kept in the order of the comparator of their level (the natural
 * order of their discriminators without one).
 */
public class MultiVersionAxisHierarchy implements IMultiVersionHierarchy {

	/** The description of the hierarchy */
	protected final IHierarchyInfo hierarchyInfo;

	/** The descriptions of the levels, from the top one */
	protected final List<ILevelInfo> levelInfos;

	/** The levels, from the top one */
	protected final List<ILevel> levels;

	/** The committed versions, by epoch id */
	protected final NavigableMap<Long, Version> versions = new TreeMap<Long, Version>();

	/** The open transaction, <code>null</code> if there is none */
	protected Transaction transaction;

	/**
	 * @param hierarchyInfo the description of the hierarchy
	 * @param levelInfos the descriptions of its levels, from the top one
	 */
	public MultiVersionAxisHierarchy(IHierarchyInfo hierarchyInfo, List<ILevelInfo> levelInfos) {
		this.hierarchyInfo = hierarchyInfo;
		// The list is copied so that later changes to the caller's list cannot shift the levels
		// that depths index into.
		this.levelInfos = Collections.unmodifiableList(new ArrayList<ILevelInfo>(levelInfos));
		final List<ILevel> lvls = new ArrayList<ILevel>(levelInfos.size());
		for (ILevelInfo info : levelInfos) {
			lvls.add(new Level(info));
		}
		this.levels = Collections.unmodifiableList(lvls);
	}

	/**
	 * @return the open transaction, created if there was none
	 */
	public synchronized IAxisHierarchyTransaction getOrCreateTransaction() {
		if (null == transaction) {
			transaction = new Transaction();
		}
		return transaction;
	}

	/**
	 * Applies the open transaction, if any, on top of the most recent version, and keeps the result
	 * as the version of the given epoch.
	 *
	 * @param epoch the epoch of the new version
	 */
	public synchronized void commit(IEpoch epoch) {
		// The build starts from a copy of the version with the highest epoch id, so each version
		// holds every earlier member plus the new paths. A commit with no transaction still
		// records a version equal to the latest one. Committing an existing epoch id replaces its
		// version.
		final Builder builder = new Builder(getMostRecentVersion());
		if (null != transaction) {
			for (Object[] path : transaction.added) {
				builder.addPath(path);
			}
			// Cleared so that the next getOrCreateTransaction opens a fresh transaction and these
			// paths are applied only once.
			transaction = null;
		}
		versions.put(epoch.getId(), builder.build());
	}

	/**
	 * @return the most recent version, an empty one before the first commit
	 */
	public synchronized IAxisHierarchy getMostRecentVersion() {
		// Before the first commit, a new empty version is built at each call and is not kept.
		return versions.isEmpty() ? new Builder(null).build() : versions.lastEntry().getValue();
	}

	@Override
	public synchronized IHierarchy getRange(long fromEpochId, long toEpochId) {
		// Versions exist only at commit epochs, so the range starts at the last commit at or
		// before fromEpochId: that is the version in force there. With versions at 3, 7 and 10,
		// the range 5 to 9 covers 3 and 7, and the range 11 to 20 covers 10 alone.
		Long start = versions.floorKey(fromEpochId);
		if (null == start) {
			start = fromEpochId;
		}
		// TreeMap.subMap throws when the lower key is above the upper one, so a reversed range
		// gives an empty map instead.
		final NavigableMap<Long, Version> range = toEpochId < start
				? Collections.<Long, Version>emptyNavigableMap()
				: versions.subMap(start, true, toEpochId, true);
		if (range.isEmpty()) {
			return new Builder(null).build();
		} else if (range.size() == 1) {
			// Versions are immutable, so a single version is returned as it is, with no merge.
			return range.firstEntry().getValue();
		}
		final Builder builder = new Builder(null);
		for (Version v : range.values()) {
			// Levels are walked from the top so that each member's parent is already in the tree
			// when addMember runs. Members with the same path in several versions are equal, so
			// they are added once. The merged children are kept in level order.
			for (int depth = 0; depth < levels.size(); depth++) {
				for (IMember m : v.retrieveMembers(depth)) {
					builder.addMember((IAxisMember) m);
				}
			}
		}
		return builder.build();
	}

	@Override
	public String toString() {
		return "MultiVersionAxisHierarchy " + hierarchyInfo + " " + versions.keySet();
	}

	/**
	 * Tells whether a coordinate of a path designates a member: <code>null</code> designates any
	 * member, a discriminator designates the member it equals, a String also designates the member
	 * of that name, and a collection designates the members its elements designate.
	 *
	 * @param coordinate a coordinate of a path
	 * @param member a member
	 * @return <code>true</code> if the coordinate designates the member
	 */
	protected static boolean matches(Object coordinate, IAxisMember member) {
		// A null element inside a collection is skipped. Unlike a null coordinate, it does not
		// designate every member.
		if (coordinate instanceof Collection) {
			for (Object c : (Collection<?>) coordinate) {
				if (null != c && matches(c, member)) {
					return true;
				}
			}
			return false;
		}
		return null == coordinate
				|| coordinate.equals(member.getDiscriminator())
				|| (coordinate instanceof String && coordinate.equals(member.getName()));
	}

	/**
	 * A level of the hierarchy.
	 */
	protected static class Level implements ILevel {

		/** The description of the level */
		protected final ILevelInfo info;

		/**
		 * @param info the description of the level
		 */
		protected Level(ILevelInfo info) {
			this.info = info;
		}

		@Override
		public String getName() {
			return info.getName();
		}

		@Override
		public ILevelInfo getLevelInfo() {
			return info;
		}

		@Override
		public String toString() {
			return info.getName();
		}
	}

	/**
	 * The open transaction of the hierarchy: it records the paths contributed until the commit.
	 */
	protected class Transaction implements IAxisHierarchyTransaction, IAxisHierarchyCollector {

		/** The contributed paths */
		protected final List<Object[]> added = new ArrayList<Object[]>();

		@Override
		public IAxisHierarchyCollector getAddedDelta() {
			return this;
		}

		@Override
		public void contributeMember(Object[] path, int count) throws ContributionException {
			// A path may be shorter than the hierarchy; it then adds a member of a higher level
			// together with its ancestors.
			if (null == path || path.length == 0 || path.length > levels.size()) {
				throw new ContributionException("The path " + (null == path ? null : Arrays.toString(path))
						+ " does not fit the " + levels.size() + " levels of " + hierarchyInfo.getName());
			}
			if (count < 1) {
				throw new ContributionException("Invalid contribution count " + count + " for "
						+ Arrays.toString(path));
			}
			for (Object o : path) {
				// Null is refused because, in a path given to retrieveMembers, a null coordinate
				// designates any member.
				if (null == o) {
					throw new ContributionException("Null discriminator in " + Arrays.toString(path));
				}
			}
			// The lock is the hierarchy's own, because commit reads this list under it. The path
			// is cloned so that the caller reusing its array cannot change a recorded path.
			synchronized (MultiVersionAxisHierarchy.this) {
				added.add(path.clone());
			}
		}
	}

	/**
	 * Builds a version: copies the member tree of a version, then adds members to it.
	 */
	protected class Builder {

		/** The children of each member, the top members under <code>null</code> */
		protected final Map<IAxisMember, List<IAxisMember>> children = new HashMap<IAxisMember, List<IAxisMember>>();

		/**
		 * @param base the version to start from, <code>null</code> to start from an empty tree
		 */
		protected Builder(IAxisHierarchy base) {
			// Only a Version carries a tree to copy; any other base starts empty. Each child list
			// is copied so that inserts never reach the base version.
			if (base instanceof Version) {
				for (Map.Entry<IAxisMember, List<IAxisMember>> e : ((Version) base).children.entrySet()) {
					children.put(e.getKey(), new ArrayList<IAxisMember>(e.getValue()));
				}
			}
		}

		/**
		 * Adds the member of a path, and its ancestors, unless they are already there.
		 *
		 * @param path the discriminators of the member, from the top level down
		 */
		protected void addPath(Object[] path) {
			IAxisMember parent = null;
			for (int depth = 0; depth < path.length; depth++) {
				IAxisMember child = find(parent, path[depth]);
				if (null == child) {
					// The member's name is the text of its discriminator, and it gets the level
					// description of its depth.
					child = new AxisMember(path[depth], String.valueOf(path[depth]), levelInfos.get(depth), parent);
					insert(parent, child);
				}
				parent = child;
			}
		}

		/**
		 * Adds a member whose parent is already in the tree, unless it is there.
		 *
		 * @param member the member to add
		 */
		protected void addMember(IAxisMember member) {
			// The given member object is kept as it is. Its parent may come from another version,
			// but parents are equal by path, so its list is still found.
			if (null == find(member.getParent(), member.getDiscriminator())) {
				insert(member.getParent(), member);
			}
		}

		/**
		 * @return the child of <code>parent</code> whose discriminator equals the given one
		 */
		protected IAxisMember find(IAxisMember parent, Object discriminator) {
			final List<IAxisMember> list = children.get(parent);
			if (null != list) {
				for (IAxisMember m : list) {
					if (Objects.equals(discriminator, m.getDiscriminator())) {
						return m;
					}
				}
			}
			return null;
		}

		/**
		 * Inserts a child at its place in the order of its level.
		 */
		protected void insert(IAxisMember parent, IAxisMember child) {
			List<IAxisMember> list = children.get(parent);
			if (null == list) {
				list = new ArrayList<IAxisMember>();
				children.put(parent, list);
			}
			final IComparator<Object> comparator = child.getLevelInfo().getComparator();
			// The child goes before the first sibling that compares strictly greater, so siblings
			// that compare equal keep their order of addition. For example, inserting 4 into [1,
			// 3, 5] gives [1, 3, 4, 5]. The scan is linear in the number of siblings.
			int pos = list.size();
			for (int i = 0; i < list.size(); i++) {
				if (compare(comparator, list.get(i).getDiscriminator(), child.getDiscriminator()) > 0) {
					pos = i;
					break;
				}
			}
			list.add(pos, child);
		}

		/**
		 * Compares two discriminators with the comparator of their level, or in their natural order;
		 * discriminators that cannot be compared keep their order of addition.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		protected int compare(IComparator<Object> comparator, Object a, Object b) {
			if (null != comparator) {
				return comparator.compare(a, b);
			} else if (a instanceof Comparable && null != b && a.getClass() == b.getClass()) {
				return ((Comparable) a).compareTo(b);
			}
			return 0;
		}

		/**
		 * @return the built version
		 */
		protected Version build() {
			final Map<IAxisMember, List<IAxisMember>> frozen = new HashMap<IAxisMember, List<IAxisMember>>();
			for (Map.Entry<IAxisMember, List<IAxisMember>> e : children.entrySet()) {
				// Each list is copied and wrapped so that nothing done to the builder after build
				// can reach the version, and callers cannot change its lists.
				frozen.put(e.getKey(), Collections.unmodifiableList(new ArrayList<IAxisMember>(e.getValue())));
			}
			return new Version(frozen);
		}
	}

	/**
	 * One immutable version of the hierarchy.
	 */
	protected class Version implements IAxisHierarchy {

		/** The children of each member, the top members under <code>null</code> */
		protected final Map<IAxisMember, List<IAxisMember>> children;

		/** The members of each level, in hierarchy order, computed on first use */
		protected volatile List<List<IMember>> membersPerLevel;

		/**
		 * @param children the children of each member, the top members under <code>null</code>
		 */
		protected Version(Map<IAxisMember, List<IAxisMember>> children) {
			this.children = children;
		}

		@Override
		public IHierarchyInfo getHierarchyInfo() {
			return hierarchyInfo;
		}

		@Override
		public int getOrdinal() {
			return hierarchyInfo.getOrdinal();
		}

		@Override
		public List<? extends ILevel> getLevels() {
			return levels;
		}

		/**
		 * @return the members of each level, in hierarchy order
		 */
		protected List<List<IMember>> getMembersPerLevel() {
			// Two threads may both compute the lists; their results are equal. The volatile field
			// publishes a fully built result, and it is read once into a local.
			List<List<IMember>> result = membersPerLevel;
			if (null == result) {
				result = new ArrayList<List<IMember>>(levels.size());
				List<IAxisMember> layer = children(null);
				// Walking down by level, each parent's children are appended in sibling order.
				// Each level therefore lists its members grouped under their parents, in the order
				// of the level above.
				for (int depth = 0; depth < levels.size(); depth++) {
					result.add(Collections.<IMember>unmodifiableList(layer));
					final List<IAxisMember> next = new ArrayList<IAxisMember>();
					for (IAxisMember m : layer) {
						next.addAll(children(m));
					}
					layer = next;
				}
				membersPerLevel = result;
			}
			return result;
		}

		/**
		 * @return the children of a member, the top members for <code>null</code>
		 */
		protected List<IAxisMember> children(IAxisMember member) {
			final List<IAxisMember> list = children.get(member);
			return null == list ? Collections.<IAxisMember>emptyList() : list;
		}

		@Override
		public List<IMember> retrieveMembers(int levelOrdinal) {
			// An ordinal out of range gives an empty list rather than an exception.
			if (levelOrdinal < 0 || levelOrdinal >= levels.size()) {
				return Collections.emptyList();
			}
			return getMembersPerLevel().get(levelOrdinal);
		}

		@Override
		public List<? extends IAxisMember> retrieveMembers(Object[] path) {
			if (null == path || path.length == 0 || path.length > levels.size()) {
				return Collections.emptyList();
			}
			List<IAxisMember> layer = new ArrayList<IAxisMember>();
			for (IAxisMember m : children(null)) {
				if (matches(path[0], m)) {
					layer.add(m);
				}
			}
			// The walk stops as soon as no member matches, since deeper coordinates could not
			// match anything.
			for (int depth = 1; depth < path.length && !layer.isEmpty(); depth++) {
				final List<IAxisMember> next = new ArrayList<IAxisMember>();
				for (IAxisMember parent : layer) {
					for (IAxisMember m : children(parent)) {
						if (matches(path[depth], m)) {
							next.add(m);
						}
					}
				}
				layer = next;
			}
			return layer;
		}

		@Override
		public List<? extends IAxisMember> getChildren(IAxisMember member) {
			// The result is a copy, so the caller may change it. The iterator below is over the
			// version's own list, which cannot be changed.
			return new ArrayList<IAxisMember>(children(member));
		}

		@Override
		public Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember member) {
			return children(member).iterator();
		}

		@Override
		public IAxisMember getChild(IAxisMember member, Object discriminator) {
			// A discriminator match wins anywhere in the list. Otherwise the first member whose
			// name equals a String discriminator is returned.
			IAxisMember byName = null;
			for (IAxisMember m : children(member)) {
				if (Objects.equals(discriminator, m.getDiscriminator())) {
					return m;
				} else if (null == byName && discriminator instanceof String && discriminator.equals(m.getName())) {
					byName = m;
				}
			}
			return byName;
		}

		@Override
		public int estimateChildren(IAxisMember member) {
			return children(member).size();
		}

		@Override
		public int estimateLevelCardinality(int levelOrdinal) {
			return retrieveMembers(levelOrdinal).size();
		}

		@Override
		public boolean hasMdxLeafMember(int levelOrdinal) {
			for (IMember m : retrieveMembers(levelOrdinal)) {
				final List<IAxisMember> c = children((IAxisMember) m);
				// One member of the level with no child, or with only the data member, is enough
				// to return true.
				if (c.isEmpty() || (c.size() == 1 && DATA_MEMBER_NAME.equals(c.get(0).getName()))) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String toString() {
			return "AxisHierarchy " + hierarchyInfo + " " + children(null);
		}
	}

	/** The name of the member that holds the data of its parent in a ragged hierarchy */
	protected static final String DATA_MEMBER_NAME = "_DATAMEMBER_";

}
