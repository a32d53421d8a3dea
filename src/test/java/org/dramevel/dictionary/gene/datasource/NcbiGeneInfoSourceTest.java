/*
 * Loads a gzip excerpt of gene_info through AbstractSource.main with the NCBI source, then an HGNC
 * table with the HGNC source, and checks the resulting PREVIEW gene. The order matters: the HGNC
 * row names the same HGNC id as the gene_info dbXrefs, and its alias shows up among that gene's
 * alternate names. Of the two gene_info rows, only the first is expected to become a gene.
 */
package org.dramevel.dictionary.gene.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.dramevel.api.AlternateName;
import org.dramevel.api.Gene;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.TestDatabase;
import org.dramevel.model.CrossReference;
import org.dramevel.util.LuceneUtils;
import org.hibernate.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Creating genes from an NCBI gene_info excerpt, then adding HGNC names, through the datasource
 * start.
 */
public class NcbiGeneInfoSourceTest {
  /**
   * Holds the two input files for the test. JUnit removes them afterwards.
   */
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();


  @Test
  public void createsHumanGeneSkippingOtherTaxaThenHgncAddsAliases() throws Exception {
    TestDatabase.start();
    // chr7 is one of the chromosomes the database start makes (db/after-mapping.sql)
    File index = LuceneUtils.getDefaultIndexDirectory();
    // Creates an empty default index only when the directory has none, and leaves an existing one
    // untouched.
    if (!IndexReader.indexExists(FSDirectory.open(index))) {
      LuceneUtils.createIndexWriter(index, null, IndexWriterConfig.OpenMode.CREATE, 16).close();
    }
    File file = m_folder.newFile("gene_info.gz");
    // The excerpt is written gzip-compressed in UTF-8, to match the .gz file name.
    Writer writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8);
    // Tab-separated, with a header line starting with #. The two data rows differ in the tax_id
    // column, and only the first should be stored.
    writer.write("#tax_id\tGeneID\tSymbol\tLocusTag\tSynonyms\tdbXrefs\tchromosome\tmap_location\tdescription\ttype_of_gene"
        + "\tSymbol_from_nomenclature_authority\tFull_name_from_nomenclature_authority\tNomenclature_status"
        + "\tOther_designations\tModification_date\n"
        + "9606\t1577\tCYP3A5\t-\tCP35|P450PCN3\tMIM:605325|HGNC:2638\t7\t7q22.1\tcytochrome P450 3A5\tprotein-coding"
        + "\tCYP3A5\tcytochrome P450 family 3 subfamily A member 5\tO\tcytochrome P450 3A5\t20130101\n"
        + "10090\t13112\tCyp3a11\t-\t-\t-\t5\t-\tmouse gene\tprotein-coding\tCyp3a11\tmouse gene\tO\t-\t20130101\n");
    // Closing the writer finishes the gzip stream. Without it the file would be cut short.
    writer.close();

    AbstractSource.main(new String[] {"gene.datasource.NcbiGeneInfoSource", file.getPath()});
    File hgnc = m_folder.newFile("hgnc.tsv");
    // The row is keyed by HGNC:2638, the same id as in the dbXrefs column above. It brings the
    // alias CYP3AQ5, which gene_info does not list.
    Files.write(hgnc.toPath(), Arrays.asList(
        "HGNC ID\tApproved Symbol\tApproved Name\tStatus\tPrevious Symbols\tAliases\tChromosome\tAccession Numbers\tRefSeq IDs",
        "HGNC:2638\tCYP3A5\tcytochrome P450 3A5\tApproved\t\tCYP3AQ5, P450PCN3\t7q22.1\tJ04813\tNM_000777"),
        StandardCharsets.UTF_8);
    AbstractSource.main(new String[] {"gene.datasource.HgncSource", hgnc.getPath()});

    Session session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    try {
      // Asks for both symbols, so a stored second-row gene would show up as an extra result.
      List genes = session.createQuery("from DbGene g where g.symbol in ('CYP3A5', 'Cyp3a11')").list();
      assertEquals(1, genes.size());
      Gene gene = (Gene)genes.get(0);
      // The name comes from the nomenclature authority's full name, not from the description
      // column.
      assertEquals("cytochrome P450 family 3 subfamily A member 5", gene.getName());
      // The chromosome column value 7 resolves to the stored chromosome named chr7.
      assertEquals("chr7", gene.getChromosome().getName());
      Set<String> xrefs = Sets.newHashSet();
      for (CrossReference xref : gene.getCrossReferences()) {
        xrefs.add(xref.getResource().getShortName() + ":" + xref.getResourceId());
      }
      // At least two cross-references, since the row lists two dbXrefs. The set is printed if the
      // check fails.
      assertTrue(xrefs.toString(), xrefs.size() >= 2);
      Set<String> names = Sets.newHashSet();
      for (AlternateName name : gene.getAlternateNames()) {
        names.add(name.getName());
      }
      // The alternate names gather the gene_info synonyms, the description and the HGNC alias.
      assertTrue(names.toString(), names.containsAll(Sets.newHashSet("CP35", "P450PCN3", "cytochrome P450 3A5", "CYP3AQ5")));
    } finally {
      HibernateUtils.close(session);
    }
  }
}
