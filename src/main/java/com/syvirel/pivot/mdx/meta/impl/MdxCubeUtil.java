package com.syvirel.pivot.mdx.meta.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.impl.NonVisualSubCube;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.SubCubeAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.SubCubeMeasureHierarchy;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utilities for handling epochs and subcubes in conjunction with {@link IMdxCube}
 *
 */
public class MdxCubeUtil {
	/** The level ordinal of the {@link IEpoch} dimension. */
	private static final int EPOCH_LEVEL_ORDINAL = 1;
	
	/**
	 * @param member A member of the Epoch dimension
	 * @return true if the member is the branch part of an {@link IEpoch} identifier (i.e. first level), false otherwise
	 */
	public static boolean isBranchMember(IMdxMember member) {
		// Callers must pass a member of the epoch hierarchy; this is only checked when assertions
		// are enabled.
		assert member.getHierarchy().getCube().getEpochHierarchyOrdinal() == member.getHierarchy().getOrdinal() : member.toString();

		// Only depth 1 counts as the branch level; every other depth is treated as not a branch.
		return member.getDepth() == 1;
	}
	
	/**
	 * @param member A member for which {@link #isBranchMember(IMdxMember)} returns true
	 * @return The branch part of the epoch of this member, i.e. its name
	 */
	public static String getBranch(IMdxMember member) {
		assert isBranchMember(member) : member.toString();
		return member.getName();
	}
	
	/**
	 * @param cube The cube from which to retrieve the member
	 * @param branch a branch name to look up
	 * @return The cube's member corresponding to this branch
	 */
	public static IMdxPivotMember getBranchMember(IMdxCube cube, String branch) {
		int ordinal = cube.getEpochHierarchyOrdinal();
		assert ordinal > -1 : "No epoch dimension: " + cube.getName();
		IMdxPivotMember m = cube.lookupPivotMember(cube.getHierarchy(ordinal), branch);
		// A member that exists but is denied by the non-visual subcube is reported as null, the
		// same as a missing branch.
		if (null != m && checkNonVisual(cube, m)) {
			return m;
		}
		return null;
	}
	
	/**
	 * @param from An inclusive lower bound (or null for the lowest possible epoch)
	 * @param to An inclusive upper bound (or null for the highest possible epoch)
	 * @param cube an {@link IMdxCube}
	 * @return the number of {@link IEpoch epochs} between these bounds in this cube.
	 * If this cube has no epoch hierarchy, returns 1 if the head epoch lies between the bounds, 0 otherwise.
	 */
	public static int countEpochsBetween(IEpoch from, IEpoch to, IMdxCube cube) {
		int ordinal = cube.getEpochHierarchyOrdinal();
		
		// With both bounds null, the hierarchy cardinality gives the answer directly, without
		// iterating the members.
		if (null == from && null == to) {
			// special case: no bounds -> return the cardinality of the epoch hierarchy or 1 if there is no epoch hierarchy
			return ordinal < 0 ? 1 : cube.getHierarchyCardinality(cube.getHierarchy(ordinal));
		}
		
		// Null bounds widen to 0 and Long.MAX_VALUE so one-sided ranges work; both ends are
		// inclusive. Example: from id 3 and to null counts every epoch with id 3 or more.
		long fromId = null != from ? from.getId() : 0;
		long toId = null != to ? to.getId() : /* max */ Long.MAX_VALUE;
		
		if (ordinal < 0) {
			// no epoch hierarchy: return 1 if the interval includes the head epoch
			long currentEpoch = cube.getVersion().getEpochId();
			// Here the head epoch id stands in for the missing epoch members.
			return (fromId <= currentEpoch && currentEpoch <= toId) ? 1 : 0;
		}

		// look at the members, which are the epochs
		List<? extends IAxisMember> epochs = cube.retrieveMembers(cube.getHierarchy(ordinal), EPOCH_LEVEL_ORDINAL);
		Iterator<? extends IAxisMember> it = epochs.iterator();
		int count = 0;
		while (it.hasNext()) {
			// Members at EPOCH_LEVEL_ORDINAL must carry an IEpoch discriminator; any other type
			// fails the cast with ClassCastException.
			long epoch = ((IEpoch)it.next().getDiscriminator()).getId();
			if (fromId <= epoch && epoch <= toId) {
				++count;
			}
		}
		return count;
	}
	
	/**
	 * @param cube The cube from which to retrieve the member
	 * @param epoch An epoch to look for
	 * @return The cube's member corresponding to this epoch
	 */
	public static IMdxPivotMember getMember(IMdxCube cube, IEpoch epoch) {
		
		int ordinal = cube.getEpochHierarchyOrdinal();
		assert ordinal > -1 : "No epoch dimension: " + cube.getName();
		// the branch member of this epoch is the parent of the epoch member
		IMdxPivotMember parent = cube.lookupPivotMember(cube.getHierarchy(ordinal), epoch.getBranch());
		if (null == parent) {
			return null;
		}
		// The epoch itself is the discriminator for the child lookup.
		IMdxPivotMember m = cube.lookupPivotMember(parent, epoch);
		if (null == m) {
			return null;
		} else if (checkNonVisual(cube, m)) {
			return m;
		}
		return null;
	}

