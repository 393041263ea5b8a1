/*
 * Wraps an MdxContinuousQueryListener and fans registration, deregistration and view updates out
 * to a list of registration decorators around it. Registration runs the underlying listener first,
 * then each decorator's postRegistration, undoing the successful steps if one fails.
 * Deregistration and view updates keep going past decorator exceptions and rethrow one only after
 * all hooks are called. Reset, rebinding and replay calls go to the underlying listener alone.
 */
package com.syvirel.pivot.mdx.realtime.impl;

import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuouslyQueryable;
import com.syvirel.pivot.mdx.realtime.IMdxRegistrationDecorator;

import java.util.List;

/**
 * Basic implementation of a decorator multiplexer.
 */
public class MdxDecoratorMultiplexer extends AMdxContinuousQueryListener {
	
	/** The underlying listener */
	protected final MdxContinuousQueryListener underlying;
	/** The underlying decorators */
	protected List<? extends IMdxRegistrationDecorator> decorators;
	
	/**
	 * Constructor.
	 * 
	 * @param underlying The underlying listener
	 * @param decorators The underlying decorators
	 */
	public MdxDecoratorMultiplexer(MdxContinuousQueryListener underlying, List<? extends IMdxRegistrationDecorator> decorators) {
		// Shares the underlying listener's registration state, so both objects act on the same
		// registration.
		super(underlying.getRegistrationState());
		
		this.underlying = underlying;
		this.decorators = decorators;
	}
	
	@Override
	public void registration(IContinuousQuery<? extends int[], ? extends IContinuousQueryUpdateWithBranches<int[]>> continuousQuery) {
		
		// If the underlying registration throws, no decorator has been called yet, so nothing
		// needs rolling back.
		underlying.registration(continuousQuery);
		
		int i = 0;
		for (IMdxRegistrationDecorator decorator : decorators) {
			
			try {
				decorator.postRegistration(continuousQuery);
				// Counts the decorators whose postRegistration completed, which bounds the
				// rollback below.
				i++;
			} catch (Exception e) {
				
				// Rollback
				
				// Underlying first
				try {
					underlying.deregistration(continuousQuery);
				} catch (Exception sup) {
					e.addSuppressed(sup);
				}
				
				// Then decorators during which we don't stop upon exception
				for (IMdxRegistrationDecorator toRollback : decorators) {
					// The rollback walks decorators from the start and stops after i of them, so
					// it undoes exactly the ones that succeeded: with three decorators and the
					// third failing, i is 2, the first two are deregistered, and the loop breaks
					// at the third.
					if (i < 1)
						break;
					
					try {
						toRollback.postDeregistration(continuousQuery);
					} catch (Exception sup) {
						// Don't stop rollback on this
					}
					i--;
				}
				
				// Rethrow with underlying exception
				throw new QuartetRuntimeException(decorator.toString(), e);
			}
		}
		
	}

	@Override
	public void deregistration(IContinuousQuery<? extends int[], ? extends IContinuousQueryUpdateWithBranches<int[]>> continuousQuery) {
		
		RuntimeException ex = null;
		
		try {
			underlying.deregistration(continuousQuery);
		} catch (RuntimeException e) {
			ex = e;
		}
		
		// Every decorator is called even after a failure; only the first exception is kept and
		// rethrown, later ones are dropped.
		for (IMdxRegistrationDecorator decorator : decorators) {
			try {
				decorator.postDeregistration(continuousQuery);
				
			} catch (RuntimeException sup) {
				if (null == ex) {
					ex = sup;
				}
			}
		}
		
		// Only rethrow first exception encountered
		if (null != ex)
			throw ex;
	}

	public void reset(
			final IContinuouslyQueryable queryable,
			boolean schemaChanged,
			final IContinuousQuery<? extends int[], ? extends IContinuousQueryUpdateWithBranches<int[]>> query) {
		
		underlying.reset(queryable, schemaChanged, query);
	}
	
	@Override
	protected synchronized void onViewUpdated(IContinuousQueryUpdateWithBranches<int[]> update) {
		RuntimeException ex = null;
		
		// Exceptions from the pre hooks are held back, with later ones added as suppressed to the
		// first, so the underlying update still runs.
		for (IMdxRegistrationDecorator decorator : decorators) {
			try {
				decorator.preViewUpdated(update);
			} catch (RuntimeException e) {
				if (null == ex) {
					ex = e;
				} else {
					ex.addSuppressed(e);
				}
			}
		}
		
		underlying.onViewUpdated(update);

		for (IMdxRegistrationDecorator decorator : decorators) {
			decorator.postViewUpdated(update);
		}
		
		// Rethrow exceptions, delaying until after notifications
		if (null != ex)
			throw ex;
	}
	
	@Override
	public void updateListener(RealTimeSelectExecutor executor) {
		underlying.updateListener(executor);
	}
	
	public boolean hasChildUpdatesToReplay() {
		return underlying.hasChildUpdatesToReplay();
	}
	
	@Override
	protected void beforeUpdateReplay(long eventId, IContinuousQueryUpdateWithBranches<int[]> update) {
		underlying.beforeUpdateReplay(eventId, update);
	}
	
	@Override
	protected void onDiscardedUpdate(long eventId, IContinuousQueryUpdateWithBranches<int[]> update) {
		underlying.onDiscardedUpdate(eventId, update);
	}
}
