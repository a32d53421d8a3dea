/*
 * Stops the chain for actions that report themselves cancelled. A Cancellable action whose
 * isCancelled() is true gets cleanupOnCancel() and the "cancel" result, so neither the action nor
 * later interceptors run. Any other action passes straight on to invocation.invoke().
 */
package org.dramevel.xwork.interceptors;

import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

import org.dramevel.xwork.Cancellable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelInterceptor implements Interceptor
{
  private static final Logger sf_logger = LoggerFactory.getLogger(CancelInterceptor.class);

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
    final Action action = invocation.getAction();
    if (action instanceof Cancellable)
    {
      if (sf_logger.isDebugEnabled())
      {
        sf_logger.debug("Checking if action can be cancelled...");
      }
      final Cancellable cancelAction = (Cancellable)action;
      if (cancelAction.isCancelled())
      {
        if (sf_logger.isDebugEnabled())
        {
          sf_logger.debug("Cancelled!");
        }
        // Cleanup has to happen here, because on this path the action itself is never invoked.
        cancelAction.cleanupOnCancel();
        return "cancel";
      }
    }
    return invocation.invoke();
  }
}
