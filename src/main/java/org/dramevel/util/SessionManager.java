package org.dramevel.util;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * Handles persisting objects to HttpSession objects.
 * While it would be possible to set an attribute directly on a session using attribute(String,Object), this approach 
 * keeps all the attributes of one servlet in one Hashtable that's stored in just one attribute of the session,
 * keyed by the servlet title.
 * 
 */
public class SessionManager
{
    
    /**
     * Gets an object out of the session given the name and the servlet context in which the object was created.
     * @param name    the attribute name
     * @param session   the HttpSession the object is in
     * @param servletTitle   the servlet (context) the object was created in
     */
    public static Object getAttribute(String name, HttpSession session, String servletTitle)
    {
        // Each servlet title maps to one Hashtable in the session; returns null when that servlet
        // has stored nothing.
        Hashtable sessionHash = (Hashtable)session.getAttribute(servletTitle);
        if (sessionHash != null)
            return sessionHash.get(name);
        return null;
    }

    /**
     * Puts an object into the session given the attribute name and the servlet context it was created in.
     * @param name    the attribute name
     * @param value   the object to store
     * @param session   the HttpSession the object is in
     * @param servletTitle   the servlet (context) the object was created in
     */
    @SuppressWarnings("unchecked")
    public static void setAttribute(String name, Object value, HttpSession session, String servletTitle)
    {
        Hashtable sessionHash;
        Object table = session.getAttribute(servletTitle);
        if (table == null)
        {
            sessionHash = new Hashtable();
        }
        else
        {
            sessionHash = (Hashtable)table;
        }
        // Hashtable throws NullPointerException for a null name or value.
        sessionHash.put(name, value);
        // Set again even when the table already existed, so the session sees the change as an
        // attribute update.
        session.setAttribute(servletTitle, sessionHash);
    }

    /**
     * Removes an attribute in a session given the name of the attribute and the servlet context it was created in.
     */
    public static void removeAttribute(String name, HttpSession session, String servletTitle)
    {
        Object table = session.getAttribute(servletTitle);
        // Nothing to remove when this servlet has no table yet.
        if (table != null)
        {
            ((Hashtable)table).remove(name);
            session.setAttribute(servletTitle, table);
        }
    }

}
