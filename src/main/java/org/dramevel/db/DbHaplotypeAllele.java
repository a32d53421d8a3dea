/*
 * A database entity for one allele of a haplotype: a row in HaplotypeAlleles that references its
 * parent haplotype and a variant location and holds the allele text and a tag-SNP flag. The parent
 * can be set only through the package-private setParent, which DbHaplotype.addAllele calls.
 * approve first approves the parent haplotype, then copies this allele onto its live counterpart
 * and attaches that counterpart to the live haplotype.
 */
package org.dramevel.db;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.dramevel.api.Haplotype;
import org.dramevel.api.HaplotypeAllele;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.db.annotation.DbVariantLocation;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.util.HaplotypeAlleleComparator;

/**
 * A haplotype allele.
 *
 */
@Entity
@Table(name = "HaplotypeAlleles")
@AttributeOverride(name = "id", column = @Column(name = "haplotypeAlleleId"))
public class DbHaplotypeAllele extends AbstractBasicObject implements HaplotypeAllele {

  /**
   * The owning side of the haplotype–allele relation, since DbHaplotype maps its alleles with
   * mappedBy parent; this field supplies the haplotypeId column.
   */
  private Haplotype m_parent;

  private VariantLocation m_location;
  private String m_allele;
  private boolean m_isTagSnp;

  /**
   * {@inheritDoc}
   */
  @Override
  @ManyToOne(targetEntity = DbHaplotype.class)
  @JoinColumn(name = "haplotypeId")
  @NotNull
  public Haplotype getParent() {
    return m_parent;
  }

  /**
   * Package-private; DbHaplotype.addAllele calls it so the parent and the parent's set stay in
   * step.
   */
  void setParent(Haplotype parent) {
    m_parent = parent;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @ManyToOne(targetEntity = DbVariantLocation.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name = "variantLocationId")
  @NotNull
  public VariantLocation getLocation() {
    // The cascade includes PERSIST, so a new location reachable from an allele being saved is
    // saved with it.
    return m_location;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setLocation(VariantLocation location) {
    m_location = location;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Column(name = "allele")
  public String getAllele() {
    return m_allele;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setAllele(String allele) {
    m_allele = allele;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Column(name = "isTagSnp")
  public boolean isTagSnp() {
    return m_isTagSnp;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setTagSnp(boolean isTagSnp) {
    m_isTagSnp = isTagSnp;
  }

  /**
   * Starts at -1, so a live allele that has never been synced does not match a draft version of
   * zero or more.
   */
  private int m_syncVersion = -1;

  @Override
  @Column(name = "syncVersion")
  public int getSyncVersion() {
    return m_syncVersion;
  }

  @Override
  public void setSyncVersion(int syncVersion) {
    m_syncVersion = syncVersion;
  }

  @Override
  public HaplotypeAllele approve(ApprovalContext context) throws PgkbException {
    if (!context.isApprovable(this)) {
      return context.getLiveBasicObject(this);
    }

    // The parent is approved first so there is a live haplotype to attach the live allele to at
    // the end.
    Haplotype liveHap = ((DbHaplotype)getParent()).approve(context);

    HaplotypeAllele liveHapAllele = (HaplotypeAllele)context.getLiveBasicObject(this, DbHaplotypeAllele.class);
    // When the versions match, the method returns before copying fields and before adding the
    // allele to the live haplotype.
    if (liveHapAllele.getSyncVersion() == getVersion()) {
      return liveHapAllele;
    }

    ApproveUtils.doBasicApprove(context, this, liveHapAllele);
    liveHapAllele.setAllele(getAllele());
    liveHapAllele.setTagSnp(isTagSnp());
    liveHapAllele.setLocation(context.getApprovedBasicObject(getLocation(), DbVariantLocation.class));

    // addAllele sets the live allele's parent to the live haplotype and inserts it into the sorted
    // set; an allele that compares equal to one already there is not added a second time.
    liveHap.addAllele(liveHapAllele);
    return liveHapAllele;
  }

  @Override
  public int compareTo(HaplotypeAllele o) {
    // Ordering is delegated to HaplotypeAlleleComparator, which also decides the order of the
    // parent haplotype's allele set.
    return HaplotypeAlleleComparator.getComparator().compare(this, o);
  }
}
