/*
 * Loads a two-column CSV that pairs ALFRED ids with variant ids into the dictionary database
 * through Hibernate. getUrls names the one file to fetch, and storeData reads that file line by
 * line, saving one AlfredVariant per usable row and committing in batches.
 */
package org.dramevel.dictionary.variant.datasource;

import com.google.common.io.Closeables;

import de.schlichtherle.io.File;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.variant.db.AlfredVariant;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a datasource that downloads ALFRED.
 */
public class AlfredSource extends AbstractSource {
  private static final Logger sf_logger = LoggerFactory.getLogger(AlfredSource.class);
  private static final String[] sf_urls = {"http://alfred.med.yale.edu/alfred/ALFREDVariantInfo.csv"};

  @Override
  public DataSource getDataSource() {
    return DataSource.ALFRED;
  }

  public Class getDbClass() {
    return AlfredVariant.class;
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
      // Reads and discards the first line as a header; the loop below then reassigns line.
      String line = reader.readLine();
      int linesProcessed = 0;
      while ((line = reader.readLine()) != null) {
        // The split does no quote handling, and trailing empty fields are dropped, so "a," gives
        // one field; any row that does not give exactly two fields is skipped and not counted.
        String[] values = line.split(",");
        if (values.length == 2) {
          linesProcessed++;
          AlfredVariant alfred = new AlfredVariant();
          alfred.setAlfredId(values[0]);
          alfred.setVariantId(values[1]);
          session.save(alfred);
          // Each batch of 100 saved rows is committed in a fresh session; with 250 rows, commits
          // happen at 100 and 200, and the last 50 are committed after the loop.
          if (linesProcessed % 100 == 0) {
            HibernateUtils.commit(session);
            HibernateUtils.close(session);
            session = HibernateUtils.getDictionarySession();
          }
        }
      }
      HibernateUtils.commit(session);
      sf_logger.info("Processed {} lines", linesProcessed);
    } catch (IOException ex) {
      // Only IOException is wrapped here; Hibernate runtime errors propagate as they are, though
      // the finally block still runs.
      throw new PgkbException("Error parsing " + file.getName(), ex);
    } finally {
      Closeables.closeQuietly(reader);
      // Closes whichever session is current, which may be one opened mid-loop.
      HibernateUtils.close(session);
    }
  }
}
