/*
 * Maps the text and collection properties shared by VIP annotations onto database columns and join
 * tables as a JPA mapped superclass, and carries them from a preview annotation to a live one
 * during approval. The four text properties are lazily fetched large objects, and the three sets
 * are stored in join tables and kept sorted by the elements' natural order. Each set stays null
 * until it is set or something is added, so getters may return null. Approval copies the text,
 * hands the key PMID and phenotype dataset sets to ApproveUtils, then approves every link
 * annotation that points at the preview copy.
 */
package org.dramevel.db.annotation;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.SortedSet;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.dramevel.api.annotation.BasicVipAnnotation;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;
import org.dramevel.util.comparators.BasicObjectComparator;

@MappedSuperclass
public abstract class DbBasicVipAnnotation<T extends BasicVipAnnotation> extends DbAnnotation<T> implements BasicVipAnnotation<T> {

  static {
    // Runs once when this class is initialized, so the VIP object type is paired with the
    // interface and this mapped class only from then on.
    ObjectType.VIP.setClasses(BasicVipAnnotation.class, DbBasicVipAnnotation.class);
  }
  
  private String m_description;
  private String m_descriptionHtml;
  private String m_appendix;
  private String m_appendixHtml;
  /**
   * These three sets are null until a setter or the matching add method supplies one.
   */
  private SortedSet<CrossReference> m_keyPmids;
  private SortedSet<AccessionIdentifier> m_phenotypeDatasets;
  private SortedSet<CrossReference> m_evidence;

  /**
   * Mapping annotations sit on getters, so Hibernate reads and writes through the accessors; the
   * other three text getters repeat this lazy LOB mapping with the custom utfString type.
   */
  @Override
  @Column(name = "description")
  @Type(type = "utfString")
  @Lob
  @Basic(fetch = FetchType.LAZY)
  public String getDescription() {
    return m_description;
  }

  @Override
  public void setDescription(String desc) {
    m_description = desc;
  }


  @Override
  @Column(name = "descriptionHtml")
  @Type(type = "utfString")
  @Lob
  @Basic(fetch = FetchType.LAZY)
  public String getDescriptionHtml() {
    return m_descriptionHtml;
  }

  @Override
  public void setDescriptionHtml(String desc) {
    m_descriptionHtml = desc;
  }


  @Override
  @Column(name = "appendix")
  @Type(type = "utfString")
  @Lob
  @Basic(fetch = FetchType.LAZY)
  public String getAppendix() {
    return m_appendix;
  }

  @Override
  public void setAppendix(String appendix) {
    m_appendix = appendix;
  }


  @Override
  @Column(name = "appendixHtml")
  @Type(type = "utfString")
  @Lob
  @Basic(fetch = FetchType.LAZY)
  public String getAppendixHtml() {
    return m_appendixHtml;
  }

  @Override
  public void setAppendixHtml(String appendix) {
    m_appendixHtml = appendix;
  }


  /**
   * Text values are copied straight from previewAnn, while the two collection steps receive this
   * instance as the source and name each collection by its property string, which matches the
   * getters getKeyPmids and getPhenotypeDatasets.
   */
  protected void approveBasicVipAnnotation(ApprovalContext context, BasicVipAnnotation previewAnn, BasicVipAnnotation liveAnn) throws PgkbException {

    liveAnn.setDescription(previewAnn.getDescription());
    liveAnn.setAppendix(previewAnn.getAppendix());
    liveAnn.setDescriptionHtml(previewAnn.getDescriptionHtml());
    liveAnn.setAppendixHtml(previewAnn.getAppendixHtml());

    ApproveUtils.approveBasicObjectCollection(context, this, liveAnn, "keyPmids", CrossReference.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, liveAnn, "phenotypeDatasets", AccessionIdentifier.class);

    approveLinkAnns(context, previewAnn);

  }


  /**
   * Approves every link annotation attached to the preview annotation.
   */
  @SuppressWarnings("unchecked")
  private void approveLinkAnns(ApprovalContext context, BasicVipAnnotation previewAnn) throws PgkbException {

    // Only ids are fetched, using positional parameter 0 bound to the preview annotation's id;
    // each matching link annotation is then loaded one by one from the same preview session.
    List<Long> rez = context.getPreviewHibernateSession().createQuery(
        "select vl.id from DbLinkAnnotation vl where vl.annotation.id=?").
        setParameter(0, Long.valueOf(previewAnn.getId())).
        list();

    for (Long result : rez) {
      LinkAnnotation linkAnn = (LinkAnnotation) context.getPreviewHibernateSession().get(DbLinkAnnotation.class, result);
      linkAnn.approve(context);
      // Saving after every link annotation stores whatever that approval created before the next
      // one is approved.
      context.saveNewObjects();
    }

  }


