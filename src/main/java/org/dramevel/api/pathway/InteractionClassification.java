package org.dramevel.api.pathway;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * BioPAX level 3 class of a {@link BasicInteraction}, set on import (Level3Importer).
 */
public enum InteractionClassification implements ExtendedEnum {
  /**
   * New interactions start as INTERACTION (DbBasicInteraction).
   */
  INTERACTION(0, "interaction", "Interaction"),
  TEMPLATE_REACTION(1, "templateReaction", "Template Reaction"),
  CONVERSION(2, "conversion", "Conversion"),
  BIOCHEMICAL_REACTION(3, "biochemicalReaction", "Biochemical Reaction"),
  TRANSPORT(4, "transport", "Transport"),
  COMPLEX_ASSEMBLY(5, "complexAssembly", "Complex Assembly"),
  CONTROL(6, "control", "Control"),
  TEMPLATE_REACTION_REGULATION(7, "templateReactionRegulation", "Template Reaction Regulation"),
  MODULATION(8, "modulation", "Modulation"),
  CATALYSIS(9, "catalysis", "Catalysis");

  /**
   * Must stay without an initializer: static initializers run after the constants are built, so
   * one would replace the helper they filled.
   */
  private static ExtendedEnumHelper<InteractionClassification> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;

  InteractionClassification(int id, String shortName, String displayName) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;

    init();
  }

  /**
   * Enum constructors may not read static fields directly, so each constant registers itself here;
   * the first call creates the helper.
   */
  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<InteractionClassification>();
    }
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
  }

  /**
   * Gets the id that is stored for this constant.
   */
  @Override
  public int getId() {
    return m_id;
  }

  /**
   * Gets the short name.
   */
  @Override
  public String getShortName() {
    return m_shortName;
  }

  /**
   * Gets the display name, falling back to the short name when no display name is given.
   */
  @Override
  public String getDisplayName() {
    if (m_displayName != null) {
      return m_displayName;
    }
    return m_shortName;
  }

  /**
   * Gets the constant with the given id, or null if there is none.
   */
  public static InteractionClassification lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Gets the constant whose short name or display name is the given text, or null if there is
   * none.
   */
  public static InteractionClassification lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Gets all constants, sorted by id.
   */
  public static Collection<InteractionClassification> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Gets all constants, sorted by display name.
   */
  public static Collection<InteractionClassification> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  /**
   * Returns the display name.
   */
  @Override
  public final String toString() {
    return getDisplayName();
  }
}
