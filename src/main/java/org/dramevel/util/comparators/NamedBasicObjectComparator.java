package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.model.NamedBasicObject;
import org.dramevel.util.ComparatorUtils;

/**
 * Compares:<br>
 * - name<br>
 * - objectId
 */
@SuppressWarnings("unchecked")
public class NamedBasicObjectComparator implements Comparator<NamedBasicObject>
{
    private final static Comparator<NamedBasicObject> sf_comparator = new NamedBasicObjectComparator();


    public static Comparator<NamedBasicObject> getComparator()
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
    public int compare(NamedBasicObject obj1, NamedBasicObject obj2)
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

        // Name first, with id as the tiebreak, so identically named objects still get a fixed
        // order.
        int rez = ComparatorUtils.compare(obj1.getName(), obj2.getName());
        if (rez != 0)
        {
            return rez;
        }

        // Objects equal on both name and id compare as 0.
        return ComparatorUtils.compare(obj1.getId(), obj2.getId());
    }

}
