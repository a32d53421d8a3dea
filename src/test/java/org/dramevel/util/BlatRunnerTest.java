/*
 * Builds BlatRunner from settings given as properties text and checks two things: how it groups
 * configured assemblies by organism, and how appendResult merges two PSL alignments on the minus
 * strand.
 */
package org.dramevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;

import org.dramevel.api.OrganismType;
import org.dramevel.api.Region;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlatRunnerTest {

  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  @Test
  public void keysAssembliesByOrganismShortName() throws Exception {
    File nibDir = m_folder.newFolder("hg19");
    // Per-assembly keys are named by organism short name and assembly. blat.list pairs short name
    // and assembly with ":", separated by commas, and the spaces around entries are expected to be
    // trimmed.
    String settings = "blat.gfServer=" + new File(m_folder.getRoot(), "gfServer").getPath() + "\n"
        + "blat.gfClient=" + new File(m_folder.getRoot(), "gfClient").getPath() + "\n"
        + "blat.workDir=" + m_folder.getRoot().getPath() + "\n"
        + "blat.webClient=http://localhost/blat\n"
        + "blat.list= human:hg19 , rat:rn4\n"
        + "blat.nibDir.human.hg19=" + nibDir.getPath() + "\n"
        + "blat.server.human.hg19=localhost 17779\n"
        + "blat.params.human.hg19=-nohead\n";

    Map<OrganismType, ? extends Map<String, ? extends List<?>>> assemblies =
        new BlatRunner(new PropertyResourceBundle(new StringReader(settings))).getAvailableAssemblies();

    // One entry per organism listed, human and rat.
    assertEquals(2, assemblies.size());
    // human:hg19 has its nibDir, server and params settings, and its list holds one element.
    assertEquals(1, assemblies.get(OrganismType.HUMAN).get("hg19").size());
    // no nibDir setting under the rat's short name, so the build has no way to run gfClient
    assertTrue(assemblies.get(OrganismType.RAT).get("rn4").isEmpty());
  }

  /**
   * On the minus strand a later chunk lies at lower genomic positions, so the merged block keeps
   * its high end and reaches down to the later chunk's low end.
   */
  @Test
  public void appendsMinusStrandChunkAtLowGenomicEnd() throws Exception {
    // Minimal settings with an empty web client and assembly list, enough to parse and merge
    // results without running gfClient.
    String settings = "blat.gfServer=gfServer\nblat.gfClient=gfClient\n"
        + "blat.workDir=" + m_folder.getRoot().getPath() + "\nblat.webClient=\nblat.list=\n";
    BlatRunner runner = new BlatRunner(new PropertyResourceBundle(new StringReader(settings)));
    // A single PSL line on the minus strand, with target chr1 from 1000 to 1200 and one block of
    // size 200.
    BlatResult first = runner.parsePsl(new BufferedReader(new StringReader(
        "200\t0\t0\t0\t0\t0\t0\t0\t-\tq\t200\t0\t200\tchr1\t100000\t1000\t1200\t1\t200,\t0,\t1000,"))).first();
    // The second chunk covers target 900 to 1100, overlapping the first by 100 bases.
    BlatResult second = runner.parsePsl(new BufferedReader(new StringReader(
        "200\t0\t0\t0\t0\t0\t0\t0\t-\tq\t200\t0\t200\tchr1\t100000\t900\t1100\t1\t200,\t0,\t900,"))).first();

    runner.appendResult(first, second, 100);

    Region block = first.getBlocks().first();
    assertEquals(1200, block.getGpStartPosition());
    // PSL target starts are zero-based, so the start 900 becomes the one-based low end 901. The
    // high end 1200 is kept from the first chunk.
    assertEquals(901, block.getGpStopPosition());
  }
}
