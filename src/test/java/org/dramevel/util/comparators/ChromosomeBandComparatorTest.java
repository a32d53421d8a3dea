package org.dramevel.util.comparators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dramevel.db.DbAlternateName;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Ordering rules for chromosome names, cytogenetic bands and persisted objects.
 */
public class ChromosomeBandComparatorTest {

  @Test
  public void chromosomeNames() {
    // numeric names by value and before the others; the "chr" prefix is ignored
    assertSorted(ChromosomeNameComparator.getComparator(), "chr1", "chr2", "10", "chr22", "chrM", "X", "chrY");
    assertEquals(0, ChromosomeNameComparator.getComparator().compare("chr2", "2"));
  }

  @Test
  public void cytogeneticBands() {
    // chromosome first, p arm (descending) before q arm (ascending), sub-bands by value
    assertSorted(CytogeneticBandNameComparator.getComparator(),
        "1p36.33", "1p36.1", "1p12", "1q21", "1q21.3", "2p25", "10q11", "Xq28");
  }

  @Test
  public void basicObjectsById() {
    DbAlternateName a = new DbAlternateName();
    a.setId(5);
    DbAlternateName b = new DbAlternateName();
    b.setId(12);
    assertTrue(BasicObjectComparator.getComparator().compare(a, b) < 0);
    assertTrue(BasicObjectComparator.getComparator().compare(null, a) < 0);
    b.setId(5);
    assertEquals(0, BasicObjectComparator.getComparator().compare(a, b));
  }

  private static <T> void assertSorted(java.util.Comparator<T> comparator, T... expected) {
    List<T> list = new ArrayList<T>(Arrays.asList(expected));
    Collections.reverse(list);
    Collections.sort(list, comparator);
    assertEquals(Arrays.asList(expected), list);
  }
}
