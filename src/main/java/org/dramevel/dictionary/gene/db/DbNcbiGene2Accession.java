package org.dramevel.dictionary.gene.db;

/**
 * One row of the NCBI gene2accession dataset: a genomic nucleotide accession that holds a gene,
 * with the gene's start and end on it and the assembly it belongs to.
 */
public class DbNcbiGene2Accession {

  private DbNcbiGeneInfo m_geneInfo;
  private String m_genomicNucleotideAcc;
  private Long m_startPosition;
  private Long m_endPosition;
  private String m_assembly;


  public DbNcbiGeneInfo getGeneInfo() {
    return m_geneInfo;
  }

  public void setGeneInfo(DbNcbiGeneInfo geneInfo) {
    m_geneInfo = geneInfo;
  }

  public String getGenomicNucleotideAcc() {
    return m_genomicNucleotideAcc;
  }

  public void setGenomicNucleotideAcc(String genomicNucleotideAcc) {
    m_genomicNucleotideAcc = genomicNucleotideAcc;
  }

  public Long getStartPosition() {
    return m_startPosition;
  }

  public void setStartPosition(Long startPosition) {
    m_startPosition = startPosition;
  }

  public Long getEndPosition() {
    return m_endPosition;
  }

  public void setEndPosition(Long endPosition) {
    m_endPosition = endPosition;
  }

  public String getAssembly() {
    return m_assembly;
  }

  public void setAssembly(String assembly) {
    m_assembly = assembly;
  }
}
