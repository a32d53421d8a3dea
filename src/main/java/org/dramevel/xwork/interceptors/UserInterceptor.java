/*
 * Copies the signed-in user from the web session key "pgkbUser" onto UserAware actions, and stops
 * UserRequired actions when nobody is signed in. Both checks use the same session lookup, so an
 * action can be both UserAware and UserRequired.
 */
package org.dramevel.xwork.interceptors;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dramevel.model.user.User;
import org.dramevel.xwork.UserAware;
import org.dramevel.xwork.UserRequired;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills in the User object to properly scope the action
 */
public class UserInterceptor implements Interceptor
{
  private static final Logger sf_logger = LoggerFactory.getLogger(UserInterceptor.class);

  public void init()
  {
    // stub
  }


  public void destroy()
  {
    // stub
  }

  public String intercept(ActionInvocation invocation) throws Exception
  {
    if (sf_logger.isDebugEnabled())
    {
      sf_logger.debug("Start");
    }
    final Action action = invocation.getAction();
    final Map session = invocation.getInvocationContext().getSession();
    final User user = (User)session.get("pgkbUser");
    if ((action instanceof UserAware) && (user != null))
    {
      ((UserAware)action).setUser(user);
      if (sf_logger.isDebugEnabled())
      {
        sf_logger.debug("Signed in as " + user.getUserId());
      }
    }
    if ((user == null) && (action instanceof UserRequired))
    {
      if (sf_logger.isDebugEnabled())
      {
        sf_logger.debug("Not signed in, redirecting...");
      }
      UserRequired urAction = (UserRequired)action;
      // A redirect the action has already chosen is kept. Otherwise it is taken from the request
      // attribute "pageLoginRedirect", which may leave it null.
      if (urAction.getRedirect() == null)
      {
        final HttpServletRequest httpRequest = ServletActionContext.getRequest();
        if (httpRequest != null)
        {
          urAction.setRedirect((String)httpRequest.getAttribute("pageLoginRedirect"));
        }
      }
      // The "signIn" result replaces the action, so nothing later in the chain runs.
      return "signIn";
    }
    return invocation.invoke();
  }
}
