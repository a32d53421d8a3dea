package org.dramevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;

import org.dramevel.api.OrganismType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlatRunnerTest {

  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  @Test
  public void keysAssembliesByOrganismShortName() throws Exception {
    File nibDir = m_folder.newFolder("hg19");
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

    assertEquals(2, assemblies.size());
    assertEquals(1, assemblies.get(OrganismType.HUMAN).get("hg19").size());
    // no nibDir setting under the rat's short name, so the build has no way to run gfClient
    assertTrue(assemblies.get(OrganismType.RAT).get("rn4").isEmpty());
  }
}
