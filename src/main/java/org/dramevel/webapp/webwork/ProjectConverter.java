/*
 * Converts values for OGNL: request values such as ids, id strings or nicknames become Project
 * objects from ProjectCache, and a Project becomes its Long id. Arrays are reduced to their first
 * element, with a warning when there is more than one. A lookup failure is logged and yields null,
 * as do conversions of any other type pair. getIdSet separately collects project ids into a set.
 */
package org.dramevel.webapp.webwork;

import java.lang.reflect.Member;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ognl.DefaultTypeConverter;

import org.apache.commons.lang.StringUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.user.Project;
import org.dramevel.webapp.services.ProjectCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectConverter extends DefaultTypeConverter
{
	private final Logger m_logger = LoggerFactory.getLogger(ProjectConverter.class);

	
 
  public Object convertValue(Map ognlContext, Object target, Member member, String propertyName, Object value, Class toType)
  {
	  if (value == null || toType == null)
		  return null;
	  
  	if (m_logger.isDebugEnabled())
  		m_logger.debug("Convert " + propertyName + " from " + value.getClass().getName() + " to " + toType.getName());
  	
    if (Project.class.isAssignableFrom(toType))
    {
      if (value instanceof String[])
      {
        String[] vals = (String[])value;
        // An empty array converts to null; a longer one logs a warning and uses only element zero.
        if (vals.length != 1)
        {
          if (vals.length == 0)
            return null;
          else
            m_logger.warn("Got multiple String values.  Only converting the first one.");
        }
        return getProjectFromString( vals[0] );
      }
      else if (value instanceof String)
      {
        return getProjectFromString( (String)value );
      }
      else if (value instanceof Number)
      {
        return getProjectFromLong( ((Number)value).longValue() );
      }
      else if (value instanceof long[])
      {
        long[] vals = (long[])value;
        if (vals.length != 1)
        {
          if (vals.length == 0)
            return null;
          else
            m_logger.warn("Got multiple long values.  Only converting the first one.");
        }
        return getProjectFromLong( vals[0] );
      }
    }
    else if (toType.equals(Long.class) || toType.equals(long.class))
    {
    	if (value instanceof Project)
    		return new Long( ((Project)value).getId() );
    }
    return null;
  }

    

  public Object getProjectFromLong(long pId)
  {
    try
    {
      return ProjectCache.load(pId);
    }
    catch (PgkbException ex)
    {
      m_logger.warn("Could not get Project " + pId, ex);
      return null;
    }
  }
    

  public Object getProjectFromString(String pId)
  {
    try
    {
    	// The isNotEmpty guard keeps an empty string out of the id lookup. A numeric string such
    	// as "42" is loaded as id 42.
    	if (StringUtils.isNotEmpty(pId) && StringUtils.isNumeric(pId))
    		return ProjectCache.load(Long.parseLong(pId));
    	
    	// we'll assume it's a nickname and look for a matching project
    	Iterator it = ProjectCache.getAll().iterator();
    	while (it.hasNext())
    	{
    		Project p = (Project) it.next();
    		// Exact, case-sensitive nickname match; the first project returned by the cache that
    		// matches wins.
    		if (p.getNickname().equals(pId))
    			return p;
    	}
    	return null;
    }
    catch (PgkbException ex)
    {
      m_logger.warn("Could not get Project " + pId, ex);
      return null;
    }
  }


  /**
   * Duplicate ids collapse because the result is a set.
   */
  public static Set getIdSet(Collection projects)
  {
    Set ids = new HashSet();
    Iterator it = projects.iterator();
    while (it.hasNext())
      ids.add(new Long( ((Project)it.next()).getId() ));
    return ids;
  }
}
