package org.dramevel.dictionary.variant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.TestDatabase;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The variant dictionary run through its command-line start. Its operations fetch dbSNP records
 * from NCBI, so only the checks made before a fetch run here.
 */
public class CommandStartTest {
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  @BeforeClass
  public static void startDatabase() throws Exception {
    TestDatabase.start();
  }


  /**
   * A nomenclature update names exactly one rsid; more stop the run in fail-fast mode before
   * anything is fetched.
   */
  @Test
  public void nomenclatureUpdateWithTwoTargetsFails() throws Exception {
    File changelist = m_folder.newFile("variants.xml");
    Files.write(changelist.toPath(), ("<changelist>\n" +
        "  <operation type=\"UPNAMES\"><target>rs1</target><target>rs2</target></operation>\n" +
        "</changelist>\n").getBytes(StandardCharsets.UTF_8));
    try {
      Command.main(new String[] {changelist.getPath(), "failFast"});
      fail();
    } catch (PgkbException ex) {
      assertEquals("Wrong number of targets: Update Nomenclature null:null -> [rs1, rs2]", ex.getMessage());
    }
  }
}
