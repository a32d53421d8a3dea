/*
 * Orders accession identifiers for sorting through one shared stateless instance. Each comparison
 * tries the symbol ignoring case, then the name ignoring case, then the accession id, and stops at
 * the first difference.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.model.AccessionIdentifier;
import org.dramevel.util.ComparatorUtils;

/**
 * Compares two AccessionIdentifier objects.
 *
 */
public final class AccessionIdentifierComparator implements Comparator<AccessionIdentifier> {
  /**
   * Holds no state, so this one instance can be shared by all callers.
   */
  private static final Comparator<AccessionIdentifier> sf_comparator = new AccessionIdentifierComparator();

  /**
   * Gets an instance of the comparator.
   */
  public static Comparator<AccessionIdentifier> getComparator() {
    return sf_comparator;
  }

  /**
   * Compares two AccessionIdentifier objects.
   */
  @Override
  public int compare(AccessionIdentifier o1, AccessionIdentifier o2) {
    // The same reference, including both null, is equal; otherwise a null sorts before any object.
    if (o1 == o2) {
      return 0;
    }
    if (o1 == null) {
      return -1;
    }
    if (o2 == null) {
      return 1;
    }

    // Lowercasing first makes 'ABC' and 'abc' tie here, so the name decides; a null symbol is
    // passed through unchanged.
    int rez = ComparatorUtils.compare(o1.getSymbol() == null ? null : o1.getSymbol().toLowerCase(), o2.getSymbol() == null ? null : o2.getSymbol().toLowerCase());
    if (rez != 0) {
      return rez;
    }

    rez = ComparatorUtils.compare(o1.getName() == null ? null : o1.getName().toLowerCase(), o2.getName() == null ? null : o2.getName().toLowerCase());
    if (rez != 0) {
      return rez;
    }
    return ComparatorUtils.compare(o1.getAccessionId(), o2.getAccessionId());
  }
}
