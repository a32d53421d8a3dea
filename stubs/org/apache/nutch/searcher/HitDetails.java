package org.apache.nutch.searcher;

import java.util.Map;

/**
 * Stand-in for Nutch's {@code org.apache.nutch.searcher.HitDetails} (Nutch 1.x is not served by any
 * registry): the stored fields of one hit, such as {@code url}, {@code title} and
 * {@code content}. Only the members the project calls are here.
 */
public class HitDetails {

  private final Map<String, String> m_fields;

  HitDetails(Map<String, String> fields) {
    m_fields = fields;
  }

  /**
   * Gets the value of a stored field.
   *
   * @param field field name
   * @return the field's value, or null if the document doesn't have it
   */
  public String getValue(String field) {
    return m_fields.get(field);
  }
}
