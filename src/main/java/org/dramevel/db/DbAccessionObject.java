package org.dramevel.db;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.SortedSet;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.validator.constraints.Length;
import org.dramevel.api.AttachmentsAware;
import org.dramevel.api.HistoryAware;
import org.dramevel.api.HistoryEvent;
import org.dramevel.api.KeywordsAware;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.OntologyTermsAware;
import org.dramevel.api.RelatedDiseasesAware;
import org.dramevel.api.RelatedDrugsAware;
import org.dramevel.api.RelatedGenesAware;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferencesAware;
import org.dramevel.model.ExternalDataLinksAware;
import org.dramevel.model.ObjectType;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureAware;
import org.dramevel.model.submission.Submission;
import org.dramevel.util.comparators.AccessionIdentifierComparator;

/**
 * This is abstract JPA class represents an {@link AccessionObject} object model.
 *
 */
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
@Table(name = "DramevelObjects")
@AttributeOverride(name = "accessionId", column=@Column(name = "dramevelAccessionId"))
public abstract class DbAccessionObject extends AbstractAccessionIdentifier implements ApprovableAccessionObject {
  /**
   * The two collections stay null until the first add or set. Every reader and remover here checks
   * for null, and new code should too.
   */
  private Date m_timestamp;
  private String m_note;
  private boolean m_isCurated;
  private SortedSet<Submission> m_submissionRecords;
  private boolean m_isInXmlMode;
  private SortedSet<CrossReference> m_externalDataLinks;


  /**
   * Default constructor.
   */
  protected DbAccessionObject() {
  }

  /**
   * For subclasses that fix their ObjectType when they are constructed.
   */
  protected DbAccessionObject(ObjectType type) {
    setObjectType(type);
  }
  

