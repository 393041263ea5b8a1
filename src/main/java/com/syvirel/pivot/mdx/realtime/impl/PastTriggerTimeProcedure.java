package com.syvirel.pivot.mdx.realtime.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.pivot.mdx.epoch.IMdxEpochManager;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.TLongList;

import java.util.Collection;

/**
 * Procedure to navigate possible times by moving backward in the time of an
 * epoch. This procedure would be able to return the trigger time delay
 * necessary to detect when some new epoch would contain some data that would
 * have been in a previous past view with higher time lock removal (less recent
 * time) and inversely.
 */
public class PastTriggerTimeProcedure {

	/** Sorted past times to consider, most recent first */
	protected final TLongList times;

	/** Used to iterate over the valid time list */
	protected TLongIterator timeIt;

	/** Current pasttime consider */
	protected long pastTime;

	/** Stores the previous execution time to compute the trigger time */
	protected IEpoch nextEpoch = null;

	/** Computed trigger */
	protected long nextTriggerDelay = Long.MAX_VALUE;

	/**
	 * Create a procedure to find the delays between triggers needing this query to
	 * be reexecuted. These triggers could be a result of receiving updates from the
	 * provider, or as a result of previously valid data going past our
	 * <code>Past()</code> limit.
	 * 
	 * @param times list of all possibly considered sorted times (a more ancient
	 *              time removal means a more recent epoch or branch is used)
	 */
	public PastTriggerTimeProcedure(TLongList times) {
		this.times = times;
		resetIteration();
	}

	public boolean hasNextTrigger() {
		// Long.MAX_VALUE is the sentinel for no trigger found.
		return nextTriggerDelay != Long.MAX_VALUE;
	}

	/**
	 * After {@link #execute(IEpoch)} was called, this method will return the
	 * expected time between a change in the transaction manager and the next
	 * (future) invalidation of the data used by the query. Use
	 * {@link #hasNextTrigger()} to discern cases where the next trigger is unknown.
	 * 
	 * @return expected time between a change and the next data use invalidation
	 */
	public long getNextTriggerDelay() {
		return nextTriggerDelay;
	}

	/**
	 * This function should be called for all possible (active and obtainable with
	 * time removal) epoches, in decreasing order of starting time (from the more
	 * recent to the more ancient).
	 * 
	 * @param epoch next consider epoch of a transaction manager
	 * @return <code>true</code> if data outside the Past window is still possible
	 */
	protected boolean execute(IEpoch epoch) {

		long versionStartTime = epoch.getTimestamp();
		if (nextEpoch != null) {
			// Pairs each epoch with the next newer one. Example: a newer epoch at 1000 and a past
			// time of 400 give 600. The smallest value across all epochs and branches is kept.
			long triggerTime = nextEpoch.getTimestamp() - pastTime;
			if (triggerTime < nextTriggerDelay)
				nextTriggerDelay = triggerTime;
		}

		nextEpoch = epoch;
		// Moves to older past times until one lies before this epoch's start. If none is left,
		// older epochs are not visited.
		while (versionStartTime <= pastTime) {
			if (!timeIt.hasNext())
				// No more usable time
				return false;

			pastTime = timeIt.next();
		}

		return true;
	}

	/** Reset loop (for evaluation of another branch) */
	protected void resetIteration() {
		// Cleared so the first epoch of a branch is not paired with an epoch from the previous
		// branch.
		nextEpoch = null;
		timeIt = times.iterator();
		// At least one time is required.
		pastTime = timeIt.next();
	}

	/**
	 * Apply loop on branches
	 * 
	 * @param branches      branches
	 * @param epochManager  epoch manager
	 */
	public void executeOnBranches(Collection<String> branches, IMdxEpochManager epochManager) {
		for (String branch : branches) {
			resetIteration();

			// Newest epoch first, as execute requires. nextTriggerDelay is not reset between
			// branches.
			Collection<IEpoch> epochs = epochManager.getEpochs(branch).descendingSet();
			for (IEpoch epoch : epochs) {
				if (!execute(epoch))
					// FINISHED
					break;
			}
		}
	}

}
