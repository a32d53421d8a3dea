package org.dramevel.webapp.site;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Which site a web application instance serves. {@link SiteManager} reads it by name from its
 * <code>mode</code> init parameter; web log statistics store it by id.
 */
public enum SiteMode implements ExtendedEnum {
  /**
   * The public site, served with the live host and URLs.
   */
  LIVE(1, "live", "Live"),
  /**
   * A development instance, served with the preview host and URLs.
   */
  DEV(2, "dev", "Development");


  /**
   * Must stay without an initializer: the constants are built before the other static fields are
   * initialized, so an initializer would replace the helper they filled.
   */
  private static ExtendedEnumHelper<SiteMode> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;


  SiteMode(int id, String shortName, String displayName) {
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
   * Looks up a SiteMode by its id.
   *
   * @return the matching SiteMode, or null if there is none
   */
  public static SiteMode lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Looks up a SiteMode by its short name or display name.
   *
   * @return the matching SiteMode, or null if there is none
   */
  public static SiteMode lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Returns all SiteMode constants sorted by id.
   */
  public static Collection<SiteMode> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Returns all SiteMode constants sorted by display name.
   */
  public static Collection<SiteMode> getAllSortedByName() {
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
