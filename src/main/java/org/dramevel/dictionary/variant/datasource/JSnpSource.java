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
import org.dramevel.dictionary.variant.db.JSnp;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSnpSource extends AbstractSource {

  private static final Logger sf_logger = LoggerFactory.getLogger(JSnpSource.class);
  private static String[] m_urls;


  @Override
  public DataSource getDataSource() {
    return DataSource.JSNP;
  }

  public Class getDbClass() {
    return JSnp.class;
  }

  /**
   * Lists the FTP directory once and caches the matching file URLs in a static shared by all
   * instances. A failed listing is not cached, so the next call retries. The checked exception is
   * rewrapped because this override declares none.
   */
  @Override
  public String[] getUrls() {
    if (m_urls == null) {
      try {
        m_urls = buildUrlList("ftp://ftp.hgc.jp/pub/hgc/db/snp", "imsSNP[^\\s]*fas.gz");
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
      session = HibernateUtils.getSession(HibernateUtils.Database.DICTIONARY);

      // Counts only lines read by the loop header. The three sequence lines read after a header
      // are not counted, so commits come every 100 counted lines, not every 100 file lines.
      int lineCount = 0;

      sf_logger.info("Parsing: " + file);
      InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(file)));
      reader = new BufferedReader(new InputStreamReader(in));
      String nextLine;
      while ((nextLine = reader.readLine()) != null) {
        lineCount++;
        if (nextLine.startsWith(">")) {
          JSnp jsnp = new JSnp();

          String[] tokens = nextLine.split("\\|");
          // A header needs at least eight '|' fields, since index 7 is read. The next three lines
          // are taken as the 5' flank, the variant and the 3' flank, in that order. At end of file
          // readLine gives null for any that are missing.
          if (tokens.length > 7) {
//          0	Clone Hit Id
//          2	jsnpName
//          3	positionOnClone
//          5	Gene ID
//          7	refSnpId
            jsnp.setVariantId("rs" + tokens[7]);

            // set jsnpId, allelePos and totalLen
            processJsnpId(jsnp, tokens[2]);

            jsnp.setVariantPosition(tokens[3]);
            jsnp.setGene(tokens[5]);

            // set five prime
            jsnp.setFivePrime(reader.readLine());
            // set variant
            jsnp.setVariant(reader.readLine());
            // set three prime
            jsnp.setThreePrime(reader.readLine());
          }
          session.save(jsnp);
        }

        if (lineCount % 100 == 0) {
          HibernateUtils.commit(session);
        }
      }
      // Commits the rows saved since the last periodic commit.
      HibernateUtils.commit(session);

    } catch (Exception ex) {
      throw new PgkbException("Error parsing " + file.getName(), ex);
    } finally {
      IOUtils.closeQuietly(reader);
      HibernateUtils.close(session);
    }

  }

  /**
   * take something like IMSJGV269I07 allelePos=79 totalLen=159 and parse it into the jsnpId,
   * allelePos, and total length
   *
   * @param jsnp the data object
   * @param text the IMSJGV269I07 allelePos=79 totalLen=159 data
   */
  public static void processJsnpId(JSnp jsnp, String text) {
    // Splits on single whitespace characters into the id, allelePos and totalLen tokens. A shorter
    // text throws ArrayIndexOutOfBoundsException, which storeData rethrows as PgkbException.
    String[] tokens = text.split("\\s");
    jsnp.setJsnpId(tokens[0]);

    String allelePos = tokens[1];
    // Keeps what follows the first '=', so "allelePos=79" gives "79". With no '=', indexOf is -1
    // and the whole token is kept.
    jsnp.setAllelePos(allelePos.substring(allelePos.indexOf('=') + 1));

    String length = tokens[2];
    jsnp.setTotalLen(length.substring(length.indexOf('=') + 1));
  }
}
