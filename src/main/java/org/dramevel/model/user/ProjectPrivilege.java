package org.dramevel.model.user;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Privileges a {@link UserRole} grants its user within the role's {@link Project}.
 */
public enum ProjectPrivilege implements ExtendedEnum {
  SUBMIT(1, "submit", "Submit"),
  PRINCIPAL_INVESTIGATOR(2, "principalInvestigator", "Principal Investigator"),
  APPROVE(3, "approve", "Approve"),
  /**
   * Allows editing the profiles of the project's other users.
   */
  EDIT_PROFILES(4, "editProfiles", "Edit Profiles");


  /**
   * Must stay without an initializer: the constants are built before the other static fields are
   * initialized, so an initializer would replace the helper they filled.
   */
  private static ExtendedEnumHelper<ProjectPrivilege> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;


  ProjectPrivilege(int id, String shortName, String displayName) {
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
   * Looks up a ProjectPrivilege by its id.
   *
   * @return the matching ProjectPrivilege, or null if there is none
   */
  public static ProjectPrivilege lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Looks up a ProjectPrivilege by its short name or display name.
   *
   * @return the matching ProjectPrivilege, or null if there is none
   */
  public static ProjectPrivilege lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Returns all ProjectPrivilege constants sorted by id.
   */
  public static Collection<ProjectPrivilege> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Returns all ProjectPrivilege constants sorted by display name.
   */
  public static Collection<ProjectPrivilege> getAllSortedByName() {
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
