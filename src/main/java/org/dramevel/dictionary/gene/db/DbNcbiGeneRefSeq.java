/*
 * Holds one row linking a gene to its RNA, protein and genomic accessions and their Gi values. It
 * also holds start, end, orientation, assembly, status and taxonomy id. Every field except the
 * gene id is a string stored as given, and all fields start null. getDataSource always returns
 * NCBI_GENE2REFSEQ.
 */
package org.dramevel.dictionary.gene.db;

import org.dramevel.api.DataSource;

/**
 * A bean to hold data from GENE2REFSEQ.
 *
 */
public class DbNcbiGeneRefSeq {
   
   private String m_taxId;
   /**
    * Free text stored as read, with no check against any set of allowed values.
    */
   private String m_status;
   private String m_rnaNucleotideAcc;
   private String m_rnaNucleotideGi;
   private String m_proteinAcc;
   private String m_proteinGi;
   private String m_genomicNucleotideAcc;
   private String m_genomicNucleotideGi;
   /**
    * Positions are text, so compare or subtract them only after parsing; as strings "900" sorts
    * after "1000".
    */
   private String m_startPosition;
   private String m_endPosition;
   /**
    * Kept as the raw string; nothing here turns it into a Strand value.
    */
   private String m_orientation;
   private String m_assembly;
   /**
    * This is an Integer, while DbNcbiGeneInfo keeps its gene id as a Long. Integer.equals on a
    * Long is false even for the same number, so convert both to one type before matching them.
    */
   private Integer m_ncbiGeneId;
   
   public DbNcbiGeneRefSeq() {
      
   }
   
   /**
    * Fixed source tag that ignores every field.
    */
   public DataSource getDataSource() {
      return DataSource.NCBI_GENE2REFSEQ;
   }
   
   public String getStatus() {
      return m_status;
   }
   
   public void setStatus(String status) {
      this.m_status = status;
   }
   
   public String getRnaNucleotideAcc() {
      return m_rnaNucleotideAcc;
   }
   
   public void setRnaNucleotideAcc(String rnaNucleotideAcc) {
      this.m_rnaNucleotideAcc = rnaNucleotideAcc;
   }
   
   public String getRnaNucleotideGi() {
      return m_rnaNucleotideGi;
   }
   
   public void setRnaNucleotideGi(String rnaNucleotideGi) {
      this.m_rnaNucleotideGi = rnaNucleotideGi;
   }
   
   public String getProteinAcc() {
      return m_proteinAcc;
   }
   
   public void setProteinAcc(String proteinAcc) {
      this.m_proteinAcc = proteinAcc;
   }
   
   public String getProteinGi() {
      return m_proteinGi;
   }
   
   public void setProteinGi(String proteinGi) {
      this.m_proteinGi = proteinGi;
   }
   
   public String getGenomicNucleotideAcc() {
      return m_genomicNucleotideAcc;
   }
   
   public void setGenomicNucleotideAcc(String genomicNucleotideAcc) {
      this.m_genomicNucleotideAcc = genomicNucleotideAcc;
   }
   
   public String getGenomicNucleotideGi() {
      return m_genomicNucleotideGi;
   }
   
   public void setGenomicNucleotideGi(String genomicNucleotideGi) {
      this.m_genomicNucleotideGi = genomicNucleotideGi;
   }
   
   public String getStartPosition() {
      return m_startPosition;
   }
   
   public void setStartPosition(String startPosition) {
      this.m_startPosition = startPosition;
   }
   
   public String getEndPosition() {
      return m_endPosition;
   }

   public void setEndPosition(String endPosition) {
      this.m_endPosition = endPosition;
   }

   public String getOrientation() {
      return m_orientation;
   }

   public void setOrientation(String orientation) {
      this.m_orientation = orientation;
   }
   
   public String getAssembly() {
      return m_assembly;
   }
   
   public void setAssembly(String assembly) {
      this.m_assembly = assembly;
   }
   
   public String getTaxId() {
      return m_taxId;
   }
   
   public void setTaxId(String taxId) {
      this.m_taxId = taxId;
   }
   
   public Integer getNcbiGeneId() {
      return m_ncbiGeneId;
   }
   
   public void setNcbiGeneId(Integer ncbiGeneId) {
      this.m_ncbiGeneId = ncbiGeneId;
   }
   
}
