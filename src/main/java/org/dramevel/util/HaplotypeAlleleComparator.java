/*
 * Orders haplotype alleles by variant location first, then by allele value, then by tag-SNP flag,
 * so that each later key only breaks ties left by the earlier ones; one shared instance is handed
 * out through getComparator.
 */
package org.dramevel.util;

import java.util.Comparator;

import org.dramevel.api.HaplotypeAllele;
import org.dramevel.util.comparators.VariantLocationComparator;

/**
 * Compares two {@link org.dramevel.api.HaplotypeAllele}s.
 *
 */
public class HaplotypeAlleleComparator
    implements Comparator<HaplotypeAllele> {
  private static final Comparator<HaplotypeAllele> sf_comparator = new HaplotypeAlleleComparator();

  public static Comparator<HaplotypeAllele> getComparator() {
    return sf_comparator;
  }

  @Override
  public int compare(HaplotypeAllele o1, HaplotypeAllele o2) {
    // The same reference, including two nulls, compares equal; a null sorts before any non-null
    // allele.
    if (o1 == o2) {
      return 0;
    }
    if (o1 == null) {
      return -1;
    }
    if (o2 == null) {
      return 1;
    }

    int rez = VariantLocationComparator.getComparator().compare(o1.getLocation(), o2.getLocation());
    if (rez != 0) {
      return rez;
    }

    rez = ComparatorUtils.compare(o1.getAllele(), o2.getAllele());
    if (rez != 0) {
      return rez;
    }

    return ComparatorUtils.compare(Boolean.valueOf(o1.isTagSnp()), Boolean.valueOf(o2.isTagSnp()));
  }

}
