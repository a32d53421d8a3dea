/*
 * Gives a HibernateAware action a Hibernate session for the span of one invocation. The lookup
 * order is the action's own session, then the one stored on the current request under
 * HibernateAware.KEY_ATTRIB_SESSION, then a new one from HibernateUtils.getSession(). Only a newly
 * opened session is published on the request. In the finally block it is closed, cleared from the
 * action and removed from the request. A session found elsewhere is left to whoever opened it.
 */
package org.dramevel.xwork.interceptors;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.xwork.HibernateAware;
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
public class HibernateInterceptor implements Interceptor
{
  private static final Logger sf_logger = LoggerFactory.getLogger(HibernateInterceptor.class);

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
    if (action instanceof HibernateAware)
    {
      final HibernateAware hibAction = (HibernateAware)action;
      Session session = hibAction.getHibernateSession();
      if (session == null)
      {
        final HttpServletRequest httpRequest = ServletActionContext.getRequest();
        if (httpRequest != null)
        {
          // If some other code on this request already stored a session, it is handed to the
          // action and the chain continues without this interceptor ever closing it.
          session = (Session)httpRequest.getAttribute(HibernateAware.KEY_ATTRIB_SESSION);
          if (session != null)
          {
            hibAction.setHibernateSession(session);
            return invocation.invoke();
          }
        }

        try
        {
          if (sf_logger.isDebugEnabled())
          {
            sf_logger.debug("Creating new session");
          }
          session = HibernateUtils.getSession();
          hibAction.setHibernateSession(session);
          if (httpRequest != null)
          {
            // Publishing the session on the request lets later lookups in the same request reuse
            // it rather than open their own.
            httpRequest.setAttribute(HibernateAware.KEY_ATTRIB_SESSION, session);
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
            HibernateUtils.close(session);
            hibAction.setHibernateSession(null);
            if (httpRequest != null)
            {
              httpRequest.removeAttribute(HibernateAware.KEY_ATTRIB_SESSION);
            }
          }
        }
      }
    }
    return invocation.invoke();
  }
}
