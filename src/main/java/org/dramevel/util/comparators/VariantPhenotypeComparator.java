/*
 * Orders variant phenotypes by confidence level, comparing the enums by id with the result
 * reversed so that this key runs opposite to id order. When confidence ties, it compares their
 * position details with PositionDetailComparator.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.pheno.VariantPhenotype;
import org.dramevel.util.ComparatorUtils;

/** Ordering based on confidence level (highest first), then position. */
public class VariantPhenotypeComparator extends AbstractComparator<VariantPhenotype>
{
  private static final Comparator<VariantPhenotype> sf_comparator = new VariantPhenotypeComparator();

  public static Comparator<VariantPhenotype> getComparator()
  {
    return sf_comparator;
  }

  @Override
  public int compare(VariantPhenotype o1, VariantPhenotype o2)
  {
    int rez = reverse(ComparatorUtils.compareEnumById(o1.getConfidenceLevel(), o2.getConfidenceLevel()));
    if (rez != 0)
      return rez;

    // Only the first entry of each position-detail collection is compared.
    rez = PositionDetailComparator.getComparator().compare(o1.getPositionDetails().first(), o2.getPositionDetails().first());
    return rez;
  }
}
