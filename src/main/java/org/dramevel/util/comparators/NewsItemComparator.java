package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.util.ComparatorUtils;
import org.dramevel.webapp.site.NewsItem;

/**
 * Compares:<br>
 * - startTime (newest first)
 * - order
 * - text
 * - objectId
 */
public class NewsItemComparator extends AbstractComparator<NewsItem>
{
    public static final Comparator sf_comparator = new NewsItemComparator();


    public static Comparator<NewsItem> getComparator()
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
    public int compare(NewsItem obj1, NewsItem obj2)
    {
        if (obj1 == obj2)
        {
            return 0;
        }

        // Null items come first, and this result is not reversed.
        if (obj1 == null)
        {
            return -1;
        }

        if (obj2 == null)
        {
            return 1;
        }

        int rez = ComparatorUtils.compare(obj1.getStartTime(), obj2.getStartTime());
        if (rez != 0)
        {
            // Only the start time result is reversed, putting the newest item first. Order, text
            // and id stay ascending.
            return reverse(rez);
        }
        rez = ComparatorUtils.compare(obj1.getOrder(), obj2.getOrder());
        if (rez != 0)
        {
            return rez;
        }
        rez = ComparatorUtils.compare(obj1.getText(), obj2.getText());
        if (rez != 0)
        {
            return rez;
        }

        // compare ids only if all else is equal.
        return ComparatorUtils.compare(obj1.getId(), obj2.getId());
    }
}
