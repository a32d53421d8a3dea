/*
 * Enumerates the funding-source categories a user profile can hold, each with a fixed integer ID
 * from 0 to 6 and one label used as both short and display name. Each constant registers itself in
 * a shared ExtendedEnumHelper while it is constructed, and the static lookup and sorted-listing
 * methods delegate to that helper, so they see every constant once the enum class has initialised.
 */
package org.dramevel.api.user;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * User Funding Sources.
 */
public enum FundingSource implements ExtendedEnum
{
    NONE(0, "None"),
    FOUNDATION(1, "Foundation"),
    GOVERNMENT(2, "Government"),
    INDUSTRY(3, "Industry"),
    NON_PROFIT(4, "Non-Profit"),
    PRIVATE(5, "Private"),
    OTHER(6, "Other");

    private static ExtendedEnumHelper<FundingSource> s_extendedEnumHelper;

    private int m_id;
    private String m_shortName;
    private String m_displayName;

    private FundingSource(int id, String name)
    {
        m_id = id;
        m_shortName = name;
        m_displayName = name;
        init();
    }

    private synchronized void init()
    {
        // The helper is created lazily by the first constant because enum constants are built
        // before other static fields are initialised; a field initialiser would run after the
        // constants and replace the helper that holds them.
        if (s_extendedEnumHelper == null)
        {
            s_extendedEnumHelper = new ExtendedEnumHelper<>();
        }
        // Passing the ID, short name and display name to the helper is what lets lookupById and
        // lookupByName find this constant.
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
        // Both names come from the same constructor argument, so the short-name fallback applies
        // only if the display name is null.
        if (m_displayName != null)
        {
            return m_displayName;
        }
        return m_shortName;
    }

    public static FundingSource lookupById(int id)
    {
        return s_extendedEnumHelper.lookupById(id);
    }

    public static FundingSource lookupByName(String text)
    {
        return s_extendedEnumHelper.lookupByName(text);
    }

    public static Collection<FundingSource> getAllSortedById()
    {
        return s_extendedEnumHelper.getAllSortedById();
    }

    public static Collection<FundingSource> getAllSortedByName()
    {
        return s_extendedEnumHelper.getAllSortedByName();
    }

    @Override
    public final String toString()
    {
        return getDisplayName();
    }
}
