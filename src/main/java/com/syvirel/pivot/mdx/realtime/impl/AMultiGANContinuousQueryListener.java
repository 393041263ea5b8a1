package com.syvirel.pivot.mdx.realtime.impl;

import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryUpdate;

import java.util.Arrays;
import java.util.Map;

/**
 * Abstract super class for continuous queries on a cube with several GAN.
 * This listener method will be invoked with the "real-time impacted" and the "branches which should be served" information from the event.
 */
public abstract class AMultiGANContinuousQueryListener extends AMdxContinuousQueryListener {

	/** The underlying MDX query registration */
	protected final MdxRegistration registration;

	/** Constructor */
	public AMultiGANContinuousQueryListener(MdxRegistration registration) {
		// Shares the registration's state reference with the base listener.
		super(registration.state);
		this.registration = registration;
	}

	@Override
	protected void onViewUpdated(IContinuousQueryUpdateWithBranches<int[]> update) {
		@SuppressWarnings("unchecked")
		IPair<Boolean, ?> eventPair = (IPair<Boolean, ?>) update.getEvent();
		// A null left value counts as not impacted.
		boolean impacted = eventPair.getLeft() == null ? false : eventPair.getLeft();
		// Sorted copies of the hierarchies with new and removed members
		int[] hierWithNewMembers;
		if(update.getAdded() != null){
			// Sorted on a clone so the update's own array keeps its order. For example, {5,2,7}
			// becomes {2,5,7}.
			hierWithNewMembers = update.getAdded().clone();
			Arrays.sort(hierWithNewMembers);
		} else {
			// Null stays null, not an empty array, so viewUpdated must handle null.
			hierWithNewMembers = null;
		}

		int[] hierWithRemovedMembers;
		if(update.getRemoved() != null){
			// Sorted on a clone for the same reason, so the update's array is left as is.
			hierWithRemovedMembers = update.getRemoved().clone();
			Arrays.sort(hierWithRemovedMembers);
		} else {
			hierWithRemovedMembers = null;
		}

		// Call view updated method of the user
		viewUpdated(update.getHeads(), update.getVersion().getEpoch().getBranch(), update.getDatastoreVersion(), update.getContinuousQuery(), impacted, hierWithNewMembers, hierWithRemovedMembers, eventPair.getRight());
	}

	/**
	 * Called with the content of a view update.
	 *
	 * @param <EventType> the type of the event attached to the update.
	 * @param heads Versions of the cube
	 * @param branch Branch
	 * @param datastoreVersion Datastore version
	 * @param continuousQuery Continuous query
	 * @param impacted Indicator of the impact
	 * @param hierWithNewMembers Hierarchy with members added
	 * @param hierWithRemovedMembers Hierarchy with removed members
	 * @param event Event
	 */
	protected abstract <EventType> void viewUpdated(
			final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
			final String branch,
			IDatastoreVersion datastoreVersion,
			IContinuousQuery<? extends int[], ? extends IContinuousQueryUpdate<int[]>> continuousQuery,
			boolean impacted,
			int[] hierWithNewMembers,
			int[] hierWithRemovedMembers,
			EventType event);

}
