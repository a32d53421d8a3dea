/*
 * Checks ComparatorUtils on small literal values: null ordering, collections, numeric strings and
 * enums by id. Only the sign of each result is asserted, except where equality is expected.
 */
package org.dramevel.util;

import java.util.Arrays;
import java.util.Collections;

import org.dramevel.api.DataSource;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules of {@link ComparatorUtils} that every comparator rests on.
 */
public class ComparatorUtilsTest {

  @Test
  public void nullsFirst() {
    assertTrue(ComparatorUtils.compare(null, "a") < 0);
    assertTrue(ComparatorUtils.compare("a", null) > 0);
    assertEquals(0, ComparatorUtils.compare(null, null));
    // Longs compare by value.
    assertTrue(ComparatorUtils.compare(2L, 10L) < 0);
  }

  @Test
  public void collectionsElementByElement() {
    // A list that is a prefix of another sorts first.
    assertTrue(ComparatorUtils.compareCollection(Arrays.asList("a", "b"), Arrays.asList("a", "b", "c")) < 0);
    // The first differing element decides, so "b" sorts after "a" even though its list is shorter.
    assertTrue(ComparatorUtils.compareCollection(Arrays.asList("b"), Arrays.asList("a", "c")) > 0);
    // A List and a Set with the same element compare equal, so only the elements matter.
    assertEquals(0, ComparatorUtils.compareCollection(Arrays.asList("a"), Collections.singleton("a")));
    // null sorts before an empty collection.
    assertTrue(ComparatorUtils.compareCollection(null, Collections.<String>emptyList()) < 0);
  }

  @Test
  public void numbersByValue() {
    // By value 2 comes first, where string order would put "10" before "2".
    assertTrue(ComparatorUtils.compareNumbers("2", "10") < 0);
    assertTrue(ComparatorUtils.compareNumbers("36.1", "36.33") < 0);
    // A leading zero does not change the value.
    assertEquals(0, ComparatorUtils.compareNumbers("7", "07"));
    // text sorts after numbers
    assertTrue(ComparatorUtils.compareNumbers("cen", "12") > 0);
  }

  @Test
  public void enumsById() {
    // NCBI_REFSEQ is declared before NCBI_GENE_GO but has the higher id
    assertTrue(ComparatorUtils.compareEnumById(DataSource.NCBI_REFSEQ, DataSource.NCBI_GENE_GO) > 0);
    // null sorts before any constant.
    assertTrue(ComparatorUtils.compareEnumById(null, DataSource.UNKNOWN) < 0);
  }
}
