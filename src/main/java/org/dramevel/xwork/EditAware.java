package org.dramevel.xwork;

import org.dramevel.model.user.UserPrivilege;

/**
 * Interface for actions that modify objects in the dictionary database.
 */
public interface EditAware extends UserRequired
{
  /**
   * The lowest privilege the user must hold for this action to edit anything.
   */
  public UserPrivilege getMinimumEditPrivilege();
}
