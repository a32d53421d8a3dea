/*
 * Persistent gene record mapped to the Genes table through annotations on its getters, with geneId
 * as the join column to the parent accession row. It holds genomic placement (chromosome, strand,
 * start and stop positions, cytogenetic bands) and sorted sets of products, OMIM phenotypes,
 * alternate names, ontology terms and cross references. Each set stays null until its first add,
 * which creates a TreeSet, so getters can return null on a new gene. approve makes sure the gene
 * and its chromosome exist on the live side, then copies this object's state onto the live copy
 * from the ApprovalContext when the versions differ.
 */
package org.dramevel.db;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.dramevel.api.AlternateName;
import org.dramevel.api.Chromosome;
import org.dramevel.api.CytogeneticBand;
import org.dramevel.api.Gene;
import org.dramevel.api.GeneType;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.Strand;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;
import org.dramevel.util.AlternateNameUtils;

@Entity
@Table(name="Genes", schema="PgkbComm")
@PrimaryKeyJoinColumn(name="geneId")
public class DbGene extends DbAccessionObject implements Gene {

  static {
    // Runs once when the class loads, so ObjectType.GENE is paired with Gene and DbGene only after
    // DbGene has been loaded.
    ObjectType.GENE.setClasses(Gene.class, DbGene.class);
  }

  private Chromosome m_chromosome;
  /**
   * A new gene defaults to the plus strand until setStrand is called.
   */
  private Strand m_strand = Strand.PLUS;
  /**
   * -1 marks a start or stop position that has not been set.
   */
  private long m_gpStartPos = -1;
  private long m_gpStopPos = -1;
  private CytogeneticBand m_cytogeneticBand;
  private CytogeneticBand m_finalCytogeneticBand;
  /**
   * The original positions are kept apart from the current ones and also start at -1.
   */
  private long m_originalGpStartPosition = -1;
  private long m_originalGpStopPosition = -1;
  private SortedSet<String> m_products;
  private SortedSet<String> m_omimPhenotypes;
  /**
   * A gene starts as UNKNOWN until setType assigns another type.
   */
  private GeneType m_type = GeneType.UNKNOWN;
  private SortedSet<AlternateName> m_alternateNames;
  private SortedSet<OntologyTerm> m_ontologyTerms;
  private SortedSet<CrossReference> m_crossReferences;


  public DbGene() {
    super(ObjectType.GENE);
  }


  /**
   * The cascade has no PERSIST, so saving a gene does not insert a new chromosome.
   */
  @Override
  @ManyToOne(targetEntity = DbChromosome.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name = "chromosomeId")
  public Chromosome getChromosome() {
    return m_chromosome;
  }

  @Override
  public void setChromosome(Chromosome chromosome) {
    m_chromosome = chromosome;
  }

  @Override
  @Column(name = "strand")
  @Type(type = "strand")
  public Strand getStrand() {
    return m_strand;
  }

  @Override
  public void setStrand(Strand strand) {
    m_strand = strand;
  }

  @Override
  public long getGpStartPosition() {
    return m_gpStartPos;
  }

  @Override
  public void setGpStartPosition(long pos) {
    m_gpStartPos = pos;
  }

  @Override
  public long getGpStopPosition() {
    return m_gpStopPos;
  }

  @Override
  public void setGpStopPosition(long pos) {
    m_gpStopPos = pos;
  }
  

  @Override
  @ManyToOne(targetEntity = DbCytogeneticBand.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name = "cytogeneticBandId")
  public CytogeneticBand getCytogeneticBand() {
    return m_cytogeneticBand;
  }

  @Override
  public void setCytogeneticBand(CytogeneticBand cytogeneticBand) {
    m_cytogeneticBand = cytogeneticBand;
  }

  /**
   * The final band has its own join column, so a gene can point to two different bands at once.
   */
  @Override
  @ManyToOne(targetEntity = DbCytogeneticBand.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name = "finalCytogeneticBandId")
  public CytogeneticBand getFinalCytogeneticBand() {
    return m_finalCytogeneticBand;
  }

