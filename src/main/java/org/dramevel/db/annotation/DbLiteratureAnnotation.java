/*
 * Maps a literature annotation, joined by primary key to its parent annotation row, holding a
 * literature id and a sorted set of related accession objects. Only drugs, genes, diseases,
 * haplotypes and pathways are accepted as related objects. Loading the class registers it with
 * ObjectType.LITERATURE_ANNOTATION. approve copies the literature id and related objects onto the
 * live copy. Hibernate events drive ConnectionUtil, which updates connections after a commit and
 * deletes them when the annotation is deleted.
 */
package org.dramevel.db.annotation;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.annotation.LiteratureAnnotation;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.PgkbRuntimeException;
import org.dramevel.hibernate.DeleteEventHandler;
import org.dramevel.hibernate.PostCommitEventHandler;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.util.ConnectionUtil;
import org.dramevel.util.DbUtils;
import org.dramevel.util.comparators.BasicObjectComparator;

/**
 * DB hibernate representation of a LiteratureAnnotation.
 * @see LiteratureAnnotation
 */
@Entity
@Table(name="LiteratureAnnotations2")
@PrimaryKeyJoinColumn(name="literatureAnnotationId")
public class DbLiteratureAnnotation extends DbAnnotation<LiteratureAnnotation> implements LiteratureAnnotation, PostCommitEventHandler, DeleteEventHandler {
  /**
   * -1 stands for no literature id set yet.
   */
  private long m_literatureId = -1;
  private SortedSet<AccessionIdentifier> m_relatedObjects;

  static {
    // Runs once when the class loads, tying this object type to both the interface and this class.
    ObjectType.LITERATURE_ANNOTATION.setClasses(LiteratureAnnotation.class, DbLiteratureAnnotation.class);
  }

  /**
   * Empties the set but keeps the same instance, just as removeAllRelatedObjects does.
   */
  public void clear() {
    if (m_relatedObjects != null)
      m_relatedObjects.clear();
  }


  @Override
  @Column(name="literatureId")
  public long getLiteratureId() {
    return m_literatureId;
  }

  @Override
  public void setLiteratureId(long litId) {
    m_literatureId = litId;
  }

  @Override
  @OneToMany(targetEntity=DbAccessionIdentifier.class,
             cascade={CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="LitAnnRelatedObjectsAssoc",
             joinColumns=@JoinColumn(name="literatureAnnotationId"),
             inverseJoinColumns=@JoinColumn(name="accessionId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedObjects() {
    return m_relatedObjects;
  }

  void setRelatedObjects(SortedSet<AccessionIdentifier> objs) {
    m_relatedObjects = objs;
  }

  @Override
  public void addRelatedObject(AccessionIdentifier obj) {
    if (obj != null) {
      // Any other object type is rejected with an IllegalArgumentException naming its accession
      // id, symbol and type; a null argument is ignored before this check runs.
      if (obj.getObjectType() != ObjectType.DRUG && obj.getObjectType() != ObjectType.GENE
          && obj.getObjectType() != ObjectType.DISEASE && obj.getObjectType() != ObjectType.HAPLOTYPE
          && obj.getObjectType() != ObjectType.PATHWAY) {
        throw new IllegalArgumentException("Not a drug/gene/disease/haplotype/pathway. ("
            + obj.getAccessionId() + " : " + obj.getSymbol() + " : " + obj.getObjectType() + ").");
      }
      // Created lazily as a TreeSet; a duplicate add leaves a single entry.
      if (m_relatedObjects == null)
        m_relatedObjects = Sets.newTreeSet();
      m_relatedObjects.add(obj);
    }
  }

  @Override
  public void removeRelatedObject(AccessionIdentifier obj) {
    if (obj != null && m_relatedObjects != null)
      m_relatedObjects.remove(obj);
  }

  @Override
  public void removeAllRelatedObjects() {
    if (m_relatedObjects != null)
      m_relatedObjects.clear();
  }


  @Override
  public LiteratureAnnotation approve(ApprovalContext context) throws PgkbException {
    // Objects the context will not approve return the current live copy unchanged.
    if (!context.isApprovable(this))
      return context.getLiveBasicObject(this);
    // check for updates
    LiteratureAnnotation liveAnn =
        (LiteratureAnnotation) context.getLiveBasicObject(this, DbLiteratureAnnotation.class);
    // Equal versions mean nothing changed since the last approval.
    if (liveAnn.getSyncVersion() == getVersion())
      return liveAnn;

    // Inherited fields are copied first, then the literature id, then the related objects, which
    // are resolved through ApproveUtils by property name.
    super.doBasicApprove(context, liveAnn);
    liveAnn.setLiteratureId(getLiteratureId());
    ApproveUtils.approveAccessionObjectCollection(context, this, liveAnn, "relatedObjects",
        AccessionIdentifier.class);
    return liveAnn;
  }


  /**
   * Compares annotations using the basic object comparator.
   * @param o the object to compare
   * @see BasicObjectComparator
   */
  @Override
  public int compareTo(LiteratureAnnotation o) {
    return BasicObjectComparator.getComparator().compare(this, o);
  }


  // HIBERNATE EVENTS

  @Override
  public void handlePostCommitEvent(Session session) throws HibernateException {
    // Connections are rebuilt after commit, against the live or the non-live schema depending on
    // the session.
    ConnectionUtil.updateConnections(DbUtils.isLiveSchema(session), this);
  }

  @Override
  public void handleDeleteEvent(Session session) throws HibernateException {
    try {
      // Wrapping lets checked exceptions from connection deletion leave a method that declares
      // only HibernateException.
      ConnectionUtil.deleteConnections(session, this);
    } catch (Exception ex) {
      throw new PgkbRuntimeException("Error writing connections to DB", ex);
    }
  }
}
