package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Query notifying its listeners once per commit that impacts any of a list of continuous
 * {@link com.syvirel.biz.pivot.query.IGetAggregatesQuery get aggregates queries}. The result of the query is the
 * array of the ordinals of the hierarchies with added (resp. removed) members; the event of an update is the pair
 * (whether one of the underlying queries was impacted, event of the commit).
 */
public class MultiGetAggregatesNotificationQuery implements Serializable {

	private static final long serialVersionUID = -4290553712420813402L;

	/** The underlying continuous queries */
	protected final transient List<IGetAggregatesContinuousQuery> queries;

	/** Whether commits that only add or remove members (without impacting the queries) are notified too */
	protected final boolean notifyMemberChanges;

	/** Description of the query (for example the MDX it serves) */
	protected final String description;

	/**
	 * @param queries the underlying continuous queries
	 * @param notifyMemberChanges whether commits that only add or remove members are notified too
	 * @param description description of the query (for example the MDX it serves)
	 */
	public MultiGetAggregatesNotificationQuery(
			List<IGetAggregatesContinuousQuery> queries,
			boolean notifyMemberChanges,
			String description) {
		// Copied so the caller's list can change afterwards; a null list throws
		// NullPointerException. The field is transient, so only the flag and the description are
		// in the serialized form.
		this.queries = Collections.unmodifiableList(new ArrayList<>(queries));
		this.notifyMemberChanges = notifyMemberChanges;
		this.description = description;
	}

	/**
	 * @return the underlying continuous queries
	 */
	public List<IGetAggregatesContinuousQuery> getQueries() {
		return queries;
	}

	/**
	 * @return whether commits that only add or remove members are notified too
	 */
	public boolean isNotifyMemberChanges() {
		return notifyMemberChanges;
	}

	@Override
	public String toString() {
		// Only the number of queries is printed, which keeps the text short when many queries are
		// held.
		return "MultiGetAggregatesNotificationQuery [" + queries.size() + " queries, notifyMemberChanges="
				+ notifyMemberChanges + ", " + description + "]";
	}

}
