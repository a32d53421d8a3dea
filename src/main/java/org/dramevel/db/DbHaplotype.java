/*
 * A database entity for a haplotype, stored in the Haplotypes table and joined by haplotypeId,
 * that holds its gene, a sorted set of alleles, a status, a gene-deletion flag and an optional VIP
 * haplotype annotation. Alleles are attached through addAllele, which sets each allele's parent
 * because the allele side owns that relation. compareTo orders haplotypes by gene and then by
 * splitting names around their first run of digits, so numbered names sort numerically. approve
 * pushes each allele's variant location through the ApprovalContext before copying fields and
 * collections onto the live haplotype.
 */
package org.dramevel.db;

import com.google.common.collect.Sets;

import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.dramevel.api.Haplotype;
import org.dramevel.api.HaplotypeAllele;
import org.dramevel.api.HaplotypeStatus;
import org.dramevel.api.annotation.VipHaplotypeAnnotation;
import org.dramevel.db.annotation.DbVariantLocation;
import org.dramevel.db.annotation.DbVipHaplotypeAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.util.ComparatorUtils;

/**
 * Database implementation of {@link Haplotype}.
 *
 */
@Entity
@Table(name = "Haplotypes")
@PrimaryKeyJoinColumn(name = "haplotypeId")
public class DbHaplotype extends DbAccessionObject implements Haplotype {

  private AccessionIdentifier m_gene;
  private SortedSet<HaplotypeAllele> m_alleles;
  /**
   * New haplotypes default to COMPLETE; the value is stored in the isComplete column through the
   * custom haplotypeStatus Hibernate type declared on getStatus.
   */
  private HaplotypeStatus m_status = HaplotypeStatus.COMPLETE;
  private boolean m_isGeneDeletion;
  private VipHaplotypeAnnotation m_vipHaplotypeAnnotation;

  static {
    // Runs once when the class is initialised, pairing the Haplotype interface with this class on
    // ObjectType.HAPLOTYPE; until then this block has not registered them.
    ObjectType.HAPLOTYPE.setClasses(Haplotype.class, DbHaplotype.class);
  }

