/*
 * Attaches Ensembl gene ids to genes already in the preview database, matching them by their
 * Entrez Gene cross-reference. getUrls builds a BioMart query for human genes that returns
 * tab-separated rows of Ensembl gene id, Entrez gene id and HGNC symbol. storeData reads that
 * download line by line, uses the first two columns, and adds an Ensembl cross-reference to each
 * gene found. One session covers the whole file and is committed after the last line.
 */
package org.dramevel.dictionary.gene.datasource;

import com.google.common.collect.Lists;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnsemblSource extends AbstractSource {

  private static final Logger sf_logger = LoggerFactory.getLogger(EnsemblSource.class);

  @Override
  public DataSource getDataSource() {
    return DataSource.ENSEMBL;
  }

  @Override
  public String[] getUrls() {
    String[] urls = new String[1];
    try {
      // A fresh array is built on each call, holding the XML query URL-encoded as UTF-8;
      // header="0" keeps a header row out of the response, which matters because storeData treats
      // every line as data. If the encoding is rejected, the only slot stays null and just a
      // warning is logged.
      urls[0] = "http://www.biomart.org/biomart/martservice?query=" +
          URLEncoder.encode("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE Query><Query  virtualSchemaName=\"default\" formatter=\"TSV\" header=\"0\" uniqueRows=\"1\" count=\"\" datasetConfigVersion=\"0.6\"><Dataset name=\"hsapiens_gene_ensembl\" interface=\"default\"><Filter name=\"with_embl\" excluded=\"0\"/><Attribute name=\"ensembl_gene_id\"/><Attribute name=\"entrezgene\"/><Attribute name=\"hgnc_symbol\"/></Dataset></Query>", "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      sf_logger.warn("Character encoding not supported");
    }
    return urls;
  }

  @Override
  public String getDownloadedFilenameHint() {
    return "ensembl.tsv";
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
        String ensemblId = fields.get(0);
        String ncbiGeneId = fields.get(1);
        // Column 1 is the Entrez id from the query's attribute order; an id that matches no gene
        // leaves the row without effect.
        List<Gene> genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.ENTREZ_GENE, ncbiGeneId);
        for (Gene gene : genes) {
          CrossReference xref = CrossReferenceUtils.createXref(session, CrossReferenceResource.ENSEMBL, ensemblId);
          // Skipping an equal reference the gene already holds lets a rerun add no duplicate.
          if (!gene.getCrossReferences().contains(xref)) {
            gene.addCrossReference(xref);
          }
        }
      }
      // Nothing is committed if an IOException occurs first; the finally block still closes
      // session and reader.
      HibernateUtils.commit(session);

    } catch (IOException ex) {
      throw new PgkbException("Error with file I/O: " + file, ex);
    } finally {
      HibernateUtils.close(session);
      IOUtils.closeQuietly(br);
    }
  }
}
