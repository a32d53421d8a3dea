/*
 * A database entity linking a genetic test to a gene, free text on the variants assayed, and
 * sorted sets of related drugs, haplotypes and variant locations, each set stored in its own join
 * table. The add methods create a TreeSet on first use, ignore null and reject identifiers of the
 * wrong object type, while the remove methods do nothing when the set was never created. approve
 * copies this draft onto its live counterpart from an ApprovalContext, stopping early when the
 * draft is not approvable or the live copy's sync version already equals this draft's version.
 */
package org.dramevel.db;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.GeneticTestLink;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.db.annotation.DbVariantLocation;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.util.comparators.GeneticTestLinkComparator;

/**
 * The DB implementation of a {@link GeneticTestLink}.
 *
 */
@Entity
@Table(name = "GeneticTestLinks")
@AttributeOverride(name = "id", column = @Column(name = "GeneticTestLinkId"))
public class DbGeneticTestLink extends AbstractBasicObject implements GeneticTestLink {

  /**
   * Null until setGene is called; it is stored through the geneId join column declared on getGene,
   * and merges and refreshes cascade to the identifier.
   */
  private AccessionIdentifier m_gene;
  private String m_variantAssayedText;
  private SortedSet<AccessionIdentifier> m_haplotypes;
  private SortedSet<AccessionIdentifier> m_relatedDrugs;
  private SortedSet<VariantLocation> m_locations;


