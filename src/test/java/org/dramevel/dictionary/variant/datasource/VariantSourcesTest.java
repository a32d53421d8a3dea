/*
 * Feeds small hand-built source files to AbstractSource.main, naming each loader by a class path
 * under the datasource package, then checks what was stored. For HapMap, ALFRED and JSNP it reads
 * the dictionary database; for dbSNP it reads the tab-separated file written beside the input.
 * Inputs are made in a JUnit temporary folder, and the HapMap and JSNP ones are gzipped through
 * the shared gzip helper. TestDatabase starts the database only once per run, so rows from other
 * tests stay. The HapMap and ALFRED ids therefore carry a per-run token, and the counts filter on
 * it.
 */
package org.dramevel.dictionary.variant.datasource;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.variant.db.JSnp;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.TestDatabase;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading HapMap, ALFRED and JSNP files into the variant dictionary through the datasource start.
 */
public class VariantSourcesTest {
  /**
   * Gives each test a fresh directory that JUnit deletes afterwards; newFile fails if the same
   * name is asked for twice within one test.
   */
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  @BeforeClass
  public static void startDatabase() throws Exception {
    // TestDatabase.start does nothing after its first call, so every class in the run shares the
    // same database.
    TestDatabase.start();
  }


  /**
   * More than 100 lines: the loader commits every 100 and goes on in the dictionary.
   */
  @Test
  public void hapMapStoresEveryLine() throws Exception {
    // A base-36 timestamp makes a short token that keeps these ids apart from rows other tests
    // have stored, so the LIKE count sees only this run's lines.
    String run = Long.toString(System.currentTimeMillis(), 36);
    StringBuilder lines = new StringBuilder("rs# alleles chrom pos strand assembly# center protLSID assayLSID panelLSID QCcode NA06985\n");
    // Writes 101 lines, one past a multiple of 100, so a loader that only stored full batches
    // would leave the last line out and the count would read 100.
    for (int x = 0; x < 101; x++) {
      // Ids run from rs plus token plus 0 to rs plus token plus 100. Positions run from 14000000
      // to 14000100, and every line has the header's twelve fields.
      lines.append("rs").append(run).append(x).append(" A/G chr22 ").append(14000000 + x).append(" + ncbi_b36 bcm a b c QC+ AG\n");
    }
    File file = gzip("genotypes_chr22_CEU_r27_nr.b36_fwd.txt.gz", lines.toString());

    // The first argument names the loader and the second the input file.
    AbstractSource.main(new String[] {"variant.datasource.HapMapSource", file.getPath()});

    Session session = HibernateUtils.getDictionarySession();
    try {
      // count(*) comes back as a Long, so the expected value must be 101L; an int 101 would not
      // equal it. The single positional parameter binds the id prefix.
      assertEquals(101L, session.createQuery("select count(*) from HapMap h where h.variantId like ?")
          .setString(0, "rs" + run + "%").uniqueResult());
    } finally {
      // Closing in finally releases the session even when the assertion fails.
      HibernateUtils.close(session);
    }
  }


  /**
   * ALFRED's variant list with more than 100 rows: the loader, too, goes on in the dictionary.
   */
  @Test
  public void alfredStoresEveryRow() throws Exception {
    String run = Long.toString(System.currentTimeMillis(), 36);
    StringBuilder lines = new StringBuilder("AlfredID,dbSNP\n");
    // Only the ALFRED id carries the run token; the dbSNP column repeats rs0 to rs100 in every
    // run, which is why the count below filters on alfredId.
    for (int x = 0; x < 101; x++) {
      lines.append("SI").append(run).append(x).append(",rs").append(x).append('\n');
    }
    File file = m_folder.newFile("ALFREDVariantInfo.csv");
    // Unlike the HapMap and JSNP inputs, the ALFRED list is written as plain text, not gzipped.
    java.nio.file.Files.write(file.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));

    AbstractSource.main(new String[] {"variant.datasource.AlfredSource", file.getPath()});

