/*
 * Carries one model record as seventeen text fields, each with a getter and setter, and tags
 * itself with the MODBASE data source. Nothing is parsed or checked: positions, scores, the
 * e-value and the date are all kept as the strings given. Every field is null until set. Any
 * numeric or date use needs a conversion outside this class, and a blank or malformed value passes
 * through here unchanged.
 */
package org.dramevel.dictionary.gene.db;

import org.dramevel.api.DataSource;

/**
 * This is modbase data.
 *
 */
public class DbModBase {
   
   private String m_datasetType;
   private String m_uniprotId;
   private String m_crc64;
   private String m_taxonomyID;
   private String m_modelID;
   /**
    * Target begin and end are plain strings, so comparing them orders text, not numbers: "9" sorts
    * after "10".
    */
   private String m_targetBeg;
   private String m_targetEnd;
   private String m_pdbCode;
   private String m_pdbChain;
   /**
    * PDB begin and end are also text, so parse both before any arithmetic or numeric comparison on
    * them.
    */
   private String m_pdbBegin;
   private String m_pdbEnd;
   private String m_seqIdentity;
   /**
    * Stored exactly as read, with no numeric normalisation.
    */
   private String m_evalue;
   private String m_modelScore;
   private String m_modPipeQualityScore;
   private String m_zDopeScore;
   private String m_modelDate;
   
   public DbModBase() {
      
   }
   
   public String getDatasetType() {
      return m_datasetType;
   }
   
   public void setDatasetType(String datasetType) {
      this.m_datasetType = datasetType;
   }

   public String getUniprotId() {
      return m_uniprotId;
   }
   
   public void setUniprotId(String uniprotId) {
      this.m_uniprotId = uniprotId;
   }
   
   public String getCrc64() {
      return m_crc64;
   }
   
   public void setCrc64(String crc64) {
      this.m_crc64 = crc64;
   }
   
   public String getTaxonomyID() {
      return m_taxonomyID;
   }
   
   public void setTaxonomyID(String taxonomyID) {
      this.m_taxonomyID = taxonomyID;
   }
   
   public String getModelID() {
      return m_modelID;
   }
   
   public void setModelID(String modelID) {
      this.m_modelID = modelID;
   }
   
   public String getTargetBeg() {
      return m_targetBeg;
   }
   
   public void setTargetBeg(String targetBeg) {
      this.m_targetBeg = targetBeg;
   }
   
   public String getTargetEnd() {
      return m_targetEnd;
   }
   
   public void setTargetEnd(String targetEnd) {
      this.m_targetEnd = targetEnd;
   }
   
   public String getPdbCode() {
      return m_pdbCode;
   }
   
   public void setPdbCode(String pdbCode) {
      this.m_pdbCode = pdbCode;
   }
   
   public String getPdbChain() {
      return m_pdbChain;
   }
   
   public void setPdbChain(String pdbChain) {
      this.m_pdbChain = pdbChain;
   }
   
   public String getPdbBegin() {
      return m_pdbBegin;
   }
   
   public void setPdbBegin(String pdbBegin) {
      this.m_pdbBegin = pdbBegin;
   }
   
   public String getPdbEnd() {
      return m_pdbEnd;
   }
   
   public void setPdbEnd(String pdbEnd) {
      this.m_pdbEnd = pdbEnd;
   }
   
   public String getSeqIdentity() {
      return m_seqIdentity;
   }
   
   public void setSeqIdentity(String seqIdentity) {
      this.m_seqIdentity = seqIdentity;
   }
   
   public String getEvalue() {
      return m_evalue;
   }
   
   public void setEvalue(String evalue) {
      this.m_evalue = evalue;
   }
   
   public String getModelScore() {
      return m_modelScore;
   }
   
   public void setModelScore(String modelScore) {
      this.m_modelScore = modelScore;
   }
   
   public String getModPipeQualityScore() {
      return m_modPipeQualityScore;
   }
   
   public void setModPipeQualityScore(String modPipeQualityScore) {
      this.m_modPipeQualityScore = modPipeQualityScore;
   }
   
   /**
    * The getter and setter spell the name as Zdope while the field uses zDope. Bean tools that
    * derive property names from accessors will see this property as zdopeScore.
    */
   public String getZdopeScore() {
      return m_zDopeScore;
   }
   
   public void setZdopeScore(String zDopeScore) {
      this.m_zDopeScore = zDopeScore;
   }
   
   public String getModelDate() {
      return m_modelDate;
   }
   
   public void setModelDate(String modelDate) {
      this.m_modelDate = modelDate;
   }
   
   /**
    * Fixed source tag, independent of every field.
    */
   public DataSource getDataSource() {
      return DataSource.MODBASE;
   }
}
