package org.dramevel.webapp.security;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.dramevel.api.PgkbProperty;
import org.dramevel.api.user.Profile;
import org.dramevel.db.user.DbProfile;
import org.dramevel.db.user.DbUser;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserStatus;
import org.dramevel.util.Crypt;
import org.dramevel.util.PgkbPropertyUtils;
import org.dramevel.xwork.Cancellable;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.SecurityRequired;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.MDC;

/**
 * Sign in.
 *
 *
 */
public class SignInAction extends BasicAction implements HibernateAware, SecurityRequired, Parameterizable, Cancellable {

  private static final String sf_sessionOtlUserId = "otlUserId";
  static final String PARAM_DOMAIN_NAME = "domainName";

  private String m_userId;
  private String m_password;


  /**
   * User id
   */
  public String getUserId() {
    return m_userId;
  }

  /**
   * User id.
   *
   * @param userId  user id
   */
  public void setUserId(String userId) {
    m_userId = userId;
  }

  /**
   * Password
   */
  public String getPassword() {
    return m_password;
  }

  /**
   * Password
   *
   * @param password  password
   */
  public void setPassword(String password) {
    m_password = password;
  }

  static String findAuthCookie(Cookie[] cookies) {
    if (cookies != null && cookies.length > 0) {
      for (Cookie cookie : cookies) {
        if (cookie.getName().equals(AuthenticationConstants.AUTH_COOKIE_KEY)) {
          if (StringUtils.isNotBlank(cookie.getValue())) {
            return cookie.getValue();
          } else {
            return null;
          }
        }
      }
    }
    return null;
  }

  static void setAuthCookie(HttpServletResponse httpResponse, String domainName, String userId) {
    if (httpResponse != null) {
      Cookie cookie = new Cookie(AuthenticationConstants.AUTH_COOKIE_KEY, userId);
      cookie.setDomain(domainName);
      cookie.setPath("/");
      cookie.setMaxAge(-1);
      httpResponse.addCookie(cookie);
    }
  }

  /**
   * Called from SSO page, will clear the auth cookie.
   * @return  forward result, always success
   */
  public String load() {
    SignOutAction.removeAuthCookie(ServletActionContext.getResponse(), (String)getParams().get(PARAM_DOMAIN_NAME));
    // in the case of load(), we want to have the SignInAction.jsp take action
    // in order to allow the set cookie to stick.
    return SUCCESS;
  }


  /**
   * Called after the OTL was accepted or not, if declined then just go back to index page.
   * @return forward result.
   */
  public String otl() {
    String otlUserId = (String)getSessionAttribute(sf_sessionOtlUserId);
    try {
      User user = (User)getHibernateSession().get(DbUser.class, otlUserId);
      if (user != null) {
        // update accepted
        Profile profile = (Profile)getHibernateSession().load(DbProfile.class, otlUserId);
        profile.setOtlDate(new Date());

        // finish logging in the user now
        finalizeSignIn(user);

        // if we got here, we should clear out otlUserId from the http session
        removeSessionAttribute(sf_sessionOtlUserId);
      } else {
        addActionError("No such user [" + otlUserId + "]", null, null, true);
      }
    } catch (Exception ex) {
      addActionError("Error accepting OTL for user [" + otlUserId + "]", null, ex, true);
    }

    if (hasErrors()) {
      return INPUT;
    }
    if (getRedirect() != null) {
      return "redirect";
    }
    return SUCCESS;
  }

  /**
   * Sign in.
   *
   * @return  result
   */
  public String execute() {
    //>>>>>>>>>>>>>>>>> Don't allow if the user is already signed on <<<<<<<<<<<<<<<<<<<<<
    if (getUser() != null) { // already signed on?
      // add a warning if someone is trying to login as a different user...
      if (!getUser().getUserId().equals(m_userId)) {
        addActionError(getText("err.alreadySignedIn.mismatch"));
        return INPUT;
      }
      // otherwise just return success
      addActionMessage(getText("msg.alreadySignedIn"));
      if (getRedirect() != null) {
        return "redirect";
      }
      return SUCCESS;
    }
    HttpServletRequest httpRequest = ServletActionContext.getRequest();
    if (httpRequest != null && findAuthCookie(httpRequest.getCookies()) != null) {
      // an auth cookie is already present
      if (getRedirect() != null) {
        return "redirect";
      }
      return SUCCESS;
    }

    //>>>>>>>>>>>> Otherwise, proceed <<<<<<<<<<<<<<<<<<<<<
    try {
      User user = (User)getHibernateSession().get(DbUser.class, m_userId);
      if (user == null) {
        addActionError("No such user " + m_userId, null, null, false);
      } else {
        String salt = user.getPassword().substring(0, 2);
        String saltedPwd = Crypt.crypt(salt, m_password);
        if (!user.getPassword().equals(saltedPwd)) {
          addActionError(getText("err.invalid.password"));
        } else if (user.getStatus() == UserStatus.DENIED ||
                   user.getStatus() == UserStatus.RETIRED||
                   user.getStatus() == UserStatus.NOT_APPROVED) {
          addActionError(getText("err.inactive.password"));
        } else {
          // the OTL must be accepted if never accepted or accepted before the latest OTL date
          Profile profile = (Profile)getHibernateSession().load(DbProfile.class, m_userId);
          Date userOtlDate = profile.getOtlDate();

          PgkbProperty pgkbPropertyOtl = PgkbPropertyUtils.getProperty(getHibernateSession(), "otlDate");
          Date otlDate = PgkbPropertyUtils.parseDateValue(pgkbPropertyOtl);
          if (userOtlDate == null || userOtlDate.before(otlDate)) {
            setSessionAttribute(sf_sessionOtlUserId, m_userId);
            PgkbProperty pgkbProperty = PgkbPropertyUtils.getProperty(getHibernateSession(), "otlText");
            setRequestAttribute("otlText", pgkbProperty.getValue());
            return "otl";
          }
          finalizeSignIn(user);
        }
      }
    } catch (Exception ex) {
      addActionError("Error loading user", getText("err.invalid.userId"), ex, false);
    }

    if (hasErrors()) {
      return INPUT;
    } else if (getRedirect() != null) {
      return "redirect";
    }
    return SUCCESS;
  }

  private void finalizeSignIn(User user) throws PgkbException {
    user.setLastLoginTimestamp(new Date());
    HibernateUtils.commit(getHibernateSession());
    MDC.put("pgkb-user", user.getUserId());

    HttpServletRequest httpRequest = ServletActionContext.getRequest();
    if (httpRequest != null && httpRequest.getSession(false) != null) {
      httpRequest.changeSessionId();
    }
    setSessionAttribute("pgkbUser", user);
    setAuthCookie(ServletActionContext.getResponse(), (String)getParams().get(PARAM_DOMAIN_NAME), user.getUserId());
  }

  @Override
  public void cleanupOnCancel() {
    // if user cancelled, we should clear out otlUserId if set
    removeSessionAttribute(sf_sessionOtlUserId);
  }

}
