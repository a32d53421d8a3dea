package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.Gene;
import org.dramevel.util.ComparatorUtils;

/**
 * Orders genes by chromosome, then golden path start and stop, then accession identifier. Null
 * genes sort before any gene.
 */
public class GeneComparator implements Comparator<Gene>
{
    private final static Comparator<Gene> sf_comparator = new GeneComparator();

    public static Comparator<Gene> getComparator()
    {
        return sf_comparator;
    }

    /**
     *
     * @param o1 the first object to be compared.
     * @param o2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second
     */
    @Override
    public int compare(Gene o1, Gene o2)
    {
        if (o1 == o2)
        {
            return 0;
        }

        if (o1 == null)
        {
            return -1;
        }

        if (o2 == null)
        {
            return 1;
        }

        // Chromosome is the primary key, so genes on one chromosome stay together before positions
        // are looked at.
        int rez = ComparatorUtils.compare(o1.getChromosome(), o2.getChromosome());
        if (rez != 0)
        {
            return rez;
        }

        // Start is checked before stop, so a gene starting at 100 precedes one starting at 200
        // wherever each ends.
        rez = ComparatorUtils.compare(o1.getGpStartPosition(), o2.getGpStartPosition());
        if (rez != 0)
        {
            return rez;
        }
        rez = ComparatorUtils.compare(o1.getGpStopPosition(), o2.getGpStopPosition());
        if (rez != 0)
        {
            return rez;
        }

        // chromosome and positions are equal, fall back to the accession identifier
        return AccessionIdentifierComparator.getComparator().compare(o1, o2);
    }
}
