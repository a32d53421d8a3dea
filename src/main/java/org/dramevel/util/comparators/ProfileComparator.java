package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.user.Profile;
import org.dramevel.util.ComparatorUtils;

/**
 * Sorts profiles by a selectable criterion. The shared instance and the no-arg constructor sort by
 * last name.
 */
public class ProfileComparator extends AbstractComparator<Profile>
{
    public static enum Criteria
    {
        USERID, FIRST_NAME, LAST_NAME
    }

    private final static Comparator<Profile> sf_comparator = new ProfileComparator();
    /**
     * The default applies to the shared instance and to the no-arg constructor.
     */
    private Criteria m_criteria = Criteria.LAST_NAME;

    public static Comparator<Profile> getComparator()
    {
        return sf_comparator;
    }

    public ProfileComparator()
    {
    }

    public ProfileComparator(Criteria criteria, SortOrder order)
    {
        m_criteria = criteria;
        setOrder(order);
    }

    public Criteria getCriteria()
    {
        return m_criteria;
    }

    /**
     * @param o1 the first profile to be compared.
     * @param o2 the second profile to be compared.
     * @return a negative integer, zero, or a positive integer as the first
     *         argument is less than, equal to, or greater than the second.
     */
    @Override
    public int compare(Profile o1, Profile o2)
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
        // Each name criterion falls back to the other name, then userId, so profiles with the same
        // full name still get a fixed order. USERID compares userId alone.
        switch (m_criteria)
        {
            case USERID:
                rez = ComparatorUtils.compare(o1.getUserId(), o2.getUserId());
                break;
            case LAST_NAME:
                rez = ComparatorUtils.compare(o1.getLastName(), o2.getLastName());
                if (rez == 0)
                {
                    rez = ComparatorUtils.compare(o1.getFirstName(), o2.getFirstName());
                    if (rez == 0)
                    {
                        // final compare is by userId
                        rez = ComparatorUtils.compare(o1.getUserId(), o2.getUserId());
                    }
                }
                break;
            case FIRST_NAME:
                rez = ComparatorUtils.compare(o1.getFirstName(), o2.getFirstName());
                if (rez == 0)
                {
                    rez = ComparatorUtils.compare(o1.getLastName(), o2.getLastName());
                    if (rez == 0)
                    {
                        // final compare is by userId
                        rez = ComparatorUtils.compare(o1.getUserId(), o2.getUserId());
                    }
                }
                break;
        }
        // modReturn is applied once to the final result, so the sort order covers every key in the
        // chain.
        return modReturn(rez);
    }
}
