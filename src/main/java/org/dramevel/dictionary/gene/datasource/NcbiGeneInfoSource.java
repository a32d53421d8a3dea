/*
 * Loads the gzipped NCBI gene_info table, turning each human row into DrameVel gene data: a row is
 * parsed into a DbNcbiGeneInfo and matched to an existing gene, first by HGNC symbol through the
 * Lucene finder and then by its Entrez Gene cross-reference. When neither matches and the gene
 * type is wanted, a new gene is created. The matched or new gene then gets its symbol, chromosome,
 * cytogenetic bands, type, alternate names and cross-references updated, and is committed.
 * Whenever the processed count reaches a multiple of 250, the session is reopened and the
 * chromosome map reloaded from it.
 */
package org.dramevel.dictionary.gene.datasource;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.schlichtherle.io.File;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.Chromosome;
import org.dramevel.api.CytogeneticBand;
import org.dramevel.api.DataSource;
import org.dramevel.api.Gene;
import org.dramevel.api.GeneType;
import org.dramevel.db.DbGene;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.gene.db.DbNcbiGeneInfo;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.CytogeneticBandUtils;
import org.dramevel.util.LuceneObjectFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstraps DrameVel with genes from NCBI, using HGNC symbols.
 *
 */
public class NcbiGeneInfoSource extends AbstractSource {
  private static final String HUMAN_TAXON = "9606";
  /**
   * Zero-based column positions of the 15 tab-separated gene_info fields, used by parseGeneInfo.
   */
  private static final Integer TAXON = 0;
  private static final Integer GENEID = 1;
  private static final Integer NCBISYMBOL = 2;
  private static final Integer LOCUSTAG = 3;
  private static final Integer SYNONYMS = 4;
  private static final Integer XREFS = 5;
  private static final Integer CHROMO = 6;
  private static final Integer LOCATION = 7;
  private static final Integer DESCRIP = 8;
  private static final Integer TYPE = 9;
  private static final Integer HGNCSYMBOL = 10;
  private static final Integer HGNCNAME = 11;
  private static final Integer STATUS = 12;
  private static final Integer ALTNAMES = 13;
  private static final Integer MODDATE = 14;

  private static final Logger sf_logger = LoggerFactory.getLogger(NcbiGeneInfoSource.class);
  private static final String[] sf_urls = new String[] {
      "ftp://ftp.ncbi.nlm.nih.gov/gene/DATA/gene_info.gz"
  };

  /**
   * NCBI gene types for which no new DrameVel gene is created; a gene of these types that already
   * exists is still updated.
   */
  private static final Set<String> sf_unwantedGeneTypes = Sets.newHashSet();
  static {
    sf_unwantedGeneTypes.add("pseudo");
    sf_unwantedGeneTypes.add("other");
    sf_unwantedGeneTypes.add("unknown");
  }


