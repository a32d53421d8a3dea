/*
 * Enum of external resources that data was imported from, each with an int id, short name and
 * display name; constructors register each constant in a shared ExtendedEnumHelper behind the
 * static lookups and listings.
 */
package org.dramevel.api;

import java.util.Collection;

import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Model for information source, in order to keep track of data imported from the external resources
 */
public enum DataSource implements ExtendedEnum {

  /**
   * Ids follow no declaration order and skip values, e.g. NCBI_REFSEQ is 13 between ids 4 and 5,
   * and 11, 15 and 27 are unused.
   */
  UNKNOWN(-1, "unknown", "Unknown"),
  ALFRED(1, "alfred", "Alfred"),
  HGNC(2, "hgnc", "HGNC"),
  NCBI_GENE_INFO(3, "ncbiGeneInfo", "NCBI Gene Info"),
  NCBI_GENE2REFSEQ(4, "ncbiGene2RefSeq", "NCBI Gene2RefSeq"),
  NCBI_REFSEQ(13, "ncbiRefSeq", "NCBI RefSeq"),
  NCBI_GENE_GO(5, "ncbiGene2Go", "NCBI Gene2Go"),
  NCBI_MIM2GENE(6, "ncbiMim2Gene", "NCBI Mim2Gene"),
  NCBI_OMIM_GENE_MAP(7, "ncbiOmimGeneMap", "NCBI OMIM Gene Map"),
  NCBI_GENE_HISTORY(8, "ncbiGeneHistory", "NCBI Gene History"),
  NCBI_PROTEIN_PRODUCT(9, "ncbiProteinProduct", "NCBI Protein Product"),
  NCBI_SEQUENCES(14, "ncbiSequences", "NCBI Reference Sequences"),
  UNIPROT(10, "uniprot", "Uniprot"),
  ENSEMBL(12, "ensembl", "Ensembl"),
  DRUG_BANK(16, "drugBank", "Drug Bank"),
  DBSNP(17, "dbSnp", "dbSnp"),
  HAPMAP(18, "hapMap", "HapMap"),
  JSNP(19, "jSnp", "JSnp"),
  SEATTLE(20, "seattleSNP", "SeattleSNP"),
  FDA(21, "fda", "FDA Label"),
  PUBCHEM_COMPUND(22, "pubChemCompound", "PubChem Compound"),
  PUBCHEM_SUBSTANCE(23, "pubChemSubstance", "PubChem Substance"),
  MODBASE(24, "modBase", "ModBase"),
  NCBI_GENE2ACCESSION(25, "ncbiGene2Accession", "NCBI Gene2Accession"),
  ATC(26, "atc", "ATC"),
  HUMANCYC_GENE(28, "HumanCycGene", "HumanCyc Gene"),
  SNOMED_CT(29, "SnoMedCT", "SnoMedCT"),
  MESH(30, "MeSH", "MeSH"),
  DRAMEVEL(31, "DrameVel", "DrameVel"),
  IUPHAR(32, "IUPHAR", "IUPHAR"),
  OPENEYE(33, "OpenEye", "OpenEye"),
  UCSC(34, "UCSC", "UCSC"),
  GENECARD(35, "geneCard", "GeneCard"),
  UCSC_CHROMOSOME_SEQUENCES(36, "ucscChr", "UCSC Chromosome Sequences"),
  CPIC(37, "CPIC", "CPIC Dosing Guideline"),
  DPWG(38, "DPWG", "Dutch Pharmacogenetics Working Group Guideline"),
  DBSNP_VCF(39, "DBSNPVCF", "dbSNP variant call format");


  /**
   * No initializer, because the constants are constructed before this declaration is reached; an
   * initializer would then overwrite the helper they registered into.
   */
  private static ExtendedEnumHelper<DataSource> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;

  DataSource(int id, String name, String notation) {
    m_id = id;
    m_shortName = name;
    m_displayName = notation;

    init();
  }

  /**
   * Creates the helper on first call; the constructor goes through this method since an enum
   * constructor may not refer to the static field directly.
   */
  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<DataSource>();
    }
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
  }

  @Override
  public int getId() {
    return m_id;
  }

  @Override
  public String getShortName() {
    return m_shortName;
  }

  /**
   * Falls back to the short name on a null display name; every declared constant supplies one.
   */
  @Override
  public String getDisplayName() {
    if (m_displayName != null) {
      return m_displayName;
    }
    return m_shortName;
  }

  public static DataSource lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  public static DataSource lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  public static Collection<DataSource> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  public static Collection<DataSource> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  /**
   * Prints the display name, e.g. FDA gives "FDA Label".
   */
  @Override
  public final String toString() {
    return getDisplayName();
  }

  /*
   * Returns the CrossReferenceResource that corresponds to this item
   */
  public final CrossReferenceResource getCrossReferenceResource() {
    // Only DRUG_BANK maps to DRUGBANK and NCBI_GENE_INFO to ENTREZ_GENE; every other constant,
    // UNKNOWN included, leaves the switch and gets null, so callers must check.
    switch (this) {
      case DRUG_BANK:
        return CrossReferenceResource.DRUGBANK;
      case NCBI_GENE_INFO:
        return CrossReferenceResource.ENTREZ_GENE;
    }
    return null;
  }
}
