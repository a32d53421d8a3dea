/*
 * Maps a study group to the StudyGroups table, joined to its parent accession row by studyGroupId.
 * It holds sorted many-to-many links to subjects, ontology terms and cross references. Each set is
 * created lazily on the first add, and the remove methods do nothing while it is still null.
 * Approval copies the accession fields and the subject links onto the live copy. It returns early
 * when the live copy's sync version already equals this object's version.
 */
package org.dramevel.db;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.StudyGroup;
import org.dramevel.api.Subject;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;

@Entity
@Table(name = "StudyGroups")
@PrimaryKeyJoinColumn(name = "studyGroupId")
public class DbStudyGroup extends DbAccessionObject implements StudyGroup {

  private SortedSet<Subject> m_subjects;
  private SortedSet<OntologyTerm> m_ontologyTerms;
  private SortedSet<CrossReference> m_crossReferences;


  static {
    // Runs once on class initialization to bind the STUDY_GROUP object type to the interface and
    // this entity class.
    ObjectType.STUDY_GROUP.setClasses(StudyGroup.class, DbStudyGroup.class);
  }


  public DbStudyGroup() {
    super(ObjectType.STUDY_GROUP);
  }

  /**
   * Subjects link through the StudyGroupSubjects join table; cascades stop short of remove, so
   * deleting a group does not delete its subjects.
   */
  @Override
  @ManyToMany(targetEntity = DbSubject.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(name = "StudyGroupSubjects",
      joinColumns = @JoinColumn(name = "studyGroupId"),
      inverseJoinColumns = @JoinColumn(name = "subjectId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<Subject> getSubjects() {
    return m_subjects;
  }


  void setSubjects(SortedSet<Subject> subjects) {
    m_subjects = subjects;
  }


  /**
   * Null is ignored; the TreeSet uses natural ordering, so a subject comparing equal to one
   * already present is not added again.
   */
  @Override
  public void addSubject(Subject subject) {

    if (subject != null) {
      if (m_subjects == null) {
        m_subjects = Sets.newTreeSet();
      }
      m_subjects.add(subject);
    }
  }


  @Override
  public void removeSubject(Subject subject) {

    if (subject != null) {
      if (m_subjects != null) {
        m_subjects.remove(subject);
      }
    }
  }


  /**
   * When the context reports this group as not approvable, the existing live object is returned
   * unchanged.
   */
  @Override
  public StudyGroup approve(ApprovalContext context) throws PgkbException {

    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }

    DbStudyGroup liveObj = context.getLiveObject(this, true);
    // Example: live sync version 4 and this version 4 means the live copy is current and nothing
    // is copied; version 5 against 4 runs both copy steps.
    if (liveObj.getSyncVersion() == getVersion()) {
      return liveObj;
    }

    approveAccessionObject(context, this, liveObj);

    // Subjects are carried over as accession objects, unlike the splices of a splice set, which
    // are basic objects.
    ApproveUtils.approveAccessionObjectCollection(context, this, liveObj, "subjects", Subject.class);

    return liveObj;
  }

  /**
   * Shares the ObjectOntologyTermAssoc table, keyed by accessionId, with the other entities here
   * that map ontology terms the same way.
   */
  @Override
  @ManyToMany(targetEntity = DbOntologyTerm.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(name = "ObjectOntologyTermAssoc",
      joinColumns = @JoinColumn(name = "accessionId"),
      inverseJoinColumns = @JoinColumn(name = "ontologyTermId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<OntologyTerm> getOntologyTerms() {

    return m_ontologyTerms;
  }


  void setOntologyTerms(SortedSet<OntologyTerm> ontologyTerms) {

    m_ontologyTerms = ontologyTerms;
  }


  @Override
  public void addOntologyTerm(OntologyTerm ontologyTerm) {

    if (ontologyTerm != null) {
      if (m_ontologyTerms == null) {
        m_ontologyTerms = Sets.newTreeSet();
      }
      m_ontologyTerms.add(ontologyTerm);
    }
  }


  @Override
  public void removeOntologyTerm(OntologyTerm ontologyTerm) {

    if (ontologyTerm != null) {
      if (m_ontologyTerms != null) {
        m_ontologyTerms.remove(ontologyTerm);
      }
    }
  }


  /**
   * Clearing keeps the same set instance; a null set stays null.
   */
  @Override
  public void removeAllOntologyTerms() {

    if (m_ontologyTerms != null) {
      m_ontologyTerms.clear();
    }
  }


  /**
   * Gets the cross reference.
   *
   * @return the cross reference
   */
  @Override
  @ManyToMany(targetEntity = CrossReference.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "ObjectXrefAssociations",
      joinColumns = @JoinColumn(name = "drameVelAccessionId"),
      inverseJoinColumns = @JoinColumn(name = "xrefId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<CrossReference> getCrossReferences() {

    // Cross references use ObjectXrefAssociations keyed by drameVelAccessionId, not the
    // accessionId column that ontology terms use.
    return m_crossReferences;
  }


  /**
   * Sets the cross reference.
   *
   * @param crossReferences the cross reference
   */
  void setCrossReferences(SortedSet<CrossReference> crossReferences) {

    m_crossReferences = crossReferences;
  }


  /**
   * Cross references follow the same lazy creation and natural ordering as subjects and ontology
   * terms.
   */
  @Override
  public void addCrossReference(CrossReference crossReference) {

    if (crossReference != null) {
      if (m_crossReferences == null) {
        m_crossReferences = Sets.newTreeSet();
      }
      m_crossReferences.add(crossReference);
    }
  }


  @Override
  public void removeCrossReference(CrossReference crossReference) {

    if (m_crossReferences != null && crossReference != null) {
      m_crossReferences.remove(crossReference);
    }
  }


  @Override
  public void removeAllCrossReferences() {

    if (m_crossReferences != null) {
      m_crossReferences.clear();
    }
  }
}
