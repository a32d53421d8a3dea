package org.dramevel.db;

import org.dramevel.exception.PgkbException;
import org.dramevel.model.BasicObject;

/**
 * The classes implementing this interface know, to a degree, how to compare themselves with corresponding objects on the live dataset, and how to save themselves to the database.
 * <p>
 * The {@link #approve(ApprovalContext)} method returns a BasicObject, as this is used to locate self or self-equivalent on the live dataset so it can be used
 * by the caller.
 * 
 */
public interface ApprovableBasicObject
{
	/**
	 * Compares this object to the current live representation of it and save itself to the database.
	 * 
	 * @return the corresponding BasicObject on the live database, newly created if did not exist before
	 * @throws PgkbException
	 */
	public abstract BasicObject approve(ApprovalContext context) throws PgkbException;

}
