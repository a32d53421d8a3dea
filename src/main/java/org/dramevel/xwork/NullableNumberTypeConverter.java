package org.dramevel.xwork;

import java.lang.reflect.Member;
import java.util.Map;

import ognl.DefaultTypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles conversion of numbers.
 */
public class NullableNumberTypeConverter extends DefaultTypeConverter
{
  private static final Logger sf_logger = LoggerFactory.getLogger(NullableNumberTypeConverter.class);

  /**
   * -1 stands for "no value" in both directions. Blank input parses as -1, and -1 renders as an
   * empty string.
   */
  public Object convertValue(Map context, Object target, Member member, String propertyName, Object value, Class toType)
  {
    try
      {
      if (String.class.isAssignableFrom(toType))
        {
        // Only a value exactly equal to -1 renders as "".
        if (value instanceof Number && ((Number)value).doubleValue() == -1)
          {
          return "";
          }
        else if (value instanceof Number)
          {
          return value.toString();
          }
        throw new NumberFormatException("Expecting to convert Number to String");
        }

      // check to see if we're Numeric
      if (toType.isPrimitive() || Number.class.isAssignableFrom(toType))
        {
        String number;
        if (value instanceof String)
          {
          number = StringUtils.trimToNull((String)value);
          }
        else if (value instanceof String[])
          {
          // Only the first array element is used, and it is not trimmed. An empty array throws,
          // and the exception is logged and rethrown.
          number = ((String[])value)[0];
          }
        else
          {
          throw new NumberFormatException("Expecting number as String");
          }
        // An empty or whitespace-only field becomes -1 for every supported numeric type.
        if (StringUtils.isBlank(number))
          {
          number = "-1";
          }


        // Types with no branch here, such as byte, char, boolean or BigDecimal, fall through to
        // the error below.
        if (toType == long.class || toType == Long.class)
          {
          // if we can't parse this, let's let it throw out.
          return Long.parseLong(number);
          }
        else if (toType == int.class || toType == Integer.class)
          {
          // if we can't parse this, let's let it throw out.
          return Integer.parseInt(number);
          }
        else if (toType == float.class || toType == Float.class)
          {
          // if we can't parse this, let's let it throw out.
          return Float.parseFloat(number);
          }
        else if (toType == short.class || toType == Short.class)
          {
          // if we can't parse this, let's let it throw out.
          return Short.parseShort(number);
          }
        else if (toType == double.class || toType == Double.class)
          {
          // if we can't parse this, let's let it throw out.
          return Double.parseDouble(number);
          }
        }

      sf_logger.error("CORNER CASE NOT IMPLEMENTED!");
      throw new NumberFormatException("CORNER CASE NOT IMPLEMENTED!");
      }
    catch (RuntimeException ex)
      {
      sf_logger.error("Error converting", ex);
      throw ex;
      }
  }
}
