package org.dramevel.webapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.dramevel.api.OrganismType;
import org.dramevel.api.Strand;
import org.dramevel.util.BlatResult;
import org.dramevel.util.BlatRunner;
import org.dramevel.util.PropertiesEvaluator;
import org.junit.Test;

/**
 * Blat through the BLAT programs' stand-ins that blat.properties names (stubs/blat), on the
 * sequences of the hg19 nib folder: a .nib chromosome and a FASTA one.
 */
public class BlatTest {

  /**
   * gfServer answers as up; a query cut from the .nib chromosome is found there on the plus strand
   * and on the minus strand of the FASTA chromosome that holds its reverse complement.
   */
  @Test
  public void alignFindsTheQueryInTheNibFolder() throws Exception {
    File nibDir = new File(new PropertiesEvaluator(java.util.ResourceBundle.getBundle("blat")).getProperty("blat.nibDir.human.hg19"));
    Random random = new Random(17);
    StringBuilder chromosome = new StringBuilder();
    for (int x = 0; x < 3001; x++) {
      chromosome.append("ACGT".charAt(random.nextInt(4)));
    }
    String query = chromosome.substring(1200, 1260);
    nibDir.mkdirs();
    try {
      Files.write(new File(nibDir, "chrT.nib").toPath(), nib(chromosome.toString()));
      Files.write(new File(nibDir, "chrU.fa").toPath(),
          (">chrU made by hand\nTTTT" + reverseComplement(query) + "\nGGGG\n").getBytes(StandardCharsets.US_ASCII));

      Blat blat = new Blat();
      assertTrue(blat.isServiceAvailable(OrganismType.HUMAN, "hg19"));
      List<String> hits = new ArrayList<>();
      for (BlatResult result : BlatRunner.getBlatRunner().parsePsl(blat.align(OrganismType.HUMAN, "hg19", query))) {
        hits.add(result.getTargetName() + ":" + result.getTargetStartPosition() + "-" + result.getTargetStopPosition()
            + (result.getQueryStrand() == Strand.PLUS ? "+" : "-") + result.getNumMatchingBases());
      }
      hits.sort(null);
      assertEquals("[chrT:1201-1260+60, chrU:5-64-60]", hits.toString());
    } finally {
      FileUtils.deleteDirectory(nibDir);
    }
  }


  /** UCSC's .nib: signature, base count, two bases a byte (T=0, C=1, A=2, G=3), high nibble first. */
  private static byte[] nib(String bases) {
    ByteBuffer nib = ByteBuffer.allocate(8 + (bases.length() + 1) / 2).order(ByteOrder.LITTLE_ENDIAN);
    nib.putInt(0x6BE93D3A).putInt(bases.length());
    for (int x = 0; x < bases.length(); x += 2) {
      int high = "TCAG".indexOf(bases.charAt(x));
      int low = x + 1 < bases.length() ? "TCAG".indexOf(bases.charAt(x + 1)) : 0;
      nib.put((byte)(high << 4 | low));
    }
    return nib.array();
  }

  private static String reverseComplement(String bases) {
    StringBuilder reverse = new StringBuilder();
    for (int x = bases.length() - 1; x >= 0; x--) {
      reverse.append("TGCA".charAt("ACGT".indexOf(bases.charAt(x))));
    }
    return reverse.toString();
  }
}
