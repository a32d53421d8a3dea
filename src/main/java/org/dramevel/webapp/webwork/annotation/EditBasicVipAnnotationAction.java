/*
 * Handles two AJAX edits that detach a linked item from an annotation: a key publication
 * cross-reference, or a phenotype dataset accession. The setters fill in request parameters before
 * either action runs. Each action resolves the annotation's mapped class from the class name, then
 * loads the annotation and the item from the Hibernate session. It removes the link, commits, and
 * returns the annotation's version as JSON.
 */
package org.dramevel.webapp.webwork.annotation;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.dramevel.api.annotation.BasicVipAnnotation;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditBasicVipAnnotationAction extends BasicAction implements HibernateAware,EditAware {

  private static final Logger sf_logger = LoggerFactory.getLogger(EditBasicVipAnnotationAction.class);

  /**
   * Zero means the id was not supplied, because an unset long defaults to 0; the action guards
   * reject it, and likewise for m_objId.
   */
  private long m_xrefId;
  /**
   * Phenotype datasets use string accession ids, so null rather than zero marks a missing value.
   */
  private String m_phenoDsId;

  private long m_objId;
  private String m_objCls;

  public String ajaxRemoveKeyPmid() {
    if (m_xrefId != 0 && m_objId != 0 && !StringUtils.isBlank(m_objCls)) {
      try {
        ObjectType objType = ObjectType.lookupByName(m_objCls);
        BasicVipAnnotation ann = (BasicVipAnnotation) getHibernateSession().get(objType.getImplementingClass(), m_objId);
        CrossReference keyPmid = (CrossReference)getHibernateSession().get(CrossReference.class, m_xrefId);
        ann.removeKeyPmid(keyPmid);
        // The version is read only after the commit, so the response reflects the stored state.
        HibernateUtils.commit(getHibernateSession());
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("version", ann.getVersion());
        setAjaxJsonResult(jsonObj);
        return "ajaxResult";
      } catch (Exception ex) {
        // Any failure while loading, removing or committing is turned into an AJAX error instead
        // of being thrown.
        return ajaxError(ex);
      }
    }
    return ajaxError("Missing parameter");
  }

  public String ajaxRemovePhenotypeDataset() {
    if (m_phenoDsId != null && m_objId != 0 && !StringUtils.isBlank(m_objCls)) {
      try {
        ObjectType objType = ObjectType.lookupByName(m_objCls);
        BasicVipAnnotation ann = (BasicVipAnnotation) getHibernateSession().get(objType.getImplementingClass(), m_objId);
        // Unlike the cross-reference lookup, this row is keyed by the string accession id.
        AccessionIdentifier phenoDs = (AccessionIdentifier)getHibernateSession().get(DbAccessionIdentifier.class, m_phenoDsId);
        ann.removePhenotypeDataset(phenoDs);
        HibernateUtils.commit(getHibernateSession());
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("version", ann.getVersion());
        setAjaxJsonResult(jsonObj);
        return "ajaxResult";
      } catch (Exception ex) {
        return ajaxError(ex);
      }
    }
    return ajaxError("Missing parameter");
  }

  public void setXrefId(long xrefId) {
    m_xrefId = xrefId;
  }

  public void setObjId(long objId) {
    m_objId = objId;
  }

  public void setObjCls(String objCls) {
    m_objCls = objCls;
  }

  public void setPhenoDsId(String phenoDsId) {
    m_phenoDsId = phenoDsId;
  }
}
