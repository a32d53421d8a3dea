package org.dramevel.webapp.webwork.annotation;

import com.opensymphony.xwork.Preparable;

import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.dramevel.api.EvidenceAware;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.CrossReferencesAware;
import org.dramevel.model.ObjectType;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action class to edit {@link CrossReference}.
 */
public class EditCrossReferenceAction extends BasicAction implements HibernateAware, EditAware,Preparable {
  private static final Logger sf_logger = LoggerFactory.getLogger(EditCrossReferenceAction.class);

  private long m_xrefId;
  private CrossReferenceResource m_resource;
  private String m_resourceId;
  private String m_name;
  private String m_objId;
  private String m_objCls;
  private Object m_object;
  private boolean m_isEvidenceAware;

  /**
   *
   * {@inheritDoc}
   */
  public void prepare() {
    ObjectType objType = ObjectType.lookupByName(m_objCls);
    try {
      long id = Long.parseLong(m_objId);
      if (objType != null) {
        m_object = getHibernateSession().get(objType.getImplementingClass(), id);
      } else {
        m_object = getHibernateSession().get(m_objCls, id);
      }
    } catch (NumberFormatException ex) {
      // Not a number, that's okay. Fall through to the string id.
      if (objType != null) {
        m_object = getHibernateSession().get(objType.getImplementingClass(), m_objId);
      } else {
        m_object = getHibernateSession().get(m_objCls, m_objId);
      }
    }
    if (m_object == null) {
      addActionError("Cannot find "+m_objCls+":"+m_objId);
    }
  }

  /**
   * Create a new CrossReference based on info in fields and stuff it in database.
   *
   * @return ajaxResult
   *
   * @throws PgkbException
   */
  public String ajaxAdd() throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("adding xref");
    }
    if (!isUserIsDeveloper()) {
      return ajaxAuthError();
    }
    try {
      if (m_resource != null && m_resourceId != null) {
        CrossReference xref = CrossReferenceUtils.createXref(getHibernateSession(), m_resource, m_resourceId, m_name);
        if (m_isEvidenceAware) {
          EvidenceAware eaObj = ((EvidenceAware) m_object);
          if (eaObj.getEvidence().contains(xref)) {
            return ajaxError("Cross-reference already exists.");
          }
          eaObj.addEvidence(xref);
        } else {
          CrossReferencesAware caObj = ((CrossReferencesAware) m_object);
          if (caObj.getCrossReferences().contains(xref)) {
            return ajaxError("Cross-reference already exists.");
          }
          caObj.addCrossReference(xref);
        }
        HibernateUtils.commit(getHibernateSession());
        m_xrefId = xref.getId();
        // prep a short string to be displayed to the user
        String displayName = xref.getName();
        if (StringUtils.isEmpty(m_name)) {
          displayName = xref.getResourceId();
        }
        // send back a JSON object
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("xrefId",m_xrefId);
        jsonObj.put("xrefResource", m_resource.getDisplayName());
        jsonObj.put("xrefUrl", CrossReferenceUtils.getUrl(xref));
        jsonObj.put("xrefDisplayName", displayName);
        jsonObj.put("xrefResourceId", m_resource.getId());
        setAjaxJsonResult(jsonObj);
      }
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }
	
  /**
   * Remove a Cross Reference from a given object
   * 
   * @return ajaxResult
   * @throws PgkbException on error
   */
  public String ajaxRemove() throws PgkbException {
  	if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("removing xref");
    }
    if (!isUserIsDeveloper()) {
      return ajaxAuthError();
    }
    if (m_xrefId == -1) {
      return ajaxError("No xref to delete.");
    }
		try {
			CrossReference xrefRemove = null;
			SortedSet<CrossReference> xrefs;
			if (m_isEvidenceAware) {
				xrefs = ((EvidenceAware) m_object).getEvidence();
			} else {
        xrefs = ((CrossReferencesAware) m_object).getCrossReferences();
			}
		  for(CrossReference xref : xrefs) {
		  	if (xref.getId() == m_xrefId) {
		  		xrefRemove = xref;
		  		break;
		  	}
		  }
			if (xrefRemove != null) {
	      if (m_isEvidenceAware) {
					((EvidenceAware) m_object).removeEvidence(xrefRemove);
				} else {
					((CrossReferencesAware) m_object).removeCrossReference(xrefRemove);
				}
	      HibernateUtils.commit(getHibernateSession());
		    JSONObject jsonObj = new JSONObject();
		    jsonObj.put("xrefId", xrefRemove.getId());
		    setAjaxJsonResult(jsonObj);
		    return "ajaxResult";
	    }
			return ajaxError("NO MATCH!");
		} catch(Exception ex) {
			return ajaxError(ex);
		}
	}

  /**
   * Get xref id.
   * 
   * @return long id
   */
  public long getXrefId() {
    return m_xrefId;
  }

  /**
   * @param xrefId xref id
   */
  public void setXrefId(long xrefId) {
    m_xrefId=xrefId;
  }

  /**
   * @return Resource
   */
  public CrossReferenceResource getResource() {
    return m_resource;
  }

  /**
   *
   * @param resource Resource.
   */
  public void setResource(CrossReferenceResource resource) {
    m_resource = resource;
  }

  /**
   *
   * @return Resource id of CrossReference.
   */
  public String getResourceId() {
    return m_resourceId;
  }

  /**
   * Setter for resource id
   * @param resourceId String
   */
  public void setResourceId(String resourceId) {
    m_resourceId = StringUtils.trimToNull(resourceId);
  }

  /**
   * getter for xref name
   *
   * @return String
   */
  public String getName() {
    return m_name;
  }

  /**
   * Setter for xref name
   * @param name String
   */
  public void setName(String name) {
    m_name = StringUtils.trimToNull(name);
  }

  /**
   * Set Object ID to which cross-reference is to be added
   *
   * @param objId Object ID
   */
  public void setObjId(String objId) {
    m_objId = objId;
  }

  /**
   * Set Object Class to which cross-reference is to be added
   *
   * @param objCls Object Class
   */
  public void setObjCls(String objCls) {
    m_objCls = objCls;
  }

  /**
   *
   * @return The object to attach the xref to.
   */
  public Object getObject() {
    return m_object;
  }

  /**
   *
   * @param object Object to attach the xref to.
   */
  public void setObject(Object object) {
    m_object = object;
  }

  /**
   *
   * @param evidenceAware Flag to indicate the object implements EvidenceAware
   */
  public void setEvidenceAware(boolean evidenceAware) {
    m_isEvidenceAware = evidenceAware;
  }
}
