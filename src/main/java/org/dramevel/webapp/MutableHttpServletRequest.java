package org.dramevel.webapp;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wrapper for an HttpServletRequest that allows you to change the request parameters.
 * <p>
 * This class extends the {@link HttpServletRequestWrapper}, which is supplied with an
 * actual {@link HttpServletRequest}
 * <p>
 * The wrapper will get the parameters from the request and make a copy of the parameters.
 * You can modify the contents of the parameters without affecting the original
 * request.
 * <p>
 * This wrapper can be used with a {@link javax.servlet.RequestDispatcher}
 * where the request might not be the same as the original request.
 * <p>
 * The methods in this class mimic the methods in {@link HttpServletRequest}
 * so they operate in a very similar fashion.
 */
public class MutableHttpServletRequest extends HttpServletRequestWrapper
{

  /**
   * Each value is either a String or a String[]. setParameter accepts both, so every reader here
   * handles both forms.
   */
  private Map<String,Object> m_parameters = new HashMap<String,Object>();

  /**
   * Wraps the given request and copies its parameters.
   *
   * @param request The original request.
   */
  public MutableHttpServletRequest(HttpServletRequest request)
  {
    super(request);

    // copy the parameters so you don't have to build another structure later on.
    Map params = request.getParameterMap();
    for (Object key : params.keySet())
    {
      // Only this map is new. Entries added or replaced here do not change the wrapped request's
      // own parameter map.
      m_parameters.put((String)key, params.get(key));
    }
  }


  /**
   * Gets the parameter from the request.  The value of the parameter
   * is checked to see if it is a String or an array of Strings.
   * <p>
   * If it is a String, then the String is returned.
   * <p>
   * If it is an array of Strings it will return the first String in the
   * array. Therefore, if there are multiple values for the same key, only
   * the first one will be returned.  This behavior is the same as
   * {@link HttpServletRequest#getParameter(String)}.
   * <p>
   * If there is no parameter then null is returned.
   *
   * @param name The name of the parameter to retrieve.
   * @return The first parameter value for this name.
   */
  public String getParameter(String name)
  {
    Object value = m_parameters.get(name);
    if (value instanceof String[]) {
      String[] values = (String[])value;
      // An empty array gives null, the same result as a name that is absent.
      return values.length > 0 ? values[0] : null;
    }
    // Values given to setParameter must be String or String[]; any other type fails this cast.
    return (String)value;
  }


  /**
   * Associates the parameter with the specified name.  If there is a previous
   * association it is replaced with the specified value.  This method does
   * not check the parameter value.  It does not check the name of the
   * parameter either.
   *
   * @param key The key for this parameter.
   * @param value The parameter value, which can be a String or a String[].
   */
  public void setParameter(String key, Object value)
  {
    m_parameters.put(key, value);
  }


  /**
   * Gets an enumeration of parameter names.
   *
   * @return A list of parameter names.
   */
  public Enumeration getParameterNames()
  {
    // Iterates the live key set. Adding a new name with setParameter during the enumeration makes
    // the HashMap iterator fail fast.
    return new Enumeration() {
      private Iterator am_enumIt = m_parameters.keySet().iterator();

      @Override
      public boolean hasMoreElements()
      {
        return am_enumIt.hasNext();
      }


      @Override
      public Object nextElement()
      {
        return am_enumIt.next();
      }
    };
  }


  /**
   * Gets the value for this parameter.  If this is a String, then it
   * will return an array of String with just one element.  If it is
   * an array of String, it will be returned as is.
   * <p>
   * If there is no parameter with the given name, then null is returned.
   *
   * @param name The name of the parameter.
   * @return An array of String value(s).
   */
  public String[] getParameterValues(String name)
  {
    Object value = m_parameters.get(name);
    if (value instanceof String) {
      // A plain String comes back as a new one-element array on each call, e.g. "a" becomes {"a"}.
      return new String[] { (String)value };
    }
    return (String[])value;
  }


  /**
   * Gets the parameters map.
   *
   * @return An unmodifiable Map of the parameters.
   */
  public Map getParameterMap()
  {
    // This is a read-only view, not a snapshot, so later setParameter calls show through it.
    return Collections.unmodifiableMap(m_parameters);
  }
}
