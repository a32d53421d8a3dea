/*
 * Maps one row of drugbank_target, linking a drug to a target identifier with an optional action
 * string and a known-action flag. Each row gets a generated surrogate key from pdrug_sequence, and
 * the owning DrugBankDrug is joined through drug_accession_no. Because the mapping sits on
 * getters, the getter and setter pairs are the persisted properties.
 */
package org.dramevel.dictionary.drug.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Bean for targets.
 */
@Entity
@Table(schema = "PDrug", name = "drugbank_target")
public class DrugBankTarget {
  private int m_targetId;
  /**
   * Target identifier stored in column id, separate from the generated row key m_targetId.
   */
  private String m_Id;
  private DrugBankDrug m_drug;
  private String m_action;
  private Boolean m_knownAction = false;


  @Column(name = "id")
  public String getId() {
    return m_Id;
  }

  public void setId(String id) {
    m_Id = id;
  }

  @Id
  @GeneratedValue(generator = "pdrug_sequence")
  @Column(name = "target_id")
  public int getTargetId() {
    return m_targetId;
  }

  public void setTargetId(int targetId) {
    m_targetId = targetId;
  }

  @ManyToOne
  @JoinColumn(name = "drug_accession_no")
  public DrugBankDrug getDrug() {
    return m_drug;
  }

  public void setDrug(DrugBankDrug drug) {
    m_drug = drug;
  }

  @Override
  public String toString() {
    // Builds text such as "Target 7: <generic name> -> <id>"; getDrug() is dereferenced directly,
    // so a target with no drug set throws NullPointerException here.
    StringBuilder sb = new StringBuilder();
    sb.append("Target ")
        .append(getTargetId())
        .append(": ")
        .append(getDrug().getGenericName())
        .append(" -> ")
        .append(getId());
    return sb.toString();
  }

  public String getAction() {
    return m_action;
  }

  public void setAction(String action) {
    m_action = action;
  }

  public Boolean getKnownAction() {
    return m_knownAction;
  }

  public void setKnownAction(Boolean knownAction) {
    m_knownAction = knownAction;
  }
}
