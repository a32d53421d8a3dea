/*
 * Persists a named set of pmid strings, with the name stored in pgkbcomm.LiteratureSets and the
 * ids in the literaturesetpmids join table keyed by literatureSetId. The set starts empty rather
 * than null, so addPmid and removePmid work on a newly built object.
 */
package org.dramevel.model.lit;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Table;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;

@Entity
@Table(name = "LiteratureSets", schema = "pgkbcomm")
public class LiteratureSet {
  private long m_id;
  private String m_name;
  private SortedSet<String> m_pmids = Sets.newTreeSet();

  @Column(name = "name")
  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    m_name = name;
  }


  /**
   * Pmids sort as strings, so "100" comes before "99", and a duplicate pmid is stored once.
   */
  @ElementCollection
  @JoinTable(name = "literaturesetpmids",
      schema = "pgkbcomm",
      joinColumns = {@JoinColumn(name = "literatureSetId")})
  @Column(name = "pmid")

  @Sort(type = SortType.NATURAL)
  public SortedSet<String> getPmids() {
    return m_pmids;
  }

  public void setPmids(SortedSet<String> pmids) {
    m_pmids = pmids;
  }

  /**
   * Depends on m_pmids being non-null, which holds unless setPmids was given null.
   */
  public void addPmid(String pmid) {
    m_pmids.add(pmid);
  }

  public void removePmid(String pmid) {
    m_pmids.remove(pmid);
  }

  /**
   * Takes its ids from the same "lit_sequence" generator that Literature uses.
   */
  @Id
  @GeneratedValue(generator = "lit_sequence")
  @javax.persistence.Column(name = "literatureSetId")
  public long getId() {
    return m_id;
  }

  public void setId(long id) {
    m_id = id;
  }
}