    Session session = HibernateUtils.getDictionarySession();
    try {
      assertEquals(101L, session.createQuery("select count(*) from AlfredVariant a where a.alfredId like ?")
          .setString(0, "SI" + run + "%").uniqueResult());
    } finally {
      HibernateUtils.close(session);
    }
  }


  /**
   * The JSNP header's name field has the form "IMSJGV269I07 allelePos=79 totalLen=159".
   */
  @Test
  public void jSnpReadsNameAllelePositionAndLength() throws Exception {
    // Each header splits on '|' into eight fields, and the third holds the name followed by
    // allelePos and totalLen. The sequence spans three lines, with the allele pair on the middle
    // line.
    File file = gzip("imsSNP1.fas.gz", ">IMS-JST000001|AC000001|IMSJGV269I07 allelePos=79 totalLen=159|1234|x|GENE1|y|12345\n"
        + "ACGTACGT\nA/G\nTTGGCCAA\n"
        + ">IMS-JST000002|AC000002|IMSJGV269I08 allelePos=51 totalLen=101|2345|x|GENE2|y|23456\nCCCCAAAA\nC/T\nGGGGTTTT\n");

    AbstractSource.main(new String[] {"variant.datasource.JSnpSource", file.getPath()});

    Session session = HibernateUtils.getDictionarySession();
    try {
      // The lookup uses only the part of the third field before the first space, so that token is
      // the stored key.
      JSnp jsnp = (JSnp)session.get(JSnp.class, "IMSJGV269I07");
      assertEquals("79", jsnp.getAllelePos());
      assertEquals("159", jsnp.getTotalLen());
      // The second record's last field, 23456, comes back as rs23456.
      assertEquals("rs23456", ((JSnp)session.get(JSnp.class, "IMSJGV269I08")).getVariantId());
    } finally {
      HibernateUtils.close(session);
    }
  }


  /**
   * A MapLoc with no orientation is on the unknown strand, and a residue with no function class is
   * a variant residue.
   */
  @Test
  public void dbSnpReadsMapLocWithoutOrientationAndResidueWithoutClass() throws Exception {
    File file = m_folder.newFile("ds_chX.xml");
    // One Rs element with a single MapLoc. The MapLoc has no orientation attribute, and its FxnSet
    // has a residue but no function class.
    java.nio.file.Files.write(file.toPath(), ("<ExchangeSet><Rs rsId=\"42\" snpClass=\"snp\">"
        + "<Assembly dbSnpBuild=\"137\" groupLabel=\"GRCh37.p5\" current=\"true\" reference=\"true\">"
        + "<Component chromosome=\"7\" accession=\"NT_1\"><MapLoc physMapInt=\"1000\">"
        + "<FxnSet symbol=\"GENE1\" residue=\"X\"/></MapLoc></Component></Assembly></Rs></ExchangeSet>")
        .getBytes(StandardCharsets.UTF_8));

    AbstractSource.main(new String[] {"variant.datasource.DbSnpSource", file.getPath()});

    // A limit of -1 keeps trailing empty fields, so the row has every column up to index 22 even
    // when its last cells are blank.
    String[] row = new String(java.nio.file.Files.readAllBytes(new File(file.getPath() + ".tsv").toPath()),
        StandardCharsets.UTF_8).split("\t", -1);
    assertEquals("rs42", row[0]);
    // The MapLoc without orientation yields strand 0.
    assertEquals("0", row[1]);
    assertEquals("1000", row[9]);
    // The one-letter residue X is written in its three-letter form, Xaa.
    assertEquals("Xaa", row[22]);
  }


  /**
   * Writes the text UTF-8 encoded through gzip into a new temporary file. Closing the writer
   * finishes the gzip trailer; without it a reader would hit an unexpected end of stream.
   */
  private File gzip(String name, String text) throws Exception {
    File file = m_folder.newFile(name);
    Writer writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8);
    writer.write(text);
    writer.close();
    return file;
  }
}
