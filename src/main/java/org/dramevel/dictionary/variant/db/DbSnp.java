/*
 * A JPA entity for one dbSNP variant, mapped through its getters to psnp.dbsnp and keyed on the
 * rsId. Merged rsIds and HGVS names are kept in two element-collection tables joined on rsId.
 * Clinical significance and alignment quality are transient and never stored. getVrlLine and
 * getHgvsLines render the entity as tab-separated export text, and both use the private
 * writeColumn helper or the same column order, so changing a field's position changes the output
 * layout.
 */
package org.dramevel.dictionary.variant.db;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.DataSource;

/**
 * Stores the data from one line of the DbSnp data file
 */
@Entity
@Table(schema = "psnp", name = "dbsnp")
public class DbSnp {

  private String m_rsId;
  private String m_snpClass;
  private String m_updatedBuild;
  private String m_createdBuild;
  private String m_seq5;
  private String m_observed;
  private String m_seq3;
  /**
   * Defaults to "-", so a variant with no gene is stored and exported as "-" rather than left
   * empty.
   */
  private String m_geneSymbol = "-";
  private boolean m_hasPgkb = false;
  private String m_gpPosition;
  private String m_groupId;
  private String m_chromosome;
  private String m_strand;
  private String m_aaPosition;
  private String m_proteinAcc;
  private String m_residueChange;
  private String m_changeClass;
  private String m_contigAccId;

  private String m_refAllele;
  private String m_varAlleles;
  private String m_refResidue;
  private String m_varResidues;

  /**
   * The collections start non-null, so the add methods work on a new object. The tree sets keep
   * HGVS names and clinical significance in natural (alphabetical) order.
   */
  private Set<String> m_mergedRsids = Sets.newHashSet();
  private SortedSet<String> m_hgvsNames = Sets.newTreeSet();
  private SortedSet<String> m_clinicalSignificance = Sets.newTreeSet();
  // BEGINCHECKSTYLE:OFF

  private Double m_alnQuality;
  // ENDCHECKSTYLE:ON

  @Id
  @Column(name = "variantId")
  public String getRsId() {
    return m_rsId;
  }

  /**
   * The rsId is the primary key (column variantId), so it must be set before the entity is saved.
   */
  public void setRsId(String rsId) {
    this.m_rsId = rsId;
  }

  @Column(name = "variantType")
  public String getSnpClass() {
    return m_snpClass;
  }

  public void setSnpClass(String snpClass) {
    this.m_snpClass = snpClass;
  }

  /**
   * Maps the updated build to column buildId. The created build goes to a separate column,
   * createBuild.
   */
  @Column(name = "buildId")
  public String getUpdateBuild() {
    return m_updatedBuild;
  }

  public void setUpdateBuild(String build) {
    this.m_updatedBuild = build;
  }

  @Column(name = "fiveprime")
  public String getSeq5() {
    return m_seq5;
  }

  public void setSeq5(String seq5) {
    this.m_seq5 = seq5;
  }

  @Column(name = "observed")
  public String getObserved() {
    return m_observed;
  }

  public void setObserved(String observed) {
    this.m_observed = observed;
  }

  @Column(name = "threeprime")
  public String getSeq3() {
    return m_seq3;
  }

  public void setSeq3(String seq3) {
    this.m_seq3 = seq3;
  }

  @Column(name = "geneSymbol")
  public String getGeneSymbol() {
    return m_geneSymbol;
  }

  public void setGeneSymbol(String geneSymbol) {
    this.m_geneSymbol = geneSymbol;
  }

  /**
   * A boolean getter named isHasPgkb, so the persisted property is hasPgkb, stored in column
   * ispharmgkb.
   */
  @Column(name = "ispharmgkb")
  public boolean isHasPgkb() {
    return m_hasPgkb;
  }

  public void setHasPgkb(boolean hasPgkb) {
    this.m_hasPgkb = hasPgkb;
  }

  @Column(name = "gpPosition")
  public String getGpPosition() {
    return m_gpPosition;
  }

  public void setGpPosition(String gpPosition) {
    this.m_gpPosition = gpPosition;
  }

  @Column(name = "groupId")
  public String getGroupId() {
    return m_groupId;
  }

  public void setGroupId(String groupId) {
    this.m_groupId = groupId;
  }

