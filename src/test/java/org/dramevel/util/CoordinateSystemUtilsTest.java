/*
 * Checks conversions between positions in a submitted coordinate system and 1-based reference
 * sequence positions. The DbCoordinateSystem objects come from coordSys and set only a start
 * position and whether a zero position exists.
 */
package org.dramevel.util;

import org.dramevel.db.DbCoordinateSystem;
import org.dramevel.exception.PgkbException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Rules of {@link CoordinateSystemUtils}: positions in a submitted coordinate system against
 * 1-based reference sequence positions, with and without a zero position.
 */
public class CoordinateSystemUtilsTest {

  @Test
  public void withoutZero() throws Exception {
    // Start 5 puts coordinate position 1 at reference position 5.
    DbCoordinateSystem cs = coordSys(5, false);
    assertEquals(5, CoordinateSystemUtils.calculateRefSeqPosition(1, cs));
    // Without zero, -1 sits directly before 1, at 4.
    assertEquals(4, CoordinateSystemUtils.calculateRefSeqPosition(-1, cs));
    assertEquals(1, CoordinateSystemUtils.calculateCoordinateSystemPosition(5, cs));
    assertEquals(-1, CoordinateSystemUtils.calculateCoordinateSystemPosition(4, cs));
    // -2..3 has no 0, so it is 5 positions long
    assertEquals(5, CoordinateSystemUtils.getLength(-2, 3, cs));
    // Position 0 does not exist here, so it must raise PgkbException.
    expectError(0, cs);
  }

  @Test
  public void withZero() throws Exception {
    DbCoordinateSystem cs = coordSys(5, true);
    assertEquals(5, CoordinateSystemUtils.calculateRefSeqPosition(1, cs));
    // With zero, 0 takes reference position 4 and pushes -1 down to 3.
    assertEquals(4, CoordinateSystemUtils.calculateRefSeqPosition(0, cs));
    assertEquals(3, CoordinateSystemUtils.calculateRefSeqPosition(-1, cs));
    // -2 to 3 inclusive counts 6 positions once 0 is included.
    assertEquals(6, CoordinateSystemUtils.getLength(-2, 3, cs));
  }

  @Test
  public void roundTrip() throws Exception {
    // Also covers a negative start, -10.
    for (DbCoordinateSystem cs : new DbCoordinateSystem[] {coordSys(5, false), coordSys(5, true), coordSys(-10, false)}) {
      for (long rs = 1; rs < 30; rs++) {
        long pos = CoordinateSystemUtils.calculateCoordinateSystemPosition(rs, cs);
        // The message carries the coordinate system and position, so a failure shows which case
        // broke.
        assertEquals(cs + " " + pos, rs, CoordinateSystemUtils.calculateRefSeqPosition(pos, cs));
      }
    }
  }

  @Test
  public void invalidPositions() {
    // a position before the start of the reference sequence
    expectError(-10, coordSys(5, false));
    // Start 0 puts position 1 at reference position 0, one before the first.
    expectError(1, coordSys(0, false));
  }

  /**
   * fail throws AssertionError, not PgkbException, so a missing error is not swallowed by the
   * catch.
   */
  private static void expectError(long pos, DbCoordinateSystem cs) {
    try {
      CoordinateSystemUtils.calculateRefSeqPosition(pos, cs);
      fail("expected PgkbException for " + pos + " in " + cs);
    } catch (PgkbException ex) {
      // expected
    }
  }

  /**
   * Only the start position and zero flag are set; the other fields keep their defaults.
   */
  private static DbCoordinateSystem coordSys(long start, boolean hasZero) {
    DbCoordinateSystem cs = new DbCoordinateSystem();
    cs.setStartPosition(start);
    cs.setHasZero(hasZero);
    return cs;
  }
}
