package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;

import java.io.Serializable;

/**
 * An epoch of a branch (the master branch unless told otherwise). Its text is its id, which names
 * its member in the epoch hierarchy.
 */
public class Epoch implements IEpoch, Serializable {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** The epoch before any commit: id 0, time 0 */
	public static final Epoch INITIAL_EPOCH = new Epoch(0L, 0L);

	/** Id */
	protected final long id;

	/** Time, in milliseconds since 1970-01-01 UTC */
	protected final long timestamp;

	/** The branch */
	protected final String branch;

	/**
	 * Creates an epoch at the current time.
	 *
	 * @param id the id
	 */
	public Epoch(long id) {
		// The time is read when the epoch is made, but only the id and branch take part in
		// equality.
		this(id, System.currentTimeMillis());
	}

	/**
	 * @param id the id
	 * @param timestamp the time, in milliseconds since 1970-01-01 UTC
	 */
	public Epoch(long id, long timestamp) {
		this(id, timestamp, MASTER_BRANCH_NAME);
	}

	/**
	 * @param id the id
	 * @param timestamp the time, in milliseconds since 1970-01-01 UTC
	 * @param branch the branch
	 */
	public Epoch(long id, long timestamp, String branch) {
		this.id = id;
		this.timestamp = timestamp;
		this.branch = branch;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getBranch() {
		return branch;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals: the timestamp is left out. A null branch throws
		// here.
		return Long.hashCode(id) * 31 + getBranch().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any IEpoch with the same id and branch is equal, whatever its class or timestamp.
		if (!(obj instanceof IEpoch)) {
			return false;
		}
		final IEpoch other = (IEpoch) obj;
		return id == other.getId() && getBranch().equals(other.getBranch());
	}

	@Override
	public String toString() {
		// Only the id, so epochs of two branches with the same id print alike.
		return String.valueOf(id);
	}
}
