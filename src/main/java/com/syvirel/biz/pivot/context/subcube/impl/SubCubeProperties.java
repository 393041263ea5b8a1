package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.impl.AContextValue;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * {@link ISubCubeProperties} holding, for each restricted hierarchy, the paths of its granted members, the granted
 * measures (all of them until one is granted) and the access flag.
 */
public class SubCubeProperties extends AContextValue implements ISubCubeProperties {

	private static final long serialVersionUID = 5861405113858779049L;

	/** Whether any access is granted */
	protected boolean accessGranted;

	/** Granted member paths, by dimension then hierarchy */
	protected Map<String, Map<String, Set<List<String>>>> grantedMembers = new LinkedHashMap<>();

	/** Granted measures, <code>null</code> when the measures are not restricted */
	protected Set<String> grantedMeasures = null;

	/**
	 * Constructor of a sub cube that grants no access.
	 */
	public SubCubeProperties() {
		this(false);
	}

	/**
	 * @param accessGranted whether access is granted (to everything, until restrictions are added)
	 */
	public SubCubeProperties(boolean accessGranted) {
		this.accessGranted = accessGranted;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return ISubCubeProperties.class;
	}

	@Override
	public boolean isAccessGranted() {
		return accessGranted;
	}

	/**
	 * @param accessGranted whether any access is granted
	 */
	public void setAccessGranted(boolean accessGranted) {
		this.accessGranted = accessGranted;
	}

	@Override
	public void grantMembers(String dimension, String hierarchy, List<String> memberPath) {
		// The path is copied, so later changes to the caller's list cannot alter an entry already
		// hashed in the set. An empty path grants the whole hierarchy.
		getOrCreate(dimension, hierarchy).add(new ArrayList<>(memberPath));
	}

	/**
	 * Grants a measure; the measures become restricted.
	 *
	 * @param measure the name of the measure
	 */
	public void grantMeasure(String measure) {
		if (grantedMeasures == null) {
			grantedMeasures = new LinkedHashSet<>();
		}
		grantedMeasures.add(measure);
	}

	/**
	 * @return the granted paths of a hierarchy, created empty if the hierarchy was not restricted
	 */
	protected Set<List<String>> getOrCreate(String dimension, String hierarchy) {
		Map<String, Set<List<String>>> hierarchies = grantedMembers.get(dimension);
		if (hierarchies == null) {
			hierarchies = new LinkedHashMap<>();
			grantedMembers.put(dimension, hierarchies);
		}
		Set<List<String>> paths = hierarchies.get(hierarchy);
		if (paths == null) {
			paths = new LinkedHashSet<>();
			hierarchies.put(hierarchy, paths);
		}
		return paths;
	}

	/**
	 * @return the granted paths of a hierarchy, <code>null</code> if it is not restricted
	 */
	protected Set<List<String>> getGranted(String dimension, String hierarchy) {
		final Map<String, Set<List<String>>> hierarchies = grantedMembers.get(dimension);
		return hierarchies == null ? null : hierarchies.get(hierarchy);
	}

	@Override
	public int isHierarchyRestricted(String dimension, String hierarchy) {
		final Set<List<String>> paths = getGranted(dimension, hierarchy);
		return paths == null ? -1 : paths.size();
	}

	@Override
	public boolean isMeasureGranted(String measure) {
		return accessGranted && (grantedMeasures == null || grantedMeasures.contains(measure));
	}

	@Override
	public int isLocationGranted(List<? extends IHierarchyInfo> hierarchies, ILocation location) {
		if (!accessGranted) {
			return -1;
		}
		int result = 1;
		// h counts only the non-measure hierarchies, because locations leave the measure hierarchy
		// out. Hierarchies beyond the location's count are not checked.
		int h = 0;
		for (IHierarchyInfo info : hierarchies) {
			if (HierarchiesUtil.isMeasureHierarchy(info)) {
				// The locations leave the measures out
				continue;
			}
			if (h >= location.getHierarchyCount()) {
				break;
			}
			final Set<List<String>> paths = getGranted(info.getDimensionInfo().getName(), info.getName());
			if (paths != null) {
				final int granted = isGranted(paths, location, h);
				if (granted < 0) {
					return -1;
				}
				// One partly granted hierarchy makes the whole location partial. Unrestricted
				// hierarchies leave the result unchanged.
				result = Math.min(result, granted);
			}
			h++;
		}
		return result;
	}

	/**
	 * @param paths the granted paths of a hierarchy
	 * @param location a location
	 * @param h the index of the hierarchy in the location
	 * @return 1 if the location is under a granted member, 0 if a granted member is under the location, else -1
	 */
	protected static int isGranted(Set<List<String>> paths, ILocation location, int h) {
		final int depth = location.getLevelDepth(h);
		int result = -1;
		for (List<String> path : paths) {
			// With granted path [Europe, France], location [Europe] gives 0, [Europe, France,
			// Paris] gives 1 and [Asia] gives -1. Coordinates are compared as their String.valueOf
			// text.
			final int common = Math.min(depth, path.size());
			boolean matches = true;
			boolean wildcard = false;
			for (int l = 0; l < common && matches; l++) {
				final Object coordinate = location.getCoordinate(h, l);
				// A null coordinate matches any member. The location then also spans members
				// outside the path, so the result is at most 0.
				if (coordinate == null) {
					wildcard = true;
				} else {
					matches = Objects.equals(path.get(l), String.valueOf(coordinate));
				}
			}
			if (!matches) {
				continue;
			}
			// A full match returns at once and wins over any partial match found earlier.
			if (path.size() <= depth && !wildcard) {
				// The location is the granted member or one of its descendants
				return 1;
			}
			// A granted member is below the location (or below one of the members of its range)
			result = 0;
		}
		return result;
	}

