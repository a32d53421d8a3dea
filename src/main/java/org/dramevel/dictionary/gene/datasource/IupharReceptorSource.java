/*
 * Links genes to IUPHAR receptor entries from a CSV file that must already be in the local
 * download directory, since the URL list is empty. downloadData only locates and registers that
 * file. storeData reads it row by row, finds genes by their Entrez Gene cross-reference and
 * attaches an IUPHAR receptor cross-reference to each. All changes go through one PREVIEW session
 * and are committed together after the last row.
 */
package org.dramevel.dictionary.gene.datasource;

import com.csvreader.CsvReader;

import de.schlichtherle.io.File;

import java.util.List;

import org.apache.commons.lang.StringUtils;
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
 * This class reads in a dump of IUPHAR receptor IDs and sets them as cross-references.
 *
 */
public class IupharReceptorSource extends AbstractSource {

  /**
   * Zero-based column positions in each CSV record, read with CsvReader.get after the header row.
   */
  private static final Integer IDX_HGNCNAME = 0;
  private static final Integer IDX_NCBIID = 1;
  private static final Integer IDX_IUPHARNAME = 2;
  private static final Integer IDX_IUPHARID = 3;
  private static final String sf_dataFileName = "IUPHARDB_receptors.csv";
  private static final Logger sf_logger = LoggerFactory.getLogger(IupharReceptorSource.class);
  /**
   * Empty, so this source has nothing to fetch; the data file has to be present locally, as
   * downloadData checks.
   */
  private static final String[] sf_urls = new String[0];


  @Override
  public DataSource getDataSource() {
    return DataSource.IUPHAR;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  public void downloadData(boolean replace) throws PgkbException {

    // The file is looked up in a subdirectory named after the data source's short name, for
    // example DOWNLOAD_DIR/<shortName>/IUPHARDB_receptors.csv.
    File directory = new File(DictionaryUtils.DOWNLOAD_DIR, getDataSource().getShortName());

    File file = new File(directory, sf_dataFileName);
    if (file.exists()) {
      addDataFile(file);
    } else {
      // A missing file stops the load with an exception rather than going on with no data.
      throw new PgkbException("Data file does not exist: " + file);
    }
  }

  @Override
  public void storeData(File file) throws PgkbException {

    Session session = null;
    CsvReader reader = null;

    // Any exception is logged and rethrown. The commit is reached only after every row has been
    // read.
    try {

      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

      reader = new CsvReader(file.getCanonicalPath());
      // The first row is consumed as the header, so it is never treated as data.
      reader.readHeaders();

      while (reader.readRecord()) {

        // skip rows missing an NCBI gene ID or an IUPHAR ID
        if (StringUtils.isBlank(reader.get(IDX_NCBIID)) || StringUtils.isBlank(reader.get(IDX_IUPHARID))) {
          continue;
        }

        // load entrez gene terms
        List<Gene> genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.ENTREZ_GENE, reader.get(IDX_NCBIID).trim());
        // The NCBI ID is trimmed before the lookup, but the IUPHAR ID and name are passed as read.
        // A cross-reference is built for each matching gene, and the contains check stops a gene
        // from getting an equal one twice when rows repeat.
        for (Gene gene : genes) {
          CrossReference xref = CrossReferenceUtils.createXref(session, CrossReferenceResource.IUPHAR_RECEPTOR,
              reader.get(IDX_IUPHARID), reader.get(IDX_IUPHARNAME));
          if (!gene.getCrossReferences().contains(xref)) {
            gene.addCrossReference(xref);
          }
        }
      }

      HibernateUtils.commit(session);

    } catch (Exception ex) {
      sf_logger.error("Error storing file: " + file, ex);
      throw new PgkbException("Error storing file: " + file, ex);

    } finally {
      if (reader != null) {
        // Closed in finally so the file handle is released whether the load succeeded or failed;
        // the session is closed after it, and a failed run never reaches the commit.
        reader.close();
      }
      HibernateUtils.close(session);
    }
  }
}
