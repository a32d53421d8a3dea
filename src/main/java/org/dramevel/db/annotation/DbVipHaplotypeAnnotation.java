/*
 * Maps a haplotype VIP annotation onto VipHaplotypeAnnotations, joined by primary key to its base
 * type. It holds a required gene, an optional variant location, a name, a definitive
 * cross-reference, phenotype text and a sorted set of haplotypes. approve pushes this draft onto
 * its live counterpart through the approval context. compareTo orders by gene and then by
 * haplotypes, and toString picks the most descriptive label available. Commit and delete events go
 * to ConnectionUtil in the same way as for DbVipAnnotation.
 */
package org.dramevel.db.annotation;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.dramevel.api.Haplotype;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.api.annotation.VipHaplotypeAnnotation;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbHaplotype;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.PgkbRuntimeException;
import org.dramevel.hibernate.DeleteEventHandler;
import org.dramevel.hibernate.PostCommitEventHandler;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.util.ComparatorUtils;
import org.dramevel.util.ConnectionUtil;
import org.dramevel.util.DbUtils;
import org.dramevel.util.comparators.BasicObjectComparator;

/**
 * This entity represents a haplotype VIP annotation.
 */
@Entity
@Table(name = "VipHaplotypeAnnotations")
@PrimaryKeyJoinColumn(name = "vipHaplotypeAnnotationId")
public class DbVipHaplotypeAnnotation extends DbBasicVipAnnotation<VipHaplotypeAnnotation>
    implements VipHaplotypeAnnotation, PostCommitEventHandler, DeleteEventHandler {
  private AccessionIdentifier m_gene;
  private VariantLocation m_location;
  private String m_haplotypeName;
  private CrossReference m_definitiveXref;
  private String m_phenotypeInfo;
  private String m_phenotypeInfoHtml;
  /**
   * Starts as an empty TreeSet, so getHaplotypes is non-null unless setHaplotypes passes null.
   * Elements are kept in natural order and must be mutually comparable.
   */
  private SortedSet<Haplotype> m_haplotypes = Sets.newTreeSet();


  @Override
  public VipHaplotypeAnnotation approve(ApprovalContext context) throws PgkbException {
    if (!context.isApprovable(this)) {
      return context.getLiveBasicObject(this);
    }
    // The location is approved before the version check, so this runs even when the sync shortcut
    // below returns early. A null location stays null on the live copy.
    VariantLocation liveVarLoc = null;
    if (getLocation() != null) {
      liveVarLoc = context.getApprovedBasicObject(getLocation(), DbVariantLocation.class);
    }
    VipHaplotypeAnnotation liveVipHaplotypeAnn = (VipHaplotypeAnnotation)context.getLiveBasicObject(this, DbVipHaplotypeAnnotation.class);
    // A matching sync version means the live copy already reflects this draft, so copying is
    // skipped.
    if (liveVipHaplotypeAnn.getSyncVersion() == getVersion()) {
      return liveVipHaplotypeAnn;
    }
    doBasicApprove(context, liveVipHaplotypeAnn);
    approveBasicVipAnnotation(context, this, liveVipHaplotypeAnn);
    
    // The gene and the cross-reference are swapped for their approved counterparts from the
    // context. The name and phenotype text are copied as they are.
    liveVipHaplotypeAnn.setGene(context.getApprovedAccessionObject(getGene()));
    liveVipHaplotypeAnn.setLocation(liveVarLoc);
    liveVipHaplotypeAnn.setName(getName());
    liveVipHaplotypeAnn.setDefinitiveXref(context.getApprovedBasicObject(getDefinitiveXref(), CrossReference.class));
    liveVipHaplotypeAnn.setPhenotypeInfo(getPhenotypeInfo());
    liveVipHaplotypeAnn.setPhenotypeInfoHtml(getPhenotypeInfoHtml());
    return liveVipHaplotypeAnn;
  }
  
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

  /**
   * Many annotations may share one location row through variantLocationId. Persist, merge and
   * refresh cascade to it.
   */
  @ManyToOne(targetEntity = DbVariantLocation.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name = "variantLocationId")
  @Override
  public VariantLocation getLocation() {
    return m_location;
  }

  @Override
  public void setLocation(VariantLocation location) {
    m_location = location;
  }

  @Column(name = "HaplotypeName")
  @Override
  public String getName() {
    return m_haplotypeName;
  }

  @Override
  public void setName(String name) {
    m_haplotypeName = name;
  }

  @ManyToOne(targetEntity = CrossReference.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name = "definitiveXrefId")
  @Override
  public CrossReference getDefinitiveXref() {
    return m_definitiveXref;
  }

  @Override
  public void setDefinitiveXref(CrossReference xref) {
    m_definitiveXref = xref;
  }

  /**
   * Large UTF text stored as a LOB through the utfString type, with lazy fetching requested.
   */
  @Column(name = "phenotypeInfo")
  @Type(type="utfString")
  @Lob
  @Basic(fetch=FetchType.LAZY)
  @Override
  public String getPhenotypeInfo() {
    return m_phenotypeInfo;
  }

  @Override
  public void setPhenotypeInfo(String phenotypeInfo) {
    m_phenotypeInfo = phenotypeInfo;
  }

  @Column(name = "phenotypeInfoHtml")
  @Type(type="utfString")
  @Lob
  @Basic(fetch=FetchType.LAZY)
  @Override
  public String getPhenotypeInfoHtml() {
    return m_phenotypeInfoHtml;
  }

  @Override
  public void setPhenotypeInfoHtml(String phenotypeInfoHtml) {
    m_phenotypeInfoHtml = phenotypeInfoHtml;
  }


  @Override
  public int compareTo(VipHaplotypeAnnotation o) {
    // Ties on gene are broken by comparing the haplotype sets, and only then by the basic-object
    // comparator.
    int rez = ComparatorUtils.compare(getGene(), o.getGene());
    if (rez != 0) { return rez; }
    rez = ComparatorUtils.compareCollection(getHaplotypes(), o.getHaplotypes());
    if (rez != 0) { return rez; }
    return BasicObjectComparator.getComparator().compare(this, o);
  }

  /**
   * Inverse side: DbHaplotype's vipHaplotypeAnnotation property owns the link, so adding to this
   * set alone writes no foreign key. Natural sorting keeps the loaded set ordered.
   */
  @OneToMany(targetEntity = DbHaplotype.class, mappedBy = "vipHaplotypeAnnotation")
  @Sort(type = SortType.NATURAL)
  @Override
  public SortedSet<Haplotype> getHaplotypes() {
    return m_haplotypes;
  }


  @Override
  public void setHaplotypes(SortedSet<Haplotype> haplotypes) {
    m_haplotypes = haplotypes;
  }
  @Override
  public String toString() {
    // The label falls back in stages: a non-blank name wins; otherwise the haplotypes are joined,
    // as in "A, B"; otherwise the label is "VIP Haplotype " followed by the id, such as "VIP
    // Haplotype 42".
    if (!StringUtils.isBlank(getName())) {
      return getName();
    }
    if (getHaplotypes() != null && !getHaplotypes().isEmpty()) {
      return Joiner.on(", ").join(getHaplotypes());
    }
    return "VIP Haplotype " + getId();
  }

  @Override
  public void handlePostCommitEvent(Session session)
      throws HibernateException {
    ConnectionUtil.updateConnections(DbUtils.isLiveSchema(session), this);
  }

  @Override
  public void handleDeleteEvent(Session session)
      throws HibernateException {
    try {
      // Any exception from deleting connections is rethrown unchecked, with the original as its
      // cause.
      ConnectionUtil.deleteConnections(session, this);
    } catch (Exception ex) {
      throw new PgkbRuntimeException("Error writing connections to DB", ex);
    }
  }
}
