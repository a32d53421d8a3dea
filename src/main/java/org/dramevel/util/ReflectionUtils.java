package org.dramevel.util;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

public class ReflectionUtils {
  // Prevent instantiation
  private ReflectionUtils() { }


  public static Method findGetMethod(Class cls, String propName) throws NoSuchMethodException {

    // first try "getBabylonGene" for property "babylonGene"
    String name = StringUtils.capitalize(propName);
    Method method = null;
    try {
      method = cls.getMethod("get"+name,(Class[])null);
    } catch (NoSuchMethodException ex) {
      // if that didn't work, try "getBabylonGenes" for property "babylonGene"
      name = "get"+StringUtils.capitalize(getPluralName(propName));
      method = cls.getMethod(name,(Class[])null);
    }

    return method;
  }

  /**
   * Method that makes a singular rendition of a word, assuming
   * that the given word can be made singular by stripping off
   * its plural suffix.
   */
  public static String getSingularName(String propName) {
    // check for irregulars
    if (propName.equals("data")) {
      return "datum";
    }

    // remove suffix
    if (propName.endsWith("s")) {
      if (propName.endsWith("sses")) {
        // remove the "es"
        return propName.substring(0, propName.length()-2);
      } else if (propName.endsWith("ies")) {
        // "ies" becomes "y"
        return propName.substring(0, propName.length()-3)+"y";
      } else {
        // remove the s
        return propName.substring(0, propName.length()-1);
      }
    } else {
      // assume it was already singular
      return propName;
    }
  }

  /**
   * Method that replaces a trailing 'y' in the given name with 'ies';
   * otherwise, adds 's'. "datum" becomes "data".
   *
   * @param propName      the name to make plural, e.g. 'property'
   * @return a plural form of the given name, e.g. 'properties'
   */
  public static String getPluralName(String propName) {
    // check for irregulars
    if (propName.equalsIgnoreCase("datum")) {
      return "data";
    }
    // add suffix
    if (propName.endsWith("y")) {
      return propName.substring(0,propName.length()-1)+"ies";
    } else {
      return propName+"s";
    }
  }

}
