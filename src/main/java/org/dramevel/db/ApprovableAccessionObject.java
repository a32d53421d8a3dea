package org.dramevel.db;

import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionObject;

/**
 * The classes implementing this interface know, to a degree, how to compare themselves with corresponding objects on the live dataset, and how to save themselves to the live dataset.
 * <p>
 * The {@link #approve(ApprovalContext)} method returns an AccessionObject, as this is used to locate self or self-equivalent on the live dataset so it can be used
 * by the caller.
 * 
 */
public interface ApprovableAccessionObject extends AccessionObject
{

	/**
	 * Compares this object to the current live representation of it and save itself to the database.
	 * 
	 * @return the corresponding AccessionObject on the live database, newly created if one did not exist before
	 * @throws PgkbException
	 *             an exception generated while accessing the database
	 */
	public abstract AccessionObject approve(ApprovalContext context) throws PgkbException;

}
