/*
 * Keeps a list of cube listeners that is safe for concurrent use, and passes each released epoch
 * to every one of them in the order they registered.
 */
package com.syvirel.pivot.mdx.meta.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.pivot.mdx.meta.IMdxCubeNotifier;
import com.syvirel.pivot.mdx.meta.IMdxCubeOperableNotifier;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Notifier of MDX cube events, such as version releases, to the registered listeners.
 */
public class MdxCubeNotifier implements IMdxCubeOperableNotifier {

	/** Registered listeners */
    protected final List<IMdxCubeNotifier.IMdxCubeListener> listeners = Collections.synchronizedList(new LinkedList<IMdxCubeNotifier.IMdxCubeListener>());

    @Override
	public void addListener(IMdxCubeNotifier.IMdxCubeListener listener) {
        listeners.add(listener);
    }

	public boolean removeListener(IMdxCubeNotifier.IMdxCubeListener listener) {
        // Only the first matching entry is removed, since addListener accepts duplicates; returns
        // false when the listener was never registered.
        return listeners.remove(listener);
    }
    
    @Override
	public void notifyVersionRelease(IEpoch releasedEpoch){
    	// A synchronized list must be locked by hand while it is iterated, or a concurrent add or
    	// remove could throw ConcurrentModificationException.
    	synchronized (listeners) {
			for(IMdxCubeNotifier.IMdxCubeListener listener : listeners)
				listener.onVersionRelease(releasedEpoch);
		}
    }
}
