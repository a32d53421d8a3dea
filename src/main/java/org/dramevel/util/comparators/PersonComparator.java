package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.Person;
import org.dramevel.util.ComparatorUtils;

/**
 * Implements <tt>compare</tt> method by comparing:
 * - <tt>Person</tt>'s <tt>name</tt> property (names starting with "et al" sort last)
 * - <tt>Person</tt>'s <tt>email</tt> property
 * - <tt>Person</tt>'s <tt>id</tt> property
 */
public class PersonComparator implements Comparator<Person>
{
    private static final Comparator<Person> sf_comparator = new PersonComparator();


    public static Comparator<Person> getComparator()
    {
        return sf_comparator;
    }

    /**
     * Implements the <tt>compare</tt> method of <tt>Comparator</tt>.
     *
     * @param obj1 the first object to be compared.
     * @param obj2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second
     */
    @Override
    public int compare(Person obj1, Person obj2)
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

        // Names starting with "et al" are pushed after other people before the normal name
        // comparison. The test is case-sensitive and prefix-only, so "Et al" sorts normally.
        if (obj1.getName() != null && obj1.getName().startsWith("et al")
            && (obj2.getName() == null || !obj2.getName().startsWith("et al")))
        {
            return 1;
        }
        if (obj2.getName() != null && obj2.getName().startsWith("et al")
            && (obj1.getName() == null || !obj1.getName().startsWith("et al")))
        {
            return -1;
        }

        // Name, then email, then id, so people with the same name still get a fixed order.
        int rez = ComparatorUtils.compare(obj1.getName(), obj2.getName());
        if (rez != 0)
        {
            return rez;
        }

        rez =  ComparatorUtils.compare(obj1.getEmail(), obj2.getEmail());
        if (rez != 0)
        {
            return rez;
        }
        
        return ComparatorUtils.compare(obj1.getId(), obj2.getId());
    }
}