  /**
   * {@inheritDoc}
   */
  @Override
  @Column(name = "validFrom")
  public Date getTimestamp() {
    return m_timestamp;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setTimestamp(Date timestamp) {
    m_timestamp = timestamp;
  }

  /**
   * Curator notes and information associated to this object.
   *
   * @return {@link String}
   */
  @Override
  @Column(name = "notes")
  @Length(max = 4000)
  public String getNote() {
    return m_note;
  }

  /**
   * Set curator notes and information for this object.
   *
   * @param note {@link String}
   */
  @Override
  public void setNote(String note) {
    m_note = note;
  }

  /**
   * Indicates whether or not the object has been curated by a DrameVel scientist.
   *
   * @return <code>true</code> or <code>false</code>
   */
  @Override
  @Column(name = "isCurated")  
  public boolean isCurated() {
    return m_isCurated;
  }

  /**
   * Indicates whether or not the object has been curated by a DrameVel scientist.
   *
   * @param curated <code>true</code> or <code>false</code>
   */
  @Override
  public void setCurated(boolean curated) {
    m_isCurated = curated;
  }

  /**
   * Related {@link Submission} records.
   *
   * @return <code>java.util.SortedSet<Submission></code>
   */
  @Override
  @ManyToMany(targetEntity = DbSubmission.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(name="ObjectSubmissionAssociations", 
      joinColumns=@JoinColumn(name = "dramevelAccessionId"), 
      inverseJoinColumns=@JoinColumn(name = "submissionId"))
  @Sort(type=SortType.NATURAL)
  public SortedSet<Submission> getSubmissionRecords() {
    // Returns null if nothing was ever set or added. Hibernate keeps it sorted by Submission's
    // natural order.
    return m_submissionRecords;
  }

  /**
   * Setter for {@link #getSubmissionRecords()}.
   *
   * @param submissions a {@link java.util.SortedSet} of submissions
   */
  void setSubmissionRecords(SortedSet<Submission> submissions) {
    m_submissionRecords = submissions;
  }

  /**
   * Add a related submission record.
   *
   * @param submission
   */
  @Override
  public void addSubmissionRecord(Submission submission) {
    // A null submission is ignored. The set is a TreeSet created on demand, so submissions must be
    // Comparable, which matches the NATURAL sort mapping.
    if ( null != submission ) {
      if ( null == m_submissionRecords ) {
        m_submissionRecords = Sets.newTreeSet();        
      }
      m_submissionRecords.add(submission);
    }
  }

  /**
   * Remove a submission record.
   *
   * @param data {@link Submission} to remove
   */
  @Override
  public void removeSubmissionRecord(Submission data) {
    if ( null != data && null != m_submissionRecords) {
      m_submissionRecords.remove(data);
    }
  }

  /**
   * Removes all submission records.
   */
  @Override
  public void removeAllSubmissionRecords() {
    if (null != m_submissionRecords) {
      m_submissionRecords.clear();
    }
  }

  /**
   * This equals method checks the accession IDs and names. If you need more granular
   * equality checking we recommend using the Apache Commons EqualsBuilder class.
   * @param obj
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Any AccessionObject implementation can be equal to this one, not only DbAccessionObject.
    if (null == obj || !(obj instanceof AccessionObject)) {
      return false;
    }
    AccessionObject accObj = (AccessionObject)obj;
    // Equality depends only on accession ID and name, and hashCode uses the same two fields so the
    // two stay consistent.
    return new EqualsBuilder().
        append(getAccessionId(), accObj.getAccessionId()).
        append(getName(), accObj.getName()).isEquals();
  }
  
  /**
   * Returns a hash code value for this object's accession ID and name.
   * @return 
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder(37, 41).
        append(getAccessionId()).
        append(getName()).toHashCode();    
  }
  
  /**
   * Compare algorithm to place the objects in the proper order.
   * @param obj {@link AccessionIdentifier}
   * @return int of -1, 0, or 1 based on where these belong to each other
   */
  @Override
  public int compareTo(Object obj) {
    if ( this == obj ) {
      return 0;
    }
    // Anything that is not an AccessionIdentifier, including null, returns -1, so this object
    // sorts before it.
    if ( obj instanceof AccessionIdentifier ) {
      return AccessionIdentifierComparator.getComparator().compare(this, (AccessionIdentifier)obj);
    }
    return -1;
  }


  /**
   * Returns the {@link java.util.SortedSet} of all additional external data links.
   *
   * @return a {@link java.util.SortedSet} of external data links (cross references)
   */
  @Transient
  public SortedSet<CrossReference> getExternalDataLinks() {
    return m_externalDataLinks;
  }

  /**
   * Setter for {@link #getExternalDataLinks()}.
   *
   * @param xrefs a {@link java.util.SortedSet} of cross references
   */
  void setExternalDataLinks(SortedSet<CrossReference> xrefs) {
    m_externalDataLinks = xrefs;
  }

  /**
   * Adds a single external data link to the object.
   *
   * @param xref    xref object to add
   */
  public void addExternalDataLink(CrossReference xref) {
    // A null link is ignored. The TreeSet is created on first use, so CrossReference must be
    // Comparable.
    if ( xref != null ) {
      if ( null == m_externalDataLinks ) {
        m_externalDataLinks = Sets.newTreeSet();
      }
      m_externalDataLinks.add(xref);
    }
  }

  public void removeExternalDataLink(CrossReference xref) {
    if ( null != m_externalDataLinks && xref != null) {
      m_externalDataLinks.remove(xref);
    }
  }

  public void removeAllExternalDataLinks() {
    if ( null != m_externalDataLinks ) {
      m_externalDataLinks.clear();
    }
  }

  /**
   * Clear all of the object's properties.
   */
  protected void baseClear() {
    this.m_timestamp = null;
    this.m_note = null;
    this.m_isCurated = false;
    // The collections are cleared, not nulled, so anyone holding a reference to them now sees them
    // empty.
    if ( null != m_externalDataLinks) {
      m_externalDataLinks.clear();
    }
    if ( null != m_submissionRecords) {
      m_submissionRecords.clear();
    }
    this.m_isInXmlMode = false;
    // Collections declared by the optional capability interfaces are emptied through those
    // interfaces.
    if ( this instanceof RelatedDiseasesAware ) {
      ((RelatedDiseasesAware)this).removeAllRelatedDiseases();
    }
    if ( this instanceof RelatedDrugsAware ) {
      ((RelatedDrugsAware)this).removeAllRelatedDrugs();
    }
    if ( this instanceof RelatedGenesAware ) {
      ((RelatedGenesAware)this).removeAllRelatedGenes();
    }
    if ( this instanceof AttachmentsAware ) {
      ((AttachmentsAware) this).removeAllAttachments();
    }
  }


  /**
   * Copies the properties and collections of the preview object onto the live object.
   */
  @SuppressWarnings("unchecked,rawtypes")
  protected final void approveAccessionObject(ApprovalContext context, AccessionObject previewObj, AccessionObject liveObj)
      throws PgkbException {

    // liveObj must be a DbAccessionObject, or the cast below throws. The preview's submission set
    // must be non-null.
    liveObj.setAnnotated(previewObj.isAnnotated());
    liveObj.setCurated(previewObj.isCurated());
    liveObj.setName(previewObj.getName());
    liveObj.setNote(previewObj.getNote());
    // First, we need to null the original Submissions
    ((DbAccessionObject)liveObj).setSubmissionRecords(null);
    // Now we can load the matching Submissions from the live session.
    for ( Object obj : previewObj.getSubmissionRecords() ) {
      // Each submission is loaded by its ID in the live session, so the live object refers to
      // live-session entities and not preview ones. If the preview has no submissions, the live
      // set stays null rather than empty.
      Submission sub = (Submission)obj;
      liveObj.addSubmissionRecord((Submission)context.getLiveHibernateSession().load(DbSubmission.class, sub.getSubmissionId()));
    }
    liveObj.setSymbol(previewObj.getSymbol());
    liveObj.setTimestamp(previewObj.getTimestamp());
    // The live object records the preview's version as its sync version.
    liveObj.setSyncVersion(previewObj.getVersion());
    if ( liveObj instanceof AttachmentsAware ) {
      AttachmentsAware liveAA = (AttachmentsAware)liveObj;
      AttachmentsAware previewAA = (AttachmentsAware)previewObj;
      // Attachments and keywords are replaced completely: the live collection is cleared first,
      // then refilled from the preview.
      liveAA.removeAllAttachments();
      if ( null != previewAA.getAttachments() ) {
        for ( Submission sub : previewAA.getAttachments() ) {
          liveAA.addAttachment(sub);
        }
      }
    }
    if ( liveObj instanceof CrossReferencesAware ) {
      ApproveUtils.approveBasicObjectCollection(context, previewObj, liveObj,"crossReferences", CrossReference.class);
    }
    if ( liveObj instanceof ExternalDataLinksAware ) {
      ApproveUtils.approveBasicObjectCollection(context, previewObj, liveObj,"externalDataLinks", CrossReference.class);
    }
    if ( liveObj instanceof RelatedDiseasesAware ) {
      ApproveUtils.approveAccessionObjectCollection(context, this, liveObj, "relatedDiseases", AccessionIdentifier.class);
    }
    if ( liveObj instanceof RelatedDrugsAware ) {
      ApproveUtils.approveAccessionObjectCollection(context, this, liveObj, "relatedDrugs", AccessionIdentifier.class);
    }
    if ( liveObj instanceof RelatedGenesAware ) {
      ApproveUtils.approveAccessionObjectCollection(context, this, liveObj, "relatedGenes", AccessionIdentifier.class);
    }
    if ( liveObj instanceof KeywordsAware ) {
      KeywordsAware liveKA = (KeywordsAware)liveObj;
      KeywordsAware previewKA = (KeywordsAware)previewObj;
      liveKA.removeAllKeywords();
      if ( null != previewKA.getKeywords() ) {
        for ( String keyword : previewKA.getKeywords() ) {
          liveKA.addKeyword(keyword);
        }
      }
    }
    if ( liveObj instanceof OntologyTermsAware ) {
      approveOntologyTermsAware(context, (OntologyTermsAware)previewObj, (OntologyTermsAware)liveObj);
    }

    if ( liveObj instanceof LiteratureAware ) {
      ApproveUtils.approveBasicObjectCollection(context, previewObj, liveObj,"literature", Literature.class);
    }

    if ( liveObj instanceof HistoryAware ) {
      ApproveUtils.approveBasicObjectCollection(context, previewObj, liveObj,"history", HistoryEvent.class);
    }

    // The object is registered as approved only after all of its collections have been copied.
    context.addApproved(liveObj);
  }

  private void approveOntologyTermsAware(ApprovalContext context, OntologyTermsAware previewObj, OntologyTermsAware liveObj) throws PgkbException {
    // Null and empty count the same. When neither side has terms, nothing changes. Example:
    // preview {A, B} with live {C} leaves live as {A, B}.
    boolean gotPreviewTerms = null != previewObj.getOntologyTerms() && !previewObj.getOntologyTerms().isEmpty();
    boolean gotLiveTerms = null != liveObj.getOntologyTerms() && !liveObj.getOntologyTerms().isEmpty();
    if ( gotPreviewTerms || gotLiveTerms ) {
      if ( !gotPreviewTerms ) {
        // got live, no preview.
        SortedSet<OntologyTerm> terms = Sets.newTreeSet(liveObj.getOntologyTerms());
        for (OntologyTerm term : terms ) {
          liveObj.removeOntologyTerm(term);
        }
      } else if ( !gotLiveTerms ) {
        // got preview, no live.
        for (OntologyTerm term: previewObj.getOntologyTerms() ) {
          // Each preview term is swapped for its live-session counterpart before it is added.
          liveObj.addOntologyTerm(context.getLiveBasicObject(term));
        }
      } else {
        // got both, so clear live and refresh from preview.
        SortedSet<OntologyTerm> terms = Sets.newTreeSet(liveObj.getOntologyTerms());
        for (OntologyTerm term : terms ) {
          liveObj.removeOntologyTerm(term);
        }
        for (OntologyTerm term: previewObj.getOntologyTerms() ) {
          liveObj.addOntologyTerm(context.getLiveBasicObject(term));
        }
      }
    }
  }

  /**
   * Uses its own live session and commits it. The finally block closes the session even when the
   * insert or commit throws, and then nothing is committed.
   */
  void ensureExistenceInLive(ApprovalContext context, ObjectType objType, AccessionObject accObj) throws PgkbException {
    Session liveSession = null;
    try {
      liveSession = HibernateUtils.getLiveSession();
      doEnsureExistenceInLive(liveSession, objType, accObj);
      HibernateUtils.commit(liveSession);
    } finally {
      HibernateUtils.close(liveSession);
    }
  }

  private void doEnsureExistenceInLive(Session liveSession, ObjectType objType, AccessionObject accObj) throws PgkbException {
    try {
      // Inserts only when no DramevelObjects row has this accession ID, so a second call with the
      // same ID writes nothing.
      boolean exists = liveSession.createSQLQuery("select a.dramevelAccessionId from DramevelObjects a where a.dramevelAccessionId=?").setString(0, accObj.getAccessionId()).uniqueResult() != null;
      if ( ! exists ) {
        liveSession.createSQLQuery("insert into DramevelObjects a (dramevelAccessionId, dramevelObjTypeId, name) values (?, ?, ?)").setString(0, accObj.getAccessionId()).setInteger(1, objType.getId()).setString(2, accObj.getName()).executeUpdate();
        // One statement is reused for every association: parameter 0 stays the accession ID and
        // only parameter 1 changes per submission. accObj's submission set must be non-null here.
        SQLQuery query = liveSession.createSQLQuery("insert into ObjectSubmissionAssociations a (dramevelAccessionId, submissionId) values (?, ?)");
        query.setString(0, accObj.getAccessionId());
        for ( Submission sub : accObj.getSubmissionRecords() ) {
          query.setString(1, sub.getSubmissionId()).executeUpdate();
        }
      }
    } catch (HibernateException ex) {
      // Hibernate failures are rethrown as PgkbException, with the original kept as the cause.
      throw new PgkbException("Error creating accession identifier", ex);
    }
  }


  /**
   * Transient flag, never persisted. baseClear resets it to false.
   */
  @Transient
  public boolean isInXmlMode() {
    return m_isInXmlMode;
  }
  public void setInXmlMode(boolean inXmlMode) {
    this.m_isInXmlMode = inXmlMode;
  }
}
