package com.syvirel.pivot.mdx.meta;

import com.selsaren.multiversion.IEpoch;

/**
 * Notifier of the events of an {@link IMdxCube}, to which listeners register.
 */
public interface IMdxCubeNotifier {

	/**
	 * Registers a listener.
	 *
	 * @param listener the listener to notify
	 */
	void addListener(IMdxCubeListener listener);

	/**
	 * Listener of the events of an {@link IMdxCube}.
	 */
	interface IMdxCubeListener {

		/**
		 * Called when the cube releases the version it was working on.
		 *
		 * @param releasedEpoch the epoch of the released version
		 */
		void onVersionRelease(IEpoch releasedEpoch);

	}

}
