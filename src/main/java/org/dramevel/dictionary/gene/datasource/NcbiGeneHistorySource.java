/*
 * Reads the gzipped NCBI gene history table and attaches each discontinued human gene ID, with its
 * old symbol, as an Entrez Gene cross-reference on every DrameVel gene that already carries the
 * row's current gene ID. All changes go through one PREVIEW session, which is committed once after
 * the whole file has been read, so an I/O failure partway skips the commit.
 */
package org.dramevel.dictionary.gene.datasource;

import com.google.common.collect.Lists;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.tika.io.IOUtils;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.Gene;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.GeneUtils;

/**
 * This class stores NCBI discontinued gene IDs to a DrameVel gene record.
 *
 */
public class NcbiGeneHistorySource extends AbstractSource {
  /**
   * Zero-based column positions in a tab-split line; column 0 holds the taxonomy ID, which is
   * matched by the line prefix instead of being read.
   */
  private static final Integer IDX_GENEID = 1;
  private static final Integer IDX_DISCID = 2;
  private static final Integer IDX_DISCSYMBOL = 3;
  private static final String[] sf_urls = new String[] {
      "ftp://ftp.ncbi.nlm.nih.gov/gene/DATA/gene_history.gz"
  };


  @Override
  public DataSource getDataSource() {
    return DataSource.NCBI_GENE_HISTORY;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  public void storeData(File file) throws PgkbException {

    Session session = null;

    BufferedReader br = null;
    try {
      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

      //process file
      br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));

      String line;
      while ((line = br.readLine()) != null) {
        // Keeps only rows whose taxonomy column starts with the human taxon 9606; every other
        // line, including a header line, is skipped.
        if (line.startsWith("9606")) {
          List<String> fields = Lists.newArrayList(sf_tabSplitter.split(line));

          String ncbiGeneId = fields.get(IDX_GENEID);
          // A dash marks no current gene ID; the resulting null makes the rest of this row a
          // no-op.
          if (ncbiGeneId.equals("-")) {
            ncbiGeneId = null;
          }
          String oldId = fields.get(IDX_DISCID);
          String oldSymbol = fields.get(IDX_DISCSYMBOL);

          if (ncbiGeneId != null) {
            List<Gene> genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.ENTREZ_GENE, ncbiGeneId);
            if ((genes != null) && (genes.size() > 0)) {
              for (Gene gene : genes) {
                // A cross-reference is created for each matching gene, and the equality-based
                // contains check skips genes that already carry it.
                CrossReference xref = CrossReferenceUtils.createXref(session, CrossReferenceResource.ENTREZ_GENE, oldId, oldSymbol);
                if ((xref != null) && (!gene.getCrossReferences().contains(xref))) {
                  gene.addCrossReference(xref);
                }
              }
            }
          }
        }
      }

      // Single commit for the whole file, reached only after the last line has been read.
      HibernateUtils.commit(session);
    } catch (IOException ex) {
      throw new PgkbException("Error with file I/O: " + file, ex);
    } finally {
      // Session and reader are closed on every path, including after an exception.
      HibernateUtils.close(session);
      IOUtils.closeQuietly(br);
    }
  }
}
