package org.dramevel.util;

import com.fasterxml.jackson.core.JsonFactory;

/**
 * Utility class for Jackson JSON processing.
 */
public class JsonUtils {

  /**
   * Shared {@link JsonFactory}.
   */
  public static final JsonFactory FACTORY = new JsonFactory();


  /**
   * Not instantiable; the class only holds the shared static factory.
   */
  private JsonUtils() {
  }
}
