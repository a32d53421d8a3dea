/*
 * Maps one row of pdis.snomed_relationship_isa, which joins two SnoMedConcepts and names a third
 * concept as the relationship type. Each of the three concept references is the owning side of one
 * collection on SnoMedConcept, so these setters are what that entity's parent, child and type sets
 * reflect.
 */
package org.dramevel.dictionary.disease.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(schema = "pdis", name = "snomed_relationship_isa")
public class SnoMedRelationship {

  private Long m_relationshipId;
  private int  m_relationshipGroup;
  private SnoMedConcept     m_concept1;
  private SnoMedConcept     m_concept2;
  private SnoMedConcept     m_type;
  private CharacteristicType m_characteristicType;


  @Id
  @Column(name = "relationshipId")
  public Long getRelationshipId() {
    return m_relationshipId;
  }

  public void setRelationshipId(Long relationshipId) {
    m_relationshipId = relationshipId;
  }

  @Column(name = "relationshipGroup")
  public int getRelationshipGroup() {
    return m_relationshipGroup;
  }

  public void setRelationshipGroup(int relationshipGroup) {
    m_relationshipGroup = relationshipGroup;
  }

  /**
   * Loaded lazily, like the other two concept references, so reading their fields needs an open
   * Hibernate session or the proxy fails to initialize.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "conceptId1")
  public SnoMedConcept getConcept1() {
    return m_concept1;
  }

  public void setConcept1(SnoMedConcept concept1) {
    m_concept1 = concept1;
  }

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "conceptId2")
  public SnoMedConcept getConcept2() {
    return m_concept2;
  }

  public void setConcept2(SnoMedConcept concept2) {
    m_concept2 = concept2;
  }

  @Column(name = "characteristicType")
  public CharacteristicType getCharacteristicType() {
    return m_characteristicType;
  }

  public void setCharacteristicType(CharacteristicType characteristicType) {
    m_characteristicType = characteristicType;
  }

  /**
   * The type is stored as a concept id in the relationshipType column and feeds
   * SnoMedConcept.getRelationshipTypes.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "relationshipType")
  public SnoMedConcept getType() {
    return m_type;
  }

  public void setType(SnoMedConcept type) {
    m_type = type;
  }
}
