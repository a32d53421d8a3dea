/*
 * Stores a drug from MeSH as a name and a MeSH id, where the id is the primary key. A sorted set
 * of synonym strings lives in meshdrugs_synonyms, one row per synonym joined on meshId. Synonyms
 * are added through addSynonym, which creates the set on first use.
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

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;

/**
 * Bean for a drug from MeSH.
 */
@Entity
@Table(schema = "pdrug", name = "meshDrugs")
public class MeshDrug {
  private String m_name;
  private String m_meshId;
  /**
   * Starts null, unlike the collections in the other beans, so getSynonyms returns null until
   * addSynonym or setSynonyms runs.
   */
  private SortedSet<String> m_synonyms;


  public MeshDrug() {
  }

  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    m_name = name;
  }

  /**
   * No generator is declared, so the caller must set the MeSH id before persisting.
   */
  @Id
  public String getMeshId() {
    return m_meshId;
  }

  public void setMeshId(String id) {
    m_meshId = id;
  }

  @ElementCollection
  @CollectionTable(schema = "pdrug", name = "meshdrugs_synonyms", joinColumns = @JoinColumn(name = "meshId"))
  @Sort(type = SortType.NATURAL)
  @Column(name = "element")
  public SortedSet<String> getSynonyms() {
    return m_synonyms;
  }

  public void setSynonyms(SortedSet<String> synonyms) {
    m_synonyms = synonyms;
  }


  /**
   * Lazily creates a TreeSet, so synonyms stay in natural order and a repeated synonym is stored
   * once; a null synonym throws NullPointerException.
   */
  public void addSynonym(String synonym) {
    if (m_synonyms == null)
      m_synonyms = Sets.newTreeSet();

    m_synonyms.add(synonym);
  }
}
