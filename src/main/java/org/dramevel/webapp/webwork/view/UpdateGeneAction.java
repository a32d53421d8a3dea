/*
 * Web action for gene objects. Its plain execute only reports success, and flipIsAnnotatedFlag
 * toggles the loaded gene's annotated flag and commits the Hibernate session.
 */
package org.dramevel.webapp.webwork.view;

import org.dramevel.api.Gene;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.ObjectType;
import org.dramevel.webapp.webwork.submission.AbstractUpdateObjectAction;
import org.dramevel.xwork.HibernateAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action is for updating the GENES.
 *
 *
 */
public class UpdateGeneAction extends AbstractUpdateObjectAction<Gene> implements HibernateAware {

  private static final Logger sf_logger = LoggerFactory.getLogger(UpdateGeneAction.class);


  @Override
  public String getObjCls() {
    return ObjectType.GENE.getShortName();
  }

  @Override
  public String execute() {
    return SUCCESS;
  }


  public String flipIsAnnotatedFlag() {
    AccessionObject accObj = getObject();
    // The toggle happens in memory first; it reaches the database only if the commit below
    // succeeds.
    accObj.setAnnotated(!accObj.isAnnotated());
    try {
      HibernateUtils.commit(getHibernateSession());
    } catch (Exception ex) {
      // Failures are logged with their cause, while the user sees only the generic err.default
      // text.
      sf_logger.error("Error flipping isAnnotated flag", ex);
      addActionError(getText("err.default"));
    }
    // The result is SUCCESS whether or not the commit failed; a failure shows up only as the
    // action error.
    return execute();
  }

}
