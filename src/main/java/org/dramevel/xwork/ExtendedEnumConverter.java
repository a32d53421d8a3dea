/*
 * OGNL type converter that turns request values (strings, numbers, arrays of them or collections)
 * into ExtendedEnum instances, and into sets, lists or arrays of them, and turns an enum back into
 * its id. convertValue picks a branch from the target type. For collections it first works out the
 * element enum class with getEnumType, from the setter's parameter or else from the target's add
 * method. Each element then goes through getEnumFromString or getEnumFromInt, which look the enum
 * up through ExtendedEnumHelper. Failures are logged and give null instead of an exception.
 */
package org.dramevel.xwork;

import java.lang.reflect.Array;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import ognl.DefaultTypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;
import org.dramevel.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebWork Converter for Collections of Enums.  This was adapted to allow for easy maintanence of ORM mapped one2one and one2many
 * collections.  Based on OGNL method signatures, on the setter, this method can convert a list of strings or ints to be set
 * using addThing() or setThings() based on the signatures of those methods.
 *
 */
public class ExtendedEnumConverter extends DefaultTypeConverter
{
  /**
   * One logger shared by every instance; debug text is only built when debug is enabled.
   */
  private static final Logger sf_logger = LoggerFactory.getLogger(ExtendedEnumConverter.class);

  /**
   * Returns null, not an exception, for every case it cannot handle, so the caller receives a null
   * property value instead of an error.
   */
  @SuppressWarnings({"unchecked"})
  public Object convertValue(Map ognlContext, Object target, Member member, String propertyName, Object value, Class toType)
  {
    // A null value or target type gives null without logging.
    if (value == null || toType == null)
      {
      return null;
      }

    if (sf_logger.isDebugEnabled())
      {
      sf_logger.debug("Convert " + propertyName + " from " + value.getClass().getName() + " to " + toType.getName());
      }

    try
      {
      if (ExtendedEnum.class.isAssignableFrom(toType))
        {
        // Request parameters arrive as String[]; only the first entry is used, and an empty array
        // gives null.
        if (value instanceof String[])
          {
          String[] vals = (String[])value;
          if (vals.length != 1)
            {
            if (vals.length == 0)
              {
              return null;
              }
            sf_logger.warn("Got multiple String values.  Only converting the first one.");
            }

          // For example {"3","5"} logs a warning and converts only "3".
          return getEnumFromString(toType, vals[0]);
          }
        else if (value instanceof String)
          {
          return getEnumFromString(toType, (String)value);
          }
        // Numbers are truncated by intValue, so 2.7 looks up id 2.
        if (value instanceof Number)
          {
          return getEnumFromInt(toType, ((Number)value).intValue());
          }
        else
          {
          sf_logger.warn("Don't know how to handle value of type " + value.getClass().getName());
          return null;
          }
        }
      else if (Collection.class.isAssignableFrom(toType))
        {
        Collection<Object> col;
        // Only the exact interfaces SortedSet, Set and List are matched by equals; a concrete type
        // such as ArrayList or any other collection type gives null.
        if (toType.equals(SortedSet.class))
        {
        col = new TreeSet<Object>();
          }
        else if (toType.equals(Set.class))
          {
          col = new HashSet<Object>();
          }
        else if (toType.equals(List.class))
          {
          col = new ArrayList<Object>();
          }
        else
          {
          return null;
          }

        // A single enum becomes a one-element collection holding its id as a decimal string, for
        // example id 7 becomes "7".
        if (value instanceof ExtendedEnum)
          {
          col.add(Integer.toString(((ExtendedEnum)value).getId()));
          return col;
          }

        // Only the first element is tested for being an enum; the rest are cast directly, and a
        // failing cast ends in the catch block and gives null.
        if (value instanceof Collection && ((Collection)value).iterator().next() instanceof ExtendedEnum)
          {
          Collection collection = (Collection)value;
          Iterator it = collection.iterator();
          Object obj = it.next();
          if (!(obj instanceof ExtendedEnum))
            {
            return null;
            }
          col.add(((ExtendedEnum)obj).getId());
          while (it.hasNext())
            {
            col.add(((ExtendedEnum)it.next()).getId());
            }
          return col;
          }

        // The remaining cases hold ids or names, so the enum class must be known before any
        // lookup.
        Class type = getEnumType(target, member, propertyName);
        if (type == null)
          {
          sf_logger.warn("Cannot figure out enum type for collection");
          return null;
          }


        // arguably, this conversion stuff should happen in the OGNL code.
        if (value instanceof String[])
          {
          // Each string is looked up separately; empty strings add a null element, because
          // getEnumFromString returns null for them.
          String[] strings = (String[])value;
          for (int x = 0; x < strings.length; x++)
            {
            col.add(getEnumFromString(type, strings[x]));
            }
          }
        else if (value instanceof String)
          {
          col.add(getEnumFromString(type, (String)value));
          }
        else if (value instanceof Number[])
          {
          Number[] vals = (Number[])value;
          for (int x = 0; x < vals.length; x++)
            {
            col.add(getEnumFromInt(type, vals[x].intValue()));
            }
          }
        else if (value instanceof Number)
          {
          col.add(getEnumFromInt(type, ((Number)value).intValue()));
          }
        else if (value instanceof short[])
          {
          short[] vals = (short[])value;
          for (int x = 0; x < vals.length; x++)
            {
            col.add(getEnumFromInt(type, vals[x]));
            }
          }
        else if (value instanceof int[])
          {
          int[] vals = (int[])value;
          for (int x = 0; x < vals.length; x++)
            {
            col.add(getEnumFromInt(type, vals[x]));
            }
          }
        else if (value instanceof Collection)
          {
          // Elements that are neither String nor Number are skipped without a warning.
          Collection collection = (Collection)value;
          Iterator it = collection.iterator();
          while (it.hasNext())
            {
            Object obj = it.next();
            if (obj instanceof String)
              {
              col.add(getEnumFromString(type, (String)obj));
              }
            else if (obj instanceof Number)
              {
              col.add(getEnumFromInt(type, ((Number)obj).intValue()));
              }
            }
          }
        else
          {
          // Any other value type gives null, not an empty collection.
          return null;
          }

        return col;
        }
      else if (value instanceof ExtendedEnum)
        {
        // Enum to scalar gives its id in the requested type, for example id 7 gives 7, "7",
        // (short)7 or 7L.
        if (toType == Integer.class || toType == int.class)
        {
        return ((ExtendedEnum)value).getId();
          }
        else if (toType == String.class)
          {
          return Integer.toString(((ExtendedEnum)value).getId());
          }
        else if (toType == Short.class || toType == short.class)
          {
          // The cast narrows the int id, so ids outside the short range wrap around.
          return (short)((ExtendedEnum)value).getId();
          }
        else if (toType == Long.class || toType == long.class)
          {
          return (long)((ExtendedEnum)value).getId();
          }
        else
          {
          // TODO conversions to byte, float, double, and boolean
          return null;
          }
        }
      else if (toType.isArray())
        {
        // The array's component type is used as the enum class; only String and String[] sources
        // are handled, and anything else gives null.
        if (value instanceof String[])
          {
          String[] strings = (String[])value;
          Object array = Array.newInstance(toType.getComponentType(), strings.length);
          for (int x = 0; x < strings.length; x++)
            {
            Array.set(array, x, getEnumFromString(toType.getComponentType(), strings[x]));
            }
          return array;
          }
        else if (value instanceof String)
          {
          // A single string becomes a one-element array.
          Object array = Array.newInstance(toType.getComponentType(), 1);
          Array.set(array, 0, getEnumFromString(toType.getComponentType(), (String)value));
          return array;
          }
        return null;
        }
      else
        {
        // TODO arrays of primitives
        sf_logger.error("Don't know how to convert to " + toType.getName());
        }
      }
    catch (Exception ex)
      {
      // Every exception from the branches above, including failed lookups and casts, ends here and
      // the method returns null.
      sf_logger.error("Cannot convert " + propertyName + " from " + value.getClass().getName() + " to " + toType.getName(), ex);
      }

    return null;
  }


