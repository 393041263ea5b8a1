/*
 * Base for listeners that run an MDX query from continuous query updates carrying int arrays and
 * branches. The shared registration state goes to the fast-forwarding parent, and subclasses must
 * accept a replacement RealTimeSelectExecutor through updateListener.
 */
package com.syvirel.pivot.mdx.realtime.impl;

import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.biz.pivot.query.registration.impl.ACancellableRegistration;
import com.syvirel.biz.pivot.query.registration.impl.AFastForwardingRegistrationAwareListener;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Super class for all AP listeners executing an MDX query.
 */
public abstract class AMdxContinuousQueryListener extends AFastForwardingRegistrationAwareListener<int[], IContinuousQueryUpdateWithBranches<int[]>> {

	public AMdxContinuousQueryListener(AtomicReference<ACancellableRegistration.RegistrationState> registrationState) {
		super(registrationState);
	}

	public abstract void updateListener(RealTimeSelectExecutor calculator);

}
