package com.syvirel.fwk.logging.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;

/**
 * The timing of one query: who ran it, what kind of query it was, on which epoch, and how long it
 * took.
 */
public abstract class ATiming {

	/** The user who ran the query */
	protected String user;

	/** The kind of query */
	protected String type;

	/** Duration of the query, in milliseconds */
	protected long queryTime;

	/** The epoch the query ran on */
	protected long epochId;

	/**
	 * Returns the name of the user running a query on a pivot. The engine runs the queries of its
	 * host in the host's process, so this is the user of that process.
	 *
	 * @param pivot the queried pivot
	 * @return the name of the user running the query
	 */
	public static String extractUsername(IActivePivotVersion pivot) {
		// Reads the user.name system property, or "unknown" when it is not set.
		return System.getProperty("user.name", "unknown");
	}

	/**
	 * @param user the user who ran the query
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @param type the kind of query
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @param queryTime the duration of the query, in milliseconds
	 */
	public void setQueryTime(long queryTime) {
		this.queryTime = queryTime;
	}

	/**
	 * @param epochId the epoch the query ran on
	 */
	public void setEpochId(long epochId) {
		this.epochId = epochId;
	}

	@Override
	public String toString() {
		// Fields whose setter was never called show as null or 0.
		return type + " by " + user + " on epoch " + epochId + " in " + queryTime + " ms";
	}
}