  /**
   * Tries the single parameter of the setter if it is an enum type, then a single-argument
   * parameterized type such as Set<Color>, giving Color; otherwise it falls back to the target's
   * add method built from the singular property name.
   */
  @SuppressWarnings({"unchecked"})
  private Class getEnumType(Object target, Member member, String propertyName)
  {
    // check the method signature to figure out what class we're casting to.
    if (member instanceof Method)
      {
      Method method = (Method)member;
      if (method.getParameterTypes().length == 1)
      {
      if (ExtendedEnum.class.isAssignableFrom(method.getParameterTypes()[0]))
        {
        return (Class)method.getParameterTypes()[0];
        }

        Type[] types = method.getGenericParameterTypes();
        if (types.length == 1 && types[0] instanceof ParameterizedType)
        {
        Type[] realTypes = ((ParameterizedType)types[0]).getActualTypeArguments();
        if (realTypes.length == 1 && ExtendedEnum.class.isAssignableFrom((Class)realTypes[0]))
          {
          return (Class)realTypes[0];
          }
        }
      }
    }

    // The fallback needs an instance to search for methods.
    if (target == null)
      {
      return null;
      }

    // fall back to the target's addThing() method and use its parameter type.
    StringBuilder methodNameBuf = new StringBuilder(30).append("add").append(StringUtils.capitalize(
        ReflectionUtils.getSingularName(propertyName)));
    String methodName = methodNameBuf.toString();
    Method[] methods = target.getClass().getMethods();
    Method method = null;
    // The first public method with that name is taken, even if overloads exist; it is accepted
    // only when it has one parameter whose type is an enum.
    for (int x = 0; x < methods.length; x++)
      {
      if (methods[x].getName().equals(methodName))
        {
        method = methods[x];
        break;
        }
      }
    if (method != null && method.getParameterTypes().length == 1)
      {
        Class type = (Class)method.getParameterTypes()[0];
        if (ExtendedEnum.class.isAssignableFrom(type))
        {
        return type;
        }
      }
    return null;
  }

  /**
   * Looks the id up in the helper for the given enum class.
   */
  private ExtendedEnum getEnumFromInt(Class enumType, int id) {

    return ExtendedEnumHelper.getExtendedEnumHelper(enumType).lookupById(id);



  }

  /**
   * Numeric strings are looked up by id and all others by name, for example "12" means id 12 and
   * "RED" is a name lookup; null or empty strings give null.
   */
  private ExtendedEnum getEnumFromString(Class enumType, String value) {
    if (StringUtils.isNotEmpty(value)) {
      try {
        return getEnumFromInt(enumType, Integer.parseInt(value));
      } catch (NumberFormatException ex) {
        return ExtendedEnumHelper.getExtendedEnumHelper(enumType).lookupByName(value);
      }
    }
    return null;
  }


  /**
   * A null collection gives an empty set, and duplicate ids collapse into one entry.
   */
  public static Set getIdSet(Collection<ExtendedEnum> enums)
    {
    Set<Integer> ids = new HashSet<Integer>();
    if (enums != null)
      {
      for (ExtendedEnum e : enums)
        {
        ids.add(e.getId());
        }
      }
    return ids;
    }
}
