/*
 * Orders variant locations by type, chromosome name, Gp position, genes, rs id, RefSeq
 * cross-reference and RefSeq position, returning at the first difference. Chromosome names go
 * through ChromosomeNameComparator rather than plain string order. When every one of these keys
 * ties, BasicObjectComparator makes the final decision. Every result, including the nulls-first
 * cases, passes through modReturn for the chosen SortOrder.
 */
package org.dramevel.util.comparators;

import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.util.ComparatorUtils;

/** Simple ordering based on genomic position. */
public class VariantLocationComparator extends AbstractComparator<VariantLocation>
{
  private static final VariantLocationComparator sf_comparator = new VariantLocationComparator();

  public VariantLocationComparator()
  {
  }

  public VariantLocationComparator(SortOrder order)
  {
    setOrder(order);
  }

  public static VariantLocationComparator getComparator()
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

    // Genes are compared after position here, so locations group by place on the genome;
    // VariantLocationGeneComparator puts genes first to group by gene instead.
    rez = ComparatorUtils.compareCollection(o1.getGenes(), o2.getGenes());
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