	/**
	 * Check whether a member is granted for a context in a non-visual subcube.
	 * 
	 * @param cube the cube whose context holds the non-visual subcube
	 * @param member the member to check
	 * @return true if the member is granted, false if it is denied.
	 */
	private static boolean checkNonVisual(IMdxCube cube, IMdxPivotMember member) {
		NonVisualSubCube nonVisualSubCube =
				(NonVisualSubCube) cube.getVersion().getContext().get(NonVisualSubCube.class);
		NonVisualSubCube.NonVisualSubHierarchy nonVisualSubHierarchy =
				null != nonVisualSubCube ? nonVisualSubCube.getSubHierarchy(member.getHierarchy().getOrdinal()) : null;

		// A member is granted when there is no non-visual subcube or it has no sub-hierarchy for
		// this ordinal; only otherwise is isGranted consulted.
		return null == nonVisualSubHierarchy || nonVisualSubCube.isGranted(member);
	}

	/**
	 * A SubCube might define restrictions on the epoch hiearchy in addition to locations on other hierarchies,
	 * so this method removes the epoch hierarchy restriction from it.
	 * @param cube the cube
	 * @param subCube the subcube, may be null
	 * @return The subcube without the epoch restriction, or the given subcube if there is no epoch hierarchy or it is null
	 */
	public static ISubCubeProperties rewriteSubCube(IMdxCube cube, ISubCubeProperties subCube) {
		// A null subcube, or a cube without an epoch hierarchy, returns the argument unchanged.
		if (cube.getEpochHierarchyOrdinal() >= 0 && subCube != null) {
			IMdxHierarchy h = cube.getHierarchy(cube.getEpochHierarchyOrdinal());
			return subCube.removeRestriction(h.getDimension().getName(), h.getName());
		}
		return subCube;
	}

	/**
	 * A location might contain the epoch hierarchy, so this method strips the epoch
	 * @param cube the cube
	 * @param array The location
	 * @throws IllegalArgumentException if the location does not have the expected size
	 * @return The pure location
	 */
	public static Object[][] rewriteLocation(IMdxCube cube, Object[][] array) throws IllegalArgumentException {
		
		if (cube.getEpochHierarchyOrdinal() < 0) {
			return array;
		}
		
		// The length must be exactly one less than the hierarchy count, and the result keeps all
		// entries but the last. Example: with 5 hierarchies, 4 entries are required and 3 are
		// returned. The inner arrays are shared with the input, not copied.
		if (array.length != cube.getHierarchyCount() - 1) {
			throw new IllegalArgumentException("The location may not contain the Epoch hierarchy (size=" + array.length + ", expected " + (cube.getHierarchyCount() - 1) + "): " + Arrays.deepToString(array));
		}
		
		return Arrays.copyOf(array, array.length - 1);
	}
	
	/**
	 * Wrapping an already wrapped hierarchy is rejected. Any hierarchy that is not an axis
	 * hierarchy is cast to IMeasureHierarchy.
	 */
	protected static IHierarchy subcube(IHierarchy hierarchy, IActivePivotContext context) {
		if (hierarchy instanceof IAxisHierarchy) {
			if (hierarchy instanceof SubCubeAxisHierarchy) {
				throw new IllegalArgumentException("The hierarchy has already subcube: " + hierarchy.toString());
			} else {
				return new SubCubeAxisHierarchy(context, (IAxisHierarchy)hierarchy);
			}
		} else {
			if (hierarchy instanceof SubCubeMeasureHierarchy) {
				throw new IllegalArgumentException("The hierarchy has already subcube: " + hierarchy.toString());
			} else {
				return new SubCubeMeasureHierarchy(context, (IMeasureHierarchy)hierarchy);
			}
		}
	}

	public static boolean isDistributed(IMdxCube cube) {
		// The cube version must be an ActivePivotVersion, or the cast fails.
		return ((ActivePivotVersion)cube.getVersion()).isDistributed();
	}

	/**
	 * Returns the version with the highest epoch id. On equal ids the first one in map iteration
	 * order is kept. An empty map gives null.
	 */
	public static IActivePivotVersion getMostRecentHead(Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
		IActivePivotVersion v = null;
		for (IHeadInfo<? extends IActivePivotVersion> headInfo : heads.values()) {
			if (v == null || v.getEpochId() < headInfo.getVersion().getEpochId()) {
				v = headInfo.getVersion();
			}
		}
		return v;
	}

	/**
	 * @param cube the cube
	 * @param tuple the tuple holding the epoch member
	 * @return The epoch, the head epoch if there is no epoch hierarchy,
	 * or null if it could not be determined: the branch member is a range or the member is not an epoch
	 */
	public static IEpoch getEpoch(IMdxCube cube, ITuple tuple) {
		int ordinal = cube.getEpochHierarchyOrdinal();
		
		if (ordinal < 0) {
			// no epoch hierarchy: return head
			return cube.getVersion().getEpoch();
		}

		IMdxMember member = tuple.getMember(ordinal);
		
		if (MdxCubeUtil.isBranchMember(member)) {
			// A range of branches has no single epoch.
			if (member.isRange()) {
				return null;
			}
			String branch = MdxCubeUtil.getBranch(member);
			// A branch member stands for the latest granted epoch of that branch.
			return cube.getEpochManager().getLatestGranted(branch);
		} else {
			Object disc = member.getDiscriminator();
			if (disc instanceof IEpoch) {
				return (IEpoch)disc;
			} else {
				// the member does not stand for an epoch: return null
				return null;
			}
		}
	}
}
