/*
 * AJAX action that adds and removes metabolization controls for the drug supplied by
 * AbstractUpdateObjectAction. ajaxAdd loads the enzyme gene and builds a metabolization through
 * DrugUtils, passing the current drug in both of its drug positions together with the phase. It
 * then commits and replies "accessionId||metabolite text||metabolite". ajaxRemove deletes a
 * control together with its targets and replies with the control's accession ID.
 */
package org.dramevel.webapp.webwork.annotation;

import org.apache.commons.lang.StringUtils;
import org.dramevel.api.Drug;
import org.dramevel.api.Gene;
import org.dramevel.api.pathway.Control;
import org.dramevel.db.DbGene;
import org.dramevel.db.pathway.DbControl;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.util.DrugUtils;
import org.dramevel.webapp.webwork.submission.AbstractUpdateObjectAction;
import org.dramevel.xwork.EditAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action for working with metabolites via AJAX calls
 */
public class EditMetaboliteAction extends AbstractUpdateObjectAction<Drug> implements EditAware {
  private static final Logger sf_logger = LoggerFactory.getLogger(EditMetaboliteAction.class);
  private String m_enzymeId;
  private String m_controlId;
  /**
   * Must be a positive integer; null, zero and negative values are rejected before any database
   * work.
   */
  private Integer m_phase;

  public String ajaxAdd() throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("adding metabolite: "+getObject()+" "+getEnzymeId());
    }
    if (StringUtils.isBlank(getEnzymeId()) || m_phase == null || m_phase <= 0) {
      return ajaxError("Missing parameters");
    }

    try {
      // load may return a proxy, so a bad enzyme ID can fail inside DrugUtils; the exception is
      // caught below and returned through ajaxError.
      Gene enzyme = (DbGene)getHibernateSession().load(DbGene.class, getEnzymeId());
      Control metabolization = DrugUtils.makeMetabolization(getHibernateSession(), getObject(), getObject(), enzyme, getPhase());
      HibernateUtils.commit(getHibernateSession());

      setAjaxResult(metabolization.getAccessionId()+"||"+
          DrugUtils.getMetaboliteText(getHibernateSession(), metabolization)+
          "||metabolite");
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  public String ajaxRemove() throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("removing metabolite");
    }
    if (StringUtils.isBlank(m_controlId)) {
      return ajaxError("Missing parameter");
    }

    try {
      Control control = (DbControl) getHibernateSession().load(DbControl.class, m_controlId);
      // Each target is deleted before the control itself, and everything is committed together in
      // a single commit.
      for (AccessionIdentifier accId : control.getTargets()) {
        getHibernateSession().delete(accId);
      }
      getHibernateSession().delete(control);
      HibernateUtils.commit(getHibernateSession());
      // Read from the in-memory object after the deletion has been committed, so the caller learns
      // which control went away.
      setAjaxResult(control.getAccessionId());
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  public String getEnzymeId() {
    return m_enzymeId;
  }

  public void setEnzymeId(String enzymeId) {
    m_enzymeId = enzymeId;
  }

  public String getControlId() {
    return m_controlId;
  }

  public void setControlId(String controlId) {
    m_controlId = controlId;
  }

  public Integer getPhase() {
    return m_phase;
  }

  public void setPhase(Integer phase) {
    m_phase = phase;
  }
}
