/*
 * Maps each request URI to the site navigation's PathInfo and enforces that page's access rules
 * before the request continues down the chain. Secure requests for JSP files are redirected to the
 * site manager's base HTTP URL, and paths under /images/ skip the lookup entirely. Every other
 * request gets the encoded request string and a login-redirect target as request attributes. On
 * restricted pages, a visitor with no session user is forwarded to sign-in carrying a redirect
 * parameter, and a user lacking the required user or project privilege is forwarded to the auth
 * error page.
 */
package org.dramevel.webapp.filters;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.dramevel.model.user.User;
import org.dramevel.util.UserUtils;
import org.dramevel.web.HtmlUtils;
import org.dramevel.webapp.MutableHttpServletRequest;
import org.dramevel.webapp.WebConstants;
import org.dramevel.webapp.site.PathInfo;
import org.dramevel.webapp.site.SiteManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter for reconstructing the original request and acts as the interpreter
 * between the request (URL) and the site navigation structure.
 *
 */
public class PageFilter implements Filter
{
  private static final Logger sf_logger = LoggerFactory.getLogger(PageFilter.class);
  /**
   * Captured in init; doFilter reads the SiteManager from it on every request, so init must run
   * first.
   */
  private ServletContext m_servletContext;


  @Override
  public void init(FilterConfig filterConfig) throws ServletException
  {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Initializing");
    }
    m_servletContext = filterConfig.getServletContext();
  }


  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
  {
    // Looked up per request, so the filter uses whatever SiteManager the context holds at that
    // moment.
    final SiteManager siteMgr = (SiteManager)m_servletContext.getAttribute(WebConstants.KEY_CONTEXT_SITE_MANAGER);
    HttpServletRequest httpRequest = (HttpServletRequest)servletRequest;
    String requestUri = httpRequest.getRequestURI();

    // For example, a secure request for /foo.jsp is redirected to the base HTTP URL plus /foo.jsp,
    // and the chain is not continued.
    if (httpRequest.isSecure() && requestUri.endsWith(".jsp") && requestUri.startsWith("/"))
    {
      ((HttpServletResponse)servletResponse).sendRedirect(siteMgr.getBaseHttpUrl() + requestUri);
      return;
    }

    // Requests under /images/ get no attributes and no restriction checks; they go straight to the
    // chain.
    if (!requestUri.startsWith("/images/")) {
      // fetch the current page to see if it has special properties
      StringBuilder requestStringBuilder = new StringBuilder(100).append(requestUri);
      if (StringUtils.isNotEmpty(httpRequest.getQueryString())) {
        requestStringBuilder.append("?").append(httpRequest.getQueryString());
      }
      // Encoded once because it is reused below, both as the default login redirect and as the
      // redirect parameter sent to sign-in; /page?id=3 is built before encoding.
      String requestString = HtmlUtils.urlEncode(requestStringBuilder.toString());
      httpRequest.setAttribute(WebConstants.KEY_EL_REQUEST_STRING, requestString);
      sf_logger.debug("Looking up: {}", requestUri);

      PathInfo pathInfo = siteMgr.getPath(requestUri);
      // Unknown paths still receive a login-redirect attribute, so views can always read it, but
      // no page property is set.
      if (pathInfo == null) {
        httpRequest.setAttribute(WebConstants.KEY_EL_LOGIN_REDIRECT, requestString);
      } else {
        // A non-empty login redirect on the PathInfo overrides the request string.
        if (StringUtils.isEmpty(pathInfo.getLoginRedirect())) {
          httpRequest.setAttribute(WebConstants.KEY_EL_LOGIN_REDIRECT, requestString);
        } else {
          httpRequest.setAttribute(WebConstants.KEY_EL_LOGIN_REDIRECT, pathInfo.getLoginRedirect());
        }
        httpRequest.setAttribute(WebConstants.KEY_ATTRIB_PAGE_PROPERTY, pathInfo);

        // we may not have a user so check the session attribute
        if (pathInfo.hasRestrictions()) {
          sf_logger.debug("Has restrictions");
          User user = (User)httpRequest.getSession().getAttribute(WebConstants.KEY_SESSION_USER);
          if (user == null) {
            sf_logger.debug("Not signed in");
            // Parameters are copied into a mutable wrapper so the redirect value can be added
            // without touching the original request; the sign-in action then sees it as the
            // redirect parameter.
            MutableHttpServletRequest mutableRequest = new MutableHttpServletRequest(httpRequest);
            mutableRequest.setParameter(WebConstants.KEY_PARAM_REDIRECT, requestString);
            RequestDispatcher dispatcher = mutableRequest.getRequestDispatcher("/startSignIn.action");
            dispatcher.forward(mutableRequest, servletResponse);
            return;
          }

          boolean failCheck = false;
          // check user privileges
          boolean userHasPriv = UserUtils.hasPrivilege(user, pathInfo.getRequiredUserPrivileges());
          if ( (pathInfo.getRequiredUserPrivileges() != null) && (!userHasPriv) )
          {
            if (sf_logger.isDebugEnabled()) {
              sf_logger.debug("Failed user privilege requirement, expecting " + pathInfo.getRequiredUserPrivileges() +
                  " but " + user.getUserId() + " only has " + user.getPrivileges() + ".");
            }
            failCheck = true;
          }
          // check project privileges
          else if ( (pathInfo.getRequiredProjectPrivilege() != null) &&
              (!UserUtils.hasPrivilege(user, UserUtils.getProjects(user), pathInfo.getRequiredProjectPrivilege()) )) {
            if (sf_logger.isDebugEnabled()) {
              StringBuilder buf = new StringBuilder(100).append("Failed project privilege requirement, expecting ")
                  .append(pathInfo.getRequiredProjectPrivilege())
                  .append(" but ").append(user.getUserId()).append(" only has ");
              // Roles are joined with "; ", so two roles A and B log as "A; B."
              Iterator it = user.getRoles().iterator();
              while (it.hasNext()) {
                buf.append(it.next().toString());
                if (it.hasNext()) {
                  buf.append("; ");
                }
              }
              buf.append(".");
              sf_logger.debug(buf.toString());
            }
            failCheck = true;
          }

          if (failCheck) {
            // The original request is forwarded unchanged and the chain is not continued.
            RequestDispatcher dispatcher = httpRequest.getRequestDispatcher("/error/authError.jsp");
            dispatcher.forward(httpRequest, servletResponse);
            return;
          }
        }
      }
    }

    // Reached for image paths, unknown paths, unrestricted pages, and users who passed both
    // privilege checks.
    filterChain.doFilter(httpRequest, servletResponse);
  }

  @Override
  public void destroy()
  {
  }
}
