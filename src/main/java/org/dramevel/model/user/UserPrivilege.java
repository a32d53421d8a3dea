package org.dramevel.model.user;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * List of all possible user privileges.
 */
public enum UserPrivilege implements ExtendedEnum {
  /**
   * Lookups use these ids, not ordinals, so reordering constants keeps the ids. Reordering does
   * change natural ordering in sorted sets.
   */
  DRAMEVEL_VIEW(100, "pgkbView", "DrameVel View"),
  DRAMEVEL_PREVIEW(101, "pgkbPreview", "DrameVel Preview"),
  DRAMEVEL_INTRANET(105, "pgkbIntranet", "DrameVel Intranet Access"),
  DRAMEVEL_CURATOR(109, "pgkbCurator", "DrameVel Curator"),
  DRAMEVEL_DEV(110, "pgkbDev", "DrameVel Developer"),
  DRAMEVEL_MD(111, "pgkbMd", "DrameVel Clinician"),
  DRAMEVEL_ADMIN(115, "pgkbAdmin", "DrameVel Admin"),

  PHASE_ACCESS(140, "phase", "Phase Access"),

  PGRN_MEMBER(1001, "pgrnMember" , "PGRN Member"),
  NHLBI_MEMBER(1002, "nhlbiMember", "NHLBI Member"),
  FULL_SUBMISSION_ACCESS(1010, "fullSubmissionAccess", "Full Submission Access"),
  PGRN_SUBMISSION_ACCESS(1011, "fullPgrnSubmissionAccess", "Full PGRN Submission Access");


  /**
   * Enum constants are constructed before other static fields are initialized. So this is created
   * lazily in init(); an initializer here would replace the filled helper.
   */
  private static ExtendedEnumHelper<UserPrivilege> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;

  UserPrivilege(int id, String shortName, String displayName) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    init();
  }

  /**
   * Adds this object in the internal lookup structures
   */
  private synchronized void init() {
    // The first constructed constant creates the helper; later constants add to it.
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
   * Lookup a UserPrivilege by its ID
   *
   * @param id ID to lookup
   * @return the corresponding UserPrivilege, if any
   */
  public static UserPrivilege lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Lookup a UserPrivilege by its name
   *
   * @param text name to lookup
   * @return the corresponding UserPrivilege, if any
   */
  public static UserPrivilege lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Returns all UserPrivilege objects sorted by ID
   */
  public static Collection<UserPrivilege> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Returns all UserPrivilege objects sorted by name
   */
  public static Collection<UserPrivilege> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  /**
   * Final, so logs and string concatenation show the display name, e.g. "DrameVel Admin"; use
   * name() for the constant name.
   */
  @Override
  public final String toString() {
    return getDisplayName();
  }
}