  /**
   * {@inheritDoc}
   */
  @Override
  @ManyToOne(targetEntity = DbAccessionIdentifier.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name = "geneId")
  public AccessionIdentifier getGene() {
    return m_gene;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setGene(AccessionIdentifier gene) {
    m_gene = gene;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getVariantsAssayedText() {
    return m_variantAssayedText;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setVariantsAssayedText(String varText) {
    m_variantAssayedText = varText;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @OneToMany(targetEntity = DbAccessionIdentifier.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "GeneticTestLinkDrugAssoc",
      joinColumns = @JoinColumn(name = "geneticTestLinkId"),
      inverseJoinColumns = @JoinColumn(name = "drugId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedDrugs() {
    // Unlike getHaplotypes and getLocations, this getter does not create an empty set, so it
    // returns null until a drug is added or a set is installed.
    return m_relatedDrugs;
  }

  /**
   * Package-private, so code outside org.dramevel.db can change the drugs only through the add and
   * remove methods.
   */
  void setRelatedDrugs(SortedSet<AccessionIdentifier> drugs) {
    m_relatedDrugs = drugs;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addRelatedDrug(AccessionIdentifier drug) {

    // A null drug is ignored silently; a non-drug is rejected before the set is created, so a
    // failed call leaves m_relatedDrugs exactly as it was.
    if (drug != null) {
      if (drug.getObjectType() != ObjectType.DRUG) {
        throw new IllegalArgumentException("Not a drug");
      }
      if (m_relatedDrugs == null) {
        // A TreeSet keeps one element per compareTo-equal value, so adding the same drug twice
        // leaves a single entry.
        m_relatedDrugs = Sets.newTreeSet();
      }
      m_relatedDrugs.add(drug);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeRelatedDrug(AccessionIdentifier drug) {

    // Removing from a set that was never created, or removing null, is a no-op rather than an
    // error.
    if (drug != null && m_relatedDrugs != null) {
      m_relatedDrugs.remove(drug);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeAllRelatedDrugs() {

    // The set is cleared in place instead of being replaced, so the same collection instance stays
    // attached to this object.
    if (m_relatedDrugs != null) {
      m_relatedDrugs.clear();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @OneToMany(targetEntity = DbVariantLocation.class, cascade = CascadeType.ALL, orphanRemoval = true)
  @Cascade(value = org.hibernate.annotations.CascadeType.ALL)
  @JoinTable(name = "GeneticTestVarLocAssoc",
      joinColumns = @JoinColumn(name = "geneticTestLinkId"),
      inverseJoinColumns = @JoinColumn(name = "variantLocationId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<VariantLocation> getLocations() {
    // Creating the set here means callers of getLocations never see null and can add to the
    // returned set directly.
    if (m_locations == null) {
      m_locations = Sets.newTreeSet();
    }
    return m_locations;
  }

  void setLocations(SortedSet<VariantLocation> loc) {
    m_locations = loc;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addLocation(VariantLocation loc) {

    if (loc != null) {
      if (m_locations == null) {
        m_locations = Sets.newTreeSet();
      }
      m_locations.add(loc);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeLocation(VariantLocation loc) {

    if (loc != null && m_locations != null) {
      m_locations.remove(loc);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeAllLocations() {

    // Clearing in place matters for locations: the mapping has orphanRemoval, so locations taken
    // out of this set are deleted along with it when the change is flushed.
    if (m_locations != null) {
      m_locations.clear();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @OneToMany(targetEntity = DbAccessionIdentifier.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "GeneticTestHaplotypeAssoc",
      joinColumns = @JoinColumn(name = "geneticTestLinkId"),
      inverseJoinColumns = @JoinColumn(name = "haplotypeId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getHaplotypes() {
    if (m_haplotypes == null) {
      m_haplotypes = Sets.newTreeSet();
    }
    return m_haplotypes;
  }

  void setHaplotypes(SortedSet<AccessionIdentifier> haplos) {
    m_haplotypes = haplos;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addHaplotype(AccessionIdentifier haplo) {

    if (haplo != null) {
      // Same rule as for drugs: only identifiers whose object type is HAPLOTYPE are accepted, and
      // null is ignored.
      if (haplo.getObjectType() != ObjectType.HAPLOTYPE) {
        throw new IllegalArgumentException("Not a haplotype");
      }
      if (m_haplotypes == null) {
        m_haplotypes = Sets.newTreeSet();
      }
      m_haplotypes.add(haplo);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeHaplotype(AccessionIdentifier haplo) {

    if (haplo != null && m_haplotypes != null) {
      m_haplotypes.remove(haplo);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeAllHaplotypes() {

    if (m_haplotypes != null) {
      m_haplotypes.clear();
    }
  }

  @Override
  public int compareTo(GeneticTestLink o) {
    // Ordering is delegated entirely to GeneticTestLinkComparator, so the natural-order sets
    // holding links sort the same way that comparator does.
    return GeneticTestLinkComparator.getComparator().compare(this, o);
  }

  /**
   * Starts at -1, so a live copy that has never been synced cannot match a draft whose version is
   * zero or more and approve will copy into it.
   */
  private int m_syncVersion = -1;

  @Override
  @Column(name = "syncVersion")
  public int getSyncVersion() {
    return m_syncVersion;
  }

  @Override
  public void setSyncVersion(int version) {
    m_syncVersion = version;
  }

  @Override
  public GeneticTestLink approve(ApprovalContext context) throws PgkbException {
    // A draft the context will not approve leaves the live object untouched and returns it as-is.
    if (!context.isApprovable(this)) {
      return context.getLiveBasicObject(this);
    }

    GeneticTestLink liveTestLink = (GeneticTestLink)context.getLiveBasicObject(this, DbGeneticTestLink.class);
    // Example: draft version 5 and live syncVersion 5 means this version was already copied, so
    // the live link is returned without any field copying.
    if (liveTestLink.getSyncVersion() == getVersion()) {
      return liveTestLink;
    }

    // The gene goes through the context rather than being copied as-is, so the live link gets
    // whatever the context returns as the approved counterpart of the draft gene.
    ApproveUtils.doBasicApprove(context, this, liveTestLink);
    liveTestLink.setGene(context.getApprovedAccessionObject(getGene()));
    liveTestLink.setVariantsAssayedText(getVariantsAssayedText());

    // Locations are approved as basic objects, while haplotypes and drugs are approved as
    // accession objects; the strings are the property names of getLocations, getHaplotypes and
    // getRelatedDrugs.
    ApproveUtils.approveBasicObjectCollection(context, this, liveTestLink, "locations", VariantLocation.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, liveTestLink, "haplotypes", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, liveTestLink, "relatedDrugs",
        AccessionIdentifier.class);
    return liveTestLink;
  }
}
