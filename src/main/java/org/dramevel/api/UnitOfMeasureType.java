package org.dramevel.api;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * A type safe enumeration of all the supported doseUnit unit of measure types.
 */
public enum UnitOfMeasureType implements ExtendedEnum {
  AREA(1, "Area"),
  CONCENTRATION(2, "Concentration"),
  CONCENTRATION_PER_UNIT_MASS(3, "Concentration per Unit Mass"),
  CONCENTRATION_PER_UNIT_VOLUME_BY_TIME(4, "Concentration per Unit Volume by Time"),
  MASS(5, "Mass"),
  MASS_PER_UNIT_AREA(6, "Mass per Unit Area"),
  MASS_PER_UNIT_TIME(7, "Mass per Unit Time"),
  MASS_PER_UNIT_VOLUME(8, "Mass per Unit Volume"),
  MASS_PER_UNIT_VOLUME_BY_TIME(9, "Mass per Unit Volume by Time"),
  NUMBER_PER_UNIT_MASS(10, "Number per Unit Mass"),
  NUMBER_PER_UNIT_TIME_PER_UNIT_MASS(11, "Number per Unit Time per Unit Mass"),
  PERCENTAGE(12, "Percentage"),
  TEMPERATURE(13, "Temperature"),
  VOLUME_PER_UNIT_AREA(14, "Volume per Unit Area"),
  VOLUME_PER_UNIT_TIME(15, "Volume per Unit Time"),
  VOLUME_PER_UNIT_TIME_PER_UNIT_AREA(16, "Volume per Unit Time per Unit Area"),
  TIME(17, "Time"),
  UNITLESS_RATE(18, "Unitless Rate"),
  NUMBER_PER_TIME_PER_beta_galactosidase_Unit(19, "Number Per Time Per beta-galactosidase Unit"),
  BMI(20, "BMI"),
  NUMBER_PER_UNIT_MASS_PER_UNIT_TIME(21, "Number per Unit Mass per Unit Time"),
  VOLUME_PER_CELL_PER_UNIT_TIME(22, "Volume per Cell per Unit Time"),
  HEIGHT(23, "Height")
  ;

  /**
   * This must have no initializer: static initializers run after all constants are built, so one
   * here would replace the helper the constructors filled.
   */
  private static ExtendedEnumHelper<UnitOfMeasureType> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;


  /**
   * Create a new {@link UnitOfMeasureType} instance.
   *
   * @param id the id of the {@link UnitOfMeasureType} instance
   * @param displayName the display name of the {@link UnitOfMeasureType} instance; the short name is derived from it
   */
  UnitOfMeasureType(int id, String displayName) {
    m_id = id;
    // The short name is derived from the display name, so changing a display name changes the
    // short name too.
    m_shortName = ExtendedEnumHelper.camelCaseFormat(displayName);
    m_displayName = displayName;
    // Registration goes through a method because an enum constructor may not refer to a
    // non-constant static field directly.
    init();
  }

  /**
   * Add the {@link UnitOfMeasureType} instance to the extended enum helper.
   */
  @SuppressWarnings("unchecked")
  private synchronized void init() {
    // Null for the first constant, since no static initializer has run yet.
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<>();
    }
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
  }

  @Override
  public int getId() {
    return m_id;
  }

  @Override
  public String getShortName() {
    return m_shortName;
  }

  @Override
  public String getDisplayName() {
    return m_displayName != null ? m_displayName : m_shortName;
  }

  /**
   * Returns the enum for the given id.
   *
   * @param id the id of the enum
   * @return enum or null if not found
   */
  public static UnitOfMeasureType lookupById(int id) {
    // Calling a static method initializes the class first, so every constant is registered before
    // this runs.
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Returns the enum for the given name.
   *
   * @param text the name
   * @return enum or null if not found
   */
  public static UnitOfMeasureType lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Return the enums ordered by id.
   *
   * @return enums
   */
  public static Collection<UnitOfMeasureType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Return the enums ordered by name.
   *
   * @return enums
   */
  public static Collection<UnitOfMeasureType> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  @Override
  public final String toString() {
    // toString gives the display name, so Enum.valueOf(toString()) fails; valueOf needs name().
    return getDisplayName();
  }
}
