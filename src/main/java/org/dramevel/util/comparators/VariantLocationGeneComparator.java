/*
 * Orders variant locations by type and then by their gene collections, so locations with the same
 * genes cluster together. Only after that does it compare chromosome name, Gp position, rs id,
 * RefSeq cross-reference and RefSeq position. Apart from moving genes ahead of chromosome, the
 * keys and their order match VariantLocationComparator. BasicObjectComparator breaks ties between
 * locations equal on every field. Each result, including nulls-first, passes through modReturn for
 * the chosen SortOrder.
 */
package org.dramevel.util.comparators;

import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.util.ComparatorUtils;

/** Gene ordering based on gene symbol and genomic position. */
public class VariantLocationGeneComparator extends AbstractComparator<VariantLocation>
{
  private static final VariantLocationGeneComparator sf_comparator = new VariantLocationGeneComparator();

  public VariantLocationGeneComparator()
  {
  }

  public VariantLocationGeneComparator(SortOrder order)
  {
    setOrder(order);
  }

  public static VariantLocationGeneComparator getComparator()
  {
    return sf_comparator;
  }

  @Override
  public int compare(VariantLocation o1, VariantLocation o2)
  {
    if (o1 == o2)
    {
      return 0;
    }

    if (o1 == null)
    {
      return modReturn(-1);
    }

    if (o2 == null)
    {
      return modReturn(1);
    }

    int rez = ComparatorUtils.compare(o1.getType(), o2.getType());
    if (rez != 0)
    {
      return modReturn(rez);
    }

    // A difference in genes decides the order even when chromosome and position would place the
    // locations the other way.
    rez = ComparatorUtils.compareCollection(o1.getGenes(), o2.getGenes());
    if (rez != 0)
    {
      return modReturn(rez);
    }

    rez = ChromosomeNameComparator.getComparator().compare(o1.getChromosomeName(), o2.getChromosomeName());
    if (rez != 0)
    {
      return modReturn(rez);
    }

    rez = ComparatorUtils.compare(o1.getGpPosition(), o2.getGpPosition());
    if (rez != 0)
    {
      return modReturn(rez);
    }

    rez = ComparatorUtils.compare(o1.getRsId(), o2.getRsId());
    if (rez != 0)
    {
      return modReturn(rez);
    }

    rez = ComparatorUtils.compare(o1.getRefSeqCrossReference(), o2.getRefSeqCrossReference());
    if (rez != 0)
    {
      return modReturn(rez);
    }

    rez = ComparatorUtils.compare(o1.getRefSeqPosition(), o2.getRefSeqPosition());
    if (rez != 0)
    {
      return modReturn(rez);
    }

    return modReturn(BasicObjectComparator.getComparator().compare(o1, o2));
  }
}
