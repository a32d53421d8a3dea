/*
 * Maps one description row in pdis.snomed_description: a term in a given language attached to a
 * SnoMedConcept, with its own status and type. This entity owns the link to the concept, so the
 * concept set here is what the concept's descriptions collection reflects once reloaded.
 */
package org.dramevel.dictionary.disease.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(schema = "pdis", name = "snomed_description")
public class SnoMedDescription {

  private Long   m_descriptionId;
  private ComponentStatus m_descriptionStatus;
  private DescriptionType m_descriptionType;
  private boolean m_isCaseSensitive;
  private String  m_languageCode;
  private String  m_term;
  private SnoMedConcept m_concept;


  @Id
  @Column(name = "descriptionId")
  public Long getDescriptionId() {
    return m_descriptionId;
  }

  public void setDescriptionId(Long descriptionId) {
    m_descriptionId = descriptionId;
  }

  @Column(name = "descriptionStatus")
  public ComponentStatus getDescriptionStatus() {
    return m_descriptionStatus;
  }

  public void setDescriptionStatus(ComponentStatus descriptionStatus) {
    m_descriptionStatus = descriptionStatus;
  }

  @Column(name = "descriptionType")
  public DescriptionType getDescriptionType() {
    return m_descriptionType;
  }

  public void setDescriptionType(DescriptionType descriptionType) {
    m_descriptionType = descriptionType;
  }

  /**
   * The case-sensitivity flag is stored in the initialCapitalStatus column, so the Java name and
   * the column name differ.
   */
  @Column(name = "initialCapitalStatus")
  public boolean isCaseSensitive() {
    return m_isCaseSensitive;
  }

  public void setCaseSensitive(boolean caseSensitive) {
    m_isCaseSensitive = caseSensitive;
  }

  @Column(name = "languageCode")
  public String getLanguageCode() {
    return m_languageCode;
  }

  public void setLanguageCode(String languageCode) {
    m_languageCode = languageCode;
  }

  @Column(name = "term")
  public String getTerm() {
    return m_term;
  }

  public void setTerm(String term) {
    m_term = term;
  }

  /**
   * Owning side of SnoMedConcept.descriptions; the conceptId column holds the foreign key, and
   * with no fetch type given JPA loads the concept eagerly.
   */
  @ManyToOne
  @JoinColumn(name = "conceptId")
  public SnoMedConcept getConcept() {
    return m_concept;
  }

  public void setConcept(SnoMedConcept concept) {
    m_concept = concept;
  }
}
