package com.syvirel.biz.pivot;

/**
 * Thrown when a member cannot be contributed to a hierarchy, e.g. when its path does not fit the
 * levels of the hierarchy.
 */
public class ContributionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the reason of the failure
	 */
	public ContributionException(String message) {
		// Checked, so callers of contributeMember must catch or declare it.
		super(message);
	}

}
