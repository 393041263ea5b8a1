package com.syvirel.fwk.ordering;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A serializable {@link Comparator}, used to order the members of a level or the values of a
 * query.
 *
 * @param <T> the type of the compared objects
 */
public interface IComparator<T> extends Comparator<T>, Serializable {
}
