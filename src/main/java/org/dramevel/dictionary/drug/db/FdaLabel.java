/*
 * Stores one drug label, keyed by its file name, as a set of free-text sections such as
 * indications, interactions, precautions and pharmacology. Two sorted sets of identifier strings
 * hang off the label and live in their own tables, fdalabels_srs and fdalabels_ndc, joined back on
 * filename. With @Id on a getter the entity uses property access, so every getter and setter pair
 * is a mapped column, named either explicitly or by default after the property.
 */
package org.dramevel.dictionary.drug.db;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Table;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;

/**
 * Bean for a drug label from FDA.
 */
@Entity
@Table(schema = "pdrug", name = "fdalabels")
public class FdaLabel {
  /**
   * Primary key; it is assigned by the caller because no generator is declared.
   */
  private String m_fileName;
  private String m_name;
  private String m_indications;
  private String m_drugInteractions;
  private String m_contraindications;
  private String m_precautions;
  private String m_clinicalPharmacology;
  private String m_adverseReactions;
  private String m_pharmacoDynamics;
  private String m_pharmacoKinetics;
  /**
   * Both sets start as empty TreeSets, so they keep natural string order in memory and reject null
   * elements with NullPointerException.
   */
  private SortedSet<String> m_fdaSrsIds = Sets.newTreeSet();
  private SortedSet<String> m_ndcIds = Sets.newTreeSet();


  /**
   * JPA needs this no-argument constructor to instantiate the entity when loading rows.
   */
  public FdaLabel() {
  }

  @Id
  @Column(name = "filename")
  public String getFileName() {
    return m_fileName;
  }

  public void setFileName(String fileName) {
    m_fileName = fileName;
  }


  @Column(name = "name")
  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    m_name = name;
  }


  @Column(name = "indications")
  public String getIndications() {
    return m_indications;
  }

  public void setIndications(String indications) {
    m_indications = indications;
  }


  public String getDrugInteractions() {
    return m_drugInteractions;
  }

  public void setDrugInteractions(String drugInteractions) {
    m_drugInteractions = drugInteractions;
  }


  public String getContraindications() {
    return m_contraindications;
  }

  public void setContraindications(String contraindications) {
    m_contraindications = contraindications;
  }


  public String getPrecautions() {
    return m_precautions;
  }

  public void setPrecautions(String precautions) {
    m_precautions = precautions;
  }


  /**
   * The column name clinicalPharma differs from the property name, so queries on the table must
   * use the column name.
   */
  @Column(name = "clinicalPharma")
  public String getClinicalPharmacology() {
    return m_clinicalPharmacology;
  }

  public void setClinicalPharmacology(String clinicalPharmacology) {
    m_clinicalPharmacology = clinicalPharmacology;
  }


  public String getAdverseReactions() {
    return m_adverseReactions;
  }

  public void setAdverseReactions(String adverseReactions) {
    m_adverseReactions = adverseReactions;
  }


  public String getPharmacoDynamics() {
    return m_pharmacoDynamics;
  }

  public void setPharmacoDynamics(String pharmacoDynamics) {
    m_pharmacoDynamics = pharmacoDynamics;
  }


  public String getPharmacoKinetics() {
    return m_pharmacoKinetics;
  }

  public void setPharmacoKinetics(String pharmacoKinetics) {
    m_pharmacoKinetics = pharmacoKinetics;
  }


  /**
   * Each SRS id becomes one row of fdalabels_srs holding filename and srsId; the NATURAL sort
   * makes Hibernate load them back into a sorted set in string order.
   */
  @ElementCollection
  @JoinTable(name = "fdalabels_srs", schema = "pdrug", joinColumns = @JoinColumn(name = "filename"))
  @Column(name = "srsId")
  @Sort(type = SortType.NATURAL)
  public SortedSet<String> getFdaSrsIds() {
    return m_fdaSrsIds;
  }

  /**
   * Under property access Hibernate loads the set through this setter, replacing the initial empty
   * TreeSet; a caller passing null leaves no set to add to.
   */
  public void setFdaSrsIds(SortedSet<String> fdaSrsIds) {
    m_fdaSrsIds = fdaSrsIds;
  }


  /**
   * Same layout as the SRS ids, with rows in fdalabels_ndc holding filename and ndcId.
   */
  @ElementCollection
  @JoinTable(name = "fdalabels_ndc", schema = "pdrug", joinColumns = @JoinColumn(name = "filename"))
  @Column(name = "ndcId")
  @Sort(type = SortType.NATURAL)
  public SortedSet<String> getNdcIds() {
    return m_ndcIds;
  }

  public void setNdcIds(SortedSet<String> ndcIds) {
    m_ndcIds = ndcIds;
  }
}
