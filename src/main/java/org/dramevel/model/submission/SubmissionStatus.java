/*
 * Fixed set of submission statuses, each with a stored id, a short name and a display name. Every
 * constant registers with a shared ExtendedEnumHelper during construction, and the static lookups
 * delegate to it.
 */
package org.dramevel.model.submission;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Submission status.
 *
 */

public enum SubmissionStatus implements ExtendedEnum {
  /**
   * The ids do not follow declaration order: PREPROCESSING is declared second but has id 8, and id
   * 6 is unused. Persist getId, never ordinal().
   */
  UNKNOWN(0, "unknown", "Unknown"),
  PREPROCESSING(8, "preprocessing", "Preprocessing"),
  PROCESSING(1, "processing", "Processing"),
  AWAITING_APPROVAL(2, "awaitingApproval", "Awaiting approval"),
  APPROVED(3, "approved", "Approved"),
  RETIRED(4, "retired", "Retired"),
  DELETED(5, "deleted", "Deleted"),
  ERROR(7, "error", "Error");

  /**
   * Left without an initializer so it is not reset after the constants have registered during
   * class initialization.
   */
  private static ExtendedEnumHelper<SubmissionStatus> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;



  private SubmissionStatus(int id, String shortName, String displayName) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    // Registers this constant; the first call creates the shared helper.
    init();
  }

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
    if (m_displayName != null) {
      return m_displayName;
    } else {
      return m_shortName;
    }
  }

  public static SubmissionStatus lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  public static SubmissionStatus lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  public static Collection<SubmissionStatus> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  public static Collection<SubmissionStatus> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  @Override
  public final String toString() {
    return getDisplayName();
  }
}
