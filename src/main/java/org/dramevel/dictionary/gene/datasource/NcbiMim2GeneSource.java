/*
 * Reads the plain-text NCBI mim2gene table and adds an OMIM cross-reference for the row's MIM
 * number to every DrameVel gene that already carries the row's Entrez Gene ID. All changes are
 * made in one PREVIEW session and committed once after the last line.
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
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.GeneUtils;

/**
 * This class adds OMIM IDs to a DrameVel gene record.
 *
 */
public class NcbiMim2GeneSource extends AbstractSource {
  private static final String[] sf_urls = new String[] {
      "ftp://ftp.ncbi.nlm.nih.gov/gene/DATA/mim2gene"
  };

  @Override
  public DataSource getDataSource() {
    return DataSource.NCBI_MIM2GENE;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  protected void storeData(File file) throws PgkbException {

    Session session = null;
    BufferedReader br = null;
    try {
      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

      //process file
      br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

      String line;
      while ((line = br.readLine()) != null) {
        // Every line is read as MIM number in column 0 and gene ID in column 1, with no header or
        // taxon filtering; a line with fewer than two columns throws IndexOutOfBoundsException,
        // which is not caught here and ends the run before the commit.
        List<String> fields = Lists.newArrayList(sf_tabSplitter.split(line));

        String mimId = fields.get(0);
        String ncbiGeneId = fields.get(1);

        List<Gene> genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.ENTREZ_GENE, ncbiGeneId);

        for (Gene gene : genes) {
          CrossReference xref = CrossReferenceUtils.createXref(session, CrossReferenceResource.OMIM, mimId);
          // The equality-based contains check skips genes that already have this OMIM reference.
          if (!gene.getCrossReferences().contains(xref)) {
            gene.addCrossReference(xref);
          }
        }
      }

      HibernateUtils.commit(session);
    } catch (IOException ex) {
      throw new PgkbException("Error with file I/O: " + file, ex);
    } finally {
      HibernateUtils.close(session);
      IOUtils.closeQuietly(br);
    }
  }
}
