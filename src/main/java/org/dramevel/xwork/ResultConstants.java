package org.dramevel.xwork;

import com.opensymphony.xwork.ActionContext;

import org.dramevel.util.UserAgent;

/**
 * Constants to be used by ActionSupport objects.
 */
public class ResultConstants
{
  /**
   * Standard result for an Action requiring a login.
   */
  public static final String SIGN_IN = "signIn";
  /**
   * Standard result for an Action requiring a login and special privileges.
   */
  public static final String INSUFFICIENT_PRIVILEGES = "insufficientPrivileges";
  /**
   * Standard result for an Action that has been canceled.
   */
  public static final String CANCEL = "cancel";
  /**
   * Standard result for an Action that will be redirected to a different action.
   */
  public static final String REDIRECT = "redirect";
  /**
   * Standard result for an Action that will be permanantly redirected to a different action.
   */
  public static final String PERMANENT_REDIRECT = "permanentRedirect";
  /**
   * Standard result for an Action that will be redirected to a different site.
   */
  public static final String OFFSITE = "offsite";

  /**
   * Result names are plain strings that must match the configured result names exactly.
   */
  public static final String BUSY = "busy";

  public static final String AJAX_RESULT = "ajaxResult";

  public static final String SECURE_INPUT = "secureInput";

  public static final String REDIRECT_TO_PREVIEW = "redirectToPreview";

  /**
   * These two results are HTTP status codes written as strings.
   */
  public static final String RESOURCE_NOT_FOUND = "404";

  public static final String RESOURCE_GONE = "410";

  public static final String ERROR_FRAGMENT = "errorFragment";

  public static final String KNOWN_HACK = "knownHack";

  private ResultConstants()
  {
    // nothing to do
  }

  /**
   * Return 404 if a robot
   */
  public static String knownHackResult()
  {
    // This needs a current ActionContext with a session. A missing agent is treated as not a
    // robot, so it gets KNOWN_HACK.
    UserAgent agent = (UserAgent)ActionContext.getContext().getSession().get("pgUserAgent");
    if (agent != null && agent.isRobot())
    {
      return RESOURCE_NOT_FOUND;
    }
    return KNOWN_HACK;
  }

}
