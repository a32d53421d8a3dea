/*
 * Maps one row of PgkbComm.VariantResourceLinks to a JPA entity implementing VariantResourceLinks,
 * storing the inherited id in varResourceLinksId. It holds a variant's gene references, alleles,
 * external identifiers, platform flags, amino-acid change and genomic position, each as a
 * getter/setter pair whose getter carries the column mapping. Loading the class registers it with
 * ObjectType.VARIANT_RESOURCE_LINKS, and two unmapped getters derive strand-adjusted allele
 * strings from the stored ones through SequenceUtils.
 */
package org.dramevel.db;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.hibernate.annotations.Type;
import org.dramevel.api.Strand;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.api.reports.VariantType;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.model.ObjectType;
import org.dramevel.util.SequenceUtils;

@Entity
@Table(name = "VariantResourceLinks", schema = "PgkbComm")
@AttributeOverride(name = "id", column = @Column(name = "varResourceLinksId"))
public class DbVariantResourceLinks extends AbstractBasicObject implements VariantResourceLinks {

  private String m_geneId;
  private String m_geneSymbol;
  private Strand m_strand = Strand.PLUS;
  private String m_alleles;
  private String m_refAllele;
  private String m_varAlleles;
  private String m_dbSnpId;
  private String m_alfredId;
  private String m_jsnpId;
  private String m_seattleSnpId;
  private boolean m_isHapmapSnp;
  private boolean m_isAffymetrixSnp;
  private boolean m_isIlluminaSnp;
  private boolean m_isLsSnp;
  /**
   * Starts at -1, so an object never given a position persists -1 in aaPosition rather than 0;
   * m_gpPosition starts the same way.
   */
  private long m_aminoAcidPosition = -1;
  private String m_aminoAcidChange;
  private String m_refAminoAcid;
  private String m_varAminoAcids;
  private String m_proteinAccId;
  private VariantType m_variantType;
  private String m_fivePrimeFlank;
  private String m_threePrimeFlank;
  private String m_chromosomeName;
  private long m_gpPosition = -1;
  private String m_buildVersion;
  private String m_clinical;

  static {
    // Runs once, when the JVM initializes this class, pairing the interface with this entity class
    // in ObjectType.VARIANT_RESOURCE_LINKS, so the pairing is made as a side effect of first use
    // of this class.
    ObjectType.VARIANT_RESOURCE_LINKS.setClasses(VariantResourceLinks.class,
        DbVariantResourceLinks.class);
  }

  /**
   * Default constructor.
   */
  public DbVariantResourceLinks() {
  }

  /**
   * The name is plural but the value is one string in the singular geneId column, stored and
   * returned as given with no splitting; getGeneSymbols works the same way.
   */
  @Override public @Column(name = "geneId") String getGeneIds() {
    return m_geneId;
  }

  @Override public void setGeneIds(String geneId) {
    m_geneId = geneId;
  }

  @Override public @Column(name = "geneSymbol") String getGeneSymbols() {
    return m_geneSymbol;
  }

  @Override public void setGeneSymbols(String symbol) {
    m_geneSymbol = symbol;
  }

  @Override public @Column(name = "strand") @Type(type = "strand") @NotNull Strand getStrand() {
    return m_strand;
  }

  @Override public void setStrand(Strand strand) {
    m_strand = strand;
  }

  @Override public @Column(name = "alleles") String getAlleles() {
    return m_alleles;
  }

  @Override public void setAlleles(String alleles) {
    m_alleles = alleles;
  }

  @Override public @Column(name = "dbSnpId") String getDbSnpId() {
    return m_dbSnpId;
  }

  @Override public void setDbSnpId(String dbSnpId) {
    m_dbSnpId = dbSnpId;
  }

  @Override public @Column(name = "alfredId") String getAlfredId() {
    return m_alfredId;
  }

  @Override public void setAlfredId(String alfredId) {
    m_alfredId = alfredId;
  }

  @Override public @Column(name = "jsnpId") String getJsnpId() {
    return m_jsnpId;
  }

  @Override public void setJsnpId(String jsnpId) {
    m_jsnpId = jsnpId;
  }

  @Override public @Column(name = "seattleSnpId") String getSeattleSnpId() {
    return m_seattleSnpId;
  }

  @Override public void setSeattleSnpId(String seattleSnpId) {
    m_seattleSnpId = seattleSnpId;
  }

  /**
   * The four platform flags are primitives, so they default to false and can never be null;
   * JavaBean naming pairs isHapmapSnp with setHapmapSnp as one boolean property.
   */
  @Override public @Column(name = "isHapmapSnp") boolean isHapmapSnp() {
    return m_isHapmapSnp;
  }

  @Override public void setHapmapSnp(boolean isHapmapSnp) {
    m_isHapmapSnp = isHapmapSnp;
  }

