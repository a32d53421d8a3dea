/*
 * Collects one gene's NCBI gene info: a Long gene id, identifiers, names, location text, genomic
 * from/to bounds and strand. It also holds synonyms, other designations and cross-references keyed
 * by resource. Single values use plain getters and setters. Synonyms can be replaced or extended,
 * while other designations and cross-references can only be extended because they have no setter.
 * An optional DbHgnc link ties the record to nomenclature data, and getDataSource always reports
 * NCBI_GENE_INFO.
 */
package org.dramevel.dictionary.gene.db;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.dramevel.api.DataSource;
import org.dramevel.api.Strand;
import org.dramevel.model.CrossReferenceResource;

/**
 * This is an object containing all the info on a gene from the NCBI gene info dataset.
 *
 */
public class DbNcbiGeneInfo {
   
   private Long m_geneId;
   private String m_taxId;
   private String m_symbol;
   private String m_locusTag;
   private Set<String> m_synonyms = Sets.newHashSet();
   /**
    * Keyed by resource, so each resource maps to at most one id.
    */
   private Map<CrossReferenceResource, String> m_dbXRefs = Maps.newHashMap();
   private String m_chromosome;
   private String m_mapLocation;
   private String m_description;
   private String m_typeOfGene;
   private String m_hgncName;
   private String m_hgncSymbol;
   private String m_nomenclatureStatus;
   private Set<String> m_otherDesignations = Sets.newHashSet();
   private String m_modDate;
   /**
    * Null until setHgncGene is called. The HGNC name and symbol strings are stored separately and
    * are not read from this object.
    */
   private DbHgnc m_hgncGene;
   /**
    * Boxed, so an unset bound stays null rather than 0; unboxing an unset value into a long throws
    * NullPointerException.
    */
   private Long m_genomicFrom;
   private Long m_genomicTo;
   private Strand m_strand;
   private String m_trackStatus;

   public DbNcbiGeneInfo() {
      
   }
   
   
   public DataSource getDataSource() {
      return DataSource.NCBI_GENE_INFO;
   }
   
   public Long getGeneId() {
      return m_geneId;
   }
   
   public void setGeneId(Long geneId) {
      this.m_geneId = geneId;
   }
   
   public String getTaxId() {
      return m_taxId;
   }
   
   public void setTaxId(String taxId) {
      this.m_taxId = taxId;
   }
   
   public String getSymbol() {
      return m_symbol;
   }
   
   public void setSymbol(String symbol) {
      this.m_symbol = symbol;
   }
   
   public String getLocusTag() {
      return m_locusTag;
   }
   
   public void setLocusTag(String locusTag) {
      this.m_locusTag = locusTag;
   }
   
   public Set<String> getSynonyms() {
      return m_synonyms;
   }
   
   public void setSynonyms(Set<String> synonyms) {
      // The given set becomes the backing set, so addSynonyms later writes into it; it must be
      // mutable and non-null.
      this.m_synonyms = synonyms;
   }
   
   public void addSynonyms(Collection<String> synonyms) {
      m_synonyms.addAll(synonyms);
   }
   
   /**
    * Returns the live map, so entries put through it land in this record.
    */
   public Map<CrossReferenceResource,String> getDbXRefs() {
      return m_dbXRefs;
   }
   
   /**
    * Uses Map.put. For example, adding resource R with "1" and then R with "2" leaves only "2"
    * under R.
    */
   public void addDbXRef(CrossReferenceResource xrefResource, String xrefId) {
      m_dbXRefs.put(xrefResource, xrefId);
   }
   
   public String getChromosome() {
      return m_chromosome;
   }
   
   public void setChromosome(String chromosome) {
      this.m_chromosome = chromosome;
   }
   
   public String getMapLocation() {
      return m_mapLocation;
   }
   
   public void setMapLocation(String mapLocation) {
      this.m_mapLocation = mapLocation;
   }
   
   public String getDescription() {
      return m_description;
   }
   
   public void setDescription(String description) {
      this.m_description = description;
   }
   
   public String getTypeOfGene() {
      return m_typeOfGene;
   }
   
   public void setTypeOfGene(String typeOfGene) {
      this.m_typeOfGene = typeOfGene;
   }
   
   public String getHgncName() {
      return m_hgncName;
   }
   
   public void setHgncName(String hgncName) {
      this.m_hgncName = hgncName;
   }
   
   public String getHgncSymbol() {
      return m_hgncSymbol;
   }
   
   public void setHgncSymbol(String hgncSymbol) {
      this.m_hgncSymbol = hgncSymbol;
   }
   
   public String getNomenclatureStatus() {
      return m_nomenclatureStatus;
   }
   
   public void setNomenclatureStatus(String nomenclatureStatus) {
      this.m_nomenclatureStatus = nomenclatureStatus;
   }
   
   public Set<String> getOtherDesignations() {
      return m_otherDesignations;
   }
   
   /**
    * Only way to fill this set; duplicates collapse because it is a hash set.
    */
   public void addOtherDesignations(Collection<String> others) {
      m_otherDesignations.addAll(others);
   }
   
   public String getModDate() {
      return m_modDate;
   }
   
   public void setModDate(String modDate) {
      this.m_modDate = modDate;
   }
   
   public DbHgnc getHgncGene() {
      return m_hgncGene;
   }
   
   public void setHgncGene(DbHgnc hgncGene) {
      this.m_hgncGene = hgncGene;
   }
   
   public Long getGenomicFrom() {
      return m_genomicFrom;
   }
   
   public void setGenomicFrom(Long genomicFrom) {
      this.m_genomicFrom = genomicFrom;
   }
   
   public Long getGenomicTo() {
      return m_genomicTo;
   }
   
   public void setGenomicTo(Long genomicTo) {
      this.m_genomicTo = genomicTo;
   }
   
   public Strand getStrand() {
      return m_strand;
   }
   
   public void setStrand(Strand strand) {
      this.m_strand = strand;
   }
   
   public String getTrackStatus() {
      return m_trackStatus;
   }
   
   public void setTrackStatus(String trackStatus) {
      this.m_trackStatus = trackStatus;
   }
}
