/*
 * Maps one bibliographic record onto the PgkbComm.Literature table, using Hibernate property
 * access because the mapping annotations sit on the getters. Scalar values map to columns. Authors
 * go to an ordered join table, and grant ids, mesh terms and mesh diseases go to naturally sorted
 * join tables. Sentences map to owned child rows, and cross references to a shared many-to-many
 * link. Each add method creates its collection on first use and ignores null. Year and month feed
 * a publication date that the getter derives and caches until either setter drops it. clear()
 * resets the content for reuse, and compareTo orders records newest first.
 */
package org.dramevel.model.lit;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SortedSet;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Version;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotEmpty;
import org.dramevel.model.BasicObject;
import org.dramevel.model.ExternalDataLinksAware;
import org.dramevel.util.ComparatorUtils;

/**
 * Persistence object for basic literature information.
 */
@Entity
@Table(schema = "PgkbComm", name = "Literature")
@Cacheable
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class Literature implements BasicObject, ExternalDataLinksAware, Comparable<Literature>, Serializable {

  private long m_id = -1;
  private int m_version = -1;
  private LiteratureType m_type;
  private String m_resourceId;
  private String m_title;
  private List<String> m_authors;
  private String m_journal;
  /**
   * -1 means unknown. The month is 1-based (1 = January), since getPubDate subtracts one before
   * passing it to Calendar.
   */
  private int m_year = -1;
  private int m_month = -1;
  private Date m_pubDate;
  private String m_volume;
  private String m_page;
  private SortedSet<String> m_grantIds;
  private SortedSet<String> m_meshTerms;
  private SortedSet<String> m_meshDiseases;
  private String m_abstract;
  private String m_fullTextUrl;
  private boolean m_fullTextNoAccess;
  private String m_fullText;
  private List<Sentence> m_sentences;
  private String m_curatorId;
  private CurationState m_curationState = CurationState.NOT_CURATED;
  private boolean m_hasKeyword;
  private boolean m_isNonHuman;
  private Date m_lastUpdatedPubMed;
  private Date m_lastUpdated;
  private SortedSet<org.dramevel.model.CrossReference> m_externalDataLinks;

  /**
   * Resets the descriptive content so the same object can be refilled. Id, version, curator id,
   * curation state, the keyword and non-human flags, and lastUpdatedPubMed are left unchanged.
   * Collections are emptied in place rather than set to null, so the collection instances
   * Hibernate is tracking stay the same.
   */
  public void clear() {
    m_type = null;
    m_resourceId = null;
    m_title = null;
    if (m_authors != null) {
      m_authors.clear();
    }
    m_journal = null;
    m_year = -1;
    m_month = -1;
    m_pubDate = null;
    m_volume = null;
    m_page = null;
    if (m_grantIds != null) {
      m_grantIds.clear();
    }
    if (m_meshTerms != null) {
      m_meshTerms.clear();
    }
    if (m_meshDiseases != null) {
      m_meshDiseases.clear();
    }
    m_abstract = null;
    m_fullTextUrl = null;
    m_fullTextNoAccess = false;
    m_fullText = null;
    // Sentences go through removeAllSentences so each one also loses its parent link; with
    // orphanRemoval they are then deleted at the next flush.
    if (m_sentences != null) {
      removeAllSentences();
    }
    m_lastUpdated = null;
    if (m_externalDataLinks != null) {
      m_externalDataLinks.clear();
    }
  }

  @Id
  @GeneratedValue(generator = "lit_sequence" )
  @Column(name = "literatureId")
  @Override
  public long getId() {
    return m_id;
  }

  @Override
  public void setId(long id) {
    m_id = id;
  }

  /**
   * Hibernate increments this on each update and rejects a write whose version no longer matches
   * the stored row.
   */
  @Version
  @Column(name = "version", nullable = false)
  @Override
  public int getVersion() {
    return m_version;
  }

  @Override
  public void setVersion(int version) {
    m_version = version;
  }

  @Column(name = "resourceType")
  @Type(type = "literatureType")
  @NotNull
  public LiteratureType getType() {
    return m_type;
  }

  public void setType(LiteratureType type) {
    m_type = type;
  }

  @Column(name = "resourceId")
  @Length(max = 500)
  @NotEmpty
  public String getResourceId() {
    return m_resourceId;
  }

  public void setResourceId(String resourceId) {
    m_resourceId = resourceId;
  }

  @Column(name = "title")
  @Type(type = "utfString")
  @Length(max = 500)
  @NotEmpty
  public String getTitle() {
    return m_title;
  }

  public void setTitle(String title) {
    m_title = title;
  }

  /**
   * The sortOrder index column keeps authors in list order, and unlike the sorted sets below,
   * duplicate names are kept.
   */
  @ElementCollection
  @JoinTable(schema = "PgkbComm", name = "LitAuthors", joinColumns = @JoinColumn(name = "literatureId"))
  @Column(name = "author")
  @Type(type = "utfString")
  @org.hibernate.annotations.IndexColumn(name = "sortOrder", nullable = false)
  @org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
  public List<String> getAuthors() {
    return m_authors;
  }

  public void setAuthors(List<String> authors) {
    m_authors = authors;
  }

  /**
   * Null authors are ignored, and the list is created only on the first add, so getAuthors returns
   * null for a record that never had authors set.
   */
  public void addAuthor(String author) {
    if (author != null) {
      if (m_authors == null) {
        m_authors = Lists.newArrayList();
      }
      m_authors.add(author);
    }
  }

  @Column(name = "journal")
  @Type(type = "utfString")
  @Length(max = 500)
  public String getJournal() {
    return m_journal;
  }

  public void setJournal(String journal) {
    m_journal = journal;
  }

  @Column(name = "year")
  public int getYear() {
    return m_year;
  }

  /**
   * Changing the year or month drops the cached date, so the next getPubDate recomputes it; this
   * also discards any date given to setPubDate.
   */
  public void setYear(int year) {
    m_year = year;
    m_pubDate = null;
  }

  @Column(name = "month")
  public int getMonth() {
    return m_month;
  }

  public void setMonth(int month) {
    m_month = month;
    m_pubDate = null;
  }

  @Column(name = "pubDate")
  public Date getPubDate() {
    // The date is derived only when none is cached and a year is known. For year 2005 and month 3,
    // MONTH is set to 2 because Calendar months start at 0, which gives 1 March 2005 at midnight
    // in the default time zone; with month -1 the result is 1 January 2005.
    if (m_pubDate == null && m_year > -1) {
      Calendar cal = new GregorianCalendar();
      // Without clear() the new calendar would keep the current day, hour and other fields, and
      // these would carry into the derived date.
      cal.clear();
      cal.set(Calendar.YEAR, m_year);
      if (m_month > -1) {
        cal.set(Calendar.MONTH, m_month - 1);
      }
      // The derived value is cached, so later calls return the same Date until setYear or setMonth
      // clears it.
      m_pubDate = cal.getTime();
    }
    // Returns null when no date was set and the year is unknown (-1).
    return m_pubDate;
  }

  public void setPubDate(Date pubDate) {
    m_pubDate = pubDate;
  }

  @Column(name = "volume")
  @Length(max = 100)
  public String getVolume() {
    return m_volume;
  }

  public void setVolume(String volume) {
    m_volume = volume;
  }

  @Column(name = "page")
  @Length(max = 100)
  public String getPage() {
    return m_page;
  }

  public void setPage(String page) {
    m_page = page;
  }

  /**
   * Grant ids, mesh terms and mesh diseases sort in natural String order; because these are sets,
   * adding a value already present changes nothing.
   */
  @ElementCollection
  @JoinTable(schema = "PgkbComm", name = "LitGrantIds", joinColumns = @JoinColumn(name = "literatureId"))
  @Column(name = "grantId")
  @Sort(type = SortType.NATURAL)
  @org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
  public SortedSet<String> getGrantIds() {
    return m_grantIds;
  }

  public void setGrantIds(SortedSet<String> grantIds) {
    m_grantIds = grantIds;
  }

  public void addGrantId(String grantId) {
    if (grantId != null) {
      if (m_grantIds == null) {
        // A TreeSet is created so the set built on first use keeps the same natural ordering that
        // the mapping declares.
        m_grantIds = Sets.newTreeSet();
      }
      m_grantIds.add(grantId);
    }
  }

  @ElementCollection
  @JoinTable(schema = "PgkbComm", name = "LitMeshTerms", joinColumns = @JoinColumn(name = "literatureId"))
  @Column(name = "meshTerm")
  @Sort(type = SortType.NATURAL)
  @org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
  public SortedSet<String> getMeshTerms() {
    return m_meshTerms;
  }

  public void setMeshTerms(SortedSet<String> meshTerms) {
    m_meshTerms = meshTerms;
  }

  public void addMeshTerm(String term) {
    if (term != null) {
      if (m_meshTerms == null) {
        m_meshTerms = Sets.newTreeSet();
      }
      m_meshTerms.add(term);
    }
  }

  @ElementCollection
  @JoinTable(schema = "PgkbComm", name = "LitMeshDiseases", joinColumns = @JoinColumn(name = "literatureId"))
  @Column(name = "diseaseId")
  @Sort(type = SortType.NATURAL)
  @org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
  public SortedSet<String> getMeshDiseases() {
    return m_meshDiseases;
  }

  public void setMeshDiseases(SortedSet<String> meshDiseases) {
    m_meshDiseases = meshDiseases;
  }

  public void addMeshDisease(String accId) {
    if (accId != null) {
      if (m_meshDiseases == null) {
        m_meshDiseases = Sets.newTreeSet();
      }
      m_meshDiseases.add(accId);
    }
  }

  /**
   * Abstract and full text are large text columns marked for lazy fetching, so they are asked not
   * to load with the rest of the row.
   */
  @Column(name = "abstract")
  @Type(type = "utfClobString")
  @Lob
  @Basic(fetch = FetchType.LAZY)
  public String getAbstract() {
    return m_abstract;
  }

  public void setAbstract(String anAbstract) {
    m_abstract = anAbstract;
  }

  @Column(name = "fullTextUrl")
  @Length(max = 500)
  public String getFullTextUrl() {
    return m_fullTextUrl;
  }

  public void setFullTextUrl(String fullTextUrl) {
    m_fullTextUrl = fullTextUrl;
  }

  @Column(name = "fullTextNoAccess")
  public boolean isFullTextNoAccess() {
    return m_fullTextNoAccess;
  }

  public void setFullTextNoAccess(boolean fullTextNoAccess) {
    m_fullTextNoAccess = fullTextNoAccess;
  }

  @Column(name = "fullText")
  @Type(type = "utfClobString")
  @Lob
  @Basic(fetch = FetchType.LAZY)
  public String getFullText() {
    return m_fullText;
  }

  public void setFullText(String fullText) {
    m_fullText = fullText;
  }

  /**
   * Sentences belong to this record: every operation cascades to them, and a sentence removed from
   * the list is deleted as an orphan. The sortOrder column stores each sentence's list position.
   */
  @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
  @JoinColumn(name = "literatureId", nullable = false)
  @org.hibernate.annotations.IndexColumn(name = "sortOrder")
  @org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
  public List<Sentence> getSentences() {
    return m_sentences;
  }

  public void setSentences(List<Sentence> sentences) {
    m_sentences = sentences;
  }

  public void addSentence(Sentence sentence) {
    if (sentence != null) {
      if (m_sentences == null) {
        m_sentences = Lists.newArrayList();
      }
      m_sentences.add(sentence);
      // The sentence receives its parent and its position; appending to a list of two sentences
      // passes index 2.
      sentence.setParent(this, m_sentences.indexOf(sentence));
    }
  }

  public void removeAllSentences() {
    if (m_sentences != null) {
      for (Sentence s : m_sentences) {
        // Each sentence is given a null parent and index -1 before the list is emptied, so none
        // keeps a link to this record.
        s.setParent(null, -1);
      }
      m_sentences.clear();
    }
  }

  /**
   * The curator fields are still mapped, and clear() leaves them as they are.
   */
  @Column(name = "curatorId")
  @Length(max = 20)
  @Deprecated
  public String getCuratorId() {
    return m_curatorId;
  }

  @Deprecated
  public void setCuratorId(String curatorId) {
    m_curatorId = curatorId;
  }

  @Column(name = "curationState")
  @Type(type = "curationState")
  @NotNull
  @Deprecated
  public CurationState getCurationState() {
    return m_curationState;
  }

  @Deprecated
  public void setCurationState(CurationState curationState) {
    m_curationState = curationState;
  }

  @Column(name = "hasKeyword")
  public boolean getHasKeyword() {
    return m_hasKeyword;
  }

  public void setHasKeyword(boolean hasKeyword) {
    m_hasKeyword = hasKeyword;
  }

  @Column(name = "isNonHuman")
  public boolean isNonHuman() {
    return m_isNonHuman;
  }

  public void setNonHuman(boolean nonHuman) {
    m_isNonHuman = nonHuman;
  }

  @Column(name = "lastUpdatedPubMed")
  @NotNull
  public Date getLastUpdatedPubMed() {
    return m_lastUpdatedPubMed;
  }

  public void setLastUpdatedPubMed(Date lastUpdatedPubMed) {
    m_lastUpdatedPubMed = lastUpdatedPubMed;
  }

  @Column(name = "lastUpdated")
  @NotNull
  public Date getLastUpdated() {
    return m_lastUpdated;
  }

  public void setLastUpdated(Date lastUpdated) {
    m_lastUpdated = lastUpdated;
  }

  /**
   * The year comparison swaps its arguments so newer records come first: 2010 sorts before 2005.
   * Ties fall through to journal, then title, then id, each ascending. Sorted sets of Literature
   * use this order, so two unsaved records (id -1) with the same year, journal and title compare
   * as 0, and such a set keeps only one of them.
   */
  @Override
  public int compareTo(Literature o) {
    // sort by year desc., journal, title, id
    int rez = ComparatorUtils.compare(o.getYear(), getYear());
    if (rez != 0) {
      return rez;
    }
    rez = ComparatorUtils.compare(getJournal(), o.getJournal());
    if (rez != 0) {
      return rez;
    }
    rez = ComparatorUtils.compare(getTitle(), o.getTitle());
    if (rez != 0) {
      return rez;
    }
    return ComparatorUtils.compare(getId(), o.getId());
  }
  
  @Override
  public String toString() {
    // m_type is dereferenced directly, so the type must be set; after clear() it is null.
    return m_type.getShortName() + ":" + m_resourceId;
  }

  /**
   * Cross references cascade on persist, merge and refresh but not on remove, so deleting a
   * Literature leaves the CrossReference rows themselves in place. Natural sorting requires
   * CrossReference to be Comparable.
   */
  @Override
  @ManyToMany(targetEntity = org.dramevel.model.CrossReference.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "LitXrefAssoc", joinColumns = {@JoinColumn(name = "literatureId")}, inverseJoinColumns = {@JoinColumn(name = "xrefId")})
  @Sort(type = SortType.NATURAL)
  public SortedSet<org.dramevel.model.CrossReference> getExternalDataLinks() {
    return m_externalDataLinks;
  }

  /**
   * Package-private, so code outside this package changes links only through the add and remove
   * methods.
   */
  void setExternalDataLinks(SortedSet<org.dramevel.model.CrossReference> externalDataLinks) {
    m_externalDataLinks = externalDataLinks;
  }

  @Override
  public void addExternalDataLink(org.dramevel.model.CrossReference xref) {
    if (xref != null) {
      if (m_externalDataLinks == null) {
        m_externalDataLinks = Sets.newTreeSet();
      }
      m_externalDataLinks.add(xref);
    }
  }

  @Override
  public void removeExternalDataLink(org.dramevel.model.CrossReference xref) {
    // Does nothing when no links were ever added or when xref is null.
    if (m_externalDataLinks != null && xref != null) {
      m_externalDataLinks.remove(xref);
    }
  }

  @Override
  public void removeAllExternalDataLinks() {
    if (m_externalDataLinks != null) {
      m_externalDataLinks.clear();
    }
  }
}
