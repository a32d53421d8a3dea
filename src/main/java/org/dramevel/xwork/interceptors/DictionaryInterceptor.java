/*
 * Gives a DictionaryAware action a dictionary Hibernate session for the span of one invocation. A
 * session already on the action is kept and the chain simply continues. Otherwise a session stored
 * on the current request under DictionaryAware.KEY_ATTRIB_SESSION is reused. Only when neither
 * exists is a new one opened from HibernateUtils.getDictionarySession(). The interceptor that
 * opens a session also owns it: it publishes the session on the request so later lookups find it,
 * then closes and unpublishes it once the rest of the chain returns or throws.
 */
package org.dramevel.xwork.interceptors;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.xwork.DictionaryAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for a hibernate session in the following places:
 * <ol>
 *  <li>the action context</li>
 *  <li>the web request</li>
 * </ol>
 *
 * If no session found, create a new session
 */
public class DictionaryInterceptor implements Interceptor
{
  private static final Logger sf_logger = LoggerFactory.getLogger(DictionaryInterceptor.class);

  public void destroy()
  {
    // stub
  }

  public void init()
  {
    // stub
  }

  public String intercept(ActionInvocation invocation)
      throws Exception
  {
    if (sf_logger.isDebugEnabled())
    {
      sf_logger.debug("-------------------- Start " + invocation.getInvocationContext().getName() + " --------------------");
    }
    final Action action = invocation.getAction();
    if (action instanceof DictionaryAware)
    {
      final DictionaryAware hibAction = (DictionaryAware)action;
      Session session = hibAction.getDictionarySession();
      if (session == null)
      {
        final HttpServletRequest httpRequest = ServletActionContext.getRequest();
        if (httpRequest != null)
        {
          // A session found on the request belongs to whoever stored it, so this path returns
          // before the try block and never closes it.
          session = (Session)httpRequest.getAttribute(DictionaryAware.KEY_ATTRIB_SESSION);
          if (session != null)
          {
            hibAction.setDictionarySession(session);
            return invocation.invoke();
          }
        }

        try
        {
          if (sf_logger.isDebugEnabled())
          {
            sf_logger.debug("Creating new session");
          }
          session = HibernateUtils.getDictionarySession();
          hibAction.setDictionarySession(session);
          if (httpRequest != null)
          {
            httpRequest.setAttribute(DictionaryAware.KEY_ATTRIB_SESSION, session);
          }
          return invocation.invoke();
        }
        finally
        {
          // release Hibernate session
          if (session != null)
          {
            if (sf_logger.isDebugEnabled())
            {
              sf_logger.debug("Closing session");
            }
            // This also runs when invoke() throws. Clearing the action and the request attribute
            // afterwards keeps the closed session from being picked up again later in the same
            // request.
            HibernateUtils.close(session);
            hibAction.setDictionarySession(null);
            if (httpRequest != null)
            {
              httpRequest.removeAttribute(DictionaryAware.KEY_ATTRIB_SESSION);
            }
          }
        }
      }
    }
    return invocation.invoke();
  }
}
