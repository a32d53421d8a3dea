/*
 * Writes small VCF files and checks two entry points. VcfImporter.parse returns a VcfDataset
 * holding the metainformation and the positions. VcfImporter.main prints the parsed file back,
 * followed by a count of positions.
 */
package org.dramevel.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading VCF files.
 */
public class VcfImporterTest {
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();


  @Test
  public void readsMetainfoPositionsAndSamplesSkippingShortRows() throws Exception {
    File file = m_folder.newFile("test.vcf");
    // The header row names one sample column. The second data row stops at INFO, and the third
    // carries FORMAT and a sample.
    Files.write(file.toPath(), Arrays.asList(
        "##fileformat=VCFv4.0",
        "##reference=GRCh37",
        "##FILTER=<ID=q10,Description=\"Quality below 10\">",
        "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tNA00001",
        "20\t14370\trs6054257;rs1\tG\tA,T\t29\tPASS\tNS=3;DB\tGT:GQ\t0|1:48",
        "20\t17330\t.\tT\tA\t.\tq10\tAF=0.017",
        "X\t100\trs2\tC\tG\t.\tPASS\tAF=0.5\tGT\t1/1"), StandardCharsets.UTF_8);

    VcfDataset dataset = VcfImporter.parse(file);
    assertEquals("VCFv4.0", dataset.getFormat());
    assertEquals("GRCh37", dataset.getReference());
    // The FILTER description keeps its quotes.
    assertEquals("\"Quality below 10\"", dataset.getFilters().get("q10"));
    // the second row lacks the FORMAT and sample columns
    assertEquals(2, dataset.getVcfPositions().size());

    VcfPosition first = dataset.getVcfPositions().get(0);
    assertEquals("20", first.getChromosome());
    assertEquals(Integer.valueOf(14370), first.getPosition());
    // The ID field splits on ';' into a set.
    assertEquals(ImmutableSet.of("rs6054257", "rs1"), first.getIds());
    assertEquals(Arrays.asList("A", "T"), first.getAltBases());
    assertEquals(Double.valueOf(29), first.getQuality());
    assertEquals("3", first.getInfo().get("NS"));
    // A flag without a value is kept as a key that maps to null.
    assertTrue(first.getInfo().containsKey("DB"));
    assertNull(first.getInfo().get("DB"));
    VcfSample sample = first.getVcfSamples().iterator().next();
    assertEquals("NA00001", sample.getSampleId());
    // The sample's 0|1:48 splits on ':' like its FORMAT GT:GQ.
    assertEquals(Arrays.asList("0|1", "48"), sample.getFields());
    // Index 1 is the X row, since the 17330 row was skipped; its QUAL of '.' reads as null.
    assertNull(dataset.getVcfPositions().get(1).getQuality());
  }


  @Test
  public void startPrintsTheFileBackWithMissingQuality() throws Exception {
    File file = m_folder.newFile("small.vcf");
    Files.write(file.toPath(), Arrays.asList(
        "##fileformat=VCFv4.1",
        "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
        "chr2\t2000\trs3\tC\tT\t.\tPASS\tDP=5"), StandardCharsets.UTF_8);
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true, "UTF-8"));
    try {
      VcfImporter.main(new String[] {file.getPath()});
    } finally {
      System.setOut(out);
    }
    // The header and the row both end at INFO, so the row counts as 1 position. The file lines end
    // in \n, and the count line ends in the platform separator.
    assertTrue(buffer.toString("UTF-8").endsWith("##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n"
        + "chr2\t2000\trs3\tC\tT\t.\tPASS\tDP=5\n1 positions" + System.lineSeparator()));
  }
}