  @Override
  public DataSource getDataSource() {
    return DataSource.NCBI_GENE_INFO;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  protected void storeData(File file) throws PgkbException {
    int genesProcessed = 0;
    Session session = null;
    LuceneObjectFinder finder = null;
    BufferedReader reader = null;
    try {
      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

      finder = new LuceneObjectFinder();
      finder.open();

      Map<String, Chromosome> chromosomeMap = makeChromosomeMap(session);
      reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));

      String line;
      int lineNumber = 0;
      // Counts every line read, not only human rows, so the line number in warnings matches the
      // file.
      while ((line = reader.readLine()) != null) {
        lineNumber++;
        if (line.startsWith(HUMAN_TAXON)) {

          try {
            DbNcbiGeneInfo geneInfo = parseGeneInfo(line);

            // Rows without an HGNC symbol are skipped entirely, so only HGNC-named genes are
            // created or updated here.
            if (geneInfo.getHgncSymbol() == null) {
              sf_logger.warn("No HGNC symbol for NCBI gene: " + geneInfo.getSymbol());
              continue;
            }

            Gene gene = finder.getGene(geneInfo.getHgncSymbol(), session);
            if (gene == null) {
              // Fallback when the symbol lookup finds nothing: look up gene accession IDs carrying
              // this Entrez Gene ID. Exactly one hit loads that gene, several hits are ambiguous
              // and skip the row, and none leaves gene null so a new one may be created.
              Set<String> accIds = finder.getAccIdsFromXref(ObjectType.GENE, CrossReferenceResource.ENTREZ_GENE, String.valueOf(geneInfo.getGeneId()));
              if (accIds.size() == 1) {
                gene = (Gene)session.get(DbGene.class, accIds.iterator().next());
              } else if (accIds.size() > 1) {
                sf_logger.warn("More than one gene in DrameVel for " + geneInfo.getHgncSymbol() + ", skipping update");
                continue;
              }
            }

            // create DrameVel gene
            if (gene == null) {
              if (sf_unwantedGeneTypes.contains(geneInfo.getTypeOfGene())) {
                continue;
              }

              sf_logger.info("Creating new gene: " + geneInfo.getHgncSymbol());
              // session.save is reached only once a chromosome has been found for the new gene;
              // otherwise the loop moves to the next line.
              gene = HibernateUtils.newInstance(session, DbGene.class);
              gene.setSymbol(geneInfo.getHgncSymbol());
              gene.setName(geneInfo.getHgncName());

              // The chromosome field is looked up with a chr prefix, e.g. a field value of X
              // becomes key chrX; a missing key skips the row.
              Chromosome chr = chromosomeMap.get("chr" + geneInfo.getChromosome());
              if (chr == null) {
                sf_logger.warn("Couldn't find chromosome " + geneInfo.getChromosome() + " for gene " + geneInfo.getSymbol());
                continue;
              }

              gene.setChromosome(chr);
              if (!setGeneChromosome(chromosomeMap, geneInfo.getChromosome(), gene)) {
                continue;
              }

              session.save(gene);
            }

            //alt names
            Set<String> pgkbAltNames = Sets.newHashSet();
            if (gene.getAlternateNames() != null) {
              for (AlternateName name : gene.getAlternateNames()) {
                pgkbAltNames.add(name.getName());
              }
            }
            Set<String> symbolsToAdd = Sets.newHashSet(geneInfo.getSynonyms());
            Set<String> synonymsToAdd = Sets.newHashSet(geneInfo.getOtherDesignations());

            // When the HGNC symbol differs, the old DrameVel symbol is kept as an alternate symbol
            // before being replaced.
            if (!StringUtils.isBlank(geneInfo.getHgncSymbol())) {
              // For a newly created gene the symbol was just set from HGNC, so this branch only
              // fires for an existing gene whose symbol differs.
              if (!StringUtils.equals(gene.getSymbol(), geneInfo.getHgncSymbol())) {
                symbolsToAdd.add(gene.getSymbol());
                gene.setSymbol(geneInfo.getHgncSymbol());
              }
            }

            //chromosome
            if (gene.getChromosome() == null) {
              // An existing gene with no chromosome gets one here; without a usable chromosome
              // value the rest of the row, names and cross-references included, is skipped.
              if (StringUtils.isBlank(geneInfo.getChromosome())) {
                sf_logger.warn("No chromosome set for " + gene.getSymbol() + ", unable to process");
                continue;
              }

              if (!setGeneChromosome(chromosomeMap, geneInfo.getChromosome(), gene)) {
                sf_logger.warn("Couldn't find chromosome " + geneInfo.getChromosome() + " for gene " + geneInfo.getSymbol());
                continue;
              }
            }

            //start
            try {
              // Start and stop bands are parsed independently from the same map location; a
              // PgkbException from either is only logged, and a null result leaves the current
              // band unchanged.
              CytogeneticBand startBand = CytogeneticBandUtils.parseStartCytogeneticBand(geneInfo.getMapLocation(), session);
              if (startBand != null) {
                gene.setCytogeneticBand(startBand);
              }
            } catch (PgkbException ex) {
              sf_logger.warn("Couldn't find start cyto band for: " + geneInfo.getMapLocation());
            }

            //stop
            try {
              CytogeneticBand stopBand = CytogeneticBandUtils.parseStopCytogeneticBand(geneInfo.getMapLocation(), session);
              if (stopBand != null) {
                gene.setFinalCytogeneticBand(stopBand);
              }
            } catch (PgkbException ex) {
              sf_logger.warn("Couldn't find stop cyto band for: " + geneInfo.getMapLocation());
            }


            //type
            if (!StringUtils.isBlank(geneInfo.getTypeOfGene())) {
              // An unrecognized type name yields null and keeps the gene's current type.
              GeneType type = GeneType.lookupByName(geneInfo.getTypeOfGene());
              if (type != null) {
                gene.setType(type);
              }
            }


            //now turn the leftovers into alt names
            symbolsToAdd.removeAll(pgkbAltNames);
            if (!symbolsToAdd.isEmpty()) {
              storeAltNames(session, symbolsToAdd, AlternateNameType.SYMBOL, DataSource.NCBI_GENE_INFO, gene);
            }
            // Names already queued as symbols are also removed from the synonyms, so a name in
            // both NCBI lists is stored only as a symbol. Example: gene holds {A}, symbols {A,B},
            // designations {B,C}; symbols stored are {B}, synonyms stored are {C}.
            synonymsToAdd.removeAll(pgkbAltNames);
            synonymsToAdd.removeAll(symbolsToAdd);
            if (!synonymsToAdd.isEmpty()) {
              storeAltNames(session, synonymsToAdd, AlternateNameType.SYNONYM, DataSource.NCBI_GENE_INFO, gene);
            }

            //xrefs
            CrossReferenceUtils.addXref(session, gene, CrossReferenceResource.ENTREZ_GENE, String.valueOf(geneInfo.getGeneId()));
            // The row's own gene ID is added as an Entrez Gene reference first, then one reference
            // per resource found in the dbXrefs column.
            for (CrossReferenceResource xrefResource : geneInfo.getDbXRefs().keySet()) {
              CrossReferenceUtils.addXref(session, gene, xrefResource, geneInfo.getDbXRefs().get(xrefResource));
            }

            genesProcessed++;
            if (sf_logger.isDebugEnabled()) {
              sf_logger.debug("Processed " + genesProcessed + ": " + gene.getSymbol());
            }

            // Each gene is committed on its own; a commit failure is logged and processing
            // continues with the next line.
            try {
              HibernateUtils.commit(session);
            } catch (Exception ex) {
              sf_logger.error("Error processing " + gene.getSymbol(), ex);
            }

          } catch (PgkbException ex) {
            // A PgkbException from parsing or lookups affects only this line.
            sf_logger.warn("Couldn't store data for line " + lineNumber, ex);
          }
        }

        // Checked after every line read, so the refresh runs whenever the processed count sits on
        // a multiple of 250, e.g. 250 or 500. Rebuilding the map after reopening makes later genes
        // reference chromosomes loaded by the new session.
        if (genesProcessed > 0 && genesProcessed % 250 == 0) {
          HibernateUtils.commit(session);
          HibernateUtils.close(session);
          session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
          chromosomeMap.clear();
          chromosomeMap = makeChromosomeMap(session);
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("Committed and refreshed session");
          }
        }
      }
      HibernateUtils.commit(session);

    } catch (IOException ex) {
      throw new PgkbException("Couldn't load genes from " + file, ex);
    } finally {
      // A close error on the reader is only logged, so the session and Lucene finder are still
      // closed afterwards.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ex) {
          sf_logger.warn("Couldn't close " + file, ex);
        }
      }
      HibernateUtils.close(session);
      sf_logger.debug("Processed " + genesProcessed + " genes");
      if (finder != null) {
        finder.close();
      }
    }
  }

  /**
   * Splits one tab-separated line into a DbNcbiGeneInfo, turning blank or dash fields into null. A
   * blank line returns null; a line without exactly 15 fields or with a non-human taxon throws
   * PgkbException. Synonyms and other designations are pipe-separated lists, and dbXrefs are
   * pipe-separated resource:id pairs, e.g. MIM:600000 gives resource name MIM and ID 600000;
   * entries whose resource name lookupByName does not recognize are dropped.
   */
  private static DbNcbiGeneInfo parseGeneInfo(String line) throws PgkbException {
    if (StringUtils.isBlank(line)) {
      return null;
    }
    Iterable<String> fieldsIt = sf_tabSplitter.split(line);
    List<String> fields = Lists.newArrayList();
    for (String field : fieldsIt) {
      if (StringUtils.isBlank(field) ||
          (StringUtils.trim(field).equals("-"))) {
        fields.add(null);
      } else {
        fields.add(field);
      }
    }

    if (fields.size() != 15) {
      throw new PgkbException("Unexpected number of fields: " + fields.size());
    }
    if (!fields.get(TAXON).equals(HUMAN_TAXON)) {
      throw new PgkbException("Non-human taxonomy: " + fields.get(TAXON));
    }

    DbNcbiGeneInfo geneInfo = new DbNcbiGeneInfo();
    geneInfo.setGeneId(Long.valueOf(fields.get(GENEID)));
    geneInfo.setSymbol(fields.get(NCBISYMBOL));
    geneInfo.setLocusTag(fields.get(LOCUSTAG));
    geneInfo.setChromosome(fields.get(CHROMO));
    geneInfo.setMapLocation(fields.get(LOCATION));
    geneInfo.setDescription(fields.get(DESCRIP));
    geneInfo.setTypeOfGene(fields.get(TYPE));
    geneInfo.setHgncSymbol(fields.get(HGNCSYMBOL));
    geneInfo.setHgncName(fields.get(HGNCNAME));
    geneInfo.setNomenclatureStatus(fields.get(STATUS));
    geneInfo.setModDate(fields.get(MODDATE));
    geneInfo.setTaxId(fields.get(TAXON));

    if (!StringUtils.isBlank(fields.get(SYNONYMS))) {
      geneInfo.addSynonyms(Lists.newArrayList(sf_pipeSplitter.split(fields.get(SYNONYMS))));
    }
    if (!StringUtils.isBlank(fields.get(ALTNAMES))) {
      geneInfo.addOtherDesignations(Lists.newArrayList(sf_pipeSplitter.split(fields.get(ALTNAMES))));
    }

    if (!StringUtils.isBlank(fields.get(XREFS))) {
      Iterable<String> xrefs = sf_pipeSplitter.split(fields.get(XREFS));
      for (String xref : xrefs) {
        List<String> xrefFields = Lists.newArrayList(sf_colonSplitter.split(xref));
        CrossReferenceResource xrefResource = CrossReferenceResource.lookupByName(xrefFields.get(0));
        if (xrefResource != null) {
          geneInfo.addDbXRef(xrefResource, xrefFields.get(1));
        }
      }
    }
    return geneInfo;
  }

  /**
   * Loads every stored chromosome through the given session and indexes it by name, so the map's
   * objects belong to that session.
   */
  private Map<String, Chromosome> makeChromosomeMap(Session session) throws PgkbException {
    Map<String, Chromosome> chromosomeMap = Maps.newHashMap();
    List rez = session.createQuery("from DbChromosome c").list();
    Iterator it = rez.iterator();
    while (it.hasNext()) {
      Chromosome chr = (Chromosome)it.next();
      chromosomeMap.put(chr.getName(), chr);
    }
    return chromosomeMap;
  }

  /**
   * Logs and returns false, leaving the gene unchanged, when the chr-prefixed name has no stored
   * chromosome; otherwise sets it and returns true.
   */
  private boolean setGeneChromosome(Map<String, Chromosome> chromosomeMap, String chrName, Gene gene) {
    Chromosome chr = chromosomeMap.get("chr" + chrName);
    if (chr == null) {
      sf_logger.warn("Couldn't find chromosome " + chrName + " for gene " + gene.getSymbol());
      return false;
    }
    gene.setChromosome(chr);
    return true;
  }
}
