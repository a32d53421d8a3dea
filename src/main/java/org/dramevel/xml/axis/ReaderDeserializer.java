/*
 * Turns an element's text content into a BufferedReader over that string for Axis.
 */
package org.dramevel.xml.axis;

import java.io.BufferedReader;
import java.io.StringReader;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.SimpleDeserializer;

/**
 * Custom deserializer for a {@link java.io.Reader}.
 *
 */
public class ReaderDeserializer extends SimpleDeserializer
{
  /**
   * Public constructor.
   */
  public ReaderDeserializer(Class jType, QName xType)
  {
    super(jType, xType);
  }

  @Override
  public Object makeValue(String source)
    throws Exception
  {
    // The reader wraps the whole source string in memory, so nothing is read from a stream.
    return new BufferedReader(new StringReader(source));
  }

}
