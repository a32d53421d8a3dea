/*
 * Resolves an object for PreloadAware actions before they run. intercept takes objId and objCls
 * from the action, or failing that from the invocation properties. It trims anything from '#'
 * onwards and any trailing punctuation, then hands them to loadObject. loadObject picks the mapped
 * class by type name or by id prefix and loads it through the action's Hibernate session. A found
 * object ends up on the action, in the ActionContext and on the request under "myObj". A missing
 * object, or an id with no letters or digits, ends the request with the "410" result.
 */
package org.dramevel.xwork.interceptors;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.BasicObject;
import org.dramevel.model.ObjectType;
import org.dramevel.xwork.PreloadAware;
import org.dramevel.xwork.XworkUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preloads objects. Looks at the objId and objCls params and, if they exist and
 * the given Action is a PreloadAware object, then tries to load the object. If
 * successful, the object is stored as a request attribute, in the ActionContext
 * and in the Action.
 */
public class PreloadAwareInterceptor implements Interceptor
{
  private static final Logger sf_logger = LoggerFactory.getLogger(PreloadAwareInterceptor.class);

  public void init()
  {
    // stub
  }

  public void destroy()
  {
    // stub
  }

  public String intercept(ActionInvocation invocation) throws Exception
  {
    final Action action = invocation.getAction();
    // Records whether an object was loaded here, so that a later failure in the chain can be
    // logged with the preloaded class and id.
    boolean didPreload = false;
    if (action instanceof PreloadAware)
    {
      final PreloadAware pAction = (PreloadAware)action;
      if (pAction.getObject() == null)
      {
        String objId = StringUtils.stripToNull(pAction.getObjId());
        if (objId == null)
        {
          objId = StringUtils.stripToNull(XworkUtils.getProperty(invocation, "objId"));
        }
        if (sf_logger.isDebugEnabled())
        {
          sf_logger.debug("Preloading [" + objId + "]");
        }
        if (StringUtils.isNotBlank(objId))
        {
          // For example, "1234)." becomes "1234" and "12#frag" becomes "12". An id such as "--"
          // leaves nothing and gets the 410 result.
          objId = trimNonAlphanumeric(objId);
          if (objId == null)
          {
            return "410";
          }
          // The class name is optional. When it stays blank, loadObject falls back to the id
          // prefixes.
          String objCls = pAction.getObjCls();
          if (StringUtils.isBlank(objCls))
          {
            objCls = XworkUtils.getProperty(invocation, "objCls");
            if (StringUtils.isNotBlank(objCls))
            {
              objCls = trimNonAlphanumeric(objCls);
            }
          }
          else
          {
            objCls = trimNonAlphanumeric(objCls);
          }
          try
          {
            pAction.setObject(loadObject(pAction.getHibernateSession(), objId, objCls));
            didPreload = true;
          }
          catch (ResourceNotFoundException ex)
          {
            return "410";
          }
          catch (Exception ex)
          {
            // Any other failure from loadObject is wrapped together with the id, the class and the
            // action name.
            throw new PgkbException("Error loading " + objId + "/" + objCls + " for " + invocation.getInvocationContext().getName(), ex);
          }
        }
      }
    }
    try
    {
      return invocation.invoke();
    }
    catch (Exception ex)
    {
      if (didPreload)
      {
        final PreloadAware pAction = (PreloadAware)action;
        sf_logger.warn("Intercepted exception '" + ex.getMessage() + "' after preloading " + pAction.getObjCls() + "/" + pAction.getObjId());
      }
      throw ex;
    }
  }

  /**
   * Tries, in order, a class named by objCls through ObjectType, then an accession id starting
   * with "PA" whose record names the real type, then a submission id starting with "PS". For
   * BasicObject subclasses the id is first parsed as a number, so "1234" becomes a Long key; other
   * classes use the string as it is. No match, or no row, throws ResourceNotFoundException.
   */
  public static Object loadObject(@NonNull Session hibSession, String objId, String objCls) throws PgkbException
  {
    if (sf_logger.isDebugEnabled())
    {
      sf_logger.debug("Trying to load " + objCls + " '" + objId + "'");
    }
    Class<?> cls = null;
    if (StringUtils.isNotBlank(objCls))
    {
      final ObjectType type = ObjectType.lookupByName(objCls);
      if (type != null)
      {
        cls = type.getImplementingClass();
      }
    }
    Object obj = null;
    if (cls != null)
    {
      if (BasicObject.class.isAssignableFrom(cls))
      {
        Serializable id;
        try
        {
          // NumberFormat.parse reads only a leading number, so "12abc" becomes 12. An id with no
          // leading digits falls back to the raw string.
          id = (Serializable)NumberFormat.getInstance().parse(objId);
        }
        catch (ParseException ex)
        {
          id = objId;
          sf_logger.warn("Could not parse number", ex);
        }

        obj = hibSession.get(cls, id);
      }
      else
      {
        obj = hibSession.get(cls, objId);
      }
    }
    else if (objId.startsWith("PA")) // HACK special conversion
    {
      final AccessionIdentifier idObj = (AccessionIdentifier)hibSession.get(DbAccessionIdentifier.class, objId);
      // An unknown id leaves obj null, which is reported below as not found.
      if (idObj != null)
      {
        // The class name is replaced by the accession record's short type name, so the not-found
        // message shows the resolved type.
        objCls = idObj.getObjectType().getShortName();
        cls = idObj.getObjectType().getImplementingClass();
        obj = hibSession.get(cls, objId);
      }
    }
    // Hack for Submissions
    // It won't work for legacy Submissions that have following IDs:
    // - %DB
    // - S_%
    else if (objId.startsWith("PS"))
    {
      objCls = "Submission";
      cls = DbSubmission.class;
      obj = hibSession.get(cls, objId);
    }

    if (obj == null)
    {
      throw new ResourceNotFoundException("Invalid Id (" + objId + ") / Class (" + objCls + ") combination");
    }
    if (sf_logger.isDebugEnabled())
    {
      sf_logger.debug("Got object");
    }
    storeLoadedObject(obj);
    return obj;
  }

  /**
   * Shares the loaded object with later code under the "myObj" key. The request copy is skipped
   * when there is no servlet request.
   */
  private static void storeLoadedObject(Object obj)
  {
    ActionContext.getContext().getContextMap().put("myObj", obj);
    final HttpServletRequest httpRequest = ServletActionContext.getRequest();
    if (httpRequest != null)
    {
      if (sf_logger.isDebugEnabled())
      {
        sf_logger.debug("Adding object to request attributes");
      }
      httpRequest.setAttribute("myObj", obj);
    }
  }

  /**
   * Cuts the value at the first '#', then drops trailing characters that are not letters or
   * digits. The value comes back unchanged when it already ends in one. For example, "PA123)."
   * gives "PA123", while "#x" gives an empty string and therefore null, and "!!" gives null.
   */
  public static String trimNonAlphanumeric(String value)
  {
    final int idx = value.indexOf('#');
    if (idx != -1)
    {
      value = value.substring(0, idx);
    }
    // strip trailing punctuation
    final char[] chars = value.toCharArray();
    for (int x = chars.length - 1; x >= 0; x--)
    {
      if (Character.isLetterOrDigit(chars[x]))
      {
        if (x == chars.length - 1)
        {
          return value;
        }
        else
        {
          return new String(chars, 0, x + 1);
        }
      }
    }
    sf_logger.warn("Entire string is non-alphanumeric: " + value);
    return null;
  }
}
