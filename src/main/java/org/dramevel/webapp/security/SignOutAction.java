/*
 * Signs a user out by removing the pgkbUser session attribute and sending an expiring copy of the
 * authentication cookie for the domain named by the domainName action parameter.
 */
package org.dramevel.webapp.security;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Sign out.
 *
 *
 */
public class SignOutAction extends BasicAction implements UserRequired, Parameterizable {


  /**
   * Uses the same cookie name, domain and path as SignInAction.setAuthCookie so that the browser
   * replaces that cookie and then discards it. A null response is ignored.
   */
  public static void removeAuthCookie(HttpServletResponse httpResponse, String domainName) {
    if (httpResponse != null) {
      Cookie cookie = new Cookie(AuthenticationConstants.AUTH_COOKIE_KEY, "destroyed");
      cookie.setDomain(domainName);
      cookie.setPath("/");
      cookie.setMaxAge(0);     // 0 specifies delete
      httpResponse.addCookie(cookie);
    }
  }


  /**
   * Sign out.
   *
   * @return  result
   * @throws Exception  exception
   */
  public String execute() throws Exception {
    Map sessionMap = ActionContext.getContext().getSession();
    sessionMap.remove("pgkbUser");

    setEditMode(false);
    removeAuthCookie(ServletActionContext.getResponse(), (String)getParams().get(SignInAction.PARAM_DOMAIN_NAME));

    return SUCCESS;
  }

}
