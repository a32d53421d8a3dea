package org.dramevel.xml.axis;

import static org.dramevel.xml.XmlConstants.PREFIX;
import static org.dramevel.xml.XmlConstants.URI_WSDL;

import java.io.Reader;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Deserializer;
import javax.xml.rpc.encoding.Serializer;

/**
 * Tells the axis framework which deserializer and serializer to use for a {@link java.io.Reader}.
 *
 * The type mapping is registered against {@link #XML_TYPE}.
 *
 */
public class ReaderMappingFactory extends BaseMappingFactory
{
  public static final String LOCAL = "bufferedReader";
  public static final QName XML_TYPE = new QName(URI_WSDL, LOCAL, PREFIX);
  /**
   * The serializer has no fields, so one instance serves every caller. Deserializers are made per
   * call because each holds its own parsed value.
   */
  private static final Serializer sf_serializer = new ReaderSerializer();

  @Override
  public Serializer getSerializerAs(String mechanismType)
  {
    return sf_serializer;
  }

  @Override
  public Deserializer getDeserializerAs(String mechanismType)
  {
    return new ReaderDeserializer(Reader.class, XML_TYPE);
  }

}