  @Override
  public void setFinalCytogeneticBand(CytogeneticBand cytogeneticBand) {
    m_finalCytogeneticBand = cytogeneticBand;
  }


  @Override
  public long getOriginalGpStartPosition() {
    return m_originalGpStartPosition;
  }

  @Override
  public void setOriginalGpStartPosition(long position) {
    m_originalGpStartPosition = position;
  }

  @Override
  public long getOriginalGpStopPosition() {
    return m_originalGpStopPosition;
  }

  @Override
  public void setOriginalGpStopPosition(long position) {
    m_originalGpStopPosition = position;
  }

  @Override
  @Transient
  public SortedSet<String> getProducts() {
    return m_products;
  }

  void setProducts(SortedSet<String> products) {
    m_products = products;
  }

  /**
   * The set is created on first use. TreeSet uses natural ordering here, so a null product throws
   * NullPointerException, and a duplicate is dropped.
   */
  @Override
  public void addProduct(String product) {
    if (m_products == null) {
      m_products = Sets.newTreeSet();
    }
    m_products.add(product);
  }

  /**
   * Removing from a set that was never created does nothing.
   */
  @Override
  public void removeProduct(String product) {
    if (m_products != null) {
      m_products.remove(product);
    }
  }

  @Override
  @Transient
  public SortedSet<String> getOmimPhenotypes() {
    return m_omimPhenotypes;
  }

  void setOmimPhenotypes(SortedSet<String> phenotypes) {
    m_omimPhenotypes = phenotypes;
  }

  @Override
  public void addOmimPhenotype(String phenotype) {
    if (m_omimPhenotypes == null) {
      m_omimPhenotypes = Sets.newTreeSet();
    }
    m_omimPhenotypes.add(phenotype);
  }

  @Override
  public void removeOmimPhenotype(String phenotype) {
    if (m_omimPhenotypes != null) {
      m_omimPhenotypes.remove(phenotype);
    }
  }


  @Override
  public Gene approve(ApprovalContext context) throws PgkbException {

    // The gene must exist on the live side before getLiveObject below can look it up.
    ensureExistenceInLive(context, ObjectType.GENE, this);

    // The chromosome is ensured too, because the live gene refers to it.
    if (m_chromosome != null) {
      ensureExistenceInLive(context, ObjectType.CHROMOSOME, m_chromosome);
    }

    DbGene liveGene = context.getLiveObject(this);
    // State is copied only when the context allows approval and the versions differ. For example,
    // live syncVersion 4 and this version 5 copies the state, while 5 and 5 skips it. The live
    // gene is returned either way.
    if (context.isApprovable(this) && liveGene.getSyncVersion() != getVersion()) {
      approveAccessionObject(context, this, liveGene);
      return liveGene;
    }
    return liveGene;
  }


  /**
   * AlternateName owns the link through its "object" property. With orphanRemoval, a name taken
   * out of this set is deleted when the session flushes.
   */
  @Override
  @OneToMany(targetEntity = DbAlternateName.class, mappedBy = "object", cascade = CascadeType.ALL, orphanRemoval = true)
  @Cascade(org.hibernate.annotations.CascadeType.ALL)
  @Sort(type = SortType.NATURAL)
  public SortedSet<AlternateName> getAlternateNames() {
    return m_alternateNames;
  }

  void setAlternateNames(SortedSet<AlternateName> alternateNames) {
    m_alternateNames = alternateNames;
  }