  /**
   * Default ordering, delegated to {@link BasicObjectComparator}.
   */
  @Override
  public int compareTo(BasicVipAnnotation o) {
    return BasicObjectComparator.getComparator().compare(this, o);
  }


  /**
   * Cascades cover persist, merge and refresh but not remove, so deleting an annotation leaves its
   * cross references in place and only drops rows of the join table.
   */
  @Override
  @ManyToMany(
      targetEntity = CrossReference.class,
      cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "VipAnnKeyPmidAssoc", 
      joinColumns = @JoinColumn(name = "vipAnnotationId"), 
      inverseJoinColumns = @JoinColumn(name = "xrefId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<CrossReference> getKeyPmids() {
    return m_keyPmids;
  }

  @Override
  public void addKeyPmid(CrossReference keyPmid) {

    if (keyPmid != null) {
      if (m_keyPmids == null) {
        // Guava builds a TreeSet on natural ordering, so elements must be Comparable and contains,
        // add and remove match by compareTo rather than equals.
        m_keyPmids = Sets.newTreeSet();
      }
      if (!m_keyPmids.contains(keyPmid)) {
        m_keyPmids.add(keyPmid);
      }
    }
  }

  @Override
  public void setKeyPmids(SortedSet<CrossReference> keyPmids) {
    // The given set is stored as is, replacing any earlier one; null is accepted and resets the
    // property.
    m_keyPmids = keyPmids;
  }

  @Override
  public void removeKeyPmid(CrossReference keyPmid) {
    if (m_keyPmids != null && keyPmid != null) {
      m_keyPmids.remove(keyPmid);
    }
  }

  @Override
  public void removeAllKeyPmids() {
    if (m_keyPmids != null) {
      m_keyPmids.clear();
    }
  }


  /**
   * Unlike key PMIDs there is no persist cascade, so a dataset added here is not saved by
   * persisting this annotation and must already be a stored identifier.
   */
  @Override
  @ManyToMany(
      targetEntity = DbAccessionIdentifier.class, 
      cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "VipAnnDatasetAssoc", 
      joinColumns = @JoinColumn(name = "vipAnnotationId"), 
      inverseJoinColumns = @JoinColumn(name = "datasetId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getPhenotypeDatasets() {
    return m_phenotypeDatasets;
  }

  @Override
  public void setPhenotypeDatasets(SortedSet<AccessionIdentifier> phenotypeDatasets) {
    m_phenotypeDatasets = phenotypeDatasets;
  }

  @Override
  public void addPhenotypeDataset(AccessionIdentifier phenotypeDataset) {
    if (phenotypeDataset != null) {
      if (m_phenotypeDatasets == null) {
        m_phenotypeDatasets = Sets.newTreeSet();
      }
      if (!m_phenotypeDatasets.contains(phenotypeDataset)) {
        m_phenotypeDatasets.add(phenotypeDataset);
      }
    }
  }

  @Override
  public void removePhenotypeDataset(AccessionIdentifier phenotypeDataset) {
    if (m_phenotypeDatasets != null && phenotypeDataset != null) {
      m_phenotypeDatasets.remove(phenotypeDataset);
    }
  }

  @Override
  public void removeAllPhenotypeDataset() {
    // Clearing in place keeps the same set instance, which lets Hibernate see the removals; a null
    // set is left null.
    if (m_phenotypeDatasets != null) {
      m_phenotypeDatasets.clear();
    }
  }


  /**
   * Evidence is one-to-many through the join table BasicObjEvidenceAssoc, keyed by objectId, with
   * the same cascades as key PMIDs.
   */
  @Override
  @OneToMany(
      targetEntity = CrossReference.class,
      cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "BasicObjEvidenceAssoc", 
      joinColumns = @JoinColumn(name = "objectId"), 
      inverseJoinColumns = @JoinColumn(name = "xrefId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<CrossReference> getEvidence() {
    return m_evidence;
  }

  @Override
  public void setEvidence(SortedSet<CrossReference> evidence) {
    m_evidence = evidence;
  }

  @Override
  public void addEvidence(CrossReference evidence) {
    if (evidence != null) {
      if (m_evidence == null) {
        m_evidence = Sets.newTreeSet();
      }
      // No contains check is made here; a TreeSet ignores an element that compares equal to one
      // already present, so adding twice keeps one copy.
      m_evidence.add(evidence);
    }
  }

  @Override
  public void removeEvidence(CrossReference evidence) {
    if (evidence != null && m_evidence != null) {
      m_evidence.remove(evidence);
    }
  }

  @Override
  public void removeAllEvidence() {
    if (m_evidence != null) {
      m_evidence.clear();
    }
  }


}
