/*
 * Represents a PubChem compound keyed by its integer compound id. Only the id, the name and the
 * set of alternate names are stored, the latter in pubChemCompoundAltnames joined on compoundId.
 * IUPAC name, formula, SMILES with its source and the two weights are marked @Transient, so they
 * live only on the in-memory object and are never written or loaded. The alternate names are
 * managed through addAltName and removeAltName, which cope with a set that does not exist yet.
 */
package org.dramevel.dictionary.drug.db;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.DrugSmilesSource;

@Entity
@Table(schema = "pdrug", name = "pubChemCompound")
public class PubChemCompound {
  /**
   * Boxed and caller-assigned because no generator is declared; it stays null until set.
   */
  private Integer m_id;
  private String m_name;
  private String m_iupacName;
  private String m_chemicalFormula;
  private String m_smiles;
  private DrugSmilesSource m_smilesSource;
  /**
   * Both weights are kept as strings, so no numeric parsing or range check happens in this class.
   */
  private String m_weightMolecular;
  private String m_weightMonoIsotopic;
  private SortedSet<String> m_altNames;


  /**
   * No-argument constructor needed by JPA to build instances when loading.
   */
  public PubChemCompound() {
  }

  @Id
  @Column(name = "compoundId")
  public Integer getId() {
    return m_id;
  }

  public void setId(Integer id) {
    m_id = id;
  }

  @Column(name = "name")
  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    m_name = name;
  }

  @Transient
  public String getIupacName() {
    return m_iupacName;
  }

  public void setIupacName(String iupacName) {
    m_iupacName = iupacName;
  }

  @Transient
  public String getChemicalFormula() {
    return m_chemicalFormula;
  }

  public void setChemicalFormula(String chemicalFormula) {
    m_chemicalFormula = chemicalFormula;
  }

  @Transient
  public String getSmiles() {
    return m_smiles;
  }

  public void setSmiles(String smiles) {
    m_smiles = smiles;
  }

  @Transient
  public DrugSmilesSource getSmilesSource() {
    return m_smilesSource;
  }

  public void setSmilesSource(DrugSmilesSource smilesSource) {
    m_smilesSource = smilesSource;
  }

  @Transient
  public String getWeightMolecular() {
    return m_weightMolecular;
  }

  public void setWeightMolecular(String weightMolecular) {
    m_weightMolecular = weightMolecular;
  }

  @Transient
  public String getWeightMonoIsotopic() {
    return m_weightMonoIsotopic;
  }

  public void setWeightMonoIsotopic(String weightMonoIsotopic) {
    m_weightMonoIsotopic = weightMonoIsotopic;
  }

  @Override
  public String toString() {
    // Concatenates id and name, so id 5 with name "x" gives "5:x", and an unset id gives "null:x".
    return getId() + ":" + getName();
  }

  /**
   * Each alternate name is one row holding compoundId and altName; the NATURAL sort makes
   * Hibernate return them as a sorted set.
   */
  @ElementCollection
  @CollectionTable(schema = "pdrug", name = "pubChemCompoundAltnames", joinColumns = @JoinColumn(name = "compoundId"))
  @Sort(type = SortType.NATURAL)
  @Column(name = "altName")
  public SortedSet<String> getAltNames() {
    return m_altNames;
  }

  public void setAltNames(SortedSet<String> altNames) {
    m_altNames = altNames;
  }

  /**
   * Creates a TreeSet on first use, so names are kept in natural order, a duplicate is ignored,
   * and a null name throws NullPointerException.
   */
  public void addAltName(String altName) {
    if (m_altNames == null)
      m_altNames = Sets.newTreeSet();

    m_altNames.add(altName);
  }

  public void removeAltName(String altName) {
    // Does nothing for a null name or when no set exists yet; the null check also prevents TreeSet
    // from throwing on remove(null).
    if (altName != null && m_altNames != null)
      m_altNames.remove(altName);
  }
}
