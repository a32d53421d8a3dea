/*
 * Groups splices into a sorted set and keeps each member's parent reference in step with
 * membership, alongside sorted sets of ontology terms and cross references. Each collection is
 * created lazily on the first add, so getters may return null until then. approve copies the
 * accession fields and the splices onto the live counterpart. It skips that work when the live
 * copy already carries this object's version.
 */
package org.dramevel.db;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.Splice;
import org.dramevel.api.SpliceSet;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;

public class DbSpliceSet extends DbAccessionObject implements SpliceSet {

  private SortedSet<Splice> m_splices;
  private SortedSet<OntologyTerm> m_ontologyTerms;
  private SortedSet<CrossReference> m_crossReferences;


  static {
    // Runs once when the class is initialized, tying the SPLICE_SET object type to the interface
    // and this implementation.
    ObjectType.SPLICE_SET.setClasses(SpliceSet.class, DbSpliceSet.class);
  }


  public DbSpliceSet() {

    super(ObjectType.SPLICE_SET);
  }


  @Override
  public SortedSet<Splice> getSplices() {

    return m_splices;
  }


  void setSplices(SortedSet<Splice> splices) {

    m_splices = splices;
  }


  /**
   * Null is ignored. The cast means only DbSplice instances can be added; any other Splice
   * implementation fails with ClassCastException. The parent is set even when an equal splice is
   * already present and the add changes nothing.
   */
  @Override
  public void addSplice(Splice splice) {
    if (splice != null) {
      if (m_splices == null) {
        m_splices = Sets.newTreeSet();
      }
      ((DbSplice)splice).setParent(this);
      m_splices.add(splice);
    }
  }


  @Override
  public void removeSplice(Splice splice) {

    if (splice != null && m_splices != null) {
      // The parent is cleared only when the splice was actually in the set, so removing a splice
      // that belongs elsewhere leaves its parent alone.
      if (m_splices.remove(splice)) {
        ((DbSplice) splice).setParent(null);
      }
    }
  }


  @Override
  public SpliceSet approve(ApprovalContext context) throws PgkbException {

    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }

    DbSpliceSet liveObj = context.getLiveObject(this, true);
    // Equal sync version and version means the live copy already reflects this object, e.g. both
    // at 3, so nothing is copied; otherwise accession fields and then splices are copied, in that
    // order.
    if (liveObj.getSyncVersion() == getVersion()) {
      return liveObj;
    }

    approveAccessionObject(context, this, liveObj);

    // Splices are handled as basic objects rather than accession objects, matching DbSplice being
    // an AbstractBasicObject.
    ApproveUtils.approveBasicObjectCollection(context, this, liveObj, "splices", Splice.class);

    return liveObj;
  }
  /**
   * Cascade covers persist, merge and refresh but not remove, so deleting this set leaves the
   * linked terms in place.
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
   * Clears the existing set in place instead of replacing it; a null set is left null.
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
