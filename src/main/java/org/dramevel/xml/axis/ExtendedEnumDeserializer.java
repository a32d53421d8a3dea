/*
 * Rebuilds an ExtendedEnum value from an element's attributes. The type attribute names the Java
 * class, and the value attribute holds a short name. That class's ExtendedEnumHelper resolves the
 * short name into the stored value.
 */
package org.dramevel.xml.axis;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.commons.lang.StringUtils;
import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Deserializes a {@link org.dramevel.util.ExtendedEnum}.
 *
 */
public class ExtendedEnumDeserializer extends DeserializerImpl
{

  @Override
  public void onStartElement(String namespace, String localName, String prefix, Attributes attributes, DeserializationContext context)
      throws SAXException
  {
    // make sure we have a type attribute.
    int type = attributes.getIndex(ExtendedEnumMappingFactory.ATTRIBUTE_TYPE_LOCAL);
    // A missing type attribute is rejected before any lookup. A missing or empty value attribute
    // instead leaves the value field untouched.
    if (type == -1)
    {
      throw new SAXException("Missing attribute " + ExtendedEnumMappingFactory.ATTRIBUTE_TYPE_LOCAL);
    }
    try
    {
      // obtain the extended enum object
      int value = attributes.getIndex(ExtendedEnumMappingFactory.ATTRIBUTE_VALUE_LOCAL);
      if (value != -1)
      {
        String name = attributes.getValue(value);
        if (StringUtils.isNotEmpty(name))
        {
          // use the type information to find the actual ExtendedEnum.
          String typeName = attributes.getValue(type);
          ClassLoader loader = ExtendedEnumDeserializer.class.getClassLoader();
          // The class is first loaded without initialization, so a name that is not an
          // ExtendedEnum is rejected before any of its static code runs. Only then is it loaded
          // again with initialization for the helper lookup.
          Class typeClass = Class.forName(typeName, false, loader);
          if (!ExtendedEnum.class.isAssignableFrom(typeClass))
          {
            throw new SAXException("Invalid ExtendedEnum type: " + typeName);
          }
          typeClass = Class.forName(typeName, true, loader);
          ExtendedEnumHelper helper = ExtendedEnumHelper.getExtendedEnumHelper(typeClass);
          this.value = helper.lookupByName(name);
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure, including the type check above, is rethrown here as a SAXException naming the
      // type attribute.
      throw new SAXException("Invalid ExtendedEnum type: " + attributes.getValue(type));
    }
  }

}
