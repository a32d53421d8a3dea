/*
 * Persists a variant location that carries one of several kinds of position data: an rsId, a
 * chromosome position with its build, a RefSeq cross-reference with an offset, a set of genes, or
 * a set of haplotypes. The fingerprint and the display string are both derived from whichever of
 * these fits the location's type. The fingerprint getter is mapped as a column, but its setter
 * discards what is loaded, so the column is filled from the current fields. Setters check some
 * inputs: gene object type, build prefix and RefSeq resource. approve copies every field onto the
 * live object supplied by the approval context, skipping the copy when that object is already in
 * sync.
 */
package org.dramevel.db.annotation;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.SortedSet;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.NotBlank;
import org.dramevel.api.Haplotype;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbHaplotype;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AbstractNamedBasicObject;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;
import org.dramevel.model.VariantLocationType;
import org.dramevel.util.ComparatorUtils;
import org.dramevel.util.comparators.BasicObjectComparator;

/**
 * Implements variant location objects.
 * Variant locations can be SNP, haplotypes, gene deletions, and undefined (those which have no actual position information listed by sources)
 * For more information, see {@link VariantLocation}
 */
@Entity
@Table(name="VariantLocations")
@AttributeOverride(name="id", column=@Column(name="variantLocationId"))
public class DbVariantLocation extends AbstractNamedBasicObject<VariantLocation> implements VariantLocation
{
  /**
   * Joins haplotype accession ids with a bare comma, so two haplotypes with ids a and b give
   * "a,b".
   */
  private static final Joiner m_fingerprintJoiner = Joiner.on(",");


  /**
   * Get a fingerprint for this location that is a string which identifies the object in the DB and also serves as a query term for fuzzy text search.
   * @return a String that's makes this row in the db easy to find but also be readable
   */
  @Column(name="fingerprint")
  @NotBlank
  @Override
  public String getFingerprint()
  {
    // With no type set, the fingerprint is null, which the NotBlank constraint on this getter
    // rejects.
    if (m_variantType != null)
    {
      switch (m_variantType)
      {
        // A SNP uses the first of rsId, chromosome position or RefSeq position that is set. For
        // example, with no rsId, a chromosome id set, name "chr7", position 1234 and build "hg19",
        // the result is "chr7:1234 (hg19)".
        case SNP:
          if (m_rsId != null)
          {
            return m_rsId;
          }
          else if (m_chromosomeId != null)
          {
            return m_chromosomeName + ":" + m_gpPosition + " (" + m_gpBuildVersion + ")";
          }
          else if (m_refSeq != null)
          {
            return m_refSeq.getResourceId() + ":" + m_refSeqPosition;
          }
          // A SNP with none of the three kinds of position throws instead of returning null.
          throw new IllegalStateException("No actual position information!");
        case GENE_DELETION:
          // A null set, an empty set and a set of several genes all throw.
          if (m_genes != null && m_genes.size() == 1)
          {
            return m_genes.first().getAccessionId() + " gene deletion";
          }
          throw new IllegalStateException("Must have exactly one gene for gene deletion");
        case HAPLOTYPE:
          // Haplotypes take precedence over the gene, and ids appear in the set's natural sort
          // order.
          if (m_haplotypes != null && m_haplotypes.size() > 0)
          {
            // The array is sized from the set, and the iterator advances exactly once per slot.
            String[] hapIds = new String[m_haplotypes.size()];
            Iterator<Haplotype> it = m_haplotypes.iterator();
            for (int x=0; x<hapIds.length; x++)
            {
              hapIds[x] = it.next().getAccessionId();
            }
            return m_fingerprintJoiner.join(hapIds);
          }
          else if (m_genes != null && m_genes.size() == 1)
          {
            return "Haplotype for " + m_genes.first().getAccessionId();
          }
          throw new IllegalStateException("Must have exactly one gene for haplotype");
        // Combines the location's own name with its single gene's accession id.
        case UNDEFINED_SNP:
          if (m_genes != null && m_genes.size() == 1)
          {
            return  getName() + ":" + m_genes.first().getAccessionId();
          }
          throw new IllegalStateException("Must have exactly one gene for undefined SNPs");
      }
    }
    // A null type, or any type without a case above, yields null.
    return null;
  }

  /**
   * No-op; the fingerprint is derived from the other fields.
   * @param fingerprint ignored
   */
  void setFingerprint(String fingerprint)
  {
  }

