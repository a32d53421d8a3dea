/*
 * Maps a link annotation to the LinkAnnotations table, joined by primary key to its parent
 * annotation row. It stores two linked accession objects, a parent annotation, an ontology term, a
 * type, some text and three sorted collections, which Hibernate reads through the annotated
 * getters. The add and remove helpers ignore null arguments, and the add helpers create each
 * sorted set on first use. approve copies this draft's state onto the live copy supplied by the
 * approval context, resolving every reference to its approved form, and does nothing when the live
 * copy's sync version already equals this object's version.
 */
package org.dramevel.db.annotation;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.dramevel.api.DataSource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.annotation.Annotation;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.util.comparators.LinkAnnotationComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database hibernate representation of a LinkAnnotation.
 * @see LinkAnnotation
 */
@Entity
@Table(name="LinkAnnotations")
@PrimaryKeyJoinColumn(name="linkAnnotationId")
public class DbLinkAnnotation extends DbAnnotation<LinkAnnotation> implements LinkAnnotation {
  private static final Logger sf_logger = LoggerFactory.getLogger(DbLinkAnnotation.class);
  private AccessionIdentifier m_object1;
  private Annotation m_annotation;
  private AccessionIdentifier m_object2;
  private OntologyTerm m_ontologyTerm;
  private LinkAnnotationType m_type;
  private String m_text;
  /**
   * Stays null until Hibernate loads it or addRelatedObject first runs, so callers of
   * getRelatedObjects must allow for null.
   */
  private SortedSet<AccessionIdentifier> m_relatedObjects;
  private SortedSet<DataSource> m_sources;
  /**
   * New instances start uncurated and valid until the setters or Hibernate change them.
   */
  private boolean m_curated = false;
  private boolean m_valid = true;
  private SortedSet<CrossReference> m_evidence;

