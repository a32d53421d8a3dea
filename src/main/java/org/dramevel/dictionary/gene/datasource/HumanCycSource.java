/*
 * Reads HumanCyc gene records from a locally supplied genes.dat and links them to genes in the
 * dictionary database through their NCBI gene ids. downloadData only checks that the file sits in
 * the source's folder under the download directory, then registers it. storeData walks the flat
 * file line by line: UNIQUE-ID and NCBI-GENE DBLINKS lines fill the current record, and a "//"
 * line ends it. At that point it adds a HumanCyc cross-reference to each gene carrying that NCBI
 * id as an Entrez Gene reference, then clears the state. The session is committed every 500 stored
 * records and once more at the end.
 */
package org.dramevel.dictionary.gene.datasource;

import de.schlichtherle.io.File;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.Gene;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.DictionaryUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.GeneUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads HumanCyc gene IDs from a locally provided genes.dat file.
 */
public class HumanCycSource extends AbstractSource {

  private static final Logger sf_logger = LoggerFactory.getLogger(HumanCycSource.class);
  private static final String sf_dataFileName = "genes.dat";
  private static final String[] sf_urls = new String[] {

  };


  @Override
  public DataSource getDataSource() {
    return DataSource.HUMANCYC_GENE;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  public void downloadData(boolean replace) throws PgkbException {
    // The replace flag is ignored, and a missing genes.dat raises PgkbException, so nothing is
    // registered for loading.
    File directory = new File(DictionaryUtils.DOWNLOAD_DIR, getDataSource().getShortName());
    File file = new File(directory, sf_dataFileName);
    if (file.exists()) {
      addDataFile(file);
    } else {
      throw new PgkbException("Data file does not exist: " + file);
    }
  }

  @Override
  public void storeData(File file) throws PgkbException {
    // This source writes to the DICTIONARY database. The session is opened before the try, so a
    // failure there propagates unwrapped and bypasses the finally block.
    Session session = HibernateUtils.getSession(HibernateUtils.Database.DICTIONARY);
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(file));
      Integer loadCount = 0;
      Integer lineNumber = 0;
      String line;
      String currentCycId = null;
      String currentNcbiId = null;

      while ((line = reader.readLine()) != null) {
        lineNumber++;
        if (line.startsWith("#")) {
          continue;
        }

        if (line.equals("//")) {
          // end of record
          if (null != currentNcbiId) {
            try {
              List<Gene> genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.ENTREZ_GENE, currentNcbiId);
              for (Gene gene : genes) {
                CrossReference xref = CrossReferenceUtils.createXref(session, CrossReferenceResource.HUMANCYC_GENE, currentCycId);
                if (!gene.getCrossReferences().contains(xref)) {
                  gene.addCrossReference(xref);
                }
              }
              loadCount++;
            } catch (NumberFormatException ex) {
              throw new PgkbException("Line " + lineNumber + ": Couldn't convert NCBI ID " + currentNcbiId);
            }
          }
          currentCycId = null;
          currentNcbiId = null;
          // A commit happens when loadCount reaches 500, 1000 and so on, which bounds the pending
          // work held in the session between commits.
          if (loadCount > 0 && loadCount % 500 == 0) {
            HibernateUtils.commit(session);
            sf_logger.info("Loaded " + loadCount + "HumanCyc records");
          }
        } else if (line.startsWith("DBLINKS - (NCBI-GENE")) {
          // The id is the text between the first and last double quote, so a line like DBLINKS -
          // (NCBI-GENE "1234") gives 1234.
          currentNcbiId = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
        } else if (line.startsWith("UNIQUE-ID - ")) {
          // The label is removed and the rest of the line becomes the record's HumanCyc id.
          currentCycId = line.replaceAll("UNIQUE-ID - ", "");
        }
      }
      // This commit stores records loaded since the last multiple of 500; lines after the final
      // "//" form no finished record and are never stored.
      HibernateUtils.commit(session);
      sf_logger.info("Loaded " + loadCount + "HumanCyc records");
    } catch (IOException ex) {
      throw new PgkbException("Error reading HumanCyc data", ex);
    } finally {
      HibernateUtils.close(session);
      if (reader != null) {
        IOUtils.closeQuietly(reader);
      }
    }
  }
}