  @Override public @Column(name = "isAffymetrixSnp") boolean isAffymetrixSnp() {
    return m_isAffymetrixSnp;
  }

  @Override public void setAffymetrixSnp(boolean isAffymetrixSnp) {
    m_isAffymetrixSnp = isAffymetrixSnp;
  }

  @Override public @Column(name = "isIlluminaSnp") boolean isIlluminaSnp() {
    return m_isIlluminaSnp;
  }

  @Override public void setIlluminaSnp(boolean isIlluminaSnp) {
    m_isIlluminaSnp = isIlluminaSnp;
  }

  @Override public @Column(name = "isLsSnp") boolean isLsSnp() {
    return m_isLsSnp;
  }

  @Override public void setLsSnp(boolean lsSnp) {
    m_isLsSnp = lsSnp;
  }

  @Override public @Column(name = "aaPosition") long getAminoAcidPosition() {
    return m_aminoAcidPosition;
  }

  @Override public void setAminoAcidPosition(long aminoAcidPosition) {
    m_aminoAcidPosition = aminoAcidPosition;
  }

  @Override public @Column(name = "aaChange") String getAminoAcidChange() {
    return m_aminoAcidChange;
  }

  @Override public void setAminoAcidChange(String aminoAcidChange) {
    m_aminoAcidChange = aminoAcidChange;
  }

  @Override public @Column(name = "proteinAcc") String getProteinAccId() {
    return m_proteinAccId;
  }

  @Override public void setProteinAccId(String proteinAccId) {
    m_proteinAccId = proteinAccId;
  }

  @Override public @Column(name = "variantType") @Type(type = "variantType") VariantType getVariantType() {
    return m_variantType;
  }

  @Override public void setVariantType(VariantType variantType) {
    m_variantType = variantType;
  }

  /**
   * Lists every field reflectively, inherited ones included, one per line, so new fields appear
   * without changing this method.
   */
  @Override public String toString() {
    return ReflectionToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
  }

  @Override public @Column(name = "fiveprimeflank") String getFivePrimeFlank() {
    return m_fivePrimeFlank;
  }

  @Override public void setFivePrimeFlank(String fivePrimeFlank) {
    this.m_fivePrimeFlank = fivePrimeFlank;
  }

  @Override public @Column(name = "threeprimeflank") String getThreePrimeFlank() {
    return m_threePrimeFlank;
  }

  @Override public void setThreePrimeFlank(String threePrimeFlank) {
    this.m_threePrimeFlank = threePrimeFlank;
  }

  @Override public @Column(name = "refAllele") String getRefAllele() {
    return m_refAllele;
  }

  @Override public void setRefAllele(String refAllele) {
    this.m_refAllele = refAllele;
  }

  @Transient public String getRefAlleleDisplay() {
    return getStrand() == Strand.MINUS ? SequenceUtils.getComplement(m_refAllele, true).toUpperCase() : m_refAllele;
  }

  @Override public @Column(name = "varAlleles") String getVarAlleles() {
    return m_varAlleles;
  }

  @Override public void setVarAlleles(String varAlleles) {
    this.m_varAlleles = varAlleles;
  }

  /**
   * Same derivation as getRefAlleleDisplay applied to the variant alleles; this one overrides an
   * interface method, whereas the reference version is declared only on this class.
   */
  @Override @Transient public String getVarAllelesDisplay() {
    return getStrand() == Strand.MINUS ? SequenceUtils.getComplement(m_varAlleles, true).toUpperCase() : m_varAlleles;
  }

  @Override public @Column(name = "refAa") String getRefAminoAcid() {
    return m_refAminoAcid;
  }

  @Override public void setRefAminoAcid(String refAminoAcid) {
    this.m_refAminoAcid = refAminoAcid;
  }

  @Override public @Column(name = "varAa") String getVarAminoAcids() {
    return m_varAminoAcids;
  }

  @Override public void setVarAminoAcids(String varAminoAcids) {
    this.m_varAminoAcids = varAminoAcids;
  }

  @Override public @Column(name = "chromosomeName") String getChromosomeName() {
    return m_chromosomeName;
  }

  @Override public void setChromosomeName(String chromosomeName) {
    this.m_chromosomeName = chromosomeName;
  }

  @Override public @Column(name = "gpPosition") long getGpPosition() {
    return m_gpPosition;
  }

  @Override public void setGpPosition(long gpPosition) {
    this.m_gpPosition = gpPosition;
  }

  @Override public @Column(name = "buildVersion") String getBuildVersion() {
    return m_buildVersion;
  }

  @Override public void setBuildVersion(String buildVersion) {
    this.m_buildVersion = buildVersion;
  }

  @Override public @Column(name = "clinical") String getClinical() {
    return m_clinical;
  }

  @Override public void setClinical(String clinical) {
    this.m_clinical = clinical;
  }
}
