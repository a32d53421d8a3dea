package org.dramevel.dictionary.drug.db;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * A PubChem substance as read from its PubChem record: id, name, synonyms and ATC codes. It is not
 * stored in the dictionary.
 */
public class PubChemSubstance {
  private Integer m_id;
  private String m_name;
  private final Set<String> m_synonyms = Sets.newLinkedHashSet();
  private final Set<String> m_atcCodes = Sets.newLinkedHashSet();


  /**
   * Gets the PubChem substance id (SID).
   */
  public Integer getId() {
    return m_id;
  }

  /**
   * Sets the PubChem substance id (SID).
   */
  public void setId(Integer id) {
    m_id = id;
  }

  /**
   * Gets the name, or null.
   */
  public String getName() {
    return m_name;
  }

  /**
   * Sets the name.
   */
  public void setName(String name) {
    m_name = name;
  }

  /**
   * Adds a synonym; each synonym is kept once, in the order first added.
   */
  public void addSynonym(String synonym) {
    m_synonyms.add(synonym);
  }

  /**
   * Gets the synonyms in the order first added.
   */
  public Set<String> getSynonyms() {
    return m_synonyms;
  }

  /**
   * Gets the ATC codes; the set itself, so codes are added to it directly.
   */
  public Set<String> getAtcCodes() {
    return m_atcCodes;
  }

  /**
   * Gives for example "42:name".
   */
  @Override
  public String toString() {
    return getId() + ":" + getName();
  }
}
