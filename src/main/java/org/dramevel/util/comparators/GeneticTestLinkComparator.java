package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.GeneticTestLink;
import org.dramevel.util.ComparatorUtils;

/**
 * Comparator for ordering GeneticTestLink objects.
 * Compares:
 * - gene
 * - haplotypes collection
 * - locations collection
 */
public class GeneticTestLinkComparator implements Comparator<GeneticTestLink>
{
    private final static Comparator<GeneticTestLink> sf_comparator = new GeneticTestLinkComparator();

    public static Comparator<GeneticTestLink> getComparator()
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
    public int compare(GeneticTestLink obj1, GeneticTestLink obj2)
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


        // Gene decides first. Haplotypes and locations only separate links to the same gene.
        int rez = ComparatorUtils.compare(obj1.getGene(), obj2.getGene());
        if (rez != 0)
        {
            return rez;
        }

        // Haplotypes are compared before locations, so links differing in both are ordered by
        // haplotypes.
        rez = ComparatorUtils.compareCollection(obj1.getHaplotypes(), obj2.getHaplotypes());
        if (rez != 0)
        {
            return rez;
        }
        rez = ComparatorUtils.compareCollection(obj1.getLocations(), obj2.getLocations());
        if (rez != 0)
        {
            return rez;
        }


        // Links equal on gene, haplotypes and locations compare as 0, and a TreeSet would keep
        // only one of them.
        return 0;
    }

}
