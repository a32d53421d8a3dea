package org.dramevel.submission;

import org.dramevel.exception.PgkbException;

/**
 * Thrown when approved data requires a basic object that has not been approved.
 */
public class UnapprovedDependencyException extends PgkbException {

	/**
	 * Constructor.
	 *
	 * @param msg what happened
	 */
	public UnapprovedDependencyException(String msg) {
		// The message alone is stored as the processing error note.
		super(msg);
	}
}