  @Override
  public void addAlternateName(AlternateName alternateName) {
    if (alternateName != null) {
      // Only SYMBOL and SYNONYM names apply to a gene. Any other type throws
      // IllegalArgumentException, and a null name is ignored.
      switch (alternateName.getType()) {
        case SYMBOL:
        case SYNONYM:
          if (m_alternateNames == null) {
            m_alternateNames = Sets.newTreeSet();
          }
          // Duplicates are judged by name through AlternateNameUtils.containsName, not by set
          // equality. An entry whose name is already present is neither added nor linked back to
          // this gene.
          if (!AlternateNameUtils.containsName(getAlternateNames(), alternateName.getName())) {
            m_alternateNames.add(alternateName);
            // The back-reference has to be set here because the AlternateName side writes the
            // foreign key.
            alternateName.setObject(this);
          }
          break;
        default:
          throw new IllegalArgumentException(alternateName.getType().getDisplayName() + " does not apply to " +
              getObjectType().getDisplayName());
      }
    }
  }

  @Override
  public void removeAlternateName(AlternateName alternateName) {
    if (alternateName != null && m_alternateNames != null) {
      m_alternateNames.remove(alternateName);
      // The back-reference is cleared even when the name was not in the set.
      alternateName.setObject(null);
    }
  }

  @Override
  public void removeAllAlternateNames() {
    if (m_alternateNames != null) {
      // Each name is unlinked before the clear, so none still points at this gene after it leaves
      // the set.
      for (AlternateName name : m_alternateNames) {
        name.setObject(null);
      }
      m_alternateNames.clear();
    }
  }

  /**
   * The ObjectOntologyTermAssoc join table is keyed by accessionId and is also used by
   * DbGeneStructure. The cascade has no REMOVE, so terms remain after they are unlinked.
   */
  @Override
  @ManyToMany(targetEntity = DbOntologyTerm.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(
      name = "ObjectOntologyTermAssoc",
      joinColumns = @JoinColumn(name = "accessionId"),
      inverseJoinColumns = @JoinColumn(name = "ontologyTermId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<OntologyTerm> getOntologyTerms() {
    return m_ontologyTerms;
  }

  void setOntologyTerms(SortedSet<OntologyTerm> terms) {
    m_ontologyTerms = terms;
  }

  @Override
  public void addOntologyTerm(OntologyTerm term) {
    if (term != null) {
      if (m_ontologyTerms == null) {
        m_ontologyTerms = Sets.newTreeSet();
      }
      m_ontologyTerms.add(term);
    }
  }

  @Override
  public void removeOntologyTerm(OntologyTerm term) {
    if (term != null && m_ontologyTerms != null) {
      m_ontologyTerms.remove(term);
    }
  }

  @Override
  public void removeAllOntologyTerms() {
    if (m_ontologyTerms != null) {
      m_ontologyTerms.clear();
    }
  }


  /**
   * Shared xref join table keyed by drameVelAccessionId. There is no REMOVE cascade, so cross
   * references outlive the gene.
   */
  @Override
  @ManyToMany(targetEntity = CrossReference.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(
      name = "ObjectXrefAssociations",
      joinColumns = @JoinColumn(name = "drameVelAccessionId"),
      inverseJoinColumns = @JoinColumn(name = "xrefId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<CrossReference> getCrossReferences() {
    return m_crossReferences;
  }

  void setCrossReferences(SortedSet<CrossReference> crossReferences) {
    m_crossReferences = crossReferences;
  }

  /**
   * A null cross reference is ignored. A duplicate, as judged by CrossReference's natural
   * ordering, is dropped.
   */
  @Override
  public void addCrossReference(CrossReference xref) {
    if (xref != null) {
      if (m_crossReferences == null) {
        m_crossReferences = Sets.newTreeSet();
      }
      m_crossReferences.add(xref);
    }
  }

  @Override
  public void removeCrossReference(CrossReference xref) {
    if (m_crossReferences != null && xref != null) {
      m_crossReferences.remove(xref);
    }
  }

  @Override
  public void removeAllCrossReferences() {
    if (m_crossReferences != null) {
      m_crossReferences.clear();
    }
  }


  @Override
  @Column(name="type")
  @Type(type="geneType")
  public GeneType getType() {
    return m_type;
  }

  @Override
  public void setType(GeneType type) {
    m_type = type;
  }
}
