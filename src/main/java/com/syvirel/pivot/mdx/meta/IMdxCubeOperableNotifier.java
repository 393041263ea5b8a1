package com.syvirel.pivot.mdx.meta;

import com.selsaren.multiversion.IEpoch;

/**
 * An {@link IMdxCubeNotifier} that the cube itself uses to fire its events.
 */
public interface IMdxCubeOperableNotifier extends IMdxCubeNotifier {

	/**
	 * Notifies the registered listeners that a version was released.
	 *
	 * @param releasedEpoch the epoch of the released version
	 */
	void notifyVersionRelease(IEpoch releasedEpoch);

}
