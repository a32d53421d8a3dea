/*
 * Writes an ExtendedEnum as an empty element with two attributes: the configured Java class name
 * and the enum's short name. This is the format ExtendedEnumDeserializer reads back, and
 * writeSchema describes it as a complexType.
 */
package org.dramevel.xml.axis;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.dramevel.util.ExtendedEnum;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Axis serializer for {@link org.dramevel.util.ExtendedEnum} objects.
 *
 */
public class ExtendedEnumSerializer implements Serializer
{
  /**
   * This class name goes into the type attribute. It is the type given by the factory, not the
   * runtime class of the value.
   */
  private Class m_javaType;

  /**
   * Public constructor.
   */
  public ExtendedEnumSerializer(Class javaType)
  {
    m_javaType = javaType;
  }

  /**
   * Returns {@link org.apache.axis.Constants#AXIS_SAX}.
   *
   * @return mechanism type
   */
  @Override
  public String getMechanismType()
  {
    return Constants.AXIS_SAX;
  }

  /**
   * Serializes the object into XML using the given attributes.
   */
  @Override
  public void serialize(QName qName, Attributes attributes, Object value, SerializationContext context)
      throws IOException
  {
    // make sure we have the correct type
    if ((value != null) && !(value instanceof ExtendedEnum))
    {
      throw new IOException("Don't know how to serialize a " + value.getClass().getName());
    }
    // The caller's attributes are copied, so the additions below do not change them.
    AttributesImpl att = new AttributesImpl(attributes);
    att.addAttribute("", "", ExtendedEnumMappingFactory.ATTRIBUTE_TYPE_LOCAL, "CDATA", m_javaType.getName());
    // A null value still gets the type attribute but no value attribute, which the deserializer
    // treats as no value.
    if (value != null)
    {
      att.addAttribute("", "", ExtendedEnumMappingFactory.ATTRIBUTE_VALUE_LOCAL, "CDATA",
          ((ExtendedEnum)value).getShortName());
    }
    context.startElement(qName, att);
    context.endElement();
  }

  /**
   * Writes the XML schema for this type.
   */
  @Override
  public Element writeSchema(Class javaType, Types types)
      throws Exception
  {
    try
    {
      Element complexType = types.createElement("complexType");
      Element child = types.createAttributeElement(ExtendedEnumMappingFactory.ATTRIBUTE_TYPE_LOCAL, String.class,
          types.getTypeQName(String.class), false, complexType.getOwnerDocument());
      // The nillable flag is false for type and true for value, and only type is marked required,
      // so a null value can omit its attribute.
      child.setAttribute("use", "required");
      complexType.appendChild(child);
      child = types.createAttributeElement(ExtendedEnumMappingFactory.ATTRIBUTE_VALUE_LOCAL, String.class,
          types.getTypeQName(String.class), true, complexType.getOwnerDocument());
      complexType.appendChild(child);
      return complexType;
    }
    catch (Exception ex)
    {
      // Failures are printed and then rethrown unchanged.
      ex.printStackTrace();
      throw ex;
    }
  }

}
