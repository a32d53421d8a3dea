package org.dramevel.api;

import org.dramevel.api.reports.VariantType;
import org.dramevel.model.BasicObject;

/**
 * Represents an rsId within the gene.
 */
public interface VariantResourceLinks extends BasicObject {
  /**
   * Gets the related gene object ids. More than one gene can
   * be associated with a variant because some variants are located
   * within two regions encoding for two genes in the body or some variants
   * are located between genes on the chromosome because those regions are
   * involved in regulation of gene expression.
   * @return gene object ids
   */
  String getGeneIds();

  /**
   * Sets the related gene object ids. More than one gene can
   * be associated with a variant because some variants are located
   * within two regions encoding for two genes in the body or some variants
   * are located between genes on the chromosome because those regions are
   * involved in regulation of gene expression.
   */
  void setGeneIds(String geneIds);

  /**
   * Gets the related gene symbols. More than one symbol can
   * be associated with a variant because some variants are located
   * within two regions encoding for two genes in the body or some variants
   * are located between genes on the chromosome because those regions are
   * involved in regulation of gene expression.
   */
  String getGeneSymbols();

  /**
   * Sets the related gene symbols. More than one symbol can
   * be associated with a variant because some variants are located
   * within two regions encoding for two genes in the body or some variants
   * are located between genes on the chromosome because those regions are
   * involved in regulation of gene expression.
   *
   * @param geneSymbols the new gene symbols
   */
  void setGeneSymbols(String geneSymbols);

  /**
   * Gets the strand used for this variant. Most genes are encoded
   * on the forward strand of the NCBI reference genome.
   * @return strand
   */
  Strand getStrand();

  /**
   * Sets the strand used for this variant. Most genes are encoded
   * on the forward strand of the NCBI reference genome.
   */
  void setStrand(Strand strand);

  /**
   * Gets the alleles for this variant.
   */
  @Deprecated
  String getAlleles();

  /**
   * Sets the alleles for this variant.
   */
  @Deprecated
  void setAlleles(String alleles);

  /**
   * Gets the dbSnp (one of the external database resources) reference id.
   * @return dbSnp reference id
   */
  String getDbSnpId();

  /**
   * Sets the dbSnp (one of the external database resources) reference id.
   */
  void setDbSnpId(String dbSnpId);

  /**
   * Gets the Alfred (one of the external database resources) reference id.
   * @return Alfred reference id
   */
  String getAlfredId();

  /**
   * Sets the Alfred (one of the external database resources) reference id.
   */
  void setAlfredId(String alfredId);

  /**
   * Gets the JSNP (one of the external database resources) reference id.
   * @return JSNP reference id
   */
  String getJsnpId();

  /**
   * Sets the JSNP (one of the external database resources) reference id.
   */
  void setJsnpId(String jsnpId);

  /**
   * Gets the SeattleSNP (one of the external database resources) reference id.
   * @return SeattleSNP reference id
   */
  String getSeattleSnpId();

  /**
   * Sets the SeattleSNP (one of the external database resources) reference id.
   */
  void setSeattleSnpId(String seattleSnpId);

  /**
   * Gets the SNP information used in the HapMap database.
   * @return HapMap
   */
  boolean isHapmapSnp();

  /**
   * Sets the SNP information used in the HapMap database.
   */
  void setHapmapSnp(boolean hapmapSnp);

  /**
   * Gets the SNP information used in the Affymetrix database.
   * @return Affymetrix
   */
  boolean isAffymetrixSnp();

  /**
   * Sets the SNP information used in the Affymetrix database.
   */
  void setAffymetrixSnp(boolean affymetrixSnp);

  /**
   * Gets the SNP information used in the Illumina database.
   * @return Illumina
   */
  boolean isIlluminaSnp();

  /**
   * Sets the SNP information used in the Illumina database.
   */
  void setIlluminaSnp(boolean illuminaSnp);

  /**
   * Get the SNP information used in the Life Sciences database.
   */
  boolean isLsSnp();

  /**
   * Set the SNP information used in the Life Sciences database.
   */
  void setLsSnp(boolean lsSnp);

  /**
   * Gets the amino acid position impacted by the SNP.
   * @return amino acid position
   */
  long getAminoAcidPosition();

  /**
   * Sets the amino acid position impacted by the SNP.
   */
  void setAminoAcidPosition(long aminoAcidPosition);

  /**
   * Gets the amino acid change impacted by the SNP. (e.g., Arg154His)
   * @return amino acid change
   */
  String getAminoAcidChange();

  /**
   * Sets the amino acid change impacted by the SNP. (e.g., Arg154His)
   */
  void setAminoAcidChange(String aminoAcidChange);

  /**
   * Gets the NCBI RefSeq protein accession that is dramevel's default
   * protein sequence for this gene.
   * @return protein accession id
   */
  String getProteinAccId();

  /**
   * Sets the NCBI RefSeq protein accession that is dramevel's default
   * protein sequence for this gene.
   */
  void setProteinAccId(String proteinAccId);

  /**
   * Gets the variant type.
   */
  VariantType getVariantType();

  /**
   * Sets the variant type.
   */
  void setVariantType(VariantType variantType);

  /**
   * Gets the 5' flank region.
   */
  String getFivePrimeFlank();

  /**
   * Sets the 5' flank region.
   */
  void setFivePrimeFlank(String fivePrimeFlank);

  /**
   * Gets the 3' flank region.
   */
  String getThreePrimeFlank();

  /**
   * Sets the 3' flank region.
   */
  void setThreePrimeFlank(String threePrimeFlank);

  /**
   * Gets the reference allele.
   */
  String getRefAllele();

  /**
   * Sets the reference allele.
   */
  void setRefAllele(String refAllele);

  /**
   * Gets the variant allele(s).
   */
  String getVarAlleles();

  /**
   * Sets the variant allele(s).
   */
  void setVarAlleles(String varAlleles);

  /**
   * Gets the variant allele(s) and preserves original strand orientation of the rsID.
   */
  String getVarAllelesDisplay();

  /**
   * Gets the reference amino acid.
   */
  String getRefAminoAcid();

  /**
   * Sets the reference amino acid.
   */
  void setRefAminoAcid(String refAminoAcid);

  /**
   * Gets the variant amino acid(s).
   */
  String getVarAminoAcids();

  /**
   * Sets the variant amino acid(s).
   */
  void setVarAminoAcids(String varAminoAcids);

  /**
   * Gets the chromosome name.
   */
  String getChromosomeName();

  /**
   * Sets the chromosome name.
   */
  void setChromosomeName(String chromosomeName);

  /**
   * Gets the gpPos. This is the genomic position.
   */
  long getGpPosition();

  /**
   * Sets the gpPos. This is the genomic position.
   */
  void setGpPosition(long gpPosition);

  /**
   * Gets the build version.
   */
  String getBuildVersion();

  /**
   * Sets the build version.
   */
  void setBuildVersion(String buildVersion);

  /**
   * Gets the clinical type.
   */
  String getClinical();

  /**
   * Sets the clinical type.
   */
  void setClinical(String clinical);
}
