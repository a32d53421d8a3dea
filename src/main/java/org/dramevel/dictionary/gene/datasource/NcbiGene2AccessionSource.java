/*
 * Reads the gzip-compressed NCBI gene2accession table. For each line with taxon 9606, it adds
 * RefSeq RNA, protein and genomic cross-references to the genes that carry the line's Entrez Gene
 * ID. One PREVIEW session holds every change and is committed once after the last line.
 */
package org.dramevel.dictionary.gene.datasource;

import com.google.common.collect.Lists;

import de.schlichtherle.io.File;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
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
 * This class processes NCBI gene2accession.
 *
 */
public class NcbiGene2AccessionSource extends AbstractSource {

  /**
   * Zero-based column positions; the accession columns 3, 5 and 7 are stored exactly as read, with
   * no splitting on the dot as the gene2refseq loader does.
   */
  private static final Integer IDX_TAXON = 0;
  private static final Integer IDX_GENEID = 1;
  private static final Integer IDX_RNAACCID = 3;
  private static final Integer IDX_PROTACCID = 5;
  private static final Integer IDX_GENEACCID = 7;
  private static final String[] sf_urls = new String[] { "ftp://ftp.ncbi.nlm.nih.gov/gene/DATA/gene2accession.gz" };

  @Override
  public DataSource getDataSource() {
    return DataSource.NCBI_GENE2ACCESSION;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  public void storeData(File file) throws PgkbException {

    Session session = null;
    BufferedReader reader = null;

    try {

      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

      // The stream is decompressed here, so the input must be the gzip file itself; lines are
      // decoded in the platform default charset.
      reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));

      String line;
      while ((line = reader.readLine()) != null) {

        // Every line is split before its first field is compared exactly with 9606, so header
        // lines and other taxa are split and then dropped without a gene lookup.
        List<String> fields = Lists.newArrayList(sf_tabSplitter.split(line));

        // only interested in human data
        if( fields.get(IDX_TAXON).equals("9606") ) {
          String ncbiId = fields.get(IDX_GENEID);
          List<Gene> genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.ENTREZ_GENE, ncbiId);
          // The three cross-references are created only when at least one gene matched, and are
          // then shared by all matching genes. Each contains check stops a gene from getting a
          // second copy when the same accessions recur on later lines.
          if (genes != null && genes.size() > 0) {
            CrossReference xrefRna = CrossReferenceUtils.createXref(session, CrossReferenceResource.REFSEQ_RNA, fields.get(IDX_RNAACCID));
            CrossReference xrefProt = CrossReferenceUtils.createXref(session, CrossReferenceResource.REFSEQ_PROTEIN, fields.get(IDX_PROTACCID));
            CrossReference xrefGene = CrossReferenceUtils.createXref(session, CrossReferenceResource.REFSEQ_DNA, fields.get(IDX_GENEACCID));
            for (Gene gene : genes) {
              if (!gene.getCrossReferences().contains(xrefRna)) {
                gene.addCrossReference(xrefRna);
              }
              if (!gene.getCrossReferences().contains(xrefProt)) {
                gene.addCrossReference(xrefProt);
              }
              if (!gene.getCrossReferences().contains(xrefGene)) {
                gene.addCrossReference(xrefGene);
              }
            }
          }
        }
      }

      HibernateUtils.commit(session);

    } catch (IOException ex) {
      // Only IOException is wrapped; any other exception passes up unchanged. In every case the
      // finally block closes the reader and the session, so a failed run commits nothing.
      throw new PgkbException("Couldn't load genes from " + file, ex);

    } finally {
      IOUtils.closeQuietly(reader);
      HibernateUtils.close(session);
    }
  }
}
