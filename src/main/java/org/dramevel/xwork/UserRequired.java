package org.dramevel.xwork;

/**
 * Interface for actions that need a the redirect information.
 */
public interface UserRequired extends UserAware
{
  /**
   * The redirect in encoded form, alongside the raw value from getRedirect.
   */
  public String getEncodedRedirect();
  public String getRedirect();
  public void setRedirect(String redirect);
}
