/*
 * Maps a splice-variant VIP annotation onto VipSpliceVariantAnnotations, joined by primary key to
 * its base type. It holds a required gene, an optional variant location, a splice-variant name and
 * a definitive cross-reference. approve copies these onto the live counterpart from the approval
 * context, and compareTo orders annotations by gene. Commit and delete events hand the entity to
 * ConnectionUtil to update or delete its connection records.
 */
package org.dramevel.db.annotation;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.api.annotation.VipSpliceVariantAnnotation;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbAccessionIdentifier;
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
 * This entity represents a splice variant VIP annotation.
 *
 */
@Entity
@Table(name = "VipSpliceVariantAnnotations")
@PrimaryKeyJoinColumn(name = "vipSpliceVariantAnnotationId")
public class DbVipSpliceVariantAnnotation extends DbBasicVipAnnotation<VipSpliceVariantAnnotation>
    implements VipSpliceVariantAnnotation, PostCommitEventHandler, DeleteEventHandler {
  private AccessionIdentifier m_gene;
  private VariantLocation m_location;
  /**
   * Backs getName and is stored in the SpliceVariantName column.
   */
  private String m_spliceVariantName;
  private CrossReference m_definitiveXref;

  @Override
  public VipSpliceVariantAnnotation approve(ApprovalContext context) throws PgkbException {
    if (!context.isApprovable(this)) {
      // When the context refuses approval, the current live object is returned untouched.
      return context.getLiveBasicObject(this);
    }
    // The location is approved before the sync check, so it is processed even when the method then
    // returns early. A null location is carried over as null.
    VariantLocation liveVarLoc = null;
    if (getLocation() != null) {
      liveVarLoc = context.getApprovedBasicObject(getLocation(), DbVariantLocation.class);
    }
    VipSpliceVariantAnnotation liveVipSpliceVarAnn = (VipSpliceVariantAnnotation)context.getLiveBasicObject(this, DbVipSpliceVariantAnnotation.class);
    // Equal sync and draft versions mean nothing changed since the last approval, so no fields are
    // copied.
    if (liveVipSpliceVarAnn.getSyncVersion() == getVersion()) {
      return liveVipSpliceVarAnn;
    }
    // Base fields are approved first, then the shared VIP fields, then the gene, location, name
    // and cross-reference declared here.
    doBasicApprove(context, liveVipSpliceVarAnn);
    approveBasicVipAnnotation(context, this, liveVipSpliceVarAnn);
    
    // The gene and the cross-reference are resolved through the context instead of pointing the
    // live object at draft instances.
    liveVipSpliceVarAnn.setGene(context.getApprovedAccessionObject(getGene()));
    liveVipSpliceVarAnn.setLocation(liveVarLoc);
    liveVipSpliceVarAnn.setName(getName());
    liveVipSpliceVarAnn.setDefinitiveXref(context.getApprovedBasicObject(getDefinitiveXref(), CrossReference.class));
    return liveVipSpliceVarAnn;
  }
  
  /**
   * Required gene, referenced through geneId. Merge and refresh cascade to it.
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

  /**
   * Many-to-one location that may be shared. Persist, merge and refresh cascade to it.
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

  @Column(name = "SpliceVariantName")
  @Override
  public String getName() {
    return m_spliceVariantName;
  }

  @Override
  public void setName(String name) {
    m_spliceVariantName = name;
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


  @Override
  public int compareTo(VipSpliceVariantAnnotation o) {
    // Orders by gene, and uses the basic-object comparator only when the genes are equal.
    int rez = ComparatorUtils.compare(getGene(), o.getGene());
    if (rez != 0) { return rez; }
    return BasicObjectComparator.getComparator().compare(this, o);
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
      // Any failure while deleting connections is wrapped in an unchecked PgkbRuntimeException
      // that keeps the original cause.
      ConnectionUtil.deleteConnections(session, this);
    } catch (Exception ex) {
      throw new PgkbRuntimeException("Error writing connections to DB", ex);
    }
  }
}
