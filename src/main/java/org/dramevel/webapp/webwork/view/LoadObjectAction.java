package org.dramevel.webapp.webwork.view;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.config.entities.Parameterizable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;
import org.dramevel.model.ObjectType;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.user.User;
import org.dramevel.util.SubmissionUtils;
import org.dramevel.util.UserUtils;
import org.dramevel.webapp.WebConstants;
import org.dramevel.webapp.site.PathInfo;
import org.dramevel.webapp.site.SiteManager;
import org.dramevel.webapp.util.WebUtils;
import org.dramevel.xwork.PreloadAware;
import org.dramevel.xwork.UserAware;
import org.dramevel.xwork.actions.BasicAction;
import org.dramevel.xwork.interceptors.PreloadAwareInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load top-level DrameVel objects. Instances of data elements are loaded by {@link PreloadAwareInterceptor}.
 * This action can be subclassed to impose any additional processing.
 * If an object is not able to be loaded, this action redirects to the search page.
 * If an object is loaded successfully, either the action is redirected to the specified action set up
 * in the xwork config file (see <code>param</code> tags in xwork.xml) or to <code>/views/{objectclass}.jsp</code>.
 *
 * @param <T> type of object to process
 * @see PreloadAwareInterceptor
 */
public class LoadObjectAction<T> extends BasicAction implements UserAware, Parameterizable, PreloadAware<T> {

  /**
   * m_objId and m_objClass come from request parameters through the setters and are stored without
   * non-alphanumeric characters.
   */
  private static final Logger sf_logger = LoggerFactory.getLogger(LoadObjectAction.class);

  private T m_obj;
  private String m_objId;
  private String m_objClass;
  private ObjectType m_objType;

  /**
   * Return true if the current object has cross-references.
   * @return true if cross-references exist, false otherwise
   */
  public boolean getHasTabXrefs() {
    // Unlike getHasTabXref(), this counts only cross-references, not genotype or phenotype data.
    boolean hasXrefs = false;
    if (getObject() instanceof CrossReferencesAware) {
      hasXrefs = !((CrossReferencesAware)getObject()).getCrossReferences().isEmpty();
    }
    return hasXrefs;
  }

  /**
   * Retrieve the most recent non-XML submission event of the first submission record.
   *
   * @return submission event representing submitting or confirming data or null if the object is not an accession object
   */
  public SubmissionEvent getLastNonXmlSubmitEvent() {

    if (getObject() instanceof AccessionObject) {

      // find last non-xml category of events
      AccessionObject accObject = (AccessionObject)getObject();
      // Throws NoSuchElementException when the object has no submission records.
      return SubmissionUtils.getLastNonXmlSubmitEvent(accObject.getSubmissionRecords().first().getHistory());
    }

    return null;
  }

  /**
   * Get the accession ID or the name of the object.
   * @return object identifier
   */
  @Override
  public String getObjId() {
    return m_objId;
  }

  /**
   * Set the identifier for the object.
   * @param id id param
   */
  @Override
  public void setObjId(String id) {

    // A blank ID becomes null, so later code checks only for null.
    if (StringUtils.isBlank(id)) {
      m_objId = null;
    } else {
      m_objId = PreloadAwareInterceptor.trimNonAlphanumeric(id);
    }
  }

  /**
   * Get the name of the class.
   * @return class name param
   */
  @Override
  public String getObjCls() {
    return m_objClass;
  }

  /**
   * Set the name of the class.
   * @param clsName class name param
   */
  @Override
  public void setObjCls(String clsName) {
    // A blank class name clears m_objClass but leaves any earlier m_objType unchanged.
    if (StringUtils.isBlank(clsName)) {
      m_objClass = null;
    } else {
      m_objClass = PreloadAwareInterceptor.trimNonAlphanumeric(clsName);
      m_objType = ObjectType.lookupByName(m_objClass);
    }
  }

  /**
   * Get the type of the object.
   * @return object type
   */
  public ObjectType getObjType() {
    return m_objType;
  }
  
  /**
   * Get the object as specified by the action class.
   *
   * @return object
   */
  @Override
  public T getObject() {
    return m_obj;
  }

  /**
   * Set the object in question.
   * @param obj object
   * @see PreloadAwareInterceptor
   */
  @Override
  public void setObject(T obj) {
    m_obj = obj;
  }

  /**
   * Return true if this object has xrefs.
   * @return has xrefs flag
   */
  public boolean getHasTabXref() {

    if (m_obj instanceof AccessionIdentifier) {
      AccessionIdentifier accId = (AccessionIdentifier)m_obj;
      // Genotype or phenotype data alone is enough to show the tab, even without cross-references.
      if (accId.getHasGenotypeData() || accId.getHasPhenotypeData()) {
        return true;
      }
    }

    return m_obj instanceof CrossReferencesAware && !((CrossReferencesAware)m_obj).getCrossReferences().isEmpty();
  }

