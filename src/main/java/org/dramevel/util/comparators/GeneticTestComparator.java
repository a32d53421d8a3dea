package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.GeneticTest;
import org.dramevel.util.ComparatorUtils;

/**
 * Comparator for ordering GeneticTest objects.
 * Compares
 * - first links
 * - id
 */
public class GeneticTestComparator implements Comparator<GeneticTest>
{
    private final static Comparator<GeneticTest> sf_comparator = new GeneticTestComparator();

    public static Comparator<GeneticTest> getComparator()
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
    public int compare(GeneticTest obj1, GeneticTest obj2)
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

        int rez = compareFirstLinks(obj1, obj2);
        if (rez != 0)
        {
            return rez;
        }

        // Id breaks ties between tests whose links compare equal. Tests equal on both compare as
        // 0.
        rez = ComparatorUtils.compare(obj1.getId(), obj2.getId());
        if (rez != 0)
        {
            return rez;
        }

        return 0;
    }

    /**
     * Compares first links only when both tests have links, then falls back to link count. A test
     * with no links therefore sorts before one with links, e.g. 0 vs 2 links gives a negative
     * result.
     */
    private static int compareFirstLinks(GeneticTest first, GeneticTest second)
    {
        int aSize = 0;
        if (first != null)
        {
            aSize = first.getLinks().size();
        }
        int bSize = 0;
        if (second != null)
        {
            bSize = second.getLinks().size();
        }

        if (aSize > 0 && bSize > 0)
        {
            // The first links are cast to Comparable, so link elements must implement it or this
            // throws ClassCastException.
            int rez = ComparatorUtils.compare((Comparable)first.getLinks().first(), (Comparable)second.getLinks().first());
            if (rez != 0)
            {
                return rez;
            }
        }
        
        int rez = ComparatorUtils.compare(aSize, bSize);
        if (rez != 0)
        {
            return rez;
        }
        
        return 0;
    }
}
