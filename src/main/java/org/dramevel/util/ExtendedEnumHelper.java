package org.dramevel.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the constants of one {@link ExtendedEnum} type and looks them up by id and by name.
 * Each enum constant registers itself with {@link #add}; the helper of a type can then be found
 * from its class with {@link #getExtendedEnumHelper(Class)}.
 */
public class ExtendedEnumHelper<T extends ExtendedEnum> {

  private static final Map<Class, ExtendedEnumHelper> sf_helpers = new ConcurrentHashMap<Class, ExtendedEnumHelper>();

  private final Map<Integer, T> m_byId = new HashMap<Integer, T>();
  private final Map<String, T> m_byName = new HashMap<String, T>();
  private final List<T> m_items = new ArrayList<T>();

  /**
   * Registers a constant under its id, its short name and its display name.
   *
   * @throws IllegalArgumentException if another constant already has the id
   */
  public synchronized void add(T item, int id, String shortName, String displayName) {
    if (m_byId.containsKey(id)) {
      throw new IllegalArgumentException("Duplicate id " + id + " for " + item.getClass().getName());
    }
    m_byId.put(id, item);
    if (shortName != null) {
      m_byName.put(shortName, item);
    }
    if (displayName != null && !m_byName.containsKey(displayName)) {
      m_byName.put(displayName, item);
    }
    m_items.add(item);
    Class type = item.getClass();
    if (item instanceof Enum) {
      type = ((Enum)item).getDeclaringClass();
    }
    sf_helpers.put(type, this);
  }

  /**
   * Gets the constant with the given id, or null if there is none.
   */
  public T lookupById(int id) {
    return m_byId.get(id);
  }

  /**
   * Gets the constant whose short name or display name is the given text, or null if there is none.
   */
  public T lookupByName(String text) {
    if (text == null) {
      return null;
    }
    return m_byName.get(text);
  }

  /**
   * Gets all constants, sorted by id.
   */
  public Collection<T> getAllSortedById() {
    List<T> items = new ArrayList<T>(m_items);
    Collections.sort(items, new Comparator<T>() {
      public int compare(T o1, T o2) {
        return Integer.compare(o1.getId(), o2.getId());
      }
    });
    return Collections.unmodifiableList(items);
  }

  /**
   * Gets all constants, sorted by display name.
   */
  public Collection<T> getAllSortedByName() {
    List<T> items = new ArrayList<T>(m_items);
    Collections.sort(items, new Comparator<T>() {
      public int compare(T o1, T o2) {
        return String.valueOf(o1.getDisplayName()).compareToIgnoreCase(String.valueOf(o2.getDisplayName()));
      }
    });
    return Collections.unmodifiableList(items);
  }

  /**
   * Gets the helper that the constants of the given ExtendedEnum type registered with, or null if
   * the type has none.
   */
  public static ExtendedEnumHelper getExtendedEnumHelper(Class type) {
    ExtendedEnumHelper helper = sf_helpers.get(type);
    if (helper == null && type.isEnum()) {
      // the constants register themselves when the class is initialized
      type.getEnumConstants();
      helper = sf_helpers.get(type);
    }
    return helper;
  }

  /**
   * Turns a phrase into camel case: words are split at anything that is not a letter or a digit,
   * the first word is lower-cased and each later word starts with an upper-case letter, e.g.
   * "Mass per Unit Area" becomes "massPerUnitArea" and "3' UTR" becomes "3Utr".
   */
  public static String camelCaseFormat(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    for (String word : text.split("[^A-Za-z0-9]+")) {
      if (word.length() == 0) {
        continue;
      }
      if (builder.length() == 0) {
        builder.append(word.toLowerCase());
      } else {
        builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
      }
    }
    return builder.toString();
  }
}
