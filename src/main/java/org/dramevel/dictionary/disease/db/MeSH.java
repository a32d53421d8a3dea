/*
 * Maps a MeSH heading row in pdis.mesh, keyed by its string meshId, together with two sorted
 * string collections held in side tables and a many-to-many link to SnoMedConcept. JPA uses
 * property access because the mapping annotations sit on the getters, so the provider reads and
 * writes state through these getters and setters.
 */
package org.dramevel.dictionary.disease.db;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.SortedSet;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;

@Entity
@Table(schema = "pdis", name = "mesh")
public class MeSH {

  private String          m_meshId;
  private String          m_heading;
  private String          m_type;
  private SortedSet<String> m_altNames;
  private SortedSet<String> m_treeNumbers;
  private Set<SnoMedConcept>  m_snoMedConcepts;


  @Column(name = "heading")
  public String getHeading() {
    return m_heading;
  }

  public void setHeading(String heading) {
    m_heading = heading;
  }

  @Column(name = "type")
  public String getType() {
    return m_type;
  }

  public void setType(String type) {
    m_type = type;
  }

  @Id
  @Column(name = "meshId")
  public String getMeshId() {
    return m_meshId;
  }

  public void setMeshId(String meshId) {
    m_meshId = meshId;
  }

  /**
   * This is the owning side of the link (SnoMedConcept maps it with mappedBy), so only changes
   * made to this set update the pumlsks.mesh_snomed join table.
   */
  @ManyToMany
  @JoinTable(schema = "pumlsks", name = "mesh_snomed",
      joinColumns = @JoinColumn(name = "mesh_code", nullable = false),
      inverseJoinColumns = @JoinColumn(name = "sno_code"))
  public Set<SnoMedConcept> getSnoMedConcepts() {
    return m_snoMedConcepts;
  }

  public void setSnoMedConcepts(Set<SnoMedConcept> snoMedConcepts) {
    m_snoMedConcepts = snoMedConcepts;
  }

  /**
   * Rows in pdis.mesh_altnames keyed by meshid hold one name each in the element column, and the
   * set is kept in natural string order.
   */
  @ElementCollection
  @CollectionTable(schema = "pdis", name = "mesh_altnames",
      joinColumns = @JoinColumn(name = "meshid"))
  @Column(name = "element")
  @Sort(type = SortType.NATURAL)
  public SortedSet<String> getAltNames() {
    return m_altNames;
  }

  public void setAltNames(SortedSet<String> altNames) {
    m_altNames = altNames;
  }

  /**
   * Creates a TreeSet on first use so a fresh entity can collect names; adding a name already
   * present leaves the set unchanged.
   */
  public void addAltName(String altName) {
    if (m_altNames == null) {
      m_altNames = Sets.newTreeSet();
    }
    m_altNames.add(altName);
  }

  @Override
  public String toString() {
    // For meshId M1 and heading Fever this gives "[M1] Fever"; a null heading prints as null.
    return "[" + m_meshId + "] " + m_heading;
  }

  @ElementCollection
  @CollectionTable(schema = "pdis", name = "mesh_treenumbers",
      joinColumns = @JoinColumn(name = "meshid"))
  @Sort(type = SortType.NATURAL)
  @Column(name = "element")
  public SortedSet<String> getTreeNumbers() {
    return m_treeNumbers;
  }

  public void setTreeNumbers(SortedSet<String> treeNumbers) {
    m_treeNumbers = treeNumbers;
  }

  public void addTreeNumber(String treeNumber) {
    if (m_treeNumbers == null) {
      m_treeNumbers = Sets.newTreeSet();
    }
    m_treeNumbers.add(treeNumber);
  }
}
