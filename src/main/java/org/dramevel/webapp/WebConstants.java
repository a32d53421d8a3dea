package org.dramevel.webapp;

import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpSession;

import org.dramevel.model.user.User;
import org.dramevel.util.UserUtils;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Constants used by the web application.
 */
public final class WebConstants
{
  /**
   * Holder of constants and static helpers; never instantiated.
   */
  private WebConstants()
  {
  }
  
  
  /** Defines the remote URL, for inclusion in the MDC log. */
  public static final String MDC_URL = "pgkb-url";

  /** Defines the full query string, if present.  Useful if the request URL is different from the original URL. */
  public static final String MDC_QUERY_STRING = "pgkb-query-string";

  /** Defines the referer, if any.  Should be omitted if the referer is same as the current URL. */
  public static final String MDC_REFERER = "pgkb-referer";

  /** Defines the User Agent or UA or the remote client, for inclusion in the log file. */
  public static final String MDC_USER_AGENT = "pgkb-ua";

  /** Defines the IP of the remote client, for inclusion in the MDC log. */
  public static final String MDC_IP = "pgkb-ip";

  /** Defines the value to be used for the LOG key, for inclusion in the MDC log. */
  public static final String MDC_LOGKEY_VALUE = "web";

  /** Defines the key for the SiteManager in the ServletContext attribute. */
  public static final String KEY_CONTEXT_SITE_MANAGER = "siteManager";

  /** Defines the session key for the User object. */
  public static final String KEY_SESSION_USER = "pgkbUser";

  /** Defines the request attribute key for the original path of a request that failed. */
  public static final String KEY_ATTRIB_ERROR_ORIGINAL_PATH = WebConstants.class.getName() + ".err.path.orig";

  /**
   * RootFilter stores the throwable that escaped the chain under this request attribute key. It
   * does not replace one already present.
   */
  public static final String KEY_ATTRIB_EXCEPTION = WebConstants.class.getName() + ".exception";

  /**
   * Defines the key that stores the PathInfo object for the current page
   * in the request attributes.
   */
  public static final String KEY_ATTRIB_PAGE_PROPERTY = WebConstants.class.getName() + ".page.property";

  /** Defines the key for a redirect parameter that gets posted with a link. */
  public static final String KEY_PARAM_REDIRECT = "redirect";

  /** Defines the key for the page request string, which is set in the Filter. */
  public static final String KEY_EL_REQUEST_STRING = "pageRequestString";

  /**
   * Defines the key for the redirect page when the user initially arrives.
   * This value is the same as {@link #KEY_EL_REQUEST_STRING} if there is no targeted redirect.
   */
  public static final String KEY_EL_LOGIN_REDIRECT = "pageLoginRedirect";

  /** Defines the key for the object ID parameter that will be in the request. */
  public static final String KEY_PARAM_OBJECT_ID = "objId";

  /** Defines the key for the object class parameter that will be in the request. */
  public static final String KEY_PARAM_OBJECT_CLASS = "objCls";

  /** Defines the key for the view parameter that will be in the request. */
  public static final String KEY_PARAM_OBJECT_VIEW = "view";

  /** Defines the key used for storing objects in the request attributes. */
  public static final String KEY_ATTRIB_OBJECT = "myObj";

  /**
   * Defines the key that can be used in the session for storing
   * and fetching data related to the user's session.
   */
  public static final String KEY_ATTRIB_SESSION = WebConstants.class.getName() + ".session";

  /** Defines the key for the search text parameter that will be in the request. */
  public static final String KEY_PARAM_SEARCH_TEXT = "query";

  /**
   * Request parameter names, looked up by these exact strings.
   */
  public static final String KEY_PARAM_CONTENT_TYPE = "contentType";
  public static final String KEY_PARAM_CONTENT_FILTER = "contentFilter";
  public static final String KEY_PARAM_CONTENT_MODIFIER = "contentModifier";

  /**
   * Boolean indicating if user debugging is enabled for the session.
   * <p>
   * Set to null or false to disable.
   */
  public static boolean isUserDebugEnabled(HttpSession session)
  {
    // A missing attribute counts as disabled. A value that is not a Boolean fails the cast.
    Boolean debugMode = (Boolean)session.getAttribute(BasicAction.DEBUG_MODE_SESSION_KEY);
    return debugMode == null ? false : debugMode;
  }

  /**
   * Boolean indicating if edit mode is enabled for the current session.
   * <p>
   * Set to null or false to disable edit mode.
   */
  public static boolean isEditModeEnabled()
  {
    // Only works on a thread handling a WebWork action, because it reads the request from
    // ServletActionContext. getSession() creates a session if none exists.
    HttpSession session = ServletActionContext.getRequest().getSession();
    Boolean editMode = (Boolean)session.getAttribute(BasicAction.EDIT_MODE_SESSION_KEY);
    return editMode == null ? false : editMode;
  }


  /**
   * Returns if user is a dev
   */
  public static boolean isUserIsDeveloper(HttpSession session)
  {
    // Uses the literal "pgkbUser", which equals KEY_SESSION_USER. If either one is renamed, the
    // other must change with it.
    return UserUtils.isDev((User)session.getAttribute("pgkbUser"));
  }


}
