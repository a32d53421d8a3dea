/*
 * Base class for Axis serializer and deserializer factories that report only the SAX mechanism.
 * Subclasses supply the actual serializer and deserializer instances.
 */
package org.dramevel.xml.axis;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.apache.axis.Constants;
import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.SerializerFactory;

/**
 * Tells Axis which serializers/deserializers to use based on the provided information.
 *
 */
public abstract class BaseMappingFactory implements SerializerFactory, DeserializerFactory
{
  /**
   * This list is shared by every subclass and filled once when the class loads, so every factory
   * reports the same single mechanism.
   */
  protected static final List<String> sf_supportedMechanismTypes = Lists.newArrayList();

  static
  {
    sf_supportedMechanismTypes.add(Constants.AXIS_SAX);
  }

  @Override
  public Iterator getSupportedMechanismTypes()
  {
    return sf_supportedMechanismTypes.iterator();
  }

}
