/*
 * Gene structure record that ties one gene to sorted sets of feature sets, ontology terms and
 * cross references. The ontology and cross-reference mappings use the same join tables and columns
 * as DbGene. approve returns the live copy unchanged when approval is not allowed or the versions
 * already match. Otherwise it copies the base accession fields and the feature sets, then points
 * the live structure at the approved form of its gene.
 */
package org.dramevel.db;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.FeatureSet;
import org.dramevel.api.Gene;
import org.dramevel.api.GeneStructure;
import org.dramevel.api.OntologyTerm;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;

public class DbGeneStructure extends DbAccessionObject implements GeneStructure {

  static {
    // Runs once at class load, pairing ObjectType.GENE_STRUCTURE with GeneStructure and
    // DbGeneStructure.
    ObjectType.GENE_STRUCTURE.setClasses(GeneStructure.class, DbGeneStructure.class);
  }


  private Gene m_gene;
  private SortedSet<FeatureSet> m_featureSets;
  private SortedSet<OntologyTerm> m_ontologyTerms;
  private SortedSet<CrossReference> m_crossReferences;


  public DbGeneStructure() {
    super(ObjectType.GENE_STRUCTURE);
  }


  @Override
  public Gene getGene() {
    return m_gene;
  }

  @Override
  public void setGene(Gene gene) {
    // Null is rejected here, but the constructor leaves the gene unset, so getGene returns null
    // until the first setGene call.
    if (gene == null) {
      throw new NullPointerException("Gene cannot be null");
    }
    m_gene = gene;
  }

  @Override
  public SortedSet<FeatureSet> getFeatureSets() {
    return m_featureSets;
  }
  
  void setFeatureSets(SortedSet<FeatureSet> featureSets) {
    m_featureSets = featureSets;
  }

  /**
   * There is no null check: adding null to a TreeSet with natural ordering throws
   * NullPointerException.
   */
  @Override
  public void addFeatureSet(FeatureSet featureSet) {
    if (m_featureSets == null) {
      m_featureSets = Sets.newTreeSet();
    }
    m_featureSets.add(featureSet);
  }
  
  @Override
  public void removeFeatureSet(FeatureSet featureSet) {
    if (m_featureSets != null) {
      m_featureSets.remove(featureSet);
    }
  }

  @Override
  public GeneStructure approve(ApprovalContext context) throws PgkbException {
    // When approval is not allowed, the existing live object is returned and nothing is copied.
    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }

    DbGeneStructure live_geneStruct = context.getLiveObject(this, true);
    // Equal versions mean the live copy already reflects this version, so there is nothing to
    // copy.
    if (live_geneStruct.getSyncVersion() == getVersion()) {
      return live_geneStruct;
    }

    approveAccessionObject(context, this, live_geneStruct);
    // The helper finds the collection by the property name "featureSets", so renaming that
    // property must change this string too.
    ApproveUtils.approveAccessionObjectCollection(context, this, live_geneStruct, "featureSets", FeatureSet.class);
    // The gene reference is replaced with its approved counterpart from the context. If that
    // lookup yields null, setGene throws NullPointerException.
    live_geneStruct.setGene((Gene) context.getApprovedAccessionObject(getGene()));
    return live_geneStruct;
  }
  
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
   * The cross-reference join table is the one DbGene uses. The cascade has no REMOVE, so cross
   * references remain after this structure goes.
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
}
