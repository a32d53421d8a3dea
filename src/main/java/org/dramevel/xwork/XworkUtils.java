/*
 * Reads a named string for an action, first from the request parameters and then from the action's
 * configured params; a key with no String or String[] value in either map gives null.
 */
package org.dramevel.xwork;

import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.config.entities.ActionConfig;

import java.util.Map;

/**
 * Holds utils to get around some WebWork anoyances.
 */
public class XworkUtils
{
  private XworkUtils() {
    // nothing to do
  }

  /**
   * Request parameters win over config params; from a String[] only the first entry is returned,
   * and values of other types are ignored, so the search continues.
   */
  public static String getProperty(ActionInvocation invocation, String key)
  {
    // first check parameters
    ActionContext context = invocation.getInvocationContext();
    Map parameters = context.getParameters();
    if (parameters != null && !parameters.isEmpty())
    {
      Object param = parameters.get(key);

      if (param instanceof String[])
      {
        return ((String[])param)[0];
      }
      else if (param instanceof String)
      {
        return (String)param;
      }
    }

    // and then check the action config params
    ActionConfig config = invocation.getProxy().getConfig();
    // The config params are only searched when the request has no String or String[] value for the
    // key.
    parameters = config.getParams();
    if (parameters != null && !parameters.isEmpty())
    {
      Object param = parameters.get(key);

      if (param instanceof String[])
      {
        return ((String[])param)[0];
      }
      else if (param instanceof String)
      {
        return (String)param;
      }
    }

    return null;
  }
}
