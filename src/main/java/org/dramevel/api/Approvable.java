package org.dramevel.api;

import org.dramevel.db.ApprovalContext;
import org.dramevel.exception.PgkbException;

/**
 * An object that can be approved (or, 'published')
 */
public interface Approvable<T> {

  /**
   * The interface only stores this version; incrementing it is left to implementers.
   */
  int getSyncVersion();
  void setSyncVersion(int version);

  /**
   * Approve the object in the given context.
   */
  public T approve(ApprovalContext context) throws PgkbException;
}