  @Override
  @ManyToOne(targetEntity=DbAccessionIdentifier.class,
             cascade={CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name="accessionId1")
  public AccessionIdentifier getObject1() {
    return m_object1;
  }

  @Override
  public void setObject1(AccessionIdentifier accId) {
    m_object1 = accId;
  }

  @Override
  @ManyToOne(targetEntity=DbAnnotation.class,
             cascade={CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name="annotationId")
  public Annotation getAnnotation() {
    return m_annotation;
  }

  @Override
  public void setAnnotation(Annotation annotation) {
    m_annotation = annotation;
  }

  @Override
  @ManyToOne(targetEntity=DbAccessionIdentifier.class,
             cascade={CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name="accessionId2")
  public AccessionIdentifier getObject2() {
    return m_object2;
  }

  @Override
  public void setObject2(AccessionIdentifier accId) {
    m_object2 = accId;
  }

  /**
   * Unlike the accession links, this cascade includes PERSIST, so saving the annotation also
   * persists a new, unsaved ontology term.
   */
  @Override
  @ManyToOne(targetEntity=DbOntologyTerm.class,
             cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name="ontologyTermId")
  public OntologyTerm getOntologyTerm() {
    return m_ontologyTerm;
  }

  @Override
  public void setOntologyTerm(OntologyTerm term) {
    m_ontologyTerm = term;
  }

  /**
   * Stored through the custom Hibernate type linkAnnotationType and required to be non-null by
   * bean validation.
   */
  @Override
  @Column(name="type")
  @Type(type="linkAnnotationType")
  @NotNull
  public LinkAnnotationType getType() {
    return m_type;
  }

  @Override
  public void setType(LinkAnnotationType type) {
    m_type = type;
  }

  @Override
  @Column(name="text")
  @Lob
  public String getText() {
    return m_text;
  }

  @Override
  public void setText(String text) {
    m_text = text;
  }

  /**
   * Rows live in the AnnotationRelatedObjects join table and are kept in natural sort order when
   * loaded.
   */
  @Override
  @OneToMany(targetEntity=DbAccessionIdentifier.class,
             cascade={CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="AnnotationRelatedObjects",
             joinColumns=@JoinColumn(name="annotationId"),
             inverseJoinColumns=@JoinColumn(name="accessionId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedObjects() {
    return m_relatedObjects;
  }

  /**
   * Package-private, so code outside this package changes the set only through the add and remove
   * methods.
   */
  void setRelatedObjects(SortedSet<AccessionIdentifier> relatedObjects) {
    m_relatedObjects = relatedObjects;
  }

  @Override
  public void addRelatedObject(AccessionIdentifier accId) {
    if (accId != null) {
      // Created lazily as a TreeSet, so elements need a natural ordering; adding an equal element
      // twice leaves a single entry.
      if (m_relatedObjects == null)
        m_relatedObjects = Sets.newTreeSet();
      m_relatedObjects.add(accId);
    }
  }

  @Override
  public void removeRelatedObject(AccessionIdentifier accId) {
    // Quietly does nothing for a null argument or a set that was never created.
    if (accId != null && m_relatedObjects != null)
      m_relatedObjects.remove(accId);
  }

  @Override
  public void removeAllRelatedObjects() {
    if (m_relatedObjects != null)
      m_relatedObjects.clear();
  }

  /**
   * Sources are plain values, not entities, stored in AnnotationSources through the custom
   * dataSource type.
   */
  @Override
  @ElementCollection
  @JoinTable(name="AnnotationSources",
             joinColumns=@JoinColumn(name="annotationId"))
  @Column(name="source")
  @Type(type="dataSource")
  @Sort(type = SortType.NATURAL)
  @NotNull
  public SortedSet<DataSource> getSources() {
    return m_sources;
  }

  void setSources(SortedSet<DataSource> sources) {
    m_sources = sources;
  }

  @Override
  public void addSource(DataSource source) {
    if (source != null) {
      if (m_sources == null)
        m_sources = Sets.newTreeSet();
      m_sources.add(source);
    }
  }

  @Override
  public void removeSource(DataSource source) {
    if (source != null && m_sources != null)
      m_sources.remove(source);
  }

  @Override
  public void removeAllSources() {
    if (m_sources != null)
      m_sources.clear();
  }

  /**
   * Ordering is delegated to the shared LinkAnnotationComparator, so sorted sets of link
   * annotations follow its rules.
   */
  @Override
  public int compareTo(LinkAnnotation obj) {
    return LinkAnnotationComparator.getComparator().compare(this, obj);
  }

  @Override
  @Column(name="isCurated")
  public boolean isCurated() {
    return m_curated;
  }

  @Override
  public void setCurated(boolean curated) {
    m_curated = curated;
  }

  @Override
  @Column(name="isValid")
  public boolean isValid() {
    return m_valid;
  }

  @Override
  public void setValid(boolean valid) {
    m_valid = valid;
  }

  @Override
  public LinkAnnotation approve(ApprovalContext context) throws PgkbException {
    // An object the context will not approve leaves the live copy untouched and simply returns it.
    if (!context.isApprovable(this))
      return context.getLiveBasicObject(this);
    // check for update
    LinkAnnotation liveAnn = (LinkAnnotation) context.getLiveBasicObject(this, DbLinkAnnotation.class);
    // Matching versions mean the draft has not changed since its last approval, so the copy is
    // skipped.
    if (liveAnn.getSyncVersion() == getVersion())
      return liveAnn;

    // do the real approval
    doBasicApprove(context, liveAnn);
    // doBasicApprove has already copied the inherited fields; the scalar fields of this type are
    // copied directly.
    liveAnn.setCurated(isCurated());
    liveAnn.setText(getText());
    liveAnn.setType(getType());
    liveAnn.setValid(isValid());

    // References are swapped for their approved objects so the live annotation points at live rows
    // rather than draft ones.
    liveAnn.setAnnotation(context.getApprovedBasicObject(getAnnotation(), DbAnnotation.class));
    liveAnn.setOntologyTerm(context.getApprovedBasicObject(getOntologyTerm(), DbOntologyTerm.class));

    // Clearing first makes sources removed from the draft disappear from the live copy as well,
    // not only new ones get added.
    liveAnn.removeAllSources();
    for (DataSource source : getSources())
      liveAnn.addSource(source);

    // A null link is copied as null, so a link removed in the draft is also removed live.
    if (getObject1() == null)
      liveAnn.setObject1(null);
    else
      liveAnn.setObject1(context.getApprovedAccessionObject(getObject1()));
    if (getObject2() == null)
      liveAnn.setObject2(null);
    else
      liveAnn.setObject2(context.getApprovedAccessionObject(getObject2()));
    // Related objects are resolved as a collection by ApproveUtils, addressed by the property name
    // relatedObjects.
    ApproveUtils.approveAccessionObjectCollection(context, this, liveAnn, "relatedObjects",
      AccessionIdentifier.class);

    return liveAnn;
  }

  /**
   * Evidence goes through BasicObjEvidenceAssoc keyed by objectId, and PERSIST cascades so new
   * cross references are saved with the annotation.
   */
  @Override
  @OneToMany(targetEntity=CrossReference.class,
             cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="BasicObjEvidenceAssoc",
             joinColumns=@JoinColumn(name="objectId"),
             inverseJoinColumns=@JoinColumn(name="xrefId"))
  @Sort(type=SortType.NATURAL)
  public SortedSet<CrossReference> getEvidence() {
    return m_evidence;
  }

  /**
   * Public, unlike the other collection setters; it replaces the whole set reference.
   */
  @Override
  public void setEvidence(SortedSet<CrossReference> evidence) {
    m_evidence = evidence;
  }

  @Override
  public void addEvidence(CrossReference evidence) {
    if (evidence != null) {
      if (m_evidence == null)
        m_evidence = Sets.newTreeSet();
      m_evidence.add(evidence);
    }
  }

  @Override
  public void removeEvidence(CrossReference evidence) {
    if (evidence != null && m_evidence != null)
      m_evidence.remove(evidence);
  }

  @Override
  public void removeAllEvidence() {
    if (m_evidence != null)
      m_evidence.clear();
  }
}
