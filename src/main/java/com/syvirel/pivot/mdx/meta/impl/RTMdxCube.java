package com.syvirel.pivot.mdx.meta.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IRTMdxCube;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the MDX Cube metamodel for
 * {@link IMultiVersionActivePivot} Cubes.
 * <p/>
 * It requires that new {@link IActivePivotVersion} head versions are explicitly
 * set using {@link #setHeads(Map, IDatastoreVersion)}.
 * 
 */
public class RTMdxCube extends com.syvirel.pivot.mdx.meta.impl.MdxCube implements IRTMdxCube {

    /** The cube's pivot */
	protected final IMultiVersionActivePivot mvPivot;

	/**
	 * 
	 * @param mvPivot The multi-version pivot on which this cube is based.
	 */
	public RTMdxCube(IMultiVersionActivePivot mvPivot) {
		super(mvPivot);
		this.mvPivot = mvPivot;
	}

	@Override
	public IMultiVersionActivePivot getMultiVersion() {
		return this.mvPivot;
	}
	
	@Override
	public void setHeads(Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads, IDatastoreVersion datastore) throws IllegalArgumentException, IllegalStateException {

		// A non-null activePivot means earlier heads are still held; release() has to clear it
		// before new heads are set.
		if (activePivot != null) {
			throw new IllegalStateException(this.getName() + ": release() was not called before calling this method");
		}
		
		// An empty map is rejected with the same NullPointerException as a null one.
		if (heads == null || heads.isEmpty()) {
			throw new NullPointerException(this.getName());
		}
 
		// Check that the heads are consistent with their new versions:
		for (IHeadInfo<? extends IActivePivotVersion> info : heads.values()) {
			IActivePivotVersion head = info.getVersion();
			if (!head.getId().equals(this.getName())) {
				throw new IllegalArgumentException("Wrong pivot: expected " + this.getName() + " but was " + head.getId());
			}
			// With the epoch dimension enabled, the cube has one extra dimension and hierarchy
			// beyond the head's. For example, 3 head dimensions require 4 here.
			if (this.dimensions.length != head.getDimensions().size() + (isEpochDimensionEnabled() ? 1 : 0)) {
				throw new IllegalArgumentException(this.getName() + ": the number of dimensions changed");
			}
			if (this.apHierarchies.length != head.getHierarchies().size() + (isEpochDimensionEnabled() ? 1 : 0)) {
				throw new IllegalArgumentException(this.getName() + ": the number of hierarchies changed");
			}
		}
		
		// With epochs, the most recent head becomes the active version and the epoch hierarchy is
		// rebuilt from all heads. Without them, only the master branch head is used, and it must
		// be present.
		if (this.isEpochDimensionEnabled()) {
			// Select the most recent head
			this.activePivot = MdxCubeUtil.getMostRecentHead(heads);
			
			// Build the epoch hierarchy corresponding to the set of heads
			IMdxHierarchy h = this.getHierarchy(this.epochHierchyOrdinal);
			// The current epoch hierarchy's levels are reused, so the rebuilt hierarchy keeps the
			// same level structure.
			List<ILevelInfo> levelInfos = new ArrayList<>(h.getLevelCount());
			for (int i = 0; i < h.getLevelCount(); i++) {
				levelInfos.add(h.getLevel(i).getLevelInfo());
			}
			this.apHierarchies[this.epochHierchyOrdinal] = createEpochHierarchy(heads, this.mvPivot.getVersionHistory(), h.getHierarchyInfo(), levelInfos);
			
		} else {
			// Disabled epoch hierarchy
			IHeadInfo<? extends IActivePivotVersion> info = heads.get(IEpoch.MASTER_BRANCH_NAME);
			if (info == null) {
				throw new IllegalStateException(heads.keySet().toString());
			}
			IActivePivotVersion masterV = info.getVersion();
			this.activePivot = masterV;
			this.history.put(this.activePivot.getEpoch(), this.activePivot);
		}
		
		// The given datastore is used only when it is on the active version's branch. A null
		// datastore, or one on another branch, falls back to the datastore matching the active
		// version.
		if (datastore != null && datastore.getEpoch().getBranch().equals(this.activePivot.getEpoch().getBranch())) {
			// The given datastore is on the same branch as the activePivot epoch, therefore we
			// use it as our datastore
			this.datastore = datastore;
		} else {
			this.datastore = ((ActivePivotVersion) this.activePivot).retrieveMatchingDatastore();
		}
		
		this.setUpEpochManager(this.history.keySet(), heads);
		
		// One index walks the head's hierarchies in order and addresses the same position in both
		// the multi-version pivot's hierarchies and apHierarchies.
		int apHierIdx = 0;
		for (IHierarchy apHierarchy : this.activePivot.getHierarchies()) {
			// In cross-version mode, each hierarchy spans the epochs from the oldest epoch up to
			// the active version's epoch, restricted to the active version's context.
			if (crossVersion) {
				// Build the mirror IMultiVersionHierarchy
				IHierarchy range = ((IMultiVersionHierarchy) this.mvPivot.getHierarchies().get(apHierIdx)).getRange(this.oldestEpoch.getId(), this.activePivot.getEpochId());
				this.apHierarchies[apHierIdx] = MdxCubeUtil.subcube(range, this.activePivot.getContext());
			} else {
				// If the hierarchies are not in cross-version, we reuse the hierarchies from the active-pivot
				this.apHierarchies[apHierIdx] = apHierarchy;
			}
			++apHierIdx;
		}
	}

	private boolean isEpochDimensionEnabled() {
		// An ordinal of -1 means the epoch dimension is disabled.
		return this.epochHierchyOrdinal > -1;
	}

}
