/*
 * Stores a drug named gadwarfarin in the PREVIEW database and adds it to the default Lucene index.
 * It then runs GADBImporter.main on a zip holding tmp/all.txt and reads gadb-output.tsv from the
 * zip's folder. Phenotype and conclusion are joined with "; ". The drug column holds gadwarfarin,
 * the indexed name, while heparin in the environment cell does not appear.
 */
package org.dramevel.importer;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.dramevel.api.Drug;
import org.dramevel.db.DbDrug;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.TestDatabase;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.search.PgkbIndexer;
import org.dramevel.util.LuceneUtils;
import org.hibernate.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Turning a GAD export into curation rows, with drug names found in the main index.
 */
public class GADBImporterTest {
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();


  /**
   * Fills all 36 cells with x and sets only those the test cares about: phenotype at 2, gene 8,
   * allele 14, rs id 28, conclusion 33 and environment 35.
   */
  private static String row(String phenotype, String gene, String allele, String rsId, String conclusion, String env) {
    String[] cols = new String[36];
    Arrays.fill(cols, "x");
    cols[2] = phenotype;
    cols[8] = gene;
    cols[14] = allele;
    cols[28] = rsId;
    cols[33] = conclusion;
    cols[35] = env;
    return Joiner.on('\t').join(cols);
  }

  @Test
  public void writesRowsWithVariantsAndNamesTheDrugsFound() throws Exception {
    TestDatabase.start();
    Session session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    Drug drug;
    try {
      drug = HibernateUtils.newInstance(session, DbDrug.class);
      drug.setName("gadwarfarin");
      session.save(drug);
      HibernateUtils.commit(session);
    } finally {
      HibernateUtils.close(session);
    }
    File index = LuceneUtils.getDefaultIndexDirectory();
    // Creates an empty index only when none exists, so update has one to add to; OpenMode.CREATE
    // on an existing index would wipe it.
    if (!IndexReader.indexExists(FSDirectory.open(index))) {
      LuceneUtils.createIndexWriter(index, null, IndexWriterConfig.OpenMode.CREATE, 16).close();
    }
    new PgkbIndexer().update(Lists.<AccessionIdentifier>newArrayList(drug));

    File zip = m_folder.newFile("gad.zip");
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    out.putNextEntry(new ZipEntry("tmp/all.txt"));
    // The three lines before the data rows give no output rows: the result is a header and two
    // rows.
    out.write(Joiner.on('\n').join("export", "header", "columns",
        row("gadwarfarin; bleeding", "VKORC1", "-1639G>A", "rs9923231", "Y", "heparin"),
        row("asthma", "ADRB2", "", "", "N", ""),
        row("hypertension", "ACE", "I/D", "", "Y", "")).getBytes(StandardCharsets.UTF_8));
    out.closeEntry();
    out.close();

    GADBImporter.main(new String[] {zip.getPath()});

    List<String> lines = Files.readAllLines(new File(m_folder.getRoot(), "gadb-output.tsv").toPath());
    // Two of the three data rows survive; the asthma row has neither an rs id nor an allele.
    assertEquals(3, lines.size());
    assertEquals(Arrays.asList("", "rs9923231", "gadwarfarin; bleeding; Y", "", "VKORC1", "-1639G>A", "gadwarfarin"),
        without(2, lines.get(1).split("\t", -1)));
    // a row with neither an rs id nor an allele is skipped
    assertEquals(Arrays.asList("", "", "hypertension; Y", "", "ACE", "I/D", ""), without(2, lines.get(2).split("\t", -1)));
  }

  /** The row without the curation-type column, which holds today's date. */
  private static List<String> without(int col, String[] cols) {
    List<String> list = Lists.newArrayList(cols);
    // The int argument selects remove by index, not remove by value.
    list.remove(col);
    return list;
  }
}
