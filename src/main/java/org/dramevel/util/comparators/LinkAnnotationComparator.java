package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.util.ComparatorUtils;

public class LinkAnnotationComparator implements Comparator<LinkAnnotation>
{
    private final static Comparator<LinkAnnotation> sf_comparator = new LinkAnnotationComparator();

    public static Comparator<LinkAnnotation> getComparator()
    {
        return sf_comparator;
    }

    /**
     * Compares the following:
     * - l1.object1
     * - l1.type
     * - l1.annotation
     * - l1.ontologyTerm
     * - l1.object2
     *
     * @param obj1 the first object to be compared.
     * @param obj2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second
     */
    @Override
    public int compare (LinkAnnotation obj1, LinkAnnotation obj2)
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

        // Key order follows the Javadoc list: object1, type, annotation, ontology term, object2.
        // Changing it reorders every sorted listing that uses this comparator.
        int rez = ComparatorUtils.compare(obj1.getObject1(), obj2.getObject1());
        if (rez != 0)
        {
            return rez;
        }

        rez = ComparatorUtils.compare(obj1.getType(), obj2.getType());
        if (rez != 0)
        {
            return rez;
        }

        rez = ComparatorUtils.compare(obj1.getAnnotation(), obj2.getAnnotation());
        if (rez != 0)
        {
            return rez;
        }

        rez = ComparatorUtils.compare(obj1.getOntologyTerm(), obj2.getOntologyTerm());
        if (rez != 0)
        {
            return rez;
        }

        rez = ComparatorUtils.compare(obj1.getObject2(), obj2.getObject2());
        if (rez != 0)
        {
            return rez;
        }

        // Annotations equal on all five fields are still ordered by BasicObjectComparator rather
        // than left to field values alone.
        return BasicObjectComparator.getComparator().compare(obj1, obj2);
    }
}
