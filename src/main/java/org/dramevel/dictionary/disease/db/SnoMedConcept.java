/*
 * Maps one SNOMED concept row in pdis.snomed_concept, keyed by its Long concept id, with its
 * status, names, codes and flags. The entity and relationship collections are inverse sides of
 * links owned elsewhere: descriptions and relationships hold the foreign keys and MeSH owns the
 * MeSH link, so filling these sets alone writes nothing to the database. The UMLS CUI strings are
 * the one collection this entity owns, kept in a side table.
 */
package org.dramevel.dictionary.disease.db;

import java.util.Set;
import java.util.SortedSet;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;

@Entity
@Table(schema = "pdis", name = "snomed_concept")
public class SnoMedConcept {

  private Long   m_conceptId;
  private ComponentStatus m_conceptStatus;
  private String m_name;
  private String m_ctv3id;
  private String m_snomedId;
  private boolean m_isPrimitive;
  private boolean m_isPgkbRelevant;

  private Set<SnoMedDescription> m_descriptions;
  private Set<SnoMedRelationship> m_parentRelationships;
  private Set<SnoMedRelationship> m_childRelationships;
  private Set<SnoMedRelationship> m_relationshipTypes;
  private Set<MeSH>               m_meshTerms;
  private SortedSet<String>       m_umlsCuis;


  @Id
  @Column(name = "CONCEPTID")
  public Long getConceptId() {
    return m_conceptId;
  }

  public void setConceptId(Long conceptId) {
    m_conceptId = conceptId;
  }

  @Column(name = "CONCEPTSTATUS")
  public ComponentStatus getConceptStatus() {
    return m_conceptStatus;
  }

  public void setConceptStatus(ComponentStatus conceptStatus) {
    m_conceptStatus = conceptStatus;
  }

  @Column(name = "FULLYSPECIFIEDNAME")
  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    m_name = name;
  }

  @Column(name = "CTV3ID")
  public String getCtv3id() {
    return m_ctv3id;
  }

  public void setCtv3id(String ctv3id) {
    m_ctv3id = ctv3id;
  }

  @Column(name = "SNOMEDID")
  public String getSnomedId() {
    return m_snomedId;
  }

  public void setSnomedId(String snomedId) {
    m_snomedId = snomedId;
  }

  /**
   * JPA derives the property name primitive from isPrimitive and setPrimitive, so queries refer to
   * it by that name rather than by the field.
   */
  @Column(name = "ISPRIMITIVE")
  public boolean isPrimitive() {
    return m_isPrimitive;
  }

  public void setPrimitive(boolean primitive) {
    m_isPrimitive = primitive;
  }

  @OneToMany(mappedBy = "concept", fetch = FetchType.LAZY)
  public Set<SnoMedDescription> getDescriptions() {
    return m_descriptions;
  }

  public void setDescriptions(Set<SnoMedDescription> descriptions) {
    m_descriptions = descriptions;
  }

  /**
   * Holds the relationships whose conceptId1 column points at this concept; childRelationships
   * below holds those whose conceptId2 does.
   */
  @OneToMany(mappedBy = "concept1", fetch = FetchType.LAZY)
  public Set<SnoMedRelationship> getParentRelationships() {
    return m_parentRelationships;
  }

  public void setParentRelationships(Set<SnoMedRelationship> parentRelationships) {
    m_parentRelationships = parentRelationships;
  }

  @OneToMany(mappedBy = "concept2", fetch = FetchType.LAZY)
  public Set<SnoMedRelationship> getChildRelationships() {
    return m_childRelationships;
  }

  public void setChildRelationships(Set<SnoMedRelationship> childRelationships) {
    m_childRelationships = childRelationships;
  }

  /**
   * Holds the relationships that use this concept as their relationshipType, not ones linking it
   * to other concepts; OneToMany is lazy by default, like the two above.
   */
  @OneToMany(mappedBy = "type")
  public Set<SnoMedRelationship> getRelationshipTypes() {
    return m_relationshipTypes;
  }

  public void setRelationshipTypes(Set<SnoMedRelationship> relationshipTypes) {
    m_relationshipTypes = relationshipTypes;
  }

  /**
   * Inverse side of MeSH.snoMedConcepts; to link a concept to a heading, add it to the MeSH
   * entity's set.
   */
  @ManyToMany(mappedBy = "snoMedConcepts")
  public Set<MeSH> getMeshTerms() {
    return m_meshTerms;
  }

  public void setMeshTerms(Set<MeSH> meshTerms) {
    m_meshTerms = meshTerms;
  }

  /**
   * One row per CUI in pdis.snomed_umlscui keyed by conceptid, read back in natural string order;
   * unlike the MeSH collections there is no add helper, so callers must supply the set.
   */
  @ElementCollection
  @CollectionTable(schema = "pdis", name = "snomed_umlscui",
      joinColumns = @JoinColumn(name = "conceptid"))
  @Sort(type = SortType.NATURAL)
  @Column(name = "element")
  public SortedSet<String> getUmlsCuis() {
    return m_umlsCuis;
  }

  public void setUmlsCuis(SortedSet<String> umlsCuis) {
    m_umlsCuis = umlsCuis;
  }

  @Column(name = "isPgkbRelevant")
  public boolean isPgkbRelevant() {
    return m_isPgkbRelevant;
  }

  public void setPgkbRelevant(boolean pgkbRelevant) {
    m_isPgkbRelevant = pgkbRelevant;
  }
}
