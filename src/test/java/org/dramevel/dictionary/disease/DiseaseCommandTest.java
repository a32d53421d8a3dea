/*
 * Unit tests of DiseaseCommand.validate on operations built in memory rather than read from a
 * change list. newCommand overrides open with an empty body, and add registers each operation
 * through getNewOperation, in order. The tests cover rejection of a duplicate source, and how
 * operations touching a deleted id are dropped, or rejected once fail-fast is set.
 */
package org.dramevel.dictionary.disease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.dramevel.api.DataSource;
import org.dramevel.dictionary.OperationType;
import org.dramevel.exception.PgkbException;
import org.junit.Test;

/**
 * The validation rules of the disease command.
 */
public class DiseaseCommandTest {

  private static DiseaseCommand newCommand() throws PgkbException {
    return new DiseaseCommand() {
      @Override
      public void open() {
      }
    };
  }

  /**
   * A null system or source id is allowed, as the DELETE and MERGE below use, and any number of
   * target ids may follow.
   */
  private static DiseaseOperation add(DiseaseCommand command, OperationType type, DataSource system, String sourceId,
      String... targets) {
    DiseaseOperation op = command.getNewOperation();
    op.setType(type);
    op.setSystem(system);
    op.setSourceIdentifier(sourceId);
    for (String target : targets) {
      op.addTargetIdentifier(target);
    }
    return op;
  }


  @Test
  public void sameSourceAddedTwiceFailsEvenWithoutFailFast() throws PgkbException {
    DiseaseCommand command = newCommand();
    add(command, OperationType.ADD, DataSource.SNOMED_CT, "D1");
    // the same id in another system is a different source
    add(command, OperationType.MIGRATE, DataSource.MESH, "D1", "PA1");
    // Passes: no two operations so far share both system and id.
    command.validate();
    // A second MESH:D1 source, now with target PA2, is the duplicate, and the message must name it
    // as MESH:D1.
    add(command, OperationType.MIGRATE, DataSource.MESH, "D1", "PA2");
    try {
      // setFailFast was never called, so this throws without fail-fast mode.
      command.validate();
      fail();
    } catch (PgkbException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains(DataSource.MESH + ":D1"));
    }
  }


  @Test
  public void operationOnDeletedIdIsDroppedOrFailsInFailFastMode() throws PgkbException {
    DiseaseCommand command = newCommand();
    DiseaseOperation delete = add(command, OperationType.DELETE, null, null, "PA1");
    DiseaseOperation before = add(command, OperationType.MIGRATE, DataSource.MESH, "D0", "PA9");
    add(command, OperationType.MIGRATE, DataSource.MESH, "D1", "PA1");
    add(command, OperationType.MERGE, null, "PA5", "PA1", "PA2");
    // The MIGRATE to PA1 and the MERGE whose targets include PA1 are dropped without error,
    // leaving only the DELETE and the MIGRATE to PA9, in their original order.
    command.validate();
    assertEquals(Arrays.asList(delete, before), command.getOperations());

    // With fail-fast on, a new operation on the deleted PA1 must throw, with PA1 in the message,
    // instead of being dropped.
    command.setFailFast(true);
    add(command, OperationType.MIGRATE, DataSource.MESH, "D2", "PA1");
    try {
      command.validate();
      fail();
    } catch (PgkbException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("PA1"));
    }
  }
}
