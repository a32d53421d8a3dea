/*
 * Checks a gzipped tab-separated band list against the cytogenetic bands stored in the database.
 * Only when both hold exactly the same set of bands does it write each band's start and stop
 * positions from the file. Both sides use the key chromosome name, colon, band name. A first pass
 * logs bands found only in the file ("new") or only in the database ("old") and returns without
 * updating if any exist. A second pass reopens the file, sets the positions and commits.
 */
package org.dramevel.dictionary.gene.datasource;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.schlichtherle.io.File;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.dramevel.api.CytogeneticBand;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source for Cytoband dictionary.
 *
 */
public class UcscCytobandSource extends AbstractSource {

  private static final Logger sf_logger = LoggerFactory.getLogger(UcscCytobandSource.class);

  private static final String[] sf_urls = {
      "http://hgdownload.cse.ucsc.edu/goldenPath/hg19/database/cytoBand.txt.gz"
  };

  @Override
  public DataSource getDataSource() {
    return DataSource.UCSC;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  protected void storeData(File file) throws PgkbException {
    Session sessionPgkb = null;
    try {
      sessionPgkb = HibernateUtils.getSession();
      // Keyed like the file rows, so chromosome "chr1" with band "p36.33" becomes "chr1:p36.33".
      // That matches columns 0 and 3 of a line.
      Map<String, CytogeneticBand> cytobandMap = Maps.newHashMap();
      List rez = sessionPgkb.createQuery("from DbCytogeneticBand").list();
      for (Object obj : rez) {
        CytogeneticBand band = (CytogeneticBand)obj;
        cytobandMap.put(band.getChromosome().getName() + ":" + band.getName(), band);
      }
  
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
        // A copy of the keys. Each key seen in the file is removed from it, leaving only the
        // database bands that are absent from the file.
        Set<String> cytobands = Sets.newHashSet(cytobandMap.keySet());
        boolean hasChange = false;
        String line;
        while ((line = reader.readLine()) != null) {
          String[] data = line.split("\t");
          String key = data[0] + ":" + data[3];
          CytogeneticBand band = cytobandMap.get(key);
          if (band == null) {
            sf_logger.info("new cytoband: " + key);
            hasChange = true;
          } else {
            // remove from list
            cytobands.remove(key);
          }
        }
        for (String key : cytobands) {
          sf_logger.info("old cytoband: " + key);
          hasChange = true;
        }
        // Any difference returns here with nothing updated or committed. The inner finally closes
        // the reader and the outer finally closes the session.
        if (hasChange) {
          return;
        }
        sf_logger.info("Done.");
  
      } catch (IOException ex) {
        throw new PgkbException("Error during cytoband save", ex);
      } finally {
        IOUtils.closeQuietly(reader);
      }
      try {
        // The same variable is reused after the first reader was closed, so the file is read again
        // from its start.
        reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
  
        String line;
        while ((line = reader.readLine()) != null) {
          String[] data = line.split("\t");
          String key = data[0] + ":" + data[3];
          // Never null here: the first pass returned unless every file key was in the map. A key
          // that repeats in the file sets its positions again, and the last line wins.
          CytogeneticBand band = cytobandMap.get(key);
          // Columns 1 and 2 are parsed as ints. A non-numeric value throws NumberFormatException,
          // which the IOException catch does not handle, so the method leaves without committing.
          int start = Integer.parseInt(data[1]);
          int stop = Integer.parseInt(data[2]);
          // No save call is made. These rows were loaded by this session and rely on the commit
          // below to reach the database.
          band.setGpStartPosition(start);
          band.setGpStopPosition(stop);
        }
  
      } catch (IOException ex) {
        throw new PgkbException("Error during cytoband save", ex);
      } finally {
        IOUtils.closeQuietly(reader);
      }
      HibernateUtils.commit(sessionPgkb);
    } finally {
      HibernateUtils.close(sessionPgkb);
    }
  }
}
