/*
 * Tests a DiseaseCommand's XML change list: writing one and reading it back keeps every operation,
 * its fields and their order; a bad file is rejected with no operation kept; the approve file has
 * one APPROVE operation per distinct modified id. newCommand overrides open so no database session
 * is opened, and every file goes into a temporary folder.
 */
package org.dramevel.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.dramevel.api.DataSource;
import org.dramevel.dictionary.disease.DiseaseCommand;
import org.dramevel.dictionary.disease.DiseaseOperation;
import org.dramevel.exception.PgkbException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The change list a command writes and reads back, on a disease command that opens no sessions.
 */
public class AbstractDictionaryCommandTest {
  /**
   * JUnit makes a new folder before each test and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();


  /**
   * A disease command without database sessions.
   */
  static DiseaseCommand newCommand() throws PgkbException {
    return new DiseaseCommand() {
      @Override
      public void open() {
      }
    };
  }


  @Test
  public void changeListRoundTripKeepsEveryOperationInOrder() throws Exception {
    DiseaseCommand command = newCommand();
    DiseaseOperation migrate = command.getNewOperation();
    migrate.setType(OperationType.MIGRATE);
    migrate.setSystem(DataSource.MESH);
    migrate.setSourceIdentifier("D003924");
    migrate.addTargetIdentifier("PA444");
    DiseaseOperation delete = command.getNewOperation();
    delete.setType(OperationType.DELETE);
    delete.addTargetIdentifier("PA1");
    // The ampersand and angle brackets check that the written XML escapes special characters and
    // the reader restores them.
    delete.addTargetIdentifier("PA2 & <3>");
    DiseaseOperation nomenclature = command.getNewOperation();
    nomenclature.setType(OperationType.UPDATENOMENCLATURE);
    nomenclature.setSystem(DataSource.SNOMED_CT);
    nomenclature.setSourceIdentifier("73211009");
    // The third operation has no target identifiers, which have to come back as an empty list.
    File file = m_folder.newFile("changes.xml");
    command.writeXmlChangelist(file);

    DiseaseCommand read = newCommand();
    read.readXmlChangelist(file);
    assertEquals(3, read.getOperations().size());
    DiseaseOperation op = read.getOperations().get(0);
    assertSame(OperationType.MIGRATE, op.getType());
    assertSame(DataSource.MESH, op.getSystem());
    assertEquals("D003924", op.getSourceIdentifier());
    assertEquals(Collections.singletonList("PA444"), op.getTargetIdentifiers());
    // Each operation read back has to point to the command that read it.
    assertSame(read, op.getCommand());
    op = read.getOperations().get(1);
    assertSame(OperationType.DELETE, op.getType());
    // Fields never set come back as null, not as empty strings.
    assertNull(op.getSystem());
    assertNull(op.getSourceIdentifier());
    assertEquals(Arrays.asList("PA1", "PA2 & <3>"), op.getTargetIdentifiers());
    op = read.getOperations().get(2);
    assertSame(OperationType.UPDATENOMENCLATURE, op.getType());
    assertSame(DataSource.SNOMED_CT, op.getSystem());
    assertTrue(op.getTargetIdentifiers().isEmpty());
  }


  @Test
  public void invalidChangeListAddsNoOperation() throws Exception {
    // The first operation is valid but the second has an unknown type; the whole read must fail,
    // and assertRejected checks that the valid first one was not kept either.
    assertRejected("<changelist><operation type=\"ADD\" system=\"MeSH\" source=\"D1\"/>"
        + "<operation type=\"NOSUCHTYPE\"/></changelist>", "NOSUCHTYPE");
    assertRejected("<changelist><operation type=\"ADD\" system=\"nosuchsystem\"/></changelist>", "nosuchsystem");
    // With no type attribute, the error message has to contain "null".
    assertRejected("<changelist><operation system=\"MeSH\"/></changelist>", "null");
    // The root element has to be changelist.
    assertRejected("<operations/>", "operations");
    // A source given as a child element instead of an attribute is rejected, with "source" in the
    // message.
    assertRejected("<changelist><operation type=\"ADD\"><source>D1</source></operation></changelist>", "source");
  }


  /**
   * Writes the XML as UTF-8, expects a PgkbException whose message contains messagePart, then
   * checks that no operation was added.
   */
  private void assertRejected(String xml, String messagePart) throws IOException, PgkbException {
    File file = m_folder.newFile();
    Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    DiseaseCommand command = newCommand();
    try {
      command.readXmlChangelist(file);
      fail("read " + xml);
    } catch (PgkbException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains(messagePart));
    }
    assertTrue(command.getOperations().isEmpty());
  }


  @Test
  public void approveFileHasOneApproveOperationPerModifiedId() throws Exception {
    DiseaseCommand command = newCommand();
    command.addModifiedAccId("PA10");
    command.addModifiedAccId("PA11");
    // PA10 is added twice but must give one operation, so two in all.
    command.addModifiedAccId("PA10");
    File file = m_folder.newFile("approve.xml");
    command.makeApproveFile(file);

    DiseaseCommand read = newCommand();
    read.readXmlChangelist(file);
    assertEquals(2, read.getOperations().size());
    for (int i = 0; i < 2; i++) {
      assertSame(OperationType.APPROVE, read.getOperations().get(i).getType());
      // "PA1" + i gives PA10 for i = 0 and PA11 for i = 1, so the ids come back as source
      // identifiers in the order first added.
      assertEquals("PA1" + i, read.getOperations().get(i).getSourceIdentifier());
    }
  }
}
