/*
 * Describes one feature placed on both a chromosome and a contig, each with start, stop and
 * orientation. It also holds names, ids, type, group label, transcript, evidence code and an
 * optional link to the gene's DbNcbiGeneInfo. Coordinates are ints, so unset ones read as 0 rather
 * than null. Ordering is handed to DbNcbiRefSeqComparator, so sorted collections and
 * Collections.sort follow that comparator's rules. toString gives a short transcript, type and
 * location label.
 */
package org.dramevel.dictionary.gene.db;

import org.dramevel.api.DataSource;
import org.dramevel.util.comparators.DbNcbiRefSeqComparator;

/**
 * This is an object containing info on a gene feature in the NCBI ref seq file.
 *
 */
public class DbNcbiRefSeq
implements Comparable {
   
   private String m_taxId;
   private String m_chromosome;
   /**
    * Primitive int, so a record never given a start reports 0, which looks the same as a real 0.
    */
   private int m_chromosomeStart;
   private int m_chromosomeStop;
   private String m_chromosomeOrient;
   private String m_contig;
   private int m_contigStart;
   private int m_contigStop;
   private String m_contigOrient;
   private String m_featureName;
   private String m_featureId;
   private String m_featureType;
   private String m_groupLabel;
   private String m_transcript;
   private String m_evidenceCode;
   
   /**
    * Null until setGeneInfo is called. It holds a plain reference, so changes to that
    * DbNcbiGeneInfo show through here.
    */
   private DbNcbiGeneInfo m_geneInfo;
   
   public DbNcbiRefSeq() {
      
   }
   
   public DataSource getDataSource() {
      return DataSource.NCBI_REFSEQ;
   }
   
   public String getTaxId() {
      return m_taxId;
   }
   
   public void setTaxId(String taxId) {
      m_taxId = taxId;
   }
   
   public String getChromosome() {
      return m_chromosome;
   }
   
   public void setChromosome(String chromosome) {
      m_chromosome = chromosome;
   }
   
   public int getChromosomeStart() {
      return m_chromosomeStart;
   }
   
   public void setChromosomeStart(int chromosomeStart) {
      m_chromosomeStart = chromosomeStart;
   }
   
   public int getChromosomeStop() {
      return m_chromosomeStop;
   }
   
   public void setChromosomeStop(int chromosomeStop) {
      m_chromosomeStop = chromosomeStop;
   }
   
   public String getChromosomeOrient() {
      return m_chromosomeOrient;
   }
   
   public void setChromosomeOrient(String chromosomeOrient) {
      m_chromosomeOrient = chromosomeOrient;
   }
   
   public String getContig() {
      return m_contig;
   }
   
   public void setContig(String contig) {
      m_contig = contig;
   }
   
   public int getContigStart() {
      return m_contigStart;
   }
   
   public void setContigStart(int contigStart) {
      m_contigStart = contigStart;
   }
   
   public int getContigStop() {
      return m_contigStop;
   }
   
   public void setContigStop(int contigStop) {
      m_contigStop = contigStop;
   }
   
   public String getContigOrient() {
      return m_contigOrient;
   }
   
   public void setContigOrient(String contigOrient) {
      m_contigOrient = contigOrient;
   }
   
   public String getFeatureName() {
      return m_featureName;
   }
   
   public void setFeatureName(String featureName) {
      m_featureName = featureName;
   }
   
   public String getFeatureId() {
      return m_featureId;
   }
   
   public void setFeatureId(String featureId) {
      m_featureId = featureId;
   }
   
   public String getGroupLabel() {
      return m_groupLabel;
   }
   
   public void setGroupLabel(String groupLabel) {
      m_groupLabel = groupLabel;
   }
   
   public String getTranscript() {
      return m_transcript;
   }
   
   public void setTranscript(String transcript) {
      m_transcript = transcript;
   }
   
   public String getEvidenceCode() {
      return m_evidenceCode;
   }
   
   public void setEvidenceCode(String evidenceCode) {
      m_evidenceCode = evidenceCode;
   }
   
   public String getFeatureType() {
      return m_featureType;
   }
   
   public void setFeatureType(String featureType) {
      m_featureType = featureType;
   }

   /**
    * Raw Comparable, so the argument arrives as Object. The same instance gives 0 at once, and
    * another DbNcbiRefSeq is ordered by the shared comparator.
    */
   @Override
   public int compareTo(Object obj) {
      if (this == obj) {
         return 0;
      } else if (obj instanceof DbNcbiRefSeq) {
         return DbNcbiRefSeqComparator.getComparator().compare(this, (DbNcbiRefSeq) obj);
      }
      return 0;
   }

   @Override
   public String toString() {
      // Joins transcript, feature type, chromosome and the start-stop range. For example, "T1",
      // "F", "7", 100 and 250 give "T1 F 7:100-250". Unset strings print as "null" and unset ints
      // as 0.
      return getTranscript()+" "+getFeatureType()+" "+getChromosome()+":"+getChromosomeStart()+"-"+getChromosomeStop();
   }

   public DbNcbiGeneInfo getGeneInfo() {
      return m_geneInfo;
   }
   
   public void setGeneInfo(DbNcbiGeneInfo geneInfo) {
      this.m_geneInfo = geneInfo;
   }
}
