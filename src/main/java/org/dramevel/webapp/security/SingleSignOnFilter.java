package org.dramevel.webapp.security;

import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.hibernate.Session;
import org.dramevel.db.user.DbUser;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * This class will allow a single sign in user across multiple subdomain servers.
 * Users should be signed into the main domain but then there might
 * be backend servers that simply need to know which user is signed in.
 *
 * The config would look like:
 * <code>
 * &lt;filter&gt;
 *    &lt;display-name&gt;SingleSignOnFilter&lt;/display-name&gt;
 *    &lt;filter-name&gt;SingleSignOnFilter&lt;/filter-name&gt;
 *    &lt;filter-class&gt;org.dramevel.webapp.security.SingleSignOnFilter&lt;/filter-class&gt;
 *    &lt;init-param&gt;
 *       &lt;param-name&gt;domainName&lt;/param-name&gt;
 *        &lt;param-value&gt;(cookie domain)&lt;/param-value&gt;
 *    &lt;/init-param&gt;
 * &lt;/filter&gt;
 * ...
 * &lt;filter-mapping&gt;
 *     &lt;filter-name&gt;SingleSignOnFilter&lt;/filter-name&gt;
 *     &lt;url-pattern&gt;/openSesme&lt;/url-pattern&gt;
 * &lt;/filter-mapping&gt;
 * </code>
 *
 * On startup, too early probably
 * to login a user from the database, and there may
 * come a time where we would want to log the user out
 * if they cleared their http session information rather
 * then signing out through a proper process.
 *
 * The way to deploy this is to put a URL that points
 * to a page on the main domain that does the HTTP redirect
 * to the sub domains.  Debatable if the action should be login or not.
 *
 *
 */
public class SingleSignOnFilter implements Filter {

  private static final Logger sf_logger = LoggerFactory.getLogger(SingleSignOnFilter.class);
  private String m_domainName;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    m_domainName = filterConfig.getInitParameter(SignInAction.PARAM_DOMAIN_NAME);
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
    HttpSession httpSession = httpRequest.getSession();
    User user = (User)httpSession.getAttribute("pgkbUser");
    if (sf_logger.isDebugEnabled() && user != null) {
      sf_logger.debug("User object "+ user.getUserId() + " retrieved from session.");
    }

    // If the user goes to a subdomain, they should already have a session with a
    // user object.  A user with a cookie should ideally have a loaded user that
    // is the same.  If they are not logged in, they should not have a cookie
    // or an authenticated user object.  If they have a cookie, but no user object,
    // it would indicate a server bounce.
    String ssoUserId = SignInAction.findAuthCookie(httpRequest.getCookies());
    if (ssoUserId == null) {
      if (user != null) {
        httpSession.removeAttribute("pgkbUser");
      }
    } else if (user == null || !user.getUserId().equals(ssoUserId)) {
      // set a user and login material as well in the http session.  Otherwise, next time they
      // come to the subdomain, they will have an authentication cookie but no user in the session.
      // If the system has a timeout or server reboot, the cookie should reflect the true login state.
      // A session user other than the cookie's is stale and is replaced.
      httpSession.removeAttribute("pgkbUser");
      Session session = null;
      try {
        session = HibernateUtils.getSession();
        user = (User)session.get(DbUser.class, ssoUserId);
        if (user == null) {
          // bad user, bad bad user!
          SignInAction.setAuthCookie(ServletActionContext.getResponse(), m_domainName, ssoUserId);
        } else {
          MDC.put("pgkb-user", user.getUserId());
          httpRequest.changeSessionId();
          httpSession.setAttribute("pgkbUser", user);
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("User " + ssoUserId + " added to session");
          }
        }
      } catch (Exception ex) {
        throw new ServletException(ex);
      } finally {
        HibernateUtils.close(session);
      }
    }

    filterChain.doFilter(servletRequest, servletResponse);
  }

  @Override
  public void destroy() {
  }

}