  @Column(name = "chromosome")
  public String getChromosome() {
    return m_chromosome;
  }

  public void setChromosome(String chromosome) {
    this.m_chromosome = chromosome;
  }

  @Column(name = "strand")
  public String getStrand() {
    return m_strand;
  }

  public void setStrand(String strand) {
    this.m_strand = strand;
  }

  @Column(name = "aaposition")
  public String getAaPosition() {
    return m_aaPosition;
  }

  public void setAaPosition(String aaPosition) {
    this.m_aaPosition = aaPosition;
  }

  @Column(name = "proteinacc")
  public String getProteinAcc() {
    return m_proteinAcc;
  }

  public void setProteinAcc(String proteinAcc) {
    this.m_proteinAcc = proteinAcc;
  }

  @Override
  public String toString() {
    // SIMPLE_STYLE prints only the field values, separated by commas, with no field names or class
    // name.
    return ReflectionToStringBuilder.toString(this,
        ToStringStyle.SIMPLE_STYLE);
  }

  @Column(name = "residueChange")
  public String getResidueChange() {
    return m_residueChange;
  }

  public void setResidueChange(String residueChange) {
    this.m_residueChange = residueChange;
  }

  @Column(name = "changeClass")
  public String getChangeClass() {
    return m_changeClass;
  }

  public void setChangeClass(String changeClass) {
    this.m_changeClass = changeClass;
  }

  /**
   * Each merged rsId becomes one row in psnp.dbsnpMergedIds, holding the owner's rsId and the id
   * in column element.
   */
  @ElementCollection
  @JoinTable(schema = "psnp", name = "dbsnpMergedIds",
      joinColumns = @JoinColumn(name = "rsId"))
  @Column(name = "element")
  public Set<String> getMergedRsids() {
    return m_mergedRsids;
  }

  public void setMergedRsids(Set<String> mergedRsIds) {
    this.m_mergedRsids = mergedRsIds;
  }

  /**
   * addMergedRsid needs a non-null set. removeMergedRsid, below, checks for null, so it does
   * nothing after setMergedRsids(null).
   */
  public void addMergedRsid(String rsid) {
    m_mergedRsids.add(rsid);
  }

  public void removeMergedRsid(String rsid) {
    if (m_mergedRsids != null) {
      m_mergedRsids.remove(rsid);
    }
  }

  /**
   * NATURAL sorting keeps the set ordered when Hibernate loads it, matching the TreeSet used for
   * new objects.
   */
  @ElementCollection
  @JoinTable(schema = "psnp", name = "dbsnpHgvsNames",
      joinColumns = @JoinColumn(name = "rsId"))
  @Column(name = "element")
  @Sort(type = SortType.NATURAL)
  public SortedSet<String> getHgvsNames() {
    return m_hgvsNames;
  }

  public void setHgvsNames(SortedSet<String> hgvsNames) {
    this.m_hgvsNames = hgvsNames;
  }

  public void addHgvsName(String name) {
    m_hgvsNames.add(name);
  }

  public void removeHgvsName(String name) {
    if (m_hgvsNames != null) {
      m_hgvsNames.remove(name);
    }
  }


  @Column(name = "contigAccId")
  public String getContigAccId() {
    return m_contigAccId;
  }

  public void setContigAccId(String contigAccId) {
    this.m_contigAccId = contigAccId;
  }

  @Column(name = "createBuild")
  public String getCreatedBuild() {
    return m_createdBuild;
  }

  public void setCreatedBuild(String createdBuild) {
    this.m_createdBuild = createdBuild;
  }

  @Column(name = "refAllele")
  public String getRefAllele() {
    return m_refAllele;
  }

  public void setRefAllele(String refAllele) {
    this.m_refAllele = refAllele;
  }

  @Column(name = "varAlleles")
  public String getVarAlleles() {
    return m_varAlleles;
  }

  public void setVarAlleles(String varAlleles) {
    this.m_varAlleles = varAlleles;
  }

  @Column(name = "refResidue")
  public String getRefResidue() {
    return m_refResidue;
  }

  public void setRefResidue(String refResidue) {
    this.m_refResidue = refResidue;
  }

  @Column(name = "varResidues")
  public String getVarResidues() {
    return m_varResidues;
  }

