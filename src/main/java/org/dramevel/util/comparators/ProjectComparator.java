/*
 * Orders projects by nickname, name or principal investigator according to each instance's
 * criteria and sort order, and compares whole sorted sets of projects pairwise with the shared
 * default comparator; null or empty sets sort first.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.util.ComparatorUtils;

/**
 * Default comparator sorts on project nickname
 */
public class ProjectComparator extends AbstractComparator<Project>
{
    public static enum Criteria
    {
        NICKNAME, NAME, PI
    }

    private final static Comparator<Project> sf_comparator = new ProjectComparator();
    /**
     * Used only by the PI criterion.
     */
    private static final Comparator<User> m_piComparator = UserComparator.getComparator();
    /**
     * The no-argument constructor and getComparator keep this nickname default.
     */
    private Criteria m_criteria = Criteria.NICKNAME;

    public ProjectComparator()
    {
    }

    public ProjectComparator(Criteria criteria, SortOrder order)
    {
        setOrder(order);
        m_criteria = criteria;
    }

    public static Comparator<Project> getComparator()
    {
        return sf_comparator;
    }


    public Criteria getCriteria()
    {
        return m_criteria;
    }

    /**
     * Compare two objects according to the criteria.
     *
     * @param o1 the first object to be compared.
     * @param o2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second
     */
    @Override
    public int compare(Project o1, Project o2)
    {
        if (o1 == o2)
        {
            return 0;
        }

        if (o1 == null)
        {
            return modReturn(-1);
        }

        if (o2 == null)
        {
            return modReturn(1);
        }

        int rez = 0;
        switch (m_criteria)
        {
            // PI falls back to nickname when investigators compare equal; NICKNAME and NAME have
            // no tie-breaker, so two projects sharing a nickname return 0.
            case PI:
                rez = m_piComparator.compare(o1.getPrincipalInvestigator(), o2.getPrincipalInvestigator());
                if (rez == 0)
                {
                    rez = ComparatorUtils.compare(o1.getNickname(), o2.getNickname());
                }
                break;
            case NICKNAME:
                rez = ComparatorUtils.compare(o1.getNickname(), o2.getNickname());
                break;
            case NAME:
                rez = ComparatorUtils.compare(o1.getName(), o2.getName());
                break;
        }
        // Every non-identity result, including the null cases, passes through modReturn with the
        // order given to setOrder.
        return modReturn(rez);
    }


    /**
     * Compares two sets lexicographically with sf_comparator, whatever criteria an instance holds;
     * a set that is a prefix of the other sorts first: {A, B} against {A, B, C} ties twice, then
     * only the second iterator has more, giving -1.
     */
    public static int compareSortedSets(SortedSet<Project> o1, SortedSet<Project> o2)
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

        if (o1.size() == 0)
        {
            if (o2.size() == 0)
            {
                return 0;
            }
            return -1;
        }

        if (o2.size() == 0)
        {
            return 1;
        }

        Iterator<Project> it1 = o1.iterator();
        Iterator<Project> it2 = o2.iterator();
        // Both sets are non-empty here, so the first next() calls succeed; the loop ends only at a
        // differing pair or an exhausted iterator.
        do
        {
            Project p1 = it1.next();
            Project p2 = it2.next();

            int rez = sf_comparator.compare(p1, p2);
            if (rez != 0)
            {
                return rez;
            }

            if (!it1.hasNext())
            {
                if (!it2.hasNext())
                {
                    return 0;
                }
                return -1;
            }
            if (!it2.hasNext())
            {
                return 1;
            }
        }
        while (true);
    }
}
