/*
 * Links genes already in the preview database to ALFRED identifiers read from a downloaded
 * listing. storeData reads the file line by line and takes an ALFRED id and an NCBI gene id from
 * the first two fields. It finds the genes that carry that NCBI id as an Entrez Gene
 * cross-reference and attaches an ALFRED cross-reference to each. One session holds all changes
 * and is committed once, after the last line.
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

public class AlfredSource extends AbstractSource {

  private static final String[] sf_urls = {
      "http://alfred.med.yale.edu/alfred/ALFREDGeneInfo.csv"
  };

  @Override
  public DataSource getDataSource() {
    return DataSource.ALFRED;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  public String getDownloadedFilenameHint() {
    return "alfred.csv";
  }

  @Override
  public void storeData(File file) throws PgkbException {
    Session session = null;
    BufferedReader br = null;
    try {
      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

      String line;
      br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      // Every line, the first included, is treated as data and needs at least two fields; a line
      // whose NCBI id matches no gene adds nothing.
      while ((line = br.readLine()) != null) {
        List<String> fields = Lists.newArrayList(sf_tabSplitter.split(line));
        String alfredId = fields.get(0);
        String ncbiGeneId = fields.get(1);
        List<Gene> genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.ENTREZ_GENE, ncbiGeneId);
        for (Gene gene : genes) {
          CrossReference xref = CrossReferenceUtils.createXref(session, CrossReferenceResource.ALFRED, alfredId);
          // Skipping a reference the gene already holds lets the same file be loaded again without
          // adding a second equal copy.
          if (!gene.getCrossReferences().contains(xref)) {
            gene.addCrossReference(xref);
          }
        }
      }
      // The commit is reached only after the whole file is read; an IOException skips it and is
      // rethrown wrapped, while the finally block still closes session and reader.
      HibernateUtils.commit(session);

    } catch (IOException ex) {
      throw new PgkbException("Error with file I/O: " + file, ex);
    } finally {
      HibernateUtils.close(session);
      IOUtils.closeQuietly(br);
    }
  }
}
