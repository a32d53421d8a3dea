/*
 * Holds one gene nomenclature record. It has a numeric id, an approved symbol and name, a status
 * and a chromosome as single values, and four string sets for previous symbols, aliases, RefSeq
 * ids and accession numbers. Each set starts empty and grows through its add methods. A setter can
 * replace a set whole, and later add calls then write into the new set. The getters return the
 * live sets, so changes made through them show up here. A DbNcbiGeneInfo can point to one of these
 * through its HGNC gene link.
 */
package org.dramevel.dictionary.gene.db;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import javax.persistence.Column;

import org.dramevel.api.DataSource;

/**
 * Simple object containing gene nomenclature data from HGNC.
 *
 */
public class DbHgnc {
   private Long m_HgncId;
   private String m_ApprovedSymbol;
   private String m_ApprovedName;
   private String m_Status;
   /**
    * Hash sets drop duplicates and keep no order. Adding the same previous symbol twice leaves one
    * entry, and iteration order is not insertion order.
    */
   private Set<String> m_PreviousSymbols = Sets.newHashSet();
   private Set<String> m_Aliases = Sets.newHashSet();
   private String m_Chromosome;
   private Set<String> m_RefSeqIds = Sets.newHashSet();
   private Set<String> m_AccessionNumbers = Sets.newHashSet();
   

   public DbHgnc() {
      
   }
   
   
   /**
    * Fixed source tag for this record; it does not depend on any field.
    */
   public DataSource getDataSource() {
      return DataSource.HGNC;
   }
   
   /**
    * Under JPA property access this maps the id to the column hgnc_id; no other getter here
    * carries a column mapping.
    */
   @Column(name = "hgnc_id")
   public Long getHgncId() {
      return m_HgncId;
   }
   
   public void setHgncId(Long hgncId) {
      m_HgncId = hgncId;
   }
   
   public String getApprovedSymbol() {
      return m_ApprovedSymbol;
   }
   
   public void setApprovedSymbol(String approvedSymbol) {
      m_ApprovedSymbol = approvedSymbol;
   }
   
   public String getApprovedName() {
      return m_ApprovedName;
   }
   
   public void setApprovedName(String approvedName) {
      m_ApprovedName = approvedName;
   }
   
   public String getStatus() {
      return m_Status;
   }
   
   public void setStatus(String status) {
      m_Status = status;
   }
   
   public Set<String> getPreviousSymbols() {
      return m_PreviousSymbols;
   }
   
   /**
    * The set passed in becomes the backing set, so it must be mutable and non-null for later add
    * calls to work.
    */
   public void setPreviousSymbols(Set<String> previousSymbols) {
      m_PreviousSymbols = previousSymbols;
   }
   
   public void addPreviousSymbol(String previousSymbol) {
      m_PreviousSymbols.add(previousSymbol);
   }
   
   public void addPreviousSymbols(Collection<String> previousSymbol) {
      m_PreviousSymbols.addAll(previousSymbol);
   }
   
   public Set<String> getAliases() {
      return m_Aliases;
   }
   
   public void setAliases(Set<String> aliases) {
      m_Aliases = aliases;
   }
   
   public void addAlias(String alias) {
      m_Aliases.add(alias);
   }
   
   public void addAliases(Collection<String> alias) {
      m_Aliases.addAll(alias);
   }
   
   public String getChromosome() {
      return m_Chromosome;
   }
   
   public void setChromosome(String chromosome) {
      this.m_Chromosome = chromosome;
   }
   
   public Set<String> getAccessionNumbers() {
      return m_AccessionNumbers;
   }
   
   public void setAccessionNumbers(Set<String> accessionNumbers) {
      this.m_AccessionNumbers = accessionNumbers;
   }
   
   public void addAccessionNumber(String accessionNumber) {
      m_AccessionNumbers.add(accessionNumber);
   }
   
   public void addAccessionNumbers(Collection<String> accessionNumber) {
      m_AccessionNumbers.addAll(accessionNumber);
   }
   
   public Set<String> getRefSeqIds() {
      return m_RefSeqIds;
   }
   
   public void setRefSeqIds(Set<String> refSeqIds) {
      this.m_RefSeqIds = refSeqIds;
   }
   
   public void addRefSeqId(String refSeqId) {
      m_RefSeqIds.add(refSeqId);
   }
   
   public void addRefSeqIds(Collection<String> refSeqId) {
      m_RefSeqIds.addAll(refSeqId);
   }
   
   @Override
   public String toString() {
      // Joins id, name and symbol with colons in that order. For example, id 5, name "alpha" and
      // symbol "A1" give "5:alpha:A1", and unset fields print as "null".
      return m_HgncId+":"+m_ApprovedName+":"+m_ApprovedSymbol;
   }

}
