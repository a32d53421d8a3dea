package org.dramevel.xml.axis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Custom serializer for a {@link java.io.Reader}.
 *
 */
public class ReaderSerializer implements Serializer
{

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
   * Axis calls this method to write the object into XML.
   *
   * @param qName XML qualified name
   * @param attributes XML attributes
   * @param value object to be written
   * @param context Axis serialization context
   * @throws IOException if IO exceptions occur
   */
  @Override
  public void serialize(QName qName, Attributes attributes, Object value, SerializationContext context)
      throws IOException
  {
    // make sure we have the correct type
    if (!(value instanceof Reader))
    {
      throw new IOException("Don't know how to serialize a " + value.getClass().getName());
    }

    // read the lines from the buffered reader
    BufferedReader reader;
    // An existing BufferedReader is used as it is. The reader is read to its end and is not closed
    // here.
    if (value instanceof BufferedReader)
    {
      reader = (BufferedReader)value;
    }
    else
    {
      reader = new BufferedReader((Reader)value);
    }
    StringBuilder builder = new StringBuilder();
    String line;
    // readLine drops the original line terminators, so every line, including the last, ends with
    // "\n". For example, "a\r\nb" becomes "a\nb\n", and an empty reader writes empty text.
    while ((line = reader.readLine()) != null)
    {
      builder.append(line).append("\n");
    }

    // write the text to the context.
    context.startElement(qName, attributes);
    context.writeSafeString(builder.toString());
    context.endElement();
  }

  /**
   * Returns an XML schema for this type.
   *
   * @param javaType Reader class
   * @param types Axis types used to build the schema
   * @return schema element
   * @throws Exception if any errors arise
   */
  @Override
  public Element writeSchema(Class javaType, Types types)
      throws Exception
  {
    Element elem = types.createElement("element");
    // The reader appears in the schema as a plain string element, matching the text that serialize
    // writes.
    elem.setAttribute("type", types.getQNameString(types.getTypeQName(String.class)));
    return elem;
  }

}
