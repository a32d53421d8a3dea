/*
 * Loads a gzip-compressed, tab-separated file into SeattleSNP rows of the dictionary database.
 * getUrls names the single file to fetch, getDataSource and getDbClass identify the source and its
 * entity, and storeData reads the file line by line and saves one entity for each line with
 * exactly six fields. Each saved row is committed at once, and the session is swapped for a new
 * one after every 100 stored rows. Any failure is rethrown as PgkbException after the reader and
 * the current session are closed.
 */
package org.dramevel.dictionary.variant.datasource;

import de.schlichtherle.io.File;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.variant.db.SeattleSNP;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeattleSnpSource extends AbstractSource {

  private static final Logger sf_logger = LoggerFactory.getLogger(SeattleSnpSource.class);
  /**
   * getUrls returns this same static array, so every caller shares one instance.
   */
  private static final String[] sf_urls = new String[] {
      "http://pga.gs.washington.edu/rsPGA.txt.gz"
  };

  @Override
  public DataSource getDataSource() {
    return DataSource.SEATTLE;
  }

  public Class getDbClass() {
    return SeattleSNP.class;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  public void storeData(File file) throws PgkbException {
    Session session = null;
    BufferedReader in = null;
    try {
      session = HibernateUtils.getSession(HibernateUtils.Database.DICTIONARY);

      // The reader is built without a charset, so bytes are decoded with the platform default.
      InputStream raw = new GZIPInputStream(new BufferedInputStream(new FileInputStream(file)));
      in = new BufferedReader(new InputStreamReader(raw));
      int linesProcessed = 0;

      String line;
      while ((line = in.readLine()) != null) {
        // file format is
        // Gene Symbol	SeattleSNPs ID	Chromosome	Strand	Position	SNP ID
        String[] values = line.split("\\t");
        // Lines without exactly six fields are skipped. String.split drops trailing empty strings,
        // so a line whose last column is empty has fewer than six fields and is skipped too.
        if (values.length == 6) {
          // This counts stored rows, not lines read, so the debug message at the end reports rows
          // saved.
          linesProcessed++;
          SeattleSNP seattle = new SeattleSNP();
          seattle.setGeneSymbol(values[0]);
          seattle.setSeattleSnpId(values[1]);
          seattle.setChromosome(values[2]);
          // A non-numeric fifth field throws NumberFormatException, which the catch turns into
          // PgkbException and ends the whole load. The fourth (strand) column is read but never
          // stored.
          seattle.setPosition(Integer.valueOf(values[4]));
          seattle.setVariantId(values[5]);
          session.save(seattle);

          HibernateUtils.commit(session);

          // After rows 100, 200 and so on, the session is closed and a new one is opened. The
          // finally block closes whichever session is current at that point.
          if ( (linesProcessed % 100) == 0) {
            HibernateUtils.close(session);
            session = HibernateUtils.getSession(HibernateUtils.Database.DICTIONARY);
          }
        }
      }
      sf_logger.debug("Lines stored: " + linesProcessed);
    } catch (Exception ex) {
      throw new PgkbException("Error storing data", ex);
    } finally {
      IOUtils.closeQuietly(in);
      HibernateUtils.close(session);
    }

  }
}
