/*
 * Reads a tab-separated file in which the first field of each line is a substance id and each
 * later field is a MeSH term, saving one PubChemSubstanceMesh row per term. storeData commits
 * after every line and, every 1000 lines, closes and reopens the dictionary session, logging
 * progress. getUrls supplies the single FTP location of that file.
 */
package org.dramevel.dictionary.drug.datasource;

import de.schlichtherle.io.File;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.drug.db.PubChemSubstanceMesh;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load PubChem MeSH information for substances.
 */
public class PubChemSubstanceMeshSource extends AbstractSource {
  private static final Logger sf_logger = LoggerFactory.getLogger(PubChemSubstanceMeshSource.class);
  private static final String[] sf_urls = {"ftp://ftp.ncbi.nlm.nih.gov/pubchem/Substance/Extras/SID-MeSH"};

  @Override
  public DataSource getDataSource() {
    return DataSource.PUBCHEM_SUBSTANCE;
  }

  public Class getDbClass() {
    return PubChemSubstanceMesh.class;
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
      session = HibernateUtils.getDictionarySession();
      reader = new BufferedReader(new FileReader(file));
      int lineProcessed = 0;
      String line;
      while ((line = reader.readLine()) != null) {
        String[] parts = line.split("\\t");
        String sid = null;
        // Field 0 sets sid before any later field is read, so every row from this line carries
        // that id; a line without a tab saves no rows.
        for (int i = 0; i < parts.length; i++) {
          if (i == 0) {
            sid = parts[0];
          } else {
            PubChemSubstanceMesh substanceMesh = HibernateUtils.newInstance(session, PubChemSubstanceMesh.class);
            substanceMesh.setSubstanceId(sid);
            substanceMesh.setMeshTerm(parts[i]);
            session.save(substanceMesh);
          }
        }
        // Committing per line means a failure partway through keeps all earlier lines stored.
        HibernateUtils.commit(session);
        lineProcessed++;
        if ((lineProcessed % 1000) == 0) {
          HibernateUtils.close(session);
          session = HibernateUtils.getDictionarySession();
          sf_logger.info("Commit point reached: " + lineProcessed);
        }
      }
      // Logs the final total, which is usually not a multiple of 1000.
      sf_logger.info("Commit point reached: " + lineProcessed);
    } catch (IOException ex) {
      throw new PgkbException("Error storing data", ex);
    } finally {
      IOUtils.closeQuietly(reader);
      HibernateUtils.close(session);
    }
  }
}
