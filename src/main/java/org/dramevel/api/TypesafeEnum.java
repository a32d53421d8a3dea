package org.dramevel.api;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.dramevel.util.ComparatorUtils;

/**
 * Base class for type-safe enumerations.
 * 
 * Provides methods for looking up enums by name and ID.
 * Uses <tt>equals()</tt> to test equivalence/identity.
 */
public class TypesafeEnum implements Serializable, Comparable {

  /**
   * Per-class lookup maps, keyed by <tt>id</tt>, <tt>name</tt> and display name.
   */
  private static final Map<Class, Map<String, TypesafeEnum>> sf_idMap = new HashMap<>();
  /**
   * Entries are added as each subclass constant is constructed, so a class has no entry in any map
   * until class initialization has built at least one constant.
   */
  private static final Map<Class, Map<String, TypesafeEnum>> sf_nameMap = new HashMap<>();
  /**
   * Only constants with a non-null, non-empty display name are entered here, so a class may have
   * no entry in this map at all.
   */
  private static final Map<Class, Map<String, TypesafeEnum>> sf_displayNameMap = new HashMap<>();

  private final short m_id;
  private final String m_name;
  private final String m_displayName;


  /**
   * Constructor.
   * 
   * @param id  the unique (within the class) ID for this object
   * @param name  the unique (within the class) name of this object
   */
  protected TypesafeEnum(short id, String name) {
    this(id, name, null);
  }


  /**
   * Constructor.
   * 
   * @param id  the unique (within the class) ID for this object
   * @param name  the unique (within the class) name of this object
   * @param displayName  the name to show end users
   */
  protected TypesafeEnum(short id, String name, String displayName) {
    m_id = id;
    m_name = name;
    m_displayName = displayName;
    
    // getClass() gives the runtime subclass, so each subclass gets its own maps and the same id or
    // name may appear in different subclasses.
    final Class cls = getClass();
    
    Map<String, TypesafeEnum> map = sf_idMap.get(cls);
    if (map == null) {
      // A TreeMap keyed by the decimal id string orders ids as text: ids 1, 2 and 10 iterate as 1,
      // 10, 2, which is the order getAllById returns.
      map = new TreeMap<>();
      sf_idMap.put(cls, map);
    } else if (map.containsKey(Short.toString(m_id))) {
      throw new IllegalArgumentException(cls.getName() + " contains duplicate entry for id " + m_id);
    }
    map.put(Short.toString(m_id), this);

    map = sf_nameMap.get(cls);
    if (map == null) {
      map = new TreeMap<>();
      sf_nameMap.put(cls, map);
    } else if (map.containsKey(m_name)) {
      throw new IllegalArgumentException("Duplicate entry for " + cls.getName() + "/" + m_name);
    }
    map.put(m_name, this);

    // Null and empty display names are not registered, so fromString finds such constants only by
    // their name.
    if (!StringUtils.isEmpty(m_displayName)) {
      map = sf_displayNameMap.get(cls);
      if (map == null) {
        map = new TreeMap<>();
        sf_displayNameMap.put(cls, map);
      } else if (map.containsKey(m_displayName)) {
        throw new IllegalArgumentException("Duplicate entry for " + cls.getName() + "/" + m_displayName);
      }
      map.put(m_displayName, this);
    }
  }


  /**
   * Returns the ID for this object.
   * 
   * @return short
   */
  public final short getId() {
    return m_id;
  }


  /**
   * Returns the name of this object.
   * 
   * @return String
   */
  public final String getName() {
    return m_name;
  }


  /**
   * Gets the fuller name of this object. If no fuller name is available, just returns the basic name.
   */
  public final String getFullName() {
    if (m_displayName == null) {
      return m_name;
    } else {
      return m_displayName;
    }
  }


  /**
   * Determines if this object equals another.
   * 
   * @return <tt>true</tt> if this object equals the other
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // This uses instanceof, not getClass(), so constants of different subclasses with the same id
    // and name are equal.
    if (!(obj instanceof TypesafeEnum)) {
      return false;
    }
    TypesafeEnum en = (TypesafeEnum)obj;
    return new EqualsBuilder()
      .append(m_id, en.getId())
      .append(m_name, en.getName())
      .isEquals();
  }


  /**
   * Returns the hash code for this object.
   * 
   * @return int
   */
  @Override
  public int hashCode() {
    // Built from the same id and name as equals, so equal objects hash alike.
    return new HashCodeBuilder(3, 101)
      .append(m_id)
      .append(m_name)
      .toHashCode();
  }


  /**
   * Gets a TypesafeEnum by (case-sensitive) String name.
   * 
   * @param cls  the class for which the enumeration should be retrieved
   * @param name  the name of the desired enumeration
   * @return the named enumeration
   * @exception IllegalArgumentException if there is no matching enumeration
   */
  public static TypesafeEnum fromString(Class cls, String name) {
    // A null name fails with NullPointerException instead of a lookup miss.
    if (name == null) {
      throw new NullPointerException("Name is null");
    }
    
    Map<String, TypesafeEnum> map = getEnumMap(cls, false);
    // The name map is searched first, so a name wins over another constant's identical display
    // name.
    TypesafeEnum en = map.get(name);
    if (en == null) {
      // try the display name
      map = sf_displayNameMap.get(cls);
      if (map != null) {
        en = map.get(name);
        if (en != null) {
          return en;
        }
      }
      // An unknown name throws, so this method never returns null.
      throw new IllegalArgumentException("No known enumeration for " + cls.getName() + "/" + name);
    }

    return en;
  }


