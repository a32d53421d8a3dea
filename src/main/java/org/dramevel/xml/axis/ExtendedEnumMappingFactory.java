package org.dramevel.xml.axis;

import static org.dramevel.xml.XmlConstants.PREFIX;
import static org.dramevel.xml.XmlConstants.URI_WSDL;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Deserializer;
import javax.xml.rpc.encoding.Serializer;

/**
 * Tells the axis framework which deserializer and serializer to use for a {@link org.dramevel.util.ExtendedEnum}.  This
 * class needs to be supplied to the Axis framework using a TypeMapping. The type mapping is registered against
 * {@link #XML_TYPE}.
 *
 */
public class ExtendedEnumMappingFactory extends BaseMappingFactory
{
  public static final String LOCAL = "extendedEnum";
  public static final String QNAME = PREFIX + ":" + LOCAL;
  public static final QName XML_TYPE = new QName(URI_WSDL, LOCAL, PREFIX);
  /**
   * These attribute names are shared by the serializer, the deserializer and the schema, so
   * changing one changes the wire format for all three.
   */
  public static final String ATTRIBUTE_TYPE_LOCAL = "type";
  public static final String ATTRIBUTE_VALUE_LOCAL = "value";
  private Class m_javaType;
  private QName m_xmlType;
  private ExtendedEnumSerializer m_serializer;

  /**
   * Creates a mapping factory that can serialize/deserialize a particular extended enum class object.
   *
   * @param javaType java class object
   * @param xmlType XML qualified name
   */
  public ExtendedEnumMappingFactory(Class javaType, QName xmlType)
  {
    m_javaType = javaType;
    m_xmlType = xmlType;
    // One serializer per factory, bound to the enum class whose name it writes as the type
    // attribute. Deserializers are made per call because each holds its own parsed value.
    m_serializer = new ExtendedEnumSerializer(m_javaType);
  }

  @Override
  public Serializer getSerializerAs(String mechanismType)
  {
    return m_serializer;
  }

  @Override
  public Deserializer getDeserializerAs(String mechanismType)
  {
    return new ExtendedEnumDeserializer();
  }

}
