package org.dramevel.model.user;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Account status of a {@link User}.
 */
public enum UserStatus implements ExtendedEnum {
  /**
   * The status of a new account, pending approval.
   */
  NOT_APPROVED(0, "notApproved", "Not Approved"),
  APPROVED(1, "approved", "Approved"),
  DENIED(2, "denied", "Denied"),
  RETIRED(3, "retired", "Retired");


  /**
   * Must stay without an initializer: the constants are built before the other static fields are
   * initialized, so an initializer would replace the helper they filled.
   */
  private static ExtendedEnumHelper<UserStatus> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;


  UserStatus(int id, String shortName, String displayName) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    init();
  }

  /**
   * An enum constructor may not refer to the static helper directly, so each constant registers
   * itself here; the first call creates the helper.
   */
  private synchronized void init() {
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
    // Falls back to the short name when no display name was given.
    if (m_displayName != null) {
      return m_displayName;
    }
    return m_shortName;
  }

  /**
   * Looks up a UserStatus by its id.
   *
   * @return the matching UserStatus, or null if there is none
   */
  public static UserStatus lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Looks up a UserStatus by its short name or display name.
   *
   * @return the matching UserStatus, or null if there is none
   */
  public static UserStatus lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Returns all UserStatus constants sorted by id.
   */
  public static Collection<UserStatus> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Returns all UserStatus constants sorted by display name.
   */
  public static Collection<UserStatus> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  /**
   * Returns the display name; use name() for the constant name.
   */
  @Override
  public final String toString() {
    return getDisplayName();
  }
}
