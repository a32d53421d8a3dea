/*
 * JPA entity for one sentence of a Literature item, stored in the Sentences table of the PgkbComm
 * schema and held in the second-level cache with nonstrict read-write concurrency. The parent
 * literature and the sentence's position are set together through setParent, because their own
 * setters are private. Both are mapped with insertable and updatable false, so this entity never
 * writes the literatureId or sortOrder columns itself. Sentences order by literature, then
 * position, then id.
 */
package org.dramevel.model.lit;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.dramevel.util.ComparatorUtils;

/**
 * Sentence properties.
 *
 */

@Entity
@Table(schema = "PgkbComm", name = "Sentences")
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class Sentence implements Comparable<Sentence>, Serializable {

  private long m_id;
  private Literature m_literature;
  private int m_sentenceIndex;
  private SentenceLocation m_location;
  private String m_text;



  @Id
  @GeneratedValue(generator = "lit_sequence")
  @Column(name = "sentenceId")
  public long getId() {
    return m_id;
  }

  public void setId(long id) {
    m_id = id;
  }


  /**
   * Package-private, so only code in org.dramevel.model.lit can attach a sentence to its
   * literature and position. It sets both fields in one call so they are never set apart.
   */
  void setParent(Literature lit, int index) {
    setLiterature(lit);
    setSentenceIndex(index);
  }


  @ManyToOne(optional = false)
  @JoinColumn(name = "literatureId", insertable = false, updatable = false, nullable = false)
  @NotNull
  public Literature getLiterature() {
    return m_literature;
  }

  private void setLiterature(Literature literature) {
    m_literature = literature;
  }

  /**
   * Read-only mapping, so changing the index in memory does not change the stored sortOrder.
   */
  @Column(name = "sortOrder", insertable = false, updatable = false)
  public int getSentenceIndex() {
    return m_sentenceIndex;
  }

  private void setSentenceIndex(int sentenceIndex) {
    m_sentenceIndex = sentenceIndex;
  }


  @Column(name = "location")
  @Type(type = "sentenceLocationType")
  @NotNull
  public SentenceLocation getLocation() {
    return m_location;
  }

  public void setLocation(SentenceLocation location) {
    m_location = location;
  }


  /**
   * The text is a LOB marked for lazy fetch and converted through the utfString type.
   */
  @Column(name = "text")
  @Type(type = "utfString")
  @Lob
  @Basic(fetch = FetchType.LAZY)
  @NotNull
  public String getText() {
    return m_text;
  }

  public void setText(String text) {
    m_text = text;
  }


  @Override
  public String toString() {
    // Returns the raw text, which is null until setText or loading fills it.
    return m_text;
  }

  @Override
  public int compareTo(Sentence o) {
    // Sentences compare by literature, then by index, then by id. For example, two sentences of
    // the same literature with indices 3 and 5 sort index 3 first, and equal indices fall back to
    // the generated id.
    int rez = ComparatorUtils.compare(getLiterature(), o.getLiterature());
    if (rez != 0) {
      return rez;
    }
    rez = ComparatorUtils.compare(getSentenceIndex(), o.getSentenceIndex());
    if (rez != 0) {
      return rez;
    }
    return ComparatorUtils.compare(getId(), o.getId());
  }
}
