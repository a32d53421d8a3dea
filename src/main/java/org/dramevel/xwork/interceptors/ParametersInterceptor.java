package org.dramevel.xwork.interceptors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom Parameters Interceptor. For reference, here is what we are adding to the
 * regular Parameters Interceptor: <ul> <li>acceptableName: @, (, ) and \ are not
 * allowed</li> </ul>
 */
public class ParametersInterceptor extends com.opensymphony.xwork.interceptor.ParametersInterceptor
{
  private static final Logger sf_logger = LoggerFactory.getLogger(ParametersInterceptor.class);

  /**
   * Checks whether the parameter name contains invalid characters (@, (, ) and
   * \).
   *
   * @return true if parameter is acceptable, otherwise false
   */
  @Override
  protected boolean acceptableName(String name)
  {
    // Example: "user.name" passes this check; "a(b)", "x@y" and "a\b" are rejected and logged.
    boolean hackAttempt = (name.indexOf('@') != -1) || (name.indexOf('(') != -1) || (name.indexOf(')') != -1) || (name.indexOf('\\') != -1);
    if (hackAttempt)
    {
      sf_logger.warn("Hack attempt with param: " + name);
    }
    // A name that passes here must still pass the parent's own acceptableName.
    return !hackAttempt && super.acceptableName(name);
  }
}