  public void setVarResidues(String varResidues) {
    this.m_varResidues = varResidues;
  }

  /**
   * Builds one newline-terminated line of 24 tab-separated columns: 10 stored fields, 7
   * always-empty placeholders, 6 more stored fields and the clinical significance list. Blank
   * values leave their column empty, so the positions never shift.
   */
  @Transient
  public String getVrlLine() {
    StringBuilder sb = new StringBuilder();

    writeColumn(sb, getRsId(), '\t');
    writeColumn(sb, getStrand(), '\t');
    writeColumn(sb, getObserved(), '\t');
    writeColumn(sb, getAaPosition(), '\t');
    writeColumn(sb, getProteinAcc(), '\t');
    writeColumn(sb, getResidueChange(), '\t');
    writeColumn(sb, getChangeClass(), '\t');
    writeColumn(sb, getGeneSymbol(), '\t');
    writeColumn(sb, getChromosome(), '\t');
    writeColumn(sb, getGpPosition(), '\t');
    // chrPosition
    writeColumn(sb, null, '\t');
    // rsClusterSize
    writeColumn(sb, null, '\t');
    // rsClusterBegin
    writeColumn(sb, null, '\t');
    // rsClusterEnd
    writeColumn(sb, null, '\t');
    // geneList
    writeColumn(sb, null, '\t');
    // startPos
    writeColumn(sb, null, '\t');
    // endPos
    writeColumn(sb, null, '\t');
    writeColumn(sb, getSeq5(), '\t');
    writeColumn(sb, getSeq3(), '\t');
    writeColumn(sb, getRefAllele(), '\t');
    writeColumn(sb, getVarAlleles(), '\t');
    writeColumn(sb, getRefResidue(), '\t');
    writeColumn(sb, getVarResidues(), '\t');
    // Clinical significances are joined with commas in sorted order. For example {"pathogenic",
    // "benign"} becomes "benign,pathogenic". An empty set gives an empty last column before the
    // newline.
    writeColumn(sb, Joiner.on(",").join(getClinicalSignificance()), '\n');

    return sb.toString();
  }

  /**
   * Writes one line for each HGVS name: rsId, accession, name and the DBSNP source id.
   * "NM_1.2:c.5C>T" gives accession "NM_1.2" and name "c.5C>T". A name without a colon gets an
   * empty accession. No names gives an empty string.
   */
  @Transient
  public String getHgvsLines() {
    StringBuilder sb = new StringBuilder();
    for (String hgvs : getHgvsNames()) {
      String name = hgvs;
      String accessionId = "";
      if (hgvs.contains(":")) {
        // Only the first colon splits the value, so any later colons stay in the name.
        accessionId = hgvs.substring(0, hgvs.indexOf(":"));
        name = hgvs.substring(hgvs.indexOf(":") + 1);
      }
      sb.append(getRsId());
      sb.append("\t");
      sb.append(accessionId);
      sb.append("\t");
      sb.append(name);
      sb.append("\t");
      sb.append(DataSource.DBSNP.getId());
      sb.append("\n");
    }
    return sb.toString();
  }

  /**
   * Null, empty and whitespace-only values write nothing, but the separator is always appended.
   */
  private void writeColumn(StringBuilder sb, @Nullable String value, char seperator) {
    if (!StringUtils.isBlank(value)) {
      sb.append(value);
    }
    sb.append(seperator);
  }

  /**
   * Transient: not stored, so this set is lost when the entity is saved and read back.
   */
  @Transient
  public SortedSet<String> getClinicalSignificance() {
    return m_clinicalSignificance;
  }

  /**
   * Creates the set if it is null, so this works even after setClinicalSignificance(null).
   */
  public void addClinicalSignificance(String significance) {
    if (m_clinicalSignificance == null) {
      m_clinicalSignificance = Sets.newTreeSet();
    }
    m_clinicalSignificance.add(significance);
  }

  public void setClinicalSignificance(SortedSet<String> clinicalSignificance) {
    m_clinicalSignificance = clinicalSignificance;
  }

  /**
   * Transient: alignment quality is never stored.
   */
  @Transient
  public Double getAlnQuality() {
    return m_alnQuality;
  }

  public void setAlnQuality(Double alnQuality) {
    m_alnQuality = alnQuality;
  }

}
