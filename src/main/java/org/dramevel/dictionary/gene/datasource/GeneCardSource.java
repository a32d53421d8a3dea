/*
 * Attaches GeneCards identifiers to genes matched by symbol. Nothing is fetched: downloadData
 * expects cardlist.txt to be placed by hand in the source's folder under the download directory,
 * and registers it with addDataFile. storeData then reads that file line by line and takes the
 * gene symbol and GeneCards id from columns 1 and 6. It adds a GeneCards cross-reference to every
 * preview-database gene with that symbol and commits once at the end.
 */
package org.dramevel.dictionary.gene.datasource;

import com.google.common.collect.Lists;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.tika.io.IOUtils;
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

/**
 * This loads GeneCard IDs.
 */
public class GeneCardSource extends AbstractSource {

  /**
   * These are the column positions in cardlist.txt; storeData reads only IDX_GENESYMBOL and
   * IDX_GENECARDSID, so each line needs at least seven fields.
   */
  private static final Integer IDX_CATEGORY = 0;
  private static final Integer IDX_GENESYMBOL = 1;
  private static final Integer IDX_UNIPROTIDS = 2;
  private static final Integer IDX_PREVIOUSSYMBOLS = 3;
  private static final Integer IDX_HGNCSTATUS = 4;
  private static final Integer IDX_SYMBOLSOURCE = 5;
  private static final Integer IDX_GENECARDSID = 6;
  private static final Integer IDX_ENTREZID = 7;
  private static final Integer IDX_ENSEMBLIDS = 8;
  private static final Integer IDX_PREVIOUSGCIDS = 9;
  private static final Integer IDX_HGNCID = 10;

  private static final String sf_dataFileName = "cardlist.txt";

  private static final String[] sf_urls = {
      ""
  };

  @Override
  public DataSource getDataSource() {
    return DataSource.GENECARD;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  public void downloadData(boolean replace) throws PgkbException {
    // The replace flag is not consulted; the path is DOWNLOAD_DIR/<short name>/cardlist.txt, and a
    // missing file raises PgkbException, so nothing is registered for loading.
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
    Session session = null;
    BufferedReader br = null;
    try {
      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

      String line;
      br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      while ((line = br.readLine()) != null) {
        List<String> fields = Lists.newArrayList(sf_tabSplitter.split(line));
        String geneSymbol = fields.get(IDX_GENESYMBOL);
        String geneCardId = fields.get(IDX_GENECARDSID);

        // A new HQL query is built for each line; a symbol shared by several genes gives each of
        // them the reference, and an unknown symbol gives none.
        List genes = session.createQuery("from DbGene g where g.symbol=?")
            .setParameter(0, geneSymbol).list();
        for (Object result : genes) {
          Gene gene = (Gene)result;
          CrossReference xref = CrossReferenceUtils.createXref(session, CrossReferenceResource.GENECARD, geneCardId);
          // Skipping an equal reference the gene already holds lets the file be reloaded without
          // duplicates.
          if (!gene.getCrossReferences().contains(xref)) {
            gene.addCrossReference(xref);
          }
        }
      }
      // The single commit comes only after every line is read; on an IOException the load ends
      // without it.
      HibernateUtils.commit(session);
    } catch (IOException ex) {
      throw new PgkbException("Error with file I/O: " + file, ex);
    } finally {
      HibernateUtils.close(session);
      IOUtils.closeQuietly(br);
    }
  }
}
