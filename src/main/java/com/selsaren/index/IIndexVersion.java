package com.selsaren.index;

/**
 * A committed, read-only version of a {@link IMultiVersionIndex}.
 */
public interface IIndexVersion extends IIndex {
}
