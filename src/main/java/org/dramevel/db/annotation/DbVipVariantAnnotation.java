/*
 * Maps a variant-level annotation that holds a gene accession, a variant location and phenotype
 * text. approve copies a preview annotation's values onto its live counterpart through the
 * ApprovalContext, and stops early when the live copy is already at this version. compareTo orders
 * annotations by gene, then by location, then by the shared basic-object comparator. Hibernate
 * post-commit and delete callbacks keep the annotation's connections current through
 * ConnectionUtil.
 */
package org.dramevel.db.annotation;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.annotations.Type;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.api.annotation.VipVariantAnnotation;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbAccessionIdentifier;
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
 * Persistent class for {@link VipVariantAnnotation}.
 *
 */
@Entity
@Table(name= "VipVariantAnnotations")
@PrimaryKeyJoinColumn(name="vipVariantAnnotationId")
public class DbVipVariantAnnotation extends DbBasicVipAnnotation<VipVariantAnnotation>
    implements VipVariantAnnotation, PostCommitEventHandler, DeleteEventHandler {

  /**
   * Owned fields behind the mapped getters; the mapping annotations sit on the getters, so
   * Hibernate reads and writes these through the accessors.
   */
  private AccessionIdentifier m_gene;
  private VariantLocation m_location;
  private String m_phenotyeInfo;

  /**
   * An annotation the context won't approve is returned as its live object with no copying.
   */
  @Override
  public VipVariantAnnotation approve(ApprovalContext ctx) throws PgkbException {
    if (!ctx.isApprovable(this)) {
      return ctx.getLiveBasicObject(this);
    }

    VariantLocation liveVarLoc = null;
    if (getLocation() != null) {
      liveVarLoc = ctx.getApprovedBasicObject(getLocation(), DbVariantLocation.class);
    }
    VipVariantAnnotation liveVipVarAnn = ctx.getLiveBasicObject(this, DbVipVariantAnnotation.class);
    // A matching sync version means this preview version was already copied, so the live object is
    // returned untouched.
    if (liveVipVarAnn.getSyncVersion() == getVersion()) {
      return liveVipVarAnn;
    }
    doBasicApprove(ctx, liveVipVarAnn);

    approveBasicVipAnnotation(ctx, this, liveVipVarAnn);

    // The live annotation gets the approved accession object for the gene, not the preview
    // reference.
    liveVipVarAnn.setGene(ctx.getApprovedAccessionObject(getGene()));
    liveVipVarAnn.setLocation(liveVarLoc);

    liveVipVarAnn.setPhenotypeInfo(getPhenotypeInfo());
    return liveVipVarAnn;
  }

  @Override
  @OneToOne(targetEntity=DbAccessionIdentifier.class,
      cascade={CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name="geneId")
  @NotNull
  public AccessionIdentifier getGene() {
    return m_gene;
  }

  @Override
  public void setGene(AccessionIdentifier gene) {
    m_gene = gene;
  }

  /**
   * The location is owned by the annotation: cascade ALL with orphanRemoval deletes the old
   * location row when it is replaced or set to null.
   */
  @Override
  @OneToOne(targetEntity=DbVariantLocation.class, cascade=CascadeType.ALL, orphanRemoval=true)
  @JoinColumn(name="variantLocationId")
  @NotNull
  public VariantLocation getLocation() {
    return m_location;
  }

  @Override
  public void setLocation(VariantLocation location) {
    m_location = location;
  }

  /**
   * Phenotype text is a LOB stored through the custom "utfString" type and fetched lazily.
   */
  @Override
  @Column(name="phenotypeInfo")
  @Type(type="utfString")
  @Lob
  @Basic(fetch=FetchType.LAZY)
  public String getPhenotypeInfo() {
    return m_phenotyeInfo;
  }

  @Override
  public void setPhenotypeInfo(String phenotypInfo) {
    m_phenotyeInfo = phenotypInfo;
  }


  /**
   * The gene decides first. Location is compared only when both sides have one; for example, same
   * gene with one null location falls straight through to BasicObjectComparator.
   */
  @Override
  public int compareTo(VipVariantAnnotation o) {
    int rez = ComparatorUtils.compare(getGene(), o.getGene());
    if (rez != 0) {
      return rez;
    }
    if (getLocation() != null && o.getLocation() != null) {
      rez = getLocation().compareTo(o.getLocation());
      if (rez != 0) {
        return rez;
      }
    }
    return BasicObjectComparator.getComparator().compare(this, o);
  }

  @Override
  public void handlePostCommitEvent(Session session) throws HibernateException {
    // Tells ConnectionUtil whether the committing session is on the live schema.
    ConnectionUtil.updateConnections(DbUtils.isLiveSchema(session), this);
  }

  @Override
  public void handleDeleteEvent(Session session) throws HibernateException {
    // Any failure is rethrown unchecked, because the handler may only declare HibernateException.
    try {
      ConnectionUtil.deleteConnections(session, this);
    } catch (Exception ex) {
      throw new PgkbRuntimeException("Error writing connections to DB", ex);
    }
  }
}
