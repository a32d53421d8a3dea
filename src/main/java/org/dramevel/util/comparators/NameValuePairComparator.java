package org.dramevel.util.comparators;

import java.io.Serializable;
import java.util.Comparator;

import org.dramevel.util.ComparatorUtils;
import org.dramevel.util.NameValuePair;

/**
 * Compares:<br>
 * - name<br>
 * - value (if comparable)<br>
 */
public class NameValuePairComparator extends AbstractComparator<NameValuePair> implements Serializable
{
    /**
     * Selects the primary sort key. The other field becomes the tiebreak.
     */
    public static enum ComparatorKey { NAME, VALUE }

    /**
     * Shared default instance sorts by name, ascending.
     */
    private static final Comparator<NameValuePair> sf_comparator = new NameValuePairComparator(ComparatorKey.NAME, SortOrder.ASCEND);
    private ComparatorKey m_comparatorKey = ComparatorKey.NAME;


    public NameValuePairComparator(ComparatorKey comparatorKey, SortOrder order)
    {
        m_comparatorKey = comparatorKey;
        setOrder(order);
    }

    public static Comparator<NameValuePair> getComparator()
    {
        return sf_comparator;
    }


    /**
     * Implements the <tt>compare</tt> method of <tt>Comparator</tt>.
     *
     * @param o1 the first object to be compared.
     * @param o2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second
     */
    @Override
    @SuppressWarnings("unchecked")
    public int compare(NameValuePair o1, NameValuePair o2)
    {
        if (o1 == o2)
        {
            return 0;
        }

        if (o1 == null)
        {
            // Null results also pass through modReturn, so null placement follows the same order
            // setting as every other result.
            return modReturn(-1);
        }

        if (o2 == null)
        {
            return modReturn(1);
        }

        if (m_comparatorKey == ComparatorKey.NAME)
        {
            int rez = ComparatorUtils.compare(o1.getName(), o2.getName());
            if (rez != 0)
            {
                return modReturn(rez);
            }
            // Values are compared only when at least one is Comparable. If neither is, pairs with
            // equal names compare as 0.
            if ((o1.getValue() instanceof Comparable) || (o2.getValue() instanceof Comparable))
            {
                rez = ComparatorUtils.compare((Comparable)o1.getValue(), (Comparable)o2.getValue());
            }
            return modReturn(rez);
        }
        else
        {
            // In VALUE mode both values are cast to Comparable without a check, so they must
            // implement it or this throws ClassCastException.
            int rez = ComparatorUtils.compare((Comparable)o1.getValue(), (Comparable)o2.getValue());
            if (rez != 0)
            {
                return modReturn(rez);
            }
            return modReturn(ComparatorUtils.compare(o1.getName(), o2.getName()));
        }
    }
}
