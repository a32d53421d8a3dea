/*
 * Maps a VIP annotation for one gene onto the VipAnnotations table, joined by primary key to the
 * table of its base type. It holds a citation, submission and review dates, a review flag,
 * structural text and three ordered lists of people. Each people list is edited through add,
 * remove and removeAll methods that tolerate a null list or null argument and keep entries
 * distinct. approve copies this draft onto the live counterpart supplied by the approval context,
 * resolving linked objects through that context instead of copying references. Hibernate commit
 * and delete callbacks hand the entity to ConnectionUtil to update or delete its connection
 * records.
 */
package org.dramevel.db.annotation;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.annotations.Type;
import org.dramevel.api.Person;
import org.dramevel.api.annotation.VipAnnotation;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbPerson;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.PgkbRuntimeException;
import org.dramevel.hibernate.DeleteEventHandler;
import org.dramevel.hibernate.PostCommitEventHandler;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.util.ComparatorUtils;
import org.dramevel.util.ConnectionUtil;
import org.dramevel.util.DbUtils;
import org.dramevel.util.comparators.BasicObjectComparator;

/**
 * This entity represents a VIP annotation.
 *
 */
@Entity
@Table(name = "VipAnnotations")
@PrimaryKeyJoinColumn(name = "vipAnnotationId")
public class DbVipAnnotation extends DbBasicVipAnnotation<VipAnnotation>
    implements VipAnnotation, PostCommitEventHandler, DeleteEventHandler {
  private AccessionIdentifier m_gene;
  private String m_pggPmid;
  private Date m_submissionDate;
  private Date m_lastReviewedDate;
  /**
   * Primitive flag, so it reads false until set, never null.
   */
  private boolean m_isReviewed;
  /**
   * Each people list stays null until it is set or first added to, so its getter can return null.
   */
  private List<Person> m_submittedBy;
  private List<Person> m_updatedBy;
  private List<Person> m_reviewedBy;
  private String m_structuralInfo;
  private String m_structuralInfoHtml;


  /**
   * Bean validation rejects a null gene. Merge and refresh cascade through geneId to the
   * identifier, but persist and remove do not.
   */
  @Override
  @OneToOne(targetEntity = DbAccessionIdentifier.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name = "geneId")
  @NotNull
  public AccessionIdentifier getGene() {
    return m_gene;
  }

  @Override
  public void setGene(AccessionIdentifier gene) {
    m_gene = gene;
  }

  @Column(name = "pggPmid")
  @Override
  public String getCitationPmid() {
    return m_pggPmid;
  }

  @Override
  public void setCitationPmid(String pggPmid) {
    m_pggPmid = pggPmid;
  }

  @Column(name = "submissionDate")
  @Override
  public Date getSubmissionDate() {
    return m_submissionDate;
  }

  @Override
  public void setSubmissionDate(Date date) {
    m_submissionDate = date;
  }

  /**
   * Ordered many-to-many through VipAnnSubmittedByAssoc. submittedByOrder stores each person's
   * list position, so order survives a reload. Persist, merge and refresh cascade to the people;
   * remove does not, so deleting the annotation leaves them in place.
   */
  @Override
  @ManyToMany(targetEntity = DbPerson.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "VipAnnSubmittedByAssoc",
      joinColumns = {@JoinColumn(name = "vipAnnotationId")},
      inverseJoinColumns = {@JoinColumn(name = "submittedById")} )
  @OrderColumn(name = "submittedByOrder")
  public List<Person> getSubmittedBy() {
    return m_submittedBy;
  }

  @Override
  public void setSubmittedBy(List<Person> submittedBy) {
    m_submittedBy = submittedBy;
  }

  @Override
  public void addSubmittedBy(Person submittedBy) {
    // A null person is ignored. The list is created on first use, and a person already present by
    // equals is skipped, so adding the same person twice leaves one entry.
    if (submittedBy != null) {
      if (m_submittedBy == null) {
        m_submittedBy = Lists.newArrayList();
      }
      if (!m_submittedBy.contains(submittedBy)) {
        m_submittedBy.add(submittedBy);
      }
    }
  }

  @Override
  public void removeSubmittedBy(Person submittedBy) {
    // Does nothing when no list exists or the argument is null. List.remove drops only the first
    // equal entry.
    if (m_submittedBy != null && submittedBy != null) {
      m_submittedBy.remove(submittedBy);
    }
  }

  @Override
  public void removeAllSubmittedBy() {
    if (m_submittedBy != null) {
      // Clearing keeps the same list instance instead of nulling it, so the getter then returns an
      // empty list rather than null.
      m_submittedBy.clear();
    }
  }

  /**
   * Same mapping rules as submittedBy, with its own join table and order column.
   */
  @ManyToMany(targetEntity = DbPerson.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "VipAnnUpdatedByAssoc",
      joinColumns = {@JoinColumn(name = "vipAnnotationId")},
      inverseJoinColumns = {@JoinColumn(name = "updatedById")} )
  @OrderColumn(name = "updatedByOrder")
  @Override
  public List<Person> getUpdatedBy() {
    return m_updatedBy;
  }

  @Override
  public void setUpdatedBy(List<Person> updatedBy) {
    m_updatedBy = updatedBy;
  }

  @Override
  public void addUpdatedBy(Person updatedBy) {
    // Same null, lazy-creation and duplicate rules as addSubmittedBy.
    if (updatedBy != null) {
      if (m_updatedBy == null) {
        m_updatedBy = Lists.newArrayList();
      }
      if (!m_updatedBy.contains(updatedBy)) {
        m_updatedBy.add(updatedBy);
      }
    }
  }

  @Override
  public void removeUpdatedBy(Person updatedBy) {
    if (m_updatedBy != null && updatedBy != null) {
      m_updatedBy.remove(updatedBy);
    }
  }

  @Override
  public void removeAllUpdatedBy() {
    if (m_updatedBy != null) {
      m_updatedBy.clear();
    }
  }

  @Column(name = "lastReviewedDate")
  @Override
  public Date getLastReviewedDate() {
    return m_lastReviewedDate;
  }

  @Override
  public void setLastReviewedDate(Date date) {
    m_lastReviewedDate = date;
  }

  /**
   * Same mapping rules as submittedBy, with its own join table and order column.
   */
  @ManyToMany(targetEntity = DbPerson.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "VipAnnReviewedByAssoc",
      joinColumns = {@JoinColumn(name = "vipAnnotationId")},
      inverseJoinColumns = {@JoinColumn(name = "reviewedById")} )
  @OrderColumn(name = "reviewedByOrder")
  @Override
  public List<Person> getReviewedBy() {
    return m_reviewedBy;
  }

  @Override
  public void setReviewedBy(List<Person> reviewedBy) {
    m_reviewedBy = reviewedBy;
  }

  @Override
  public void addReviewedBy(Person reviewedBy) {
    if (reviewedBy != null) {
      if (m_reviewedBy == null) {
        m_reviewedBy = Lists.newArrayList();
      }
      if (!m_reviewedBy.contains(reviewedBy)) {
        m_reviewedBy.add(reviewedBy);
      }
    }

  }

  @Override
  public void removeReviewedBy(Person reviewedBy) {
    if (m_reviewedBy != null && reviewedBy != null) {
      m_reviewedBy.remove(reviewedBy);
    }
  }

  @Override
  public void removeAllReviewedBy() {
    if (m_reviewedBy != null) {
      m_reviewedBy.clear();
    }
  }

  /**
   * The boolean review state is stored in the column named reviewStatusId.
   */
  @Column(name = "reviewStatusId")
  @Override
  public boolean isReviewed() {
    return m_isReviewed;
  }

  @Override
  public void setReviewed(boolean isReviewed) {
    m_isReviewed = isReviewed;
  }

  /**
   * Large UTF text mapped through the utfString custom type as a LOB, with lazy fetching requested
   * so it need not be read with the rest of the row.
   */
  @Column(name = "structuralInfo")
  @Type(type="utfString")
  @Lob
  @Basic(fetch=FetchType.LAZY)
  @Override
  public String getStructuralInfo() {
    return m_structuralInfo;
  }

  @Override
  public void setStructuralInfo(String info) {
    m_structuralInfo = info;
  }

  @Column(name = "structuralInfoHtml")
  @Type(type="utfString")
  @Lob
  @Basic(fetch=FetchType.LAZY)
  @Override
  public String getStructuralInfoHtml() {
    return m_structuralInfoHtml;
  }

  @Override
  public void setStructuralInfoHtml(String info) {
    m_structuralInfoHtml = info;
  }

  @Override
  public VipAnnotation approve(ApprovalContext context) throws PgkbException {
    // When the context does not allow approving this object, the existing live object is returned
    // and nothing is copied.
    if (!context.isApprovable(this)) {
      return context.getLiveBasicObject(this);
    }
    VipAnnotation liveVipAnnotation = (VipAnnotation) context.getLiveBasicObject(this, DbVipAnnotation.class);
    // A live copy whose sync version equals this draft's version was already synced from this
    // state, so copying is skipped. For example, a draft at version 7 and a live copy with sync
    // version 7 return at once.
    if (liveVipAnnotation.getSyncVersion() == getVersion()) {
      return liveVipAnnotation;
    }
    // Base-class fields are approved first, then the fields shared by VIP annotations, then the
    // ones declared here.
    doBasicApprove(context, liveVipAnnotation);
    approveBasicVipAnnotation(context, this, liveVipAnnotation);
    
    // The gene is replaced by the context's approved accession object. Plain values such as the
    // PMID and dates are copied as they are.
    liveVipAnnotation.setGene(context.getApprovedAccessionObject(getGene()));
    liveVipAnnotation.setCitationPmid(getCitationPmid());
    liveVipAnnotation.setSubmissionDate(getSubmissionDate());
    // The three people lists are passed to ApproveUtils by the property names submittedBy,
    // updatedBy and reviewedBy, which match the accessors above.
    ApproveUtils.approveBasicObjectCollection(context, this, liveVipAnnotation, "submittedBy", Person.class);
    ApproveUtils.approveBasicObjectCollection(context, this, liveVipAnnotation, "updatedBy", Person.class);
    ApproveUtils.approveBasicObjectCollection(context, this, liveVipAnnotation, "reviewedBy", Person.class);
    liveVipAnnotation.setLastReviewedDate(getLastReviewedDate());
    liveVipAnnotation.setReviewed(isReviewed());
    liveVipAnnotation.setStructuralInfo(getStructuralInfo());
    liveVipAnnotation.setStructuralInfoHtml(getStructuralInfoHtml());
    
    return liveVipAnnotation;
  }


  @Override
  public int compareTo(VipAnnotation o) {
    // Orders by gene first. Only when the genes tie does it fall back to the shared basic-object
    // comparator.
    int rez = ComparatorUtils.compare(getGene(), o.getGene());
    if (rez != 0) { return rez; }
    return BasicObjectComparator.getComparator().compare(this, o);
  }


  @Override
  public void handlePostCommitEvent(Session session)
      throws HibernateException {
    // Tells ConnectionUtil whether this session works on the live schema along with the committed
    // entity.
    ConnectionUtil.updateConnections(DbUtils.isLiveSchema(session), this);
  }

  @Override
  public void handleDeleteEvent(Session session)
      throws HibernateException {
    // Any exception, checked ones included, is rethrown as an unchecked PgkbRuntimeException that
    // keeps the original as its cause.
    try {
      ConnectionUtil.deleteConnections(session, this);
    } catch (Exception ex) {
      throw new PgkbRuntimeException("Error writing connections to DB", ex);
    }
  }
}
