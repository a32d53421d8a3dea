package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.Organism;
import org.dramevel.util.ComparatorUtils;

/**
 * Orders organisms by type, then classification, then strain. Null organisms sort first.
 */
public class OrganismComparator implements Comparator<Organism>
{
    private static final Comparator<Organism> sf_comparator = new OrganismComparator();


    public static Comparator<Organism> getComparator()
    {
        return sf_comparator;
    }


    /**
     * Implements the <tt>compare</tt> method of <tt>Comparator</tt>.
     *
     * Compares:
     * type
     * classification
     * strain
     *
     * @param obj1 the first object to be compared.
     * @param obj2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second
     */
    @Override
    public int compare(Organism obj1, Organism obj2)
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

        // There is no id tiebreak, so organisms equal on type, classification and strain compare
        // as 0, and a TreeSet keeps only one of them.
        int rez = ComparatorUtils.compare(obj1.getType(), obj2.getType());
        if (rez != 0)
        {
            return rez;
        }

        rez =  ComparatorUtils.compare(obj1.getClassification(), obj2.getClassification());
        if (rez != 0)
        {
            return rez;
        }

        rez =  ComparatorUtils.compare(obj1.getStrain(), obj2.getStrain());
        if (rez != 0)
        {
            return rez;
        }

        return rez;
    }
}
