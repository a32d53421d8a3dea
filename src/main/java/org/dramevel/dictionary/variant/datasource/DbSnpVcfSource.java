package org.dramevel.dictionary.variant.datasource;

import com.google.common.base.Joiner;

import de.schlichtherle.io.File;

import java.io.FileWriter;
import java.io.IOException;

import org.apache.tika.io.IOUtils;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.DictionaryUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.importer.VcfPosition;
import org.dramevel.util.parser.VcfStreamParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It first is a datasource for getting DBSNP VCF data.
 * However, it doesn't actually save the VCF data, it writes out an SQL file that updates the refAllele and varAlleles in VariantResourceLinks.
 */
public class DbSnpVcfSource extends AbstractSource {
  /**
   * One UPDATE statement is written per rsid. All three values go through quoteLiteral first.
   */
  private static final String sf_updateSql = "update pgkbcomm.variantresourcelinks_new set refallele='%s',varalleles='%s' where dbsnpid='%s';\n";
  private static final String sf_dbsnpVcfUrl = "ftp://ftp.ncbi.nih.gov/snp/organisms/human_9606/VCF/00-All.vcf.gz";
  private static final Logger sf_logger = LoggerFactory.getLogger(DbSnpVcfSource.class);
  /**
   * This limit applies to the "/"-joined ref and alt strings, not to single alleles.
   */
  private static final int sf_baseMaxLength = 1000;
  private static final String sf_dataFileName = "00-All.vcf";

  @Override
  public DataSource getDataSource() {
    return DataSource.DBSNP_VCF;
  }

  /**
   * Don't download the data file, just use an existing one in the download directory.
   *
   * @throws PgkbException if the data file does not exist
   */
  @Override
  public void downloadData(boolean replace) throws PgkbException {
    // Nothing is downloaded. The file must already exist uncompressed as DOWNLOAD_DIR/<short
    // name>/00-All.vcf.
    File directory = new File(DictionaryUtils.DOWNLOAD_DIR, getDataSource().getShortName());
    File file = new File(directory, sf_dataFileName);
    if (file.exists()) {
      addDataFile(file);
    } else {
      throw new PgkbException("Data file does not exist: " + file);
    }
  }

  @Override
  public String[] getUrls() {
    return new String[]{sf_dbsnpVcfUrl};
  }

  @Override
  public void storeData(File file) throws PgkbException {
    VcfStreamParser parser = new VcfStreamParser(file);
    FileWriter fw = null;
    int i = 0;
    try {
      fw = new FileWriter(file.getAbsolutePath() + ".sql");
      sf_logger.info("Starting VCF load");
      while (parser.ready()) {
        VcfPosition pos = parser.next();
        if (pos == null) {
          break;
        }

        String refBases = Joiner.on("/").join(pos.getRefBasesFormatted());
        String altBases = Joiner.on("/").join(pos.getAltBasesFormatted());
        // A position with several IDs yields one statement per ID with the same alleles. A
        // too-long position logs one warning per ID.
        for (String rsid : pos.getIds()) {
          if (refBases.length() <= sf_baseMaxLength && altBases.length() <= sf_baseMaxLength) {
            i++;

            fw.write(String.format(sf_updateSql, quoteLiteral(refBases), quoteLiteral(altBases), quoteLiteral(rsid)));

            // A commit is written every 100,000 statements, e.g. after 100000 and 200000. The
            // final commit covers the remainder and exit ends the script.
            if (i % 100000 == 0) {
              fw.write("commit;\n");
              sf_logger.info("Wrote positions: " + i);
            }
          } else {
            sf_logger.warn("Bases too long, didn't update: " + rsid);
          }
        }
      }
      fw.write("commit;\nexit;\n");

      sf_logger.info("Wrote positions: " + i + " to file " + file.getAbsolutePath() + ".sql");
    } catch (IOException ex) {
      throw new PgkbException("Error writing alleles to db", ex);
    } finally {
      IOUtils.closeQuietly(fw);
      parser.close();
    }
  }

  /**
   * Doubles single quotes so the value can be placed inside a quoted SQL string literal.
   */
  private static String quoteLiteral(String value) {
    // Null passes through, and String.format then renders it as null.
    return value == null ? null : value.replace("'", "''");
  }
}
