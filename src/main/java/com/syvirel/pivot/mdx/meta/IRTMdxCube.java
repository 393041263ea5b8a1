package com.syvirel.pivot.mdx.meta;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;

import java.util.Map;

/**
 * An {@link IMdxCube} over a multi-version cube, moved to new head versions as they are committed.
 */
public interface IRTMdxCube extends IMdxCube {

	/** @return the multi-version cube this cube is based on */
	IMultiVersionActivePivot getMultiVersion();

	/** @return the oldest epoch available in the cube */
	IEpoch getOldestEpoch();

	/**
	 * Sets the head versions the cube works on; {@link #close()} must have been called before.
	 *
	 * @param heads the head of each branch
	 * @param datastore the datastore version to use, or <code>null</code>
	 * @throws IllegalArgumentException if the heads do not match this cube
	 * @throws IllegalStateException if the previous heads were not released
	 */
	void setHeads(Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads, IDatastoreVersion datastore)
			throws IllegalArgumentException, IllegalStateException;

}