  /**
   * Execute the action.
   * This method sets up the proper action properties.  There are several possibilities...
   * <ol>
   * <li>There already is a redirect set up (the action property has a <code>redirect</code> param</li>
   * <li>The object implements AccessionIdentifier</li>
   * <li>The object class is set up in the action's param</li>
   * <li>The object is set up in the action's param</li>
   * </ol>
   * Possible return values...
   * <ol>
   * <li>redirect - this indicates that the redirect is set up properly</li>
   * <li>permanentRedirect - genes, drugs and diseases requested through <code>/do/serve</code></li>
   * <li>signIn - the user is not logged in, but the action's properties require a user</li>
   * <li>insufficientPrivileges - the user does not have sufficient privileges</li>
   * <li>error - the privileges could not be checked</li>
   * </ol>
   *
   * @return result name
   */
  public String execute() {

    // The interceptor leaves the object null when it could not be loaded, which sends the user to
    // search.
    if (m_obj == null) {
      setRedirect("/search/index.jsp");
      return "redirect";
    }

    // if there is no redirect set up, set it up
    boolean isRedirectingToAction = true;
    if (getRedirect() == null) {

      // get the object class - and shorten it in case it's "DbFoo"
      if (m_obj instanceof AccessionIdentifier) {
        m_objType = ((AccessionIdentifier)m_obj).getObjectType();

        // genes, drugs and diseases requested through /do/serve are redirected permanently to their own URLs
        switch (m_objType) {
          case GENE:
          case DRUG:
          case DISEASE:
            HttpServletRequest httpRequest = ServletActionContext.getRequest();
            // Only requests rewritten from /do/serve get the permanent redirect. The target is "/"
            // + camel-case type name + "/" + accession ID.
            if ("/do/serve".equals(httpRequest.getAttribute("urlrewrite"))) {
              setRedirect("/" + m_objType.getCamelCaseName() + "/" + ((AccessionIdentifier)m_obj).getAccessionId());
              return "permanentRedirect";
            }
            break;
          default:
            break;
        }
        // The short name is used as the key into the action params below.
        m_objClass = m_objType.getShortName();

      } else if (m_objClass == null) {
        // For example, "a.b.DbGene" gives the basename "Gene" once the "Db" prefix is stripped. A
        // class name without a dot leaves m_objClass null.
        String className = m_obj.getClass().getName();
        int idx = className.lastIndexOf(".");
        if (idx != -1) {
          String basename = className.substring(idx + 1);
          if (basename.startsWith("Db")) {
            basename = basename.substring(2);
          }
          m_objType = ObjectType.lookupByName(basename);
          m_objClass = m_objType.getShortName();
        }
      }

      // these params are set up in xwork.xml
      // if the parameter is not set up, forward to /views/{objectclass}.jsp
      if (m_objClass != null && getParams().containsKey(m_objClass)) {
        String redirect = (String)getParams().get(m_objClass);
        // A param value ending in "=" is an action URL that takes the ID. For example,
        // "...?objId=" plus m_objId still targets an action. Any other value is used as a page as
        // is.
        if (redirect.endsWith("=")) {
          redirect += m_objId;
        } else {
          isRedirectingToAction = false;
        }
        setRedirect(redirect);
      } else {
        StringBuilder viewBuf = new StringBuilder(30).append("/views/");
        if (m_obj instanceof AccessionObject) {
          m_objType = ((AccessionObject)m_obj).getObjectType();
          if (m_objClass == null) {
            m_objClass = m_objType.getShortName();
          }
        }
        // For example, class "Gene" gives "/views/gene.jsp".
        viewBuf.append(StringUtils.uncapitalize(m_objClass)).append(".jsp");
        setRedirect(viewBuf.toString());
        isRedirectingToAction = false;
      }
    }

    SiteManager siteMgr = (SiteManager)ActionContext.getContext().getApplication().get("siteManager");
    // Privilege rules are looked up by the final redirect target, so they apply to whichever
    // target was chosen above.
    PathInfo pathInfo = siteMgr.getPath(getRedirect());
    if (pathInfo != null) {

      // put the page properties in the request
      HttpServletRequest httpRequest = ServletActionContext.getRequest();
      if (httpRequest != null) {
        httpRequest.setAttribute(WebConstants.KEY_ATTRIB_PAGE_PROPERTY, pathInfo);
      }

      if (pathInfo.hasRestrictions()) {
        User user = getUser();
        if (user == null) {
          // Page redirects are replaced with the object's own link, or /do/serve when the class is
          // unknown. Action redirects are kept as they are.
          if (!isRedirectingToAction) {
            if (m_objClass != null) {
              setRedirect(WebUtils.buildLink(m_objId, m_objType, null));
            } else {
              setRedirect("/do/serve?objId=" + m_objId);
            }
          }
          return "signIn";
        }

        boolean userHasPrivs;
        try {
          // Any failure while checking privileges yields "error" rather than a denial.
          userHasPrivs = UserUtils.hasPrivilege(user, pathInfo.getRequiredUserPrivileges());
        } catch (Exception ex) {
          addActionError(ex);
          return "error";
        }

        // The project privilege is checked only when the path requires one, and against all of the
        // user's projects.
        if (!userHasPrivs ||
            (pathInfo.getRequiredProjectPrivilege() != null && !UserUtils.hasPrivilege(user, UserUtils.getProjects(user),
                pathInfo.getRequiredProjectPrivilege()))) {
          return "insufficientPrivileges";
        }

      }
    }

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Redirecting to " + getRedirect());
    }

    return "redirect";
  }
}
