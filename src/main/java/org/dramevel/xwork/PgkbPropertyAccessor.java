/*
 * OGNL property accessor that first sets a property through a setter or a public field and, when
 * neither exists, adds the value to the target through an add method. When that path is taken, it
 * converts the value into a collection and calls the add method once per element. Add methods are
 * found by exact parameter type in lookupBySignature, or by name in lookupByName when that fails.
 * Signature matches are cached per target class in a static map shared by all threads and guarded
 * by synchronizing on it. Conversion uses the getter's return type as the target type, so the add
 * path also needs a getter for the property.
 */
package org.dramevel.xwork;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import ognl.ObjectPropertyAccessor;
import ognl.OgnlContext;
import ognl.OgnlException;
import ognl.OgnlRuntime;

import org.apache.commons.lang3.StringUtils;
import org.dramevel.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PropertyAccessor that, when there is no setter or field for a property, adds the converted values to the
 * target through its addThing() method.
 */
@SuppressWarnings("unchecked")
public class PgkbPropertyAccessor extends ObjectPropertyAccessor
{
  /**
   * Weak keys let a class drop out of the cache once it is no longer referenced; the inner map
   * goes from property name to add method. Only signature lookups are cached, and the key does not
   * include the value's class, so the first value seen decides the method for later calls.
   */
  private static final Map<Class, Map<String, Method>> m_classMap = new WeakHashMap<Class, Map<String, Method>>();
  private static final Logger sf_logger = LoggerFactory.getLogger(PgkbPropertyAccessor.class);

  /**
   * Each path either returns or throws; no path returns silently without handling the property.
   */
  public void setProperty(Map context, Object target, Object name, Object value) throws OgnlException
  {
    final String propName = name.toString();
    final OgnlContext ognlContext = (OgnlContext)context;
    try
    {
      // Normal setters and public fields take priority; both calls return true when they handled
      // the property.
      if (OgnlRuntime.setMethodValue(ognlContext, target, propName, value, false))
      {
        return;
      }
      else if (OgnlRuntime.setFieldValue(ognlContext, target, propName, value))
      {
        return;
      }
      else if (value != null && target != null)
      {
        Class targetClass = target.getClass();
        if (sf_logger.isDebugEnabled())
        {
          sf_logger.debug("Setting '" + propName + "' on " + targetClass.getName());
        }
        Method method = null;
        // The map is shared by every thread and WeakHashMap is not synchronized, so each read and
        // write happens under this lock.
        synchronized (m_classMap)
        {
          Map<String, Method> accessorMap = m_classMap.get(targetClass);
          if (accessorMap != null)
          {
            method = accessorMap.get(propName);
          }

          if (method == null)
          {
            try
            {
              method = lookupBySignature(targetClass, propName, value);
              if (accessorMap == null)
              {
                accessorMap = new HashMap<String, Method>();
                m_classMap.put(targetClass, accessorMap);
              }
              accessorMap.put(propName, method);
            }
            catch (Exception ex)
            {
              // Any failure of the signature lookup, such as ClassNotFoundException for a missing
              // api class or NoSuchMethodException, falls back to a name lookup whose result is
              // not cached.
              method = lookupByName(targetClass, propName);
            }
          }
        }
        if (method == null)
        {
          // Neither lookup found a one-argument add method.
          throw new OgnlException("Don't know how to set '" + propName + "'");
        }

        // use the getter's return type to figure out the class that we're going to.
        final Method getMethod = OgnlRuntime.getGetMethod(ognlContext, targetClass, propName);
        // The converter registered for the property must return a Collection. For example, a
        // String[] of "1" and "2" with a Set getter could become a set of two enums, and the add
        // method is then called twice; a non-collection result fails the cast and is wrapped
        // below.
        Collection args = (Collection)OgnlRuntime.getConvertedType(ognlContext, target, method, propName, value, getMethod.getReturnType());
        // A null or empty result adds nothing and raises no error.
        if (args != null && !args.isEmpty())
        {
          if (sf_logger.isDebugEnabled())
          {
            sf_logger.debug("Adding " + args.size() + " objects to collection");
          }

          // One argument array is reused for every call; its first slot is overwritten before each
          // invoke.
          Object[] arg = new Object[]{value};
          Iterator it = args.iterator();
          while (it.hasNext())
          {
            arg[0] = it.next();
            method.invoke(target, arg);
          }
        }
        return;
      }
    }
    catch (OgnlException ex)
    {
      // Rethrown unchanged so it is not wrapped a second time below.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new OgnlException("Error setting '" + propName + "'", ex);
    }
    // Reached when the setter and field failed and the value or target is null.
    throw new OgnlException("Don't know how to set '" + propName + "'");
  }

  /**
   * Returns the first public one-argument method named add plus the property name or add plus its
   * singular form, in the order getMethods gives, or null when there is none.
   */
  private Method lookupByName(Class targetClass, String propName) throws Exception
  {
    Method method = null;
    final String regularName = "add" + StringUtils.capitalize(propName);
    final String singularName = "add" + StringUtils.capitalize(ReflectionUtils.getSingularName(propName));
    final Method[] methods = targetClass.getMethods();
    for (int x = 0; x < methods.length; x++)
    {
      Method m = methods[x];
      String methodName = m.getName();
      if (methodName.equals(singularName) || methodName.equals(regularName))
      {
        if (m.getParameterTypes().length == 1)
        {
          method = m;
          break;
        }
      }
    }
    return method;
  }

  private Method lookupBySignature(Class targetClass, String propName, Object value) throws Exception
  {
    Class valueClass = value.getClass();
    String valueClassName = valueClass.getName();
    // The patterns are regexes, so "." matches any character. For example, org.dramevel.db.DbFoo
    // becomes org.dramevel.api.Foo. A missing api class throws ClassNotFoundException, which sends
    // the caller to lookupByName.
    if (valueClassName.startsWith("org.dramevel.db."))
    {
      // swap out the value class for the lower level class, so we can use class heritage.
      valueClass = Class.forName(valueClassName.replaceFirst(".db.", ".api.").replaceFirst(".Db", "."));
    }
    else if (valueClassName.startsWith("org.dramevel.xml."))
    {
      // swap out the value class for the lower level class, so we can use class heritage.
      valueClass = Class.forName(valueClassName.replaceFirst(".xml.impl.", ".api.").replaceFirst(".Xml", "."));
    }

    // getMethod matches parameter types exactly, so the add method must declare precisely the
    // mapped api class.
    Class[] argTypes = new Class[]{valueClass};
    if (sf_logger.isDebugEnabled())
    {
      sf_logger.debug("Looking for method to handle  " + valueClass.getName());
    }

    String mName = StringUtils.capitalize(propName);

    try
    {
      // The property name as given is tried first.
      return targetClass.getMethod("add" + mName, argTypes);
    }
    catch (NoSuchMethodException ex)
    {
      // fall back to the singular form of the property name
      mName = "add" + StringUtils.capitalize(ReflectionUtils.getSingularName(propName));
      // A NoSuchMethodException here propagates to setProperty, which then falls back to
      // lookupByName.
      return targetClass.getMethod(mName, argTypes);
    }
  }
}
