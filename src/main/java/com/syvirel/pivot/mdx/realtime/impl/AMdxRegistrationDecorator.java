package com.syvirel.pivot.mdx.realtime.impl;

import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ActivePivotContext;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.registration.impl.ACancellableRegistration;
import com.syvirel.fwk.IPair;
import com.syvirel.pivot.mdx.IRTImpactCalculator;
import com.syvirel.pivot.mdx.meta.IRTMdxCube;
import com.syvirel.pivot.mdx.realtime.IMdxRegistrationDecorator;

import gnu.trove.TCollections;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract {@link IMdxRegistrationDecorator}.<br>
 */
public abstract class AMdxRegistrationDecorator<R> implements IMdxRegistrationDecorator {
	private static final long serialVersionUID = -8678200165372929737L;

	/**
	 * One shared read-only empty map, passed to every update source built here.
	 */
	protected static final TIntObjectMap<IPair<ICellSet, ICellSet>> EMPTY_TROVE_MAP = TCollections.<IPair<ICellSet, ICellSet>>unmodifiableMap(new TIntObjectHashMap<IPair<ICellSet, ICellSet>>());

	protected final MdxContinuousQueryListener underlying;
	protected final MdxRegistration mdxRegistration;
	protected final String mdx;
	protected AtomicReference<ACancellableRegistration.RegistrationState> registrationState;
	protected final IContextSnapshot contextSnapshot;

	/**
	 * Constructor.
	 *
	 * @param underlying Underlying CQ listener.
	 * @param mdxRegistration MDX registration decorated by this plugin.
	 * @param mdx MDX Query
	 */
	public AMdxRegistrationDecorator(MdxContinuousQueryListener underlying, MdxRegistration mdxRegistration, String mdx) {
		this.underlying = underlying;
		this.mdxRegistration = mdxRegistration;
		// Same reference as the registration's state, not a copy.
		this.registrationState = mdxRegistration.state;
		this.mdx = mdx;

		// Remove query cache from decorator creation time context and stores the remaining context to be re-injected at MDX recomputation.
		contextSnapshot = ActivePivotContext.getAllUserExcept(getCube().getMultiVersion().getContext(), IQueryCache.class);
	}

	/**
	 * Gets the prepared realtime cube of this continuous query.
	 * @return Realtime cube used for this continuous query
	 */
	protected IRTMdxCube getCube() {
		return underlying.getCube();
	}

	/**
	 * Returns true if the registration can still receive updates.
	 * @return <code>true</code> if the registration can still receive updates, else <code>false</code>
	 */
	protected boolean isRunning() {
		// STOPPED and MISSED_EVENT both end updates for good.
		return !underlying.isStopped()
				&& registrationState.get() != ACancellableRegistration.RegistrationState.STOPPED
				&& registrationState.get() != ACancellableRegistration.RegistrationState.MISSED_EVENT;
	}

	/**
	 * Returns true if the registration can still receive view updates.
	 * @return <code>true</code> if the registration can still receive view updates, else <code>false</code>
	 */
	protected boolean canUpdate() {
		// Only the REGISTERED state allows an update to be computed.
		return isRunning() && registrationState.get() == ACancellableRegistration.RegistrationState.REGISTERED;
	}

	/**
	 * Method called when the underlying ap registration is updated.
	 *
	 * @param rtImpactCalculatorConfig Serializable impact calculator configuration
	 * @return True if the query update has been computed and false otherwise.
	 */
	protected boolean onUpdate(R rtImpactCalculatorConfig) {

		// State test
		if(!canUpdate()) {
			// Cheap check without the lock. It is repeated under the lock because the state may
			// change while waiting.
			return false;
		}

		// CQ update lock
		synchronized(underlying.getUpdateLock()) {

			// Second state test
			if(!canUpdate()) {
				return false;
			}

			// Prepare cube
			IRTMdxCube cube = getCube();

			// Prepare context
			IContext context = cube.getMultiVersion().getContext();
			// The caller's context is saved and swapped for the snapshot. The finally block
			// restores it even if the update fails.
			IContextSnapshot previous = context.getAllUser();
			context.clear();
			context.setAll(contextSnapshot);
			try {
					// Moves the cube to the latest heads of the multiversion. The inner finally
					// always closes it.
					cube.setHeads(cube.getMultiVersion().getHeads(), null);
				try {
					// Update source for the current epoch, with this listener's branches, no
					// impacts and no per-hierarchy cell sets.
					RTUpdateSource updateSource = new RTUpdateSource(
							cube.getVersion().getEpoch(),
							underlying.branches,
							null,
							null,
							EMPTY_TROVE_MAP);

					// Update the underlying query
					preUpdateQuery();
					// postUpdateQuery is skipped if updateQuery throws.
					underlying.updateQuery(createCalculator(rtImpactCalculatorConfig, updateSource));
					postUpdateQuery();

				} finally {
					cube.close();
				}
			} finally {
				context.clear();
				context.setAll(previous);
			}

			// True only when the update was computed under the lock.
			return true;
		}

	}

	/**
	 * Creates a new Calculator, used to update the query's result.
	 * @param rtImpactCalculatorConfig Serializable impact calculator configuration.
	 * @param updateSource Object containing the report of a real-time epoch update.
	 * @return new Calculator
	 */
	protected abstract IRTImpactCalculator createCalculator(R rtImpactCalculatorConfig, RTUpdateSource updateSource);

	/**
	 * Method called before the execution of the query.
	 * Perform processing before updating a continuous query.
	 */
	protected void preUpdateQuery() {
		// Nothing
	}

	/**
	 * Method called after the execution of the query.
	 * Perform processing after updating a continuous query.
	 */
	protected void postUpdateQuery() {
		// Nothing
	}

	@Override
	public void preViewUpdated(IContinuousQueryUpdateWithBranches<int[]> update) {
		// Nothing
	}

	@Override
	public void postViewUpdated(IContinuousQueryUpdateWithBranches<int[]> update) {
		// Nothing
	}
}
