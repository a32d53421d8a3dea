package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.HistoryEvent;
import org.dramevel.util.ComparatorUtils;

/**
 * Compares:<br>
 * - Date
 * - BasicObject.id
 *
 * Date is compared first so all events can be ordered chronologically.
 * objectId is compared second so objects with same date but different id's to
 * be explicitly ordered.
 */
public class HistoryEventComparator implements Comparator<HistoryEvent>
{
    private final static Comparator<HistoryEvent> sf_comparator = new HistoryEventComparator();


    public static Comparator<HistoryEvent> getComparator()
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
    public int compare(HistoryEvent obj1, HistoryEvent obj2)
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

        // Date first gives chronological order. Events on the same date fall back to id.
        int rez = ComparatorUtils.compare(obj1.getDate(), obj2.getDate());
        if (rez != 0)
        {
            return rez;
        }
        // Events with equal date and id compare as 0, and a TreeSet would treat them as
        // duplicates.
        return ComparatorUtils.compare(obj1.getId(), obj2.getId());
    }

}