  public DbHaplotype() {
    // Every instance is created with object type HAPLOTYPE, which the type checks in other
    // classes, such as DbGeneticTestLink.addHaplotype, depend on.
    super(ObjectType.HAPLOTYPE);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @ManyToOne(targetEntity = DbAccessionIdentifier.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name = "geneId")
  @NotNull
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
  @OneToMany(targetEntity = DbHaplotypeAllele.class, mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
  @Cascade(value = org.hibernate.annotations.CascadeType.ALL)
  @Sort(type = SortType.NATURAL)
  public SortedSet<HaplotypeAllele> getAlleles() {
    // Returns null until the first addAllele or until a set is installed through setAlleles.
    return m_alleles;
  }

  void setAlleles(SortedSet<HaplotypeAllele> alleles) {
    m_alleles = alleles;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addAllele(HaplotypeAllele allele) {

    if (allele != null) {
      if (m_alleles == null) {
        m_alleles = Sets.newTreeSet();
      }
      ((DbHaplotypeAllele)allele).setParent(this);
      m_alleles.add(allele);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeAllele(HaplotypeAllele allele) {

    if (allele != null && m_alleles != null) {
      // The removed allele keeps its parent reference; with orphanRemoval on the mapping, its row
      // is deleted when the change is flushed.
      m_alleles.remove(allele);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeAlleles() {

    if (m_alleles != null) {
      m_alleles.clear();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Column(name = "isComplete")
  @Type(type = "haplotypeStatus")
  public HaplotypeStatus getStatus() {
    return m_status;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setStatus(HaplotypeStatus status) {
    m_status = status;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Column(name = "isGeneDeletion")
  public boolean isGeneDeletion() {
    return m_isGeneDeletion;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setGeneDeletion(boolean isGeneDeletion) {
    m_isGeneDeletion = isGeneDeletion;
  }

  /**
   * This splits a name around its first run of digits. For example, "*13A" gives prefix "*",
   * number "13" and rest "A".
   */
  private static final Pattern sf_starPattern = Pattern.compile("(.*?)(\\d+)(.*)");

  @Override
  public int compareTo(Object obj) {
    // Anything that is not a Haplotype skips the name logic and is ordered by the superclass.
    if (obj instanceof Haplotype) {
      Haplotype hap = (Haplotype)obj;
      int rez = ComparatorUtils.compare(getGene(), hap.getGene());
      if (rez != 0) {
        return rez;
      }

      Matcher matcher1 = sf_starPattern.matcher(getName());
      Matcher matcher2 = sf_starPattern.matcher(hap.getName());
      // matches() re-runs the pattern over the whole name; it succeeds whenever the name contains
      // a digit, so names without digits fall through to the superclass ordering.
      matcher1.find();
      matcher2.find();
      if (matcher1.matches() && matcher2.matches()) {
        // Blank prefixes become null through trimToNull, so a missing prefix and a whitespace-only
        // prefix compare as equal.
        String prePortion1 = StringUtils.trimToNull(matcher1.group(1));
        String prePortion2 = StringUtils.trimToNull(matcher2.group(1));
        rez = ComparatorUtils.compare(prePortion1, prePortion2);
        if (rez != 0) {
          return rez;
        }
        String starPortion1 = matcher1.group(2);
        String starPortion2 = matcher2.group(2);
        // Comparing numerically is what puts "*2" before "*10", which a plain string comparison
        // would reverse; a digit run larger than Integer.MAX_VALUE makes parseInt throw
        // NumberFormatException.
        int star1 = Integer.parseInt(starPortion1);
        int star2 = Integer.parseInt(starPortion2);
        rez = ComparatorUtils.compare(star1, star2);
        if (rez != 0) {
          return rez;
        }
        // Example: "*13A" and "*13B" tie on prefix and number, then compare on "A" against "B".
        String restPortion1 = StringUtils.trimToNull(matcher1.group(3));
        String restPortion2 = StringUtils.trimToNull(matcher2.group(3));
        rez = ComparatorUtils.compare(restPortion1, restPortion2);
        if (rez != 0) {
          return rez;
        }
      }
    }

    // Also reached when every part ties, for example two haplotypes of the same gene both named
    // "*4".
    return super.compareTo(obj);
  }

  @Override
  public Haplotype approve(ApprovalContext context) throws PgkbException {
    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }

    // Each allele's location is approved before the live haplotype is fetched; the return value is
    // discarded, so the call is made only for its effect on the context.
    if (getAlleles() != null) {
      for (HaplotypeAllele ha : getAlleles()) {
        context.getApprovedBasicObject(ha.getLocation(), DbVariantLocation.class);
      }
    }

    Haplotype liveHaplotype = context.getLiveObject(this, true);
    // Same short-cut as in the other approve methods: an equal sync version means this draft
    // version was already copied.
    if (liveHaplotype.getSyncVersion() == getVersion()) {
      return liveHaplotype;
    }

    approveAccessionObject(context, this, liveHaplotype);
    liveHaplotype.setGene(context.getApprovedAccessionObject(getGene()));
    // Alleles are approved as basic objects; status and the gene-deletion flag are plain values
    // copied directly, while the VIP annotation is resolved through the context.
    ApproveUtils.approveBasicObjectCollection(context, this, liveHaplotype, "alleles", HaplotypeAllele.class);
    liveHaplotype.setStatus(getStatus());
    liveHaplotype.setGeneDeletion(isGeneDeletion());
    liveHaplotype.setVipHaplotypeAnnotation(context.getApprovedBasicObject(getVipHaplotypeAnnotation(),
        DbVipHaplotypeAnnotation.class));

    return liveHaplotype;
  }

  @Override
  public String toString() {
    if (m_gene != null && m_name != null) {
      // Example: gene symbol "ABC" with name "*4" gives "ABC*4", while a name without a leading
      // star, such as "del", gives "ABC del".
      return m_gene.getSymbol() + (m_name.startsWith("*")?m_name:" "+m_name);
    }
    return super.toString();
  }

  @Override
  @ManyToOne(targetEntity = DbVipHaplotypeAnnotation.class)
  @JoinColumn(name = "vipHaplotypeAnnotationId")
  public VipHaplotypeAnnotation getVipHaplotypeAnnotation() {
    return m_vipHaplotypeAnnotation;
  }

  @Override
  public void setVipHaplotypeAnnotation(VipHaplotypeAnnotation vipHaplotypeAnnotation) {
    m_vipHaplotypeAnnotation = vipHaplotypeAnnotation;
  }
}