  /**
   * The type selects the branch in getFingerprint and toString, and it enables the single-gene
   * check in addGene.
   */
  private VariantLocationType m_variantType;

  @Column(name="variantType")
  @Type(type="variantLocationType")
  @NotNull
  @Override
  public VariantLocationType getType()
  {
    return m_variantType;
  }

  @Override
  public void setType(VariantLocationType type)
  {
    m_variantType = type;
  }

  private String m_rsId;

  /**
   * Get the related refSNP if there is one
   */
  @Column(name="rsId")
  @Override
  public String getRsId()
  {
    return m_rsId;
  }

  @Override
  public void setRsId(String rsId)
  {
    m_rsId = rsId;
  }

  private boolean m_isTagGene = false;

  @Column(name="isTagGene")
  @Override
  public boolean isTagGene()
  {
    return m_isTagGene;
  }

  @Override
  public void setTagGene(boolean value)
  {
    m_isTagGene = value;
  }

  /**
   * Stays null until the first addGene or setGenes call, so getGenes can return null, unlike
   * getHaplotypes.
   */
  private SortedSet<AccessionIdentifier> m_genes;

  /**
   * Get any gene ids that are associated with this location.
   * An undefined snp will have one gene, a haplotype location will have one gene, a gene deletion will have one gene,
   * everything else will have all the ones the SNP is in, including no genes if it is intergenic
   */
  @ManyToMany(targetEntity=DbAccessionIdentifier.class, cascade={CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(
      name="VarLocGeneAssoc",
      joinColumns=@JoinColumn(name="variantLocationId"),
      inverseJoinColumns=@JoinColumn(name="geneId")
      )
  @Sort(type = SortType.NATURAL)
  @Override
  public SortedSet<AccessionIdentifier> getGenes()
  {
    return m_genes;
  }

  void setGenes(SortedSet<AccessionIdentifier> genes)
  {
    m_genes = genes;
  }

  @Override
  public void addGene(AccessionIdentifier gene)
  {
    // A null gene is ignored, and a non-gene accession throws before any set is created.
    if (gene != null)
    {
      if (gene.getObjectType() != ObjectType.GENE)
      {
        throw new IllegalArgumentException("Not a gene");
      }
      
      // The first gene only creates the set, so the haplotype limit is checked from the second add
      // on. For a haplotype, re-adding the same gene passes, but a different second gene throws.
      // Genes added before the type becomes HAPLOTYPE are not checked.
      if (m_genes == null)
      {
        m_genes = Sets.newTreeSet();
      }
      else if (m_variantType == VariantLocationType.HAPLOTYPE)
      {
        if (m_genes.size() >= 1 && !m_genes.contains(gene))
        {
          throw new IllegalStateException("Can only have one gene for haplotype");
        }
      }
      m_genes.add(gene);
    }
  }

  @Override
  public void removeGene(AccessionIdentifier gene)
  {
    // Removing from a null set or removing a null gene does nothing.
    if (gene != null && m_genes != null)
    {
      m_genes.remove(gene);
    }
  }

  @Override
  public void removeAllGenes()
  {
    if (m_genes != null)
    {
      m_genes.clear();
    }
  }

  /**
   * -1 marks an unset position, and getGpPositionString treats any value that is not positive as
   * absent.
   */
  private long m_gpPosition = -1;

  @Column(name="gpPosition")
  @Override
  public long getGpPosition()
  {
    return m_gpPosition;
  }

  @Override
  public void setGpPosition(long gpPosition)
  {
    m_gpPosition = gpPosition;
  }

  /**
   * A non-null chromosome id selects the chromosome format in getFingerprint and toString,
   * although the text printed there uses the chromosome name.
   */
  private String m_chromosomeId;

  @Column(name="chromosomeId")
  @Override
  public String getChromosomeId()
  {
    return m_chromosomeId;
  }

  @Override
  public void setChromosomeId(String value)
  {
    m_chromosomeId = value;
  }

  private String m_chromosomeName;

  @Column(name="chromosomeName")
  @Override
  public String getChromosomeName()
  {
    return m_chromosomeName;
  }

  @Override
  public void setChromosomeName(String value)
  {
    m_chromosomeName = value;
  }

  private String m_gpBuildVersion;

  @Column(name="gpBuildVersion")
  @Override
  public String getBuildVersion()
  {
    return m_gpBuildVersion;
  }

  @Override
  public void setBuildVersion(String gpBuild)
  {
    // Null clears the build, and any other value must start with "hg". For example, "hg19" is
    // accepted and "GRCh37" throws.
    if (gpBuild != null && !gpBuild.startsWith("hg"))
    {
      throw new IllegalArgumentException("Build version doesn't start with hg");
    }
    m_gpBuildVersion = gpBuild;
  }

  private CrossReference m_refSeq;

  /**
   * Get the related RefSeq sequence ID associated with this location if there is one
   */
  @ManyToOne(targetEntity=CrossReference.class, cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name="refSeqXrefId")
  @Override
  public CrossReference getRefSeqCrossReference()
  {
    return m_refSeq;
  }

  @Override
  public void setRefSeqCrossReference(CrossReference refSeq)
  {
    // Null clears the reference. Otherwise only the RefSeq DNA, RNA and protein resources are
    // accepted, and anything else throws without changing the field.
    if (refSeq != null)
    {
      switch (refSeq.getResource())
      {
        case REFSEQ_DNA:
        case REFSEQ_RNA:
        case REFSEQ_PROTEIN:
          break;
        default:
          throw new IllegalArgumentException("Cross-reference must be from RefSeq");
      }
    }
    m_refSeq = refSeq;
  }

  /**
   * -1 marks an unset RefSeq offset.
   */
  private long m_refSeqPosition = -1;

  /**
   * Get the related position associated with the RefSeq
   */
  @Column(name="refSeqPosition")
  @Override
  public long getRefSeqPosition()
  {
    return m_refSeqPosition;
  }

  @Override
  public void setRefSeqPosition(long refSeqPosition)
  {
    m_refSeqPosition = refSeqPosition;
  }

  /**
   * Order by type, rsid, genes, then the basic object comparator
   */
  @Override
  public int compareTo(VariantLocation o)
  {
    // Compares by type first, then rsId, then gene set, and each step returns as soon as it finds
    // a difference.
    int rez = ComparatorUtils.compare(getType(), o.getType());
    if (rez != 0)
    {
      return rez;
    }
    rez = ComparatorUtils.compare(getRsId(), o.getRsId());
    if (rez != 0)
    {
      return rez;
    }
    rez = ComparatorUtils.compareCollection(getGenes(), o.getGenes());
    if (rez != 0)
    {
      return rez;
    }
    // The shared basic-object comparator breaks ties between locations with equal type, rsId and
    // genes.
    return BasicObjectComparator.getComparator().compare(this, o);
  }

  @Transient
  public String getGpPositionString()
  {
    StringBuilder sb = new StringBuilder();
    // Builds "chr7:1234" from a name and position. It returns an empty string when the name is
    // null or the position is not positive, which includes the default of -1.
    if (getChromosomeName() != null && getGpPosition() > 0)
    {
      sb.append(getChromosomeName());
      sb.append(":");
      sb.append(getGpPosition());
    }
    return sb.toString();
  }

  /**
   * Get a description of this object, the first that applies of:
   * <ul>
   * <li>UNDEFINED_SNP - {@link #getName() getName()}</li>
   * <li>the rsId, if set</li>
   * <li>chromosome name, position and build version, if a chromosome id is set</li>
   * <li>RefSeq resource id and position, if a RefSeq cross-reference is set</li>
   * <li>GENE_DELETION - "{gene symbol} gene deletion" if there is exactly one gene, otherwise an exception</li>
   * <li>each haplotype's gene symbol and name, comma separated</li>
   * </ul>
   */
  @Override
  public String toString()
  {
    // The order differs from getFingerprint. UNDEFINED_SNP is checked before anything else and
    // returns only the name, the rsId wins for any type, and gene deletion shows the gene symbol
    // rather than the accession id.
    if (m_variantType == VariantLocationType.UNDEFINED_SNP)
    {
      return getName();
    }
    else if (m_rsId != null)
    {
      return m_rsId;
    }
    else if (m_chromosomeId != null)
    {
      return m_chromosomeName + ":" + m_gpPosition + " (" + m_gpBuildVersion + ")";
    }
    else if (m_refSeq != null)
    {
      return m_refSeq.getResourceId() + ":" + m_refSeqPosition;
    }
    else if (m_variantType == VariantLocationType.GENE_DELETION)
    {
      if (m_genes != null && m_genes.size() == 1)
      {
        return m_genes.first().getSymbol() + " gene deletion";
      }
      throw new IllegalStateException("Must have exactly one gene for gene deletion");
    }
    else if (m_haplotypes != null && m_haplotypes.size() > 0)
    {
      StringBuilder strBuilder = new StringBuilder();
      Iterator<Haplotype> it = m_haplotypes.iterator();
      while (it.hasNext())
      {
        Haplotype hap = it.next();
        strBuilder.append(hap.getGene().getSymbol()).append(" ").append(hap.getName());
        if (it.hasNext())
        {
          strBuilder.append(", ");
        }
      }
      return strBuilder.toString();
    }
    // Returned when nothing applies, for example a haplotype location with no haplotypes and no
    // position data.
    return null;
  }

  private SortedSet<Haplotype> m_haplotypes;

  @ManyToMany(targetEntity=DbHaplotype.class, cascade={CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(
      name="VarLocHaplotypeAssoc",
      joinColumns=@JoinColumn(name="VariantLocationId"),
      inverseJoinColumns=@JoinColumn(name="haplotypeId")
      )
  @Sort(type = SortType.NATURAL)
  @Override
  public SortedSet<Haplotype> getHaplotypes()
  {
    // Creates an empty set on read, so this getter never returns null, even after
    // setHaplotypes(null).
    if (m_haplotypes == null)
    {
      m_haplotypes = Sets.newTreeSet();
    }
    return m_haplotypes;
  }

  void setHaplotypes(SortedSet<Haplotype> haplos)
  {
    m_haplotypes = haplos;
  }

  @Override
  public void addHaplotype(Haplotype haplo)
  {
    if (haplo != null)
    {
      // The first added haplotype creates the set. Unlike genes, any number of haplotypes is
      // allowed for any type.
      if (m_haplotypes == null)
      {
        m_haplotypes = Sets.newTreeSet();
      }

      m_haplotypes.add(haplo);
    }
  }

  @Override
  public void removeHaplotype(Haplotype haplo)
  {
    if (haplo != null && m_haplotypes != null)
    {
      m_haplotypes.remove(haplo);
    }
  }

  @Override
  public void removeAllHaplotypes()
  {
    if (m_haplotypes != null)
    {
      m_haplotypes.clear();
    }
  }

  /**
   * -1 means never synced. approve compares the live object's value with this object's version to
   * skip a copy already made.
   */
  private int m_syncVersion = -1;
  
  static
  {
    // Registers the interface and entity classes for VARIANT_LOCATION when this class is loaded.
    ObjectType.VARIANT_LOCATION.setClasses(VariantLocation.class, DbVariantLocation.class);
  }

  @Column(name="syncVersion")
  @Override
  public int getSyncVersion()
  {
    return m_syncVersion;
  }

  @Override
  public void setSyncVersion(int version)
  {
    m_syncVersion = version;
  }
  
  @Override
  public VariantLocation approve(ApprovalContext context) throws PgkbException
  {
    // Objects the context will not approve get their live counterpart back unchanged.
    if (!context.isApprovable(this))
    {
      return context.getLiveBasicObject(this);
    }

    VariantLocation liveVarLoc = context.getLiveBasicObject(this, DbVariantLocation.class);
    // A live object whose sync version equals this version has already received these edits, so
    // nothing is copied.
    if (liveVarLoc.getSyncVersion() == this.getVersion())
    {
      return liveVarLoc;
    }
    
    // Named basic fields are copied before the location-specific ones.
    ApproveUtils.doNamedBasicApprove(context, this, liveVarLoc);

    liveVarLoc.setRsId(getRsId());
    ApproveUtils.approveAccessionObjectCollection(context, this, liveVarLoc, "genes", AccessionIdentifier.class);
    liveVarLoc.setType(getType());
    liveVarLoc.setChromosomeName(getChromosomeName());
    liveVarLoc.setChromosomeId(getChromosomeId());
    liveVarLoc.setGpPosition(getGpPosition());
    liveVarLoc.setBuildVersion(getBuildVersion());
    // The cross-reference is replaced by its approved counterpart, and the setter checks its
    // resource again. A null reference clears the live field.
    liveVarLoc.setRefSeqCrossReference(context.getApprovedBasicObject(getRefSeqCrossReference(), CrossReference.class));
    liveVarLoc.setRefSeqPosition(getRefSeqPosition());
    // Haplotypes are approved after the type and position fields, and they go through the same
    // collection helper as genes.
    ApproveUtils.approveAccessionObjectCollection(context, this, liveVarLoc, "haplotypes", Haplotype.class);
    
    return liveVarLoc;
  }
}
