package org.dramevel.xwork.interceptors;

import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.ValidationAware;
import com.opensymphony.xwork.interceptor.Interceptor;

import org.dramevel.exception.PgkbException;
import org.dramevel.xwork.Initializable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls {@link Initializable#initialize()} on actions that implement it. It belongs after the
 * Hibernate, user and preload interceptors (initializers read the session, the user and the preloaded
 * object) and before the model-driven parameters interceptor (which fills the model an initializer
 * sets up). A failing initializer stops the invocation with the result <code>error</code>.
 */
public class InitializableInterceptor implements Interceptor
{
  private static final Logger sf_logger = LoggerFactory.getLogger(InitializableInterceptor.class);

  /**
   * Nothing to set up.
   */
  public void init()
  {
    // nothing to do
  }

  /**
   * Nothing to release.
   */
  public void destroy()
  {
    // nothing to do
  }

  /**
   * Initializes an {@link Initializable} action, then carries on with the invocation.
   */
  public String intercept(ActionInvocation invocation) throws Exception
  {
    final Action action = invocation.getAction();
    if (action instanceof Initializable)
    {
      try
      {
        ((Initializable)action).initialize();
      }
      catch (PgkbException ex)
      {
        sf_logger.warn("Cannot initialize " + action.getClass().getName(), ex);
        if (action instanceof ValidationAware)
        {
          ((ValidationAware)action).addActionError(ex.getMessage());
        }
        return Action.ERROR;
      }
    }
    return invocation.invoke();
  }
}
