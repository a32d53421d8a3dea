package org.dramevel.util;

import com.google.common.collect.Maps;

import java.io.File;
import java.text.MessageFormat;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class that evaluates properties of the form <PRE>$(propertyKey)</PRE>.<BR><BR>
 */
public class PropertiesEvaluator {
  private static final Pattern KEY_PATTERN = Pattern.compile("\\$\\((.+?)\\)");
  private static final String REPLACE_KEY_REGEXP_PREFIX = "\\$\\(";
  private static final String REPLACE_KEY_REGEXP_SUFFIX = "\\)";

  // Bundle of resources
  private ResourceBundle m_resBundle;

  // Map of evaluated property values for faster access. Only for internal use!
  private Map<String, Object> m_propsMap;

  public PropertiesEvaluator(ResourceBundle bundle) {
    m_resBundle = bundle;
    m_propsMap = Maps.newHashMap();
  }


  //////////////////////////////////////////////////////////////////////////////
  // SYSTEM METHODS
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Get the requested property from the system properties.
   *
   * @param  property                the property to retrieve.
   * @return                         the value of the requested property.
   * @throws MissingResourceException if property does not exist.
   */
  public static String getSystemProperty(String property)
        throws MissingResourceException {
    String value = System.getProperty(property);

    if (value == null) {
      throw new MissingResourceException("No such property.",
                                         "System.properties",
                                         property);
    }

    value = value.trim();

    Matcher m = KEY_PATTERN.matcher(value); 
    while (m.find(0)) {
      String subval = System.getProperty(m.group(1));

      if (subval == null) {
        // If the system property does not exist to match this $(arg)
        // then throw the same error as if we were searching for the
        // original property in the system.properties file
        throw new MissingResourceException("No such property.",
                                           "System.properties",
                                           m.group(1));
      }
      subval = subval.trim();

      Pattern p = Pattern.compile(REPLACE_KEY_REGEXP_PREFIX + m.group(1) + REPLACE_KEY_REGEXP_SUFFIX);
      Matcher replacementMatcher = p.matcher(value);
      value = replacementMatcher.replaceAll(Matcher.quoteReplacement(subval));

      m = KEY_PATTERN.matcher(value);
    }

    return value;
  }


  //////////////////////////////////////////////////////////////////////////////
  // INSTANCE METHODS
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Retrieves a resource string from a ResourceBundle. 
   * The string is formatted, substituting any subparameters
   * with values from other values in the bundle.

   * @param  key                     the key for the desired string.
   * @return                         a string for the given ResourceBundle and key.
   * @throws MissingResourceException if the string cannot be found or substituted parameters are not found.
   */
  public String getProperty(String key)
        throws MissingResourceException {
    return getProperty(key, false);
  }

  /**
   * Retrieves a resource string from a ResourceBundle. If the 'inherit'
   * flag is set to true and a substituted parameter cannot be found, the
   * method retries with the key one level up, but only if the key has at
   * least two levels specified by '.'. For example, if this method is
   * called with "geneset.web.row" it will retry with "geneset.row".
   *
   * @param  key                     Key for desired string.
   * @param  inherit                 True if missing values should look for parent tag
   * @return                         a string for a Resource Bundle and a given key.
   * @throws MissingResourceException if the string cannot be found substituted parameters are not found.
   */
  public String getProperty(String key, boolean inherit)
        throws MissingResourceException {
    // first check to see if we already retrieved the property before;
    // we stored everything as a string so that's OK!
    String value = (String)m_propsMap.get(key);
    if (value == null) {
      value = m_resBundle.getString(key).trim();

      if (StringUtils.isNotEmpty(value)) {
        Matcher m = KEY_PATTERN.matcher(value); 
  
        while (m.find(0)) {
          String subval;
          try {
            subval = getProperty(m.group(1));
          } catch (MissingResourceException ex) {
            // the property couldn't be found, look for a system property
            subval = System.getProperty(m.group(1));
    
            if (subval == null) {
              // try to find the same property key but one level up if we are allowed
              // to go up further
              if (inherit) {
                // stops recursion from going too far
                int lastIdx = key.lastIndexOf(".");
                if (lastIdx != -1) {
                  String param = key.substring(lastIdx);
                  key = key.substring(0, lastIdx);
                  lastIdx = key.lastIndexOf(".");
                  if (lastIdx != -1) {
                    // try again with the inherited property
                    key = key.substring(0, lastIdx) + param;
                    return getProperty(key, inherit);
                  }
                }
              }
              // If the property does not exist to match this $(arg)
              // then throw the same error as if we were searching for the
              // original property in the resource file
              throw ex;
            }
          }
    
          Pattern p = Pattern.compile(REPLACE_KEY_REGEXP_PREFIX +
                                        m.group(1) +
                                        REPLACE_KEY_REGEXP_SUFFIX);
          Matcher replacementMatcher = p.matcher(value);
          value = replacementMatcher.replaceAll(Matcher.quoteReplacement(subval));
          m = KEY_PATTERN.matcher(value);
        }
      }

      // put the string into our map and cache it
      m_propsMap.put(key, value);      
    }
    return value;  
  }

