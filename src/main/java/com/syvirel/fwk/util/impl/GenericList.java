package com.syvirel.fwk.util.impl;

import java.io.Serializable;
import java.util.List;

/**
 * A value made of a list of records (for instance the captions of the ancestors of a member).
 *
 * @param <T> the type of the records
 */
public class GenericList<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The records */
	protected final List<T> records;

	/**
	 * @param records the records
	 */
	public GenericList(List<T> records) {
		// The list is kept as given, so later changes to it show through this value.
		this.records = records;
	}

	/**
	 * @return the records
	 */
	public List<T> getRecords() {
		return records;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal to any GenericList whose records are equal in the same order, whatever its type
		// parameter.
		return obj instanceof GenericList && records.equals(((GenericList<?>) obj).records);
	}

	@Override
	public int hashCode() {
		return records.hashCode();
	}

	@Override
	public String toString() {
		return records.toString();
	}
}
