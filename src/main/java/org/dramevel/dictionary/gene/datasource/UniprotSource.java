/*
 * Reads gzipped protein flat-file entries line by line, collecting each entry's fields by
 * two-letter line prefix. At the "//" line ending each human entry, it makes the entry's primary
 * accession the single UNIPROT cross-reference of every matching gene. Genes are looked up by NCBI
 * gene id first, and by HGNC id only when that finds none. Secondary accessions are recorded as
 * retired ids that point at the primary one. The session is committed and reopened every 250 human
 * entries, and committed and closed again at the end.
 */
package org.dramevel.dictionary.gene.datasource;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import de.schlichtherle.io.File;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.Gene;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.GeneUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source for Uniprot cross-references.
 *
 */
public class UniprotSource extends AbstractSource {
  private static final Logger sf_logger = LoggerFactory.getLogger(UniprotSource.class);

  /**
   * Two downloads, each passed separately to storeData.
   */
  private static final String[] sf_urls = {
      "ftp://ftp.expasy.ch/databases/uniprot/current_release/knowledgebase/taxonomic_divisions/uniprot_sprot_human.dat.gz",
      "ftp://ftp.expasy.ch/databases/uniprot/current_release/knowledgebase/taxonomic_divisions/uniprot_trembl_human.dat.gz"
  };

  /**
   * Matched with startsWith at the start of a line. The value is read from character 5 onward,
   * past the code and its padding.
   */
  private static final String PREFIX_IDS="AC";
  private static final String PREFIX_TAXID="OX";
  private static final String PREFIX_XREFID="DR";
  private static final String PREFIX_NAME="ID";
  private static final String PREFIX_END="//";


  @Override
  public DataSource getDataSource() {
    return DataSource.UNIPROT;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  protected void storeData(File file) throws PgkbException {
    Session session = null;
    BufferedReader reader = null;
    try {
      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

      reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
      // Per-entry state, reset after each "//" line.
      String name = "";
      String swisProtAcc = "";
      Set<String> retiredIds = Sets.newHashSet();
      String taxId = "";
      String hgncId = "";
      Long ncbiId = -1L;
      int rowsLoaded = 0;
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.startsWith(PREFIX_IDS)) {
          // "AC   P1; Q2;" yields the tokens P1 and Q2. The first token seen in an entry becomes
          // the primary accession, and every later one, including tokens on further AC lines, goes
          // into retiredIds.
          String lineSub = line.substring(5);
          Iterable<String> tokens = Splitter.on(";").trimResults().omitEmptyStrings().split(lineSub);
          for (String token : tokens) {
            if (StringUtils.isBlank(swisProtAcc)) {
              swisProtAcc = token;
            } else {
              retiredIds.add(token);
            }
          }
        } else if (line.startsWith(PREFIX_NAME)) {
          // Keeps the first whitespace-separated word, so "ID   XYZ_HUMAN Reviewed; 10 AA." gives
          // "XYZ_HUMAN".
          String[] tokens = line.substring(5).split("\\s+");
          if (tokens.length >= 1) {
            name = tokens[0];
          }
        } else if (line.startsWith(PREFIX_TAXID)) {
          taxId = line.substring(5);
        } else if (line.startsWith(PREFIX_XREFID)) {
          // "DR   HGNC; HGNC:5; ABC." splits into HGNC, HGNC:5 and ABC., so hgncId becomes "5". A
          // GeneID line with "1234" in its second field sets ncbiId to 1234. When an entry has
          // several such lines, the last one wins. A non-numeric gene id throws
          // NumberFormatException, which is not caught as an IOException.
          String[] externalIds = line.substring(5).split("; ");
          if (externalIds[0].equals("HGNC")) {
            hgncId = StringUtils.removeStart(externalIds[1], "HGNC:");
          } else if (externalIds[0].equals("GeneID")) {
            ncbiId = Long.valueOf(externalIds[1]);
          }
        } else if (line.startsWith(PREFIX_END)) {
          // finished parsing - save off data if we found what we need
          if (taxId.startsWith("NCBI_TaxID=9606")) { // 9606 is human
            List<Gene> genes = null;
            if (ncbiId != null) {
              genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.ENTREZ_GENE, ncbiId.toString());
            }
            // The HGNC lookup runs only when the entry has an HGNC id and the NCBI gene lookup
            // found nothing.
            if (!StringUtils.isBlank(hgncId)
                && (genes == null || genes.size() == 0)) {
              genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.HGNC, hgncId);
            }
            if (genes != null && genes.size() > 0) {
              for (Gene gene : genes) {
                // use updated swissprot
                Set<CrossReference> existingXrefs = CrossReferenceUtils.getFromResource(gene, CrossReferenceResource.UNIPROT);
                for (CrossReference existingXref : existingXrefs) {
                  gene.removeCrossReference(existingXref);
                }
                CrossReference xref = CrossReferenceUtils.createXref(session, CrossReferenceResource.UNIPROT, swisProtAcc, name);
                gene.addCrossReference(xref);
  
                // This runs inside the gene loop, so each retired id is written once per matched
                // gene.
                for (String oldId : retiredIds) {
                  CrossReferenceUtils.writeToRetired(session, CrossReferenceResource.UNIPROT.getId(), oldId, swisProtAcc, name);
                }
              }
            }
            // Counted for every human entry, matched or not. At 250, 500 and so on, the work is
            // committed and a fresh session is opened for the entries that follow.
            rowsLoaded++;
            if (rowsLoaded % 250 == 0) {
              HibernateUtils.commit(session);
              HibernateUtils.close(session);
              session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
              if (sf_logger.isDebugEnabled()) {
                sf_logger.debug("rows loaded: "+rowsLoaded);
              }
            }
          }
          // reset for next entry
          name = "";
          taxId = "";
          hgncId = "";
          ncbiId = 0L;
          swisProtAcc = "";
          retiredIds = Sets.newHashSet();
        }
      }
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("rows loaded: "+rowsLoaded);
      }
    } catch (IOException ex) {
      throw new PgkbException("Error parsing data", ex);
    } finally {
      IOUtils.closeQuietly(reader);
      // Runs in finally, so entries handled since the last 250 boundary are committed even when
      // reading stops with an exception.
      HibernateUtils.commit(session);
      HibernateUtils.close(session);
    }
  }
}