  /**
   * Retrieves a resource File from a ResourceBundle.
   *
   * @param key       Key for desired string.
   * @return          a file for a Resource Bundle and a given key.
   * @throws MissingResourceException if the string cannot be found substituted parameters are not found.
   */
  public File getFileProperty(String key) throws MissingResourceException {
    String fileKey = key + ".asFile";

    File fileValue = (File)m_propsMap.get(fileKey);
    if (fileValue == null) {
      String value = getProperty(key);
      fileValue = new File(value);

    // put the file into our map and cache it
      m_propsMap.put(fileKey, fileValue);      
    }
    return fileValue;
  }

  /**
   * Retrieves a resource string from a ResourceBundle and returns a boolean
   * equivalent of property value.
   *
   * @param key       Key for desired string.
   * @return          the boolean value for a Resource Bundle and a given key.
   * @throws MissingResourceException if the string cannot be found substituted parameters are not found.
   */
  public boolean getBooleanProperty(String key)
        throws MissingResourceException {
    String boolKey = key + ".asBoolean";

    Boolean boolValue = (Boolean)m_propsMap.get(boolKey);
    if (boolValue == null) {
      String value = getProperty(key);
      boolValue = Boolean.valueOf(value);

      // put the Boolean into our map and cache it
      m_propsMap.put(boolKey, boolValue);      
    }
    return boolValue;
  }

  /**
   * Retrieves a resource string from a ResourceBundle and returns a
   * MessageFormat initialized with the property value.
   *
   * @param key                       Key for desired string.
   * @return MessageFormat            with value from the bundle
   * @throws MissingResourceException if the string cannot be found
   *                                    or substituted parameters are not found.
   */
  public MessageFormat getMessageFormatProperty(final String key) throws 
      MissingResourceException {
    String mfKey = key + ".asMessageFormat";

    MessageFormat formatValue = (MessageFormat)m_propsMap.get(mfKey);
    if (formatValue == null) {
      String value = getProperty(key);
      formatValue = new MessageFormat(value);

      // put the MessageFormat into our map and cache it
      m_propsMap.put(mfKey, formatValue);      
    }
    return formatValue;
  }

  /**
   * Retrieves an integer property as an int value.
   *
   * @param  key                      Key for desired string.
   * @return                          int value represented by the property
   * @throws MissingResourceException if the string cannot be found, is not a number,
   *                                    or substituted parameters are not found.
   */
   public int getIntProperty(String key) throws MissingResourceException {
       return getIntProperty(key, false);
   }

  /**
   * Retrieves an integer property as an int value.
   * If the 'inherit' flag is set to true and the property cannot be
   * retrieved, the method retries with the key one level up, but only if
   * the key has at least two levels specified by '.'. For example, if this
   * method is called with "geneset.web.row" it will retry with
   * "geneset.row".
   *
   * @param  key                      Key for desired string.
   * @param  inherit                  True if missing values should look for parent tag
   * @return                          int value represented by the property
   * @throws MissingResourceException if the string cannot be found, is not a number,
   *                                    or substituted parameters are not found.
   */
  public int getIntProperty(String key, boolean inherit)
        throws MissingResourceException {
    String intKey = key + ".asInteger";

    Integer integerValue = (Integer)m_propsMap.get(intKey);
    if (integerValue == null) {
      try {
        String value = getProperty(key);
        try {
          integerValue = new Integer(value);
        } catch (NumberFormatException ex) {
          throw new MissingResourceException("'" + value + "' is not a number.",
                                             m_resBundle.toString(),
                                             key);
        }
  
        // put the Integer into our map and cache it
        m_propsMap.put(intKey, integerValue);
      } catch (MissingResourceException ex) {
        // try to find the same property key but one level up if we are allowed
        // to go up further
        if (inherit) {
          // stops recursion from going too far
          int lastIdx = key.lastIndexOf(".");
          if (lastIdx != -1) {
            String param = key.substring(lastIdx);
            key = key.substring(0, lastIdx);
            lastIdx = key.lastIndexOf(".");
            if (lastIdx != -1) {
              // try again with the inherited property
              key = key.substring(0, lastIdx) + param;
              return getIntProperty(key, inherit);
            }
          }
        }
        // otherwise rethrow the original error
        throw ex;
      }

    }
    return integerValue.intValue();
  }
}
