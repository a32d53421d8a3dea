/*
 * Orders chromosomes by name using the chromosome-name ordering and falls back to the
 * accession-identifier ordering on a tie; null sorts first.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.Chromosome;

/**
 * Compares Chromosome objects.
 *
 */
public class ChromosomeComparator implements Comparator<Chromosome> {
  private static final Comparator<Chromosome> sf_comparator = new ChromosomeComparator();

  public static Comparator<Chromosome> getComparator() {
    return sf_comparator;
  }

  @Override
  public int compare(Chromosome obj1, Chromosome obj2) {
    if (obj1 == obj2) {
      return 0;
    }
    if (obj1 == null) {
      return -1;
    }
    if (obj2 == null) {
      return 1;
    }

    int rez = ChromosomeNameComparator.getComparator().compare(obj1.getName(), obj2.getName());
    if (rez != 0) {
      return rez;
    }
    // A Chromosome is handed to the accession-identifier comparator, so symbol, name and id break
    // ties, e.g. two entries both named '7'.
    return AccessionIdentifierComparator.getComparator().compare(obj1, obj2);
  }
}
