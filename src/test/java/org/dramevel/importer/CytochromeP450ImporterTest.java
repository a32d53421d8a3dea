/*
 * Writes small allele tables to a temporary folder, runs CytochromeP450Importer.formatTsvFile on
 * each and reads back the NAME-formatted.tsv it writes into the working directory set beforehand.
 * The third test puts the columns in a different order and still gets the activity text, so
 * columns are found by heading, not position. The output has eight columns, with Curation Type
 * never asserted, and rows without an enzyme activity are dropped.
 */
package org.dramevel.importer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Turning an allele table into curation rows.
 */
public class CytochromeP450ImporterTest {
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();


  @Test
  public void writesOneRowPerAlleleWithAPhenotypePreferringGenePositions() throws Exception {
    // The base name CYP2X gives the output name CYP2X-formatted.tsv.
    File tsv = m_folder.newFile("CYP2X.tsv");
    // The bracketed part of the gene-change heading is carried into the RS ID heading. The *1
    // row's activity cell holds only a space.
    Files.write(tsv.toPath(), Arrays.asList(
        "Allele\tProtein\tNucleotide changes cDNA\tNucleotide changes Gene [http://x.org/g]\tEnzyme activity\tReferences",
        "CYP2X*1\tCYP2X.1\tNone\tNone\t \tSmith 2001",
        "CYP2X*2\tCYP2X.2\t100C>T\t2850C>T\tDecreased\tJones 2003"), StandardCharsets.UTF_8);

    CytochromeP450Importer importer = new CytochromeP450Importer();
    // Sets where the output is written, so it must come before formatTsvFile.
    importer.setWorkingDir(m_folder.getRoot());
    importer.formatTsvFile(tsv);

    List<String> lines = Files.readAllLines(new File(m_folder.getRoot(), "CYP2X-formatted.tsv").toPath());
    // A header and one row: the *1 allele, whose activity cell is blank, yields no row.
    assertEquals(2, lines.size());
    assertEquals("Golden Path Position\tRS ID (gene) [http://x.org/g]\tCuration Type\tDescription/Function"
        + "\tEvidence\tHGNC Gene\tVariant Common Name\tDrug", lines.get(0));
    String[] row = lines.get(1).split("\t", -1);
    // Golden Path Position stays empty, and RS ID takes the gene change 2850C>T over the cDNA
    // change 100C>T.
    assertEquals(Arrays.asList("", "2850C>T"), Arrays.asList(row).subList(0, 2));
    // The description is the activity value followed by its heading, "Decreased" plus " Enzyme
    // activity". The drug cell stays empty.
    assertEquals(Arrays.asList("Decreased Enzyme activity", "Jones 2003", "CYP2X", "CYP2X*2", ""),
        Arrays.asList(row).subList(3, 8));
  }


  /**
   * With no variant column the RS ID heading stays bare, and with no references column the
   * evidence cell stays empty.
   */
  @Test
  public void writesRowsForATableWithoutVariantOrReferencesColumns() throws Exception {
    File tsv = m_folder.newFile("CYP2X.tsv");
    Files.write(tsv.toPath(), Arrays.asList(
        "Allele\tProtein\tEnzyme activity",
        "CYP2X*2\tCYP2X.2\tDecreased"), StandardCharsets.UTF_8);

    CytochromeP450Importer importer = new CytochromeP450Importer();
    importer.setWorkingDir(m_folder.getRoot());
    importer.formatTsvFile(tsv);

    List<String> lines = Files.readAllLines(new File(m_folder.getRoot(), "CYP2X-formatted.tsv").toPath());
    assertEquals(2, lines.size());
    assertEquals("Golden Path Position\tRS ID\tCuration Type\tDescription/Function"
        + "\tEvidence\tHGNC Gene\tVariant Common Name\tDrug", lines.get(0));
    String[] row = lines.get(1).split("\t", -1);
    // The evidence cell is empty because there is no references column.
    assertEquals(Arrays.asList("Decreased Enzyme activity", "", "CYP2X", "CYP2X*2", ""),
        Arrays.asList(row).subList(3, 8));
  }


  /**
   * A row that ends before the allele and variant columns (its last cells empty) leaves those cells
   * empty.
   */
  @Test
  public void writesRowsThatEndBeforeTheAlleleColumn() throws Exception {
    File tsv = m_folder.newFile("CYP2X.tsv");
    // The heading names five columns but the row has three, so the gene-change and allele cells
    // are absent.
    Files.write(tsv.toPath(), Arrays.asList(
        "Enzyme activity\tProtein\tTrivial name\tNucleotide changes Gene\tAllele",
        "Decreased\tCYP2X.2\tx"), StandardCharsets.UTF_8);

    CytochromeP450Importer importer = new CytochromeP450Importer();
    importer.setWorkingDir(m_folder.getRoot());
    importer.formatTsvFile(tsv);

    List<String> lines = Files.readAllLines(new File(m_folder.getRoot(), "CYP2X-formatted.tsv").toPath());
    assertEquals(2, lines.size());
    String[] row = lines.get(1).split("\t", -1);
    assertEquals(Arrays.asList("", ""), Arrays.asList(row).subList(0, 2));
    // The variant common name is empty because the row stops before the allele column.
    assertEquals(Arrays.asList("Decreased Enzyme activity", "", "CYP2X", "", ""), Arrays.asList(row).subList(3, 8));
  }
}
