/*
 * Reads the gzip-compressed NCBI gene2go table and attaches GO ontology terms to genes found by
 * Entrez Gene ID, for lines whose text starts with 9606. Each term is fetched through
 * OntologyUtils and takes the line's GO name as its description only when it has none. All work
 * happens in one PREVIEW session committed after the last line, and only an I/O failure is
 * rewrapped.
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

import org.apache.commons.lang.StringUtils;
import org.apache.tika.io.IOUtils;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.Gene;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.GeneUtils;
import org.dramevel.util.OntologyUtils;

/**
 * This class parses NCBI gene2go.
 *
 */
public class NcbiGene2GoSource extends AbstractSource {

  private static final String[] sf_urls = new String[]{"ftp://ftp.ncbi.nlm.nih.gov/gene/DATA/gene2go.gz"};


  @Override
  public DataSource getDataSource() {
    return DataSource.NCBI_GENE_GO;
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

      //process each line of the file
      br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));

      String line;
      while ((line = br.readLine()) != null) {
        // A prefix test on the raw line, so other lines are never split. Only lines that pass are
        // split and their columns 1, 2 and 5 read.
        if (line.startsWith("9606")) {
          List<String> fields = Lists.newArrayList(sf_tabSplitter.split(line));

          // Column 1 is the NCBI gene ID, column 2 the GO ID, column 5 the GO term name.
          String ncbiGeneId = fields.get(1);
          String goId = fields.get(2);
          String goName = fields.get(5);

          // The term lookup sits inside the gene loop, so it is repeated with the same GO ID for
          // each gene that matches this gene ID.
          List<Gene> genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.ENTREZ_GENE, ncbiGeneId);
          for (Gene gene : genes) {
            OntologyTerm term = OntologyUtils.getOntologyTerm(session, OntologyResource.GO, goId);
            // The first non-blank name wins: later lines naming the same GO ID never overwrite a
            // description already set.
            if (StringUtils.isBlank(term.getDescription())) {
              term.setDescription(goName);
            }
            // Keeps a gene from listing the same term twice when the table has several lines for
            // one gene and GO ID.
            if (!gene.getOntologyTerms().contains(term)) {
              gene.addOntologyTerm(term);
            }
          }
        }
      }

      HibernateUtils.commit(session);

    } catch (IOException ex) {
      throw new PgkbException("Error with file I/O: " + file, ex);

    } finally {
      // The session is closed before the reader; if the commit was not reached, a failed run's
      // changes are not saved.
      HibernateUtils.close(session);
      IOUtils.closeQuietly(br);
    }
  }
}
