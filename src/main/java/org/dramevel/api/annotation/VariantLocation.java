package org.dramevel.api.annotation;

import java.util.SortedSet;

import org.dramevel.api.Approvable;
import org.dramevel.api.Haplotype;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.model.NamedBasicObject;
import org.dramevel.model.VariantLocationType;

/**
 * This represents the values used to describe a variant's location, if there is one.
 *
 */
public interface VariantLocation extends NamedBasicObject<VariantLocation>, Approvable<VariantLocation>, Comparable<VariantLocation> {

  /** a fingerprint identifying this location */
  String getFingerprint();

  /** type */
  VariantLocationType getType();
  /**
   * getFingerprint above has no setter, so callers cannot set it through this interface.
   */
  void setType(VariantLocationType type);

  /** the dbSNP ID (optional) */
  String getRsId();
  void setRsId(String rsId);

  /** a set of gene accession IDs */
  SortedSet<AccessionIdentifier> getGenes();
  /**
   * Genes are a sorted set of accession IDs; re-adding one already present changes nothing.
   */
  void addGene(AccessionIdentifier gene);
  void removeGene(AccessionIdentifier gene);
  void removeAllGenes();

  /** tag SNP for the gene (optional) */
  boolean isTagGene();
  void setTagGene(boolean tagGene);

  /** gene chromosome name */
  String getChromosomeName();
  void setChromosomeName(String chromosomeName);

  /** gene chromosome ID */
  String getChromosomeId();
  void setChromosomeId(String chromosomeId);

  /** position in genomic context (optional) */
  long getGpPosition();
  /**
   * This is a primitive even though optional, so absence cannot be null. Read it together with
   * getBuildVersion, which names its build.
   */
  void setGpPosition(long gpPosition);

  /** Build version for the gpPosition (optional) */
  String getBuildVersion();
  void setBuildVersion(String versionNotes);

  /** NCBI RefSeq **/
  CrossReference getRefSeqCrossReference();
  void setRefSeqCrossReference(CrossReference refSeqCrossReference);

  /** NCBI RefSeq position (optional) */
  long getRefSeqPosition();
  /**
   * This is the position within the record from getRefSeqCrossReference; it is also a primitive
   * with no null state.
   */
  void setRefSeqPosition(long refSeqPosition);

  /** a set of haplotypes this is in (optional) */
  SortedSet<Haplotype> getHaplotypes();
  void addHaplotype(Haplotype haplotype);
  void removeHaplotype(Haplotype haplotype);
  void removeAllHaplotypes();
}