  /**
   * Gets a TypesafeEnum by its integer <tt>id</tt>.
   * 
   * @param cls  the class for which the enumeration should be retrieved
   * @param id  the id of the desired enumeration
   * @return the enumeration with that <tt>id</tt>, or null if there is no matching enumeration
   * @exception IllegalArgumentException if there are no enumerations for the specified class
   */
  public static TypesafeEnum fromInt(Class cls, int id) {
    // Ids are stored as Short.toString, which matches Integer.toString inside -32768..32767; an id
    // outside that range misses and null is returned.
    Map map = getEnumMap(cls, true);
    return (TypesafeEnum) map.get(Integer.toString(id));
  }


  /**
   * Gets a collection of all possible enumerations for a given class, sorted by name.
   * 
   * @param cls  the class for which the enumeration should be retrieved
   * @return all enumerations that are members of a given class
   * @exception IllegalArgumentException if there are no enumerations for the specified class
   */
  public static Collection getAll(Class cls) throws IllegalArgumentException {
    // Values come from the name TreeMap, so they are in String order of name.
    Map map = getEnumMap(cls, false);
    return Collections.unmodifiableCollection(map.values());
  }


  /**
   * Gets a collection of all possible enumerations for a given class, keyed by <tt>id</tt>.
   * 
   * @param cls  the class for which the enumeration should be retrieved
   * @return all enumerations that are members of a given class
   * @exception IllegalArgumentException if there are no enumerations for the specified class
   */
  public static Collection getAllById(Class cls) throws IllegalArgumentException {
    Map map = getEnumMap(cls, true);
    return Collections.unmodifiableCollection(map.values());
  }


  /**
   * Gets an enumeration map for a class, from which an enumeration type can be
   * looked up by the desired key.
   * 
   * @param cls  the class for which the enumeration should be retrieved
   * @param useIdMap  <tt>true</tt> if the IDs should be mapped; <tt>false</tt> if names should be mapped
   * @return the map
   */
  private static Map<String, TypesafeEnum> getEnumMap(Class cls, boolean useIdMap) {
    Map<Class, Map<String, TypesafeEnum>> keyMap = sf_nameMap;
    if (useIdMap) {
      keyMap = sf_idMap;
    }

    // "prime the pump":  read the first public field, which triggers class initialization and
    // with it creation of all enumeration objects.
    if (!keyMap.containsKey(cls)) {
      // getFields lists public fields only; a class with none cannot be primed and fails with
      // IllegalStateException.
      Field[] fields = cls.getFields();
      if (fields.length <= 0) {
        throw new IllegalStateException("No enumerations in class " + cls.getName());
      }

      try {
        // Field.get on a static field ignores its argument and initializes the declaring class
        // first, which runs the constructors that fill the maps.
        fields[0].get(cls);
        
      } catch (IllegalAccessException ex) {
        throw new IllegalStateException("Cannot access enums in class " + cls.getName());
      }
    }

    Map<String, TypesafeEnum> map = keyMap.get(cls);
    // Still missing after priming means no constant of this class was registered under this key.
    if (map == null) {
      throw new IllegalArgumentException("No known enumerations for class " + cls.getName());
    }

    return map;
  }


  /**
   * Returns the string name of this object.
   * 
   * @return String
   */
  @Override
  public final String toString() {
    return m_name;
  }


  /**
   * Handles Java de-serialization.
   * <p/>
   * De-serialization creates a new instance; this method replaces it with the canonical instance
   * registered under the same name.
   * 
   * @return the object that was de-serialized
   * @throws ObjectStreamException if things go wrong
   */
  private Object readResolve() throws ObjectStreamException {
    // Instead of returning the object De-Serialized by Java (which is a duplicate),
    // return our local, 'official' object.
    TypesafeEnum en = TypesafeEnum.fromString(getClass(), m_name);
    if (en == null) {
      throw new InvalidObjectException("No entry for " + getClass().getName() + "/" + m_name);
    }

    // The registered instance replaces the deserialized copy, so == keeps holding between it and
    // the static constant.
    return en;
  }


  /**
   * Allows sorting by name. Only safe for comparing objects of the same class.
   * 
   * @param obj  the object to which this object will be compared
   * @return comparison
   */
  @Override
  public int compareTo(Object obj) {
    // The cast throws ClassCastException for any other type; only names are compared, which agrees
    // with equals only where names are unique, as within one class.
    TypesafeEnum en = (TypesafeEnum)obj;
    return ComparatorUtils.compare(m_name, en.getName());
  }


  /**
   * Returns the 'id' for this object as an int.
   * 
   * @return int
   */
  public final int toInt() {
    // Widened from short, so the value is always within -32768..32767.
    return m_id;
  }
}
