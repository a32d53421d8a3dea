package org.dramevel.xml;

/**
 * Common XML constants.
 *
 */
public class XmlConstants
{

  /**
   * Private constructor for utility class.
   */
  private XmlConstants()
  {
  }

  /**
   * URI to the WSDL that's returned by the web service.
   */
  public static final String URI_WSDL = "http://www.dramevel.org/wsdl";

  /**
   * Namespace prefix for DrameVel.
   */
  public static final String PREFIX = "pgkb";

}
