/*
 * Enumerates link categories, each with a numeric id, a display name and a short name that is the
 * lower-cased display name; for example, ERROR has id 5, display name "Error" and short name
 * "error". Each constant registers itself in one shared ExtendedEnumHelper from its constructor,
 * and the static lookup and sorting methods delegate to that helper.
 */
package org.dramevel.web.page;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Models the types of links we have.
 */
public enum PageLinkType implements ExtendedEnum {

    EXTERNAL(1, "External"),
    INTERNAL(2, "Internal"),
    PAGE(3, "Page"),
    EMAIL(4, "Email"),
    ERROR(5, "Error");

    /**
     * Has no initializer, because static initializers run after the constants are built. An
     * initializer here would replace the helper that the constants already filled.
     */
    private static ExtendedEnumHelper<PageLinkType> s_extendedEnumHelper;

    private int m_id;
    private String m_shortName;
    private String m_displayName;

    PageLinkType(int id, String displayName) {
        m_id = id;
        m_displayName = displayName;
        m_shortName = displayName.toLowerCase();

        init();
    }

    /**
     * This is a method because an enum constructor may not refer to a non-constant static field
     * directly. The first constant creates the helper, and every constant then adds itself.
     */
    private synchronized void init() {
        if (s_extendedEnumHelper == null) {
            s_extendedEnumHelper = new ExtendedEnumHelper<>();
        }
        s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
    }

    @Override
    public int getId() {
        return m_id;
    }

    @Override
    public String getShortName() {
        return m_shortName;
    }

    @Override
    public String getDisplayName() {
        if (m_displayName != null) {
            return m_displayName;
        }
        return m_shortName;
    }


    public static PageLinkType lookupById(int id) {
        return s_extendedEnumHelper.lookupById(id);
    }

    public static PageLinkType lookupByName(String text) {
        return s_extendedEnumHelper.lookupByName(text);
    }

    /**
     * Retrieves the enum values in a Collection sorted by their <code>id</code>.
     */
    public static Collection<PageLinkType> getAllSortedById() {
        return s_extendedEnumHelper.getAllSortedById();
    }

    /**
     * Retrieves the enum values in a Collection sorted by their <code>name</code>.
     */
    public static Collection<PageLinkType> getAllSortedByName() {
        return s_extendedEnumHelper.getAllSortedByName();
    }

    @Override
    public final String toString() {
        return getDisplayName();
    }

}