	@Override
	public ISubCubeProperties intersect(ISubCubeProperties other) {
		if (!(other instanceof SubCubeProperties)) {
			throw new IllegalArgumentException("Cannot intersect with " + other);
		}
		final SubCubeProperties o = (SubCubeProperties) other;
		final SubCubeProperties result = new SubCubeProperties(accessGranted && o.accessGranted);

		// Measures
		if (grantedMeasures == null) {
			// Null means all measures, so the other sub cube's set is taken as is. It is copied so
			// the result shares no mutable set.
			result.grantedMeasures = o.grantedMeasures == null ? null : new LinkedHashSet<>(o.grantedMeasures);
		} else {
			result.grantedMeasures = new LinkedHashSet<>(grantedMeasures);
			if (o.grantedMeasures != null) {
				result.grantedMeasures.retainAll(o.grantedMeasures);
			}
		}
		// An empty intersection of the measures grants nothing, so access is withdrawn.
		if (result.grantedMeasures != null && result.grantedMeasures.isEmpty()) {
			result.accessGranted = false;
		}

		// Members of the hierarchies restricted by this sub cube
		for (Map.Entry<String, Map<String, Set<List<String>>>> d : grantedMembers.entrySet()) {
			for (Map.Entry<String, Set<List<String>>> h : d.getValue().entrySet()) {
				final Set<List<String>> otherPaths = o.getGranted(d.getKey(), h.getKey());
				final Set<List<String>> paths = result.getOrCreate(d.getKey(), h.getKey());
				if (otherPaths == null) {
					paths.addAll(h.getValue());
				} else {
					// Checking both directions keeps the deeper of two nested paths: this [Europe]
					// and other [Europe, France] keep only [Europe, France]. Equal paths collapse
					// in the set.
					paths.addAll(intersectPaths(h.getValue(), otherPaths));
					paths.addAll(intersectPaths(otherPaths, h.getValue()));
				}
				// Disjoint grants leave the hierarchy restricted to nothing, which denies all
				// access.
				if (paths.isEmpty()) {
					result.accessGranted = false;
				}
			}
		}
		// Hierarchies only restricted by the other sub cube
		for (Map.Entry<String, Map<String, Set<List<String>>>> d : o.grantedMembers.entrySet()) {
			for (Map.Entry<String, Set<List<String>>> h : d.getValue().entrySet()) {
				if (getGranted(d.getKey(), h.getKey()) == null) {
					result.getOrCreate(d.getKey(), h.getKey()).addAll(h.getValue());
					// An empty restriction in the other sub cube also denies all access.
					if (h.getValue().isEmpty()) {
						result.accessGranted = false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return the paths of <code>a</code> that are granted by <code>b</code> (equal to or below a path of b)
	 */
	protected static List<List<String>> intersectPaths(Set<List<String>> a, Set<List<String>> b) {
		final List<List<String>> result = new ArrayList<>();
		for (List<String> p : a) {
			for (List<String> q : b) {
				// q is a prefix of p, so p is q or lies below it. An empty q accepts every path.
				if (q.size() <= p.size() && p.subList(0, q.size()).equals(q)) {
					result.add(p);
					break;
				}
			}
		}
		return result;
	}

	@Override
	public ISubCubeProperties removeRestriction(String dimension, String hierarchy) {
		if (getGranted(dimension, hierarchy) == null) {
			// This returns the same instance, not a copy, when there is nothing to remove.
			return this;
		}
		final SubCubeProperties result = clone();
		final Map<String, Set<List<String>>> hierarchies = result.grantedMembers.get(dimension);
		hierarchies.remove(hierarchy);
		// The emptied dimension map is dropped so that equals and hashCode match a sub cube that
		// never restricted this dimension.
		if (hierarchies.isEmpty()) {
			result.grantedMembers.remove(dimension);
		}
		return result;
	}

	@Override
	public SubCubeProperties clone() {
		final SubCubeProperties clone = (SubCubeProperties) super.clone();
		// super.clone is shallow. Rebuilding the maps and sets keeps the clone's restrictions
		// apart from this one's, but the path lists themselves are shared.
		clone.grantedMembers = new LinkedHashMap<>();
		for (Map.Entry<String, Map<String, Set<List<String>>>> d : grantedMembers.entrySet()) {
			for (Map.Entry<String, Set<List<String>>> h : d.getValue().entrySet()) {
				clone.getOrCreate(d.getKey(), h.getKey()).addAll(h.getValue());
			}
		}
		clone.grantedMeasures = grantedMeasures == null ? null : new LinkedHashSet<>(grantedMeasures);
		return clone;
	}

	@Override
	public int hashCode() {
		return Objects.hash(accessGranted, grantedMembers, grantedMeasures);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final SubCubeProperties other = (SubCubeProperties) obj;
		return accessGranted == other.accessGranted
				&& grantedMembers.equals(other.grantedMembers)
				&& Objects.equals(grantedMeasures, other.grantedMeasures);
	}

	@Override
	public String toString() {
		return "SubCubeProperties [accessGranted=" + accessGranted + ", members=" + grantedMembers
				+ ", measures=" + (grantedMeasures == null ? "all" : Collections.unmodifiableSet(grantedMeasures))
				+ "]";
	}

}
