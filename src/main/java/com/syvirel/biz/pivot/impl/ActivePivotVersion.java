package com.syvirel.biz.pivot.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IActivePivotContext;

/**
 * Base of the versions of a local cube: a version has an epoch, shares the context of its cube,
 * and can be discarded by the cube server once no query needs it any more.
 */
public abstract class ActivePivotVersion implements IActivePivotVersion {

	/** The id of the cube */
	protected final String id;

	/** The epoch of this version */
	protected final IEpoch epoch;

	/** The context of the cube */
	protected final IActivePivotContext context;

	/** Whether this version was discarded */
	protected volatile boolean discarded = false;

	/**
	 * @param id the id of the cube
	 * @param epoch the epoch of this version
	 * @param context the context of the cube
	 */
	protected ActivePivotVersion(String id, IEpoch epoch, IActivePivotContext context) {
		this.id = id;
		this.epoch = epoch;
		this.context = context;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public IEpoch getEpoch() {
		return epoch;
	}

	@Override
	public long getEpochId() {
		return epoch.getId();
	}

	@Override
	public IActivePivotContext getContext() {
		return context;
	}

	/**
	 * @return <code>true</code> if the cube server discarded this version: its data must not be
	 *         read any more
	 */
	public boolean isDiscarded() {
		// Read without locking; the field is volatile, so a discard made by another thread is seen
		// here.
		return discarded;
	}

	/**
	 * Marks this version as discarded.
	 */
	public void discard() {
		// One-way: nothing in this class clears the flag again.
		discarded = true;
	}

	/**
	 * @return <code>true</code> if the data of this version is spread over several servers; a
	 *         local version returns <code>false</code>
	 */
	public boolean isDistributed() {
		return false;
	}

	/**
	 * @return the version of the datastore that holds the facts of this version
	 */
	public abstract IDatastoreVersion retrieveMatchingDatastore();

	@Override
	public String toString() {
		// The id, then '@', then the epoch's own string form.
		return id + "@" + epoch;
	}

}
