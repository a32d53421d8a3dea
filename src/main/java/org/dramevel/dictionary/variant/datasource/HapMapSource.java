/*
 * Loads gzip-compressed, space-separated HapMap genotype files into the dictionary database,
 * saving one HapMap row per data line. getUrls lazily builds and caches the list of files for
 * three populations, and storeData parses each line by fixed token positions, committing every 100
 * rows in a fresh session.
 */
package org.dramevel.dictionary.variant.datasource;

import com.google.common.io.Closeables;

import de.schlichtherle.io.File;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.variant.db.HapMap;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;

public class HapMapSource extends AbstractSource {
  /**
   * Caches the URL list after the first successful getUrls call.
   */
  private String[] m_urls;

  @Override
  public DataSource getDataSource() {
    return DataSource.HAPMAP;
  }

  public Class<?> getDbClass() {
    return HapMap.class;
  }

  @Override
  public String[] getUrls() {
    if (m_urls == null) {
      try {
        // Matches names such as genotypes_chr1_CEU_fwd.txt.gz; the + is escaped so JPT+CHB matches
        // literally.
        m_urls = buildUrlList("ftp://ftp.hapmap.org/hapmap/genotypes/latest/forward/non-redundant",
            "genotypes_chr[^\\s]*(CEU|YRI|JPT\\+CHB)[^\\s]*fwd.txt.gz");
      } catch (PgkbException ex) {
        throw new RuntimeException("Error getting list of files", ex);
      }
    }

    return m_urls;
  }

  @Override
  protected void storeData(File file) throws PgkbException {
    Session session = null;
    BufferedReader reader = null;
    try {
      session = HibernateUtils.getDictionarySession();
      // The file is always read as gzip, whatever its name.
      reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(new FileInputStream(file)))));
      // Discards the header line; the loop reassigns nextLine.
      String nextLine = reader.readLine();
      int lineCount = 0;
      while ((nextLine = reader.readLine()) != null) {
        lineCount++;

        HapMap hapmap = new HapMap();
        // Fields are taken by position after splitting on single spaces; a line with fewer than
        // six tokens throws and aborts the file, though batches already committed stay saved.
        String[] tokens = nextLine.split(" ");
        hapmap.setVariantId(tokens[0]);
        hapmap.setVariantAllele(tokens[1]);
        hapmap.setChromosome(tokens[2]);
        try {
          // A non-numeric position is stored as -1 rather than failing the line.
          hapmap.setGpPosition(Long.parseLong(tokens[3]));
        } catch (NumberFormatException ex) {
          hapmap.setGpPosition((long) -1);
        }
        hapmap.setVariantStrand(tokens[4]);
        hapmap.setNcbiBuild(tokens[5]);

        session.save(hapmap);

        // After every 100 lines the session is committed, closed and replaced, so each session
        // holds at most 100 pending rows.
        if (lineCount % 100 == 0) {
          HibernateUtils.commit(session);
          HibernateUtils.close(session);
          session = HibernateUtils.getDictionarySession();
        }
      }
      HibernateUtils.commit(session);
    } catch (Exception ex) {
      throw new PgkbException("Error parsing " + file.getName(), ex);
    } finally {
      Closeables.closeQuietly(reader);
      HibernateUtils.close(session);
    }
  }
}
