/*
 * Enumerates the name prefixes a user can carry, each with a fixed integer ID from 1 to 5 and one
 * label used as both short and display name; unlike FundingSource there is no NONE constant at ID
 * 0. Each constant registers itself in a shared ExtendedEnumHelper during construction, and the
 * static lookup and listing methods delegate to that helper.
 */
package org.dramevel.api.user;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * User Name Prefixes.
 */
public enum UserNamePrefix implements ExtendedEnum
{
    DR(1, "Dr."),
    MR(2, "Mr."),
    MRS(3, "Mrs."),
    MS(4, "Ms."),
    MISS(5, "Miss");

    private static ExtendedEnumHelper<UserNamePrefix> s_extendedEnumHelper;

    private int m_id;
    private String m_shortName;
    private String m_displayName;

    private UserNamePrefix(int id, String name)
    {
        m_id = id;
        m_shortName = name;
        m_displayName = name;
        init();
    }

    private synchronized void init()
    {
        // Lazy creation is needed because constants are constructed before other static fields are
        // initialised; an initialiser on the field would replace the helper after the constants
        // had filled it.
        if (s_extendedEnumHelper == null)
        {
            s_extendedEnumHelper = new ExtendedEnumHelper<>();
        }
        s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
    }

    @Override
    public int getId()
    {
        return m_id;
    }

    @Override
    public String getShortName()
    {
        return m_shortName;
    }

    @Override
    public String getDisplayName()
    {
        // The fallback to the short name applies only if the display name is null, which the
        // constructor never leaves it.
        if (m_displayName != null)
        {
            return m_displayName;
        }
        return m_shortName;
    }

    public static UserNamePrefix lookupById(int id)
    {
        return s_extendedEnumHelper.lookupById(id);
    }

    public static UserNamePrefix lookupByName(String text)
    {
        return s_extendedEnumHelper.lookupByName(text);
    }

    public static Collection<UserNamePrefix> getAllSortedById()
    {
        return s_extendedEnumHelper.getAllSortedById();
    }

    public static Collection<UserNamePrefix> getAllSortedByName()
    {
        return s_extendedEnumHelper.getAllSortedByName();
    }

    @Override
    public final String toString()
    {
        return getDisplayName();
    }
}
