package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.reports.GoldenPathPosition;
import org.dramevel.util.ComparatorUtils;

/**
 * Compares
 * - chromosomeName
 * - gpPosition
 * - gpPositionModifier
 * - buildVersion
 */
public class GoldenPathPositionComparator implements Comparator<GoldenPathPosition>
{
    private final static Comparator<GoldenPathPosition> sf_comparator = new GoldenPathPositionComparator();

    public static Comparator<GoldenPathPosition> getComparator()
    {
        return sf_comparator;
    }

    /**
     * @param obj1 the first object to be compared.
     * @param obj2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second
     */
    @Override
    public int compare(GoldenPathPosition obj1, GoldenPathPosition obj2)
    {
        if (obj1 == obj2)
        {
            return 0;
        }

        if (obj1 == null)
        {
            return -1;
        }

        if (obj2 == null)
        {
            return 1;
        }

        // Chromosome names go through ChromosomeNameComparator rather than plain string order.
        int rez = ChromosomeNameComparator.getComparator().compare(obj1.getChromosomeName(), obj2.getChromosomeName());
        if (rez != 0)
        {
            return rez;
        }
        rez = ComparatorUtils.compare(obj1.getGpPosition(), obj2.getGpPosition());
        if (rez != 0)
        {
            return rez;
        }
        // The modifier only separates positions sharing chromosome and coordinate.
        rez = ComparatorUtils.compare(obj1.getGpPositionModifier(), obj2.getGpPositionModifier());
        if (rez != 0)
        {
            return rez;
        }

        // Build version comes last among the fields, so positions from different builds interleave
        // by coordinate instead of grouping by build.
        rez = ComparatorUtils.compare(obj1.getBuildVersion(), obj2.getBuildVersion());
        if (rez != 0)
        {
            return rez;
        }

        // Positions with identical fields are still ordered by BasicObjectComparator.
        return BasicObjectComparator.getComparator().compare(obj1, obj2);
    }

}
