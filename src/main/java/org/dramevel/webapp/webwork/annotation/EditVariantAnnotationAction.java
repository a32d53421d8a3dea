/*
 * Prepares the values for a form that edits a variant annotation. When an annotation id is
 * supplied, `execute` loads that annotation and fills in its literature id, location text and
 * data-type short name. It then looks up the resource id of the article with that literature id.
 * Request values reach the fields through the setters before `execute` runs, and the getters
 * expose the results. Editing requires curator privilege.
 */
package org.dramevel.webapp.webwork.annotation;

import org.apache.commons.lang3.StringUtils;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.db.annotation.DbBasicVariantAnnotation;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditVariantAnnotationAction extends BasicAction implements HibernateAware, EditAware {
  private static final Logger sf_logger = LoggerFactory.getLogger(EditVariantAnnotationAction.class);

  /**
   * The value -1 means the id was not supplied, and `execute` compares both ids against it to
   * decide which lookups run.
   */
  private long m_literatureId = -1;
  private long m_variantAnnotationId = -1;
  private String m_varLoc;
  private String m_varAnnType;
  private String m_pmid;


  public long getLiteratureId() {
    return m_literatureId;
  }

  public void setLiteratureId(long literatureId) {
    m_literatureId = literatureId;
  }

  public long getVariantAnnotationId() {
    return m_variantAnnotationId;
  }

  public void setVariantAnnotationId(long variantAnnotationId) {
    m_variantAnnotationId = variantAnnotationId;
  }

  public String getVarLoc() {
    return m_varLoc;
  }

  public void setVarLoc(String loc) {
    m_varLoc = loc;
  }

  public String getVarAnnType() {
    return m_varAnnType;
  }

  public void setVarAnnType(String varAnnType) {
    // Blank input becomes null and other input is stripped, so " x " is stored as "x".
    m_varAnnType = StringUtils.stripToNull(varAnnType);
  }

  public String getPmid() {
    return m_pmid;
  }

  @Override
  public UserPrivilege getMinimumEditPrivilege() {
    return UserPrivilege.DRAMEVEL_CURATOR;
  }

  @Override
  public String execute() {
    // A supplied annotation id makes the stored annotation's values replace any literature id,
    // location or type given as parameters.
    if (m_variantAnnotationId != -1) {
      BasicVariantAnnotation va = (BasicVariantAnnotation)getHibernateSession().get(DbBasicVariantAnnotation.class, m_variantAnnotationId);
      if (va == null) {
        addActionError("Cannot find variant annotation (id is " + m_variantAnnotationId + ").");
        return INPUT;
      }
      m_literatureId = va.getLiteratureId();
      // Only SNP and HAPLOTYPE locations set `m_varLoc`; other types keep whatever value was
      // supplied.
      switch (va.getLocation().getType()) {
        case SNP :
          m_varLoc = va.getLocation().getRsId();
          break;
        case HAPLOTYPE :
          if (va.getLocation().getGenes() == null || va.getLocation().getGenes().size() == 0) {
            // The error is recorded but execution goes on, and `m_varLoc` keeps its earlier value.
            addActionError("Haplotype location without a gene!");
            break;
          }
          // A haplotype with several genes shows only the symbol of the first one.
          m_varLoc = va.getLocation().getGenes().first().getSymbol();
          break;
        default :
          break;
      }
      m_varAnnType = va.getVariantDataType().getShortName();
    }
    if (m_literatureId != -1) {
      // Only literature of type ARTICLE matches, so any other type gives null here, and more than
      // one matching row makes `uniqueResult` throw.
      m_pmid = (String)getHibernateSession()
          .createQuery("select lit.resourceId from Literature lit where lit.id=? and lit.type=?")
          .setLong(0, m_literatureId)
          .setParameter(1, LiteratureType.ARTICLE)
          .uniqueResult();
    }
    // `m_pmid` is also null when no literature id was available at all, so that case also returns
    // INPUT.
    if (m_pmid == null) {
      addActionError("Cannot find literature (id is -1).");
      return INPUT;
    }
    return SUCCESS;
  }
}
