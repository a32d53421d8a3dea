/*
 * Web action that creates, edits and deletes a splice-variant annotation belonging to a gene.
 * prepare() needs the annotation id and gene id set first; it loads the annotation or builds an
 * unsaved one and publishes it as request attribute "myObj". save() then checks the submitted
 * version, validates the form text through helper methods of EditVipAnnotationAction, copies
 * changed values onto the entity and commits the Hibernate session. ajaxRemove() deletes by id.
 * The Display getters fill the form, echoing the raw submitted text after a failed validation and
 * otherwise reading from the entity.
 */
package org.dramevel.webapp.webwork.annotation;

import com.google.common.collect.Sets;
import com.opensymphony.xwork.Preparable;

import java.util.List;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.dramevel.api.annotation.VipSpliceVariantAnnotation;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.annotation.DbVipSpliceVariantAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.util.XmlUtils;
import org.dramevel.webapp.HtmlUtil;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditVipSpliceVariantAnnotationAction extends BasicAction implements EditAware, HibernateAware, Preparable {

  private static final Logger sf_logger = LoggerFactory.getLogger(EditVipSpliceVariantAnnotationAction.class);
  private String m_geneId;
  /**
   * -1 means no id was submitted, so prepare() builds a new annotation instead of querying.
   */
  private long m_vipSpliceVarAnnId = -1;
  /**
   * Version the form was rendered with; save() compares it with the loaded entity to reject stale
   * submissions.
   */
  private long m_version;
  private VipSpliceVariantAnnotation m_vipSpliceVarAnn;
  private String m_spliceVarName;
  private String m_description;
  private String m_defXref;
  private String m_keyPmids;
  private String m_phenotypeDatasets;
  private String m_appendix;
  /**
   * Set by save() when any field fails validation; it switches the Display getters to the raw
   * submitted text.
   */
  private boolean m_hasErrors;


  @Override
  public void prepare() throws Exception {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Initializing...");
    }
    try {
      // The new object is not saved to the session here; save() replaces it with a session-bound
      // instance.
      if (m_vipSpliceVarAnnId == -1) {
        // new DbVipSpliceVariantAnnotation
        m_vipSpliceVarAnn = new DbVipSpliceVariantAnnotation();
        m_vipSpliceVarAnn.setGene((AccessionIdentifier)getHibernateSession().get(DbAccessionIdentifier.class, m_geneId));
        m_vipSpliceVarAnn.setUserId(getUser().getUserId());
      } else {
        List rez = getHibernateSession().createQuery("from DbVipSpliceVariantAnnotation vipSpliceVarAnn " +
            "where vipSpliceVarAnn.id = ?")
            .setLong(0, m_vipSpliceVarAnnId).list();
        // With no matching row m_vipSpliceVarAnn stays null, which save() reports as "Annotation
        // not found".
        if (rez.size() == 1) {
          m_vipSpliceVarAnn = (VipSpliceVariantAnnotation)rez.get(0);
        }
      }
      setRequestAttribute("myObj", m_vipSpliceVarAnn);
    } catch (Exception ex) {
      String msg = "Fatal error while preparing action: " + ex.getMessage();
      addActionError(msg, msg, ex, true);
    }
  }

  public String load() {
    return SUCCESS;
  }


  public String save() {

    if (m_vipSpliceVarAnn == null) {
      addActionError("Annotation not found.");
      return INPUT;
    }
    // For example, a form rendered at version 3 is rejected once another session has saved version
    // 4.
    if (m_version != m_vipSpliceVarAnn.getVersion()) {
      addActionError("Stale session or duplicate sessions, please restart and work only in one session.");
      return INPUT;
    }
    boolean isNew = false;
    try {

      // A negative id marks the unsaved object built in prepare(); it is swapped for one created
      // through HibernateUtils.newInstance with the gene and user set again.
      if (m_vipSpliceVarAnn.getId() < 0) {
        isNew = true;
        m_vipSpliceVarAnn = HibernateUtils.newInstance(getHibernateSession(), DbVipSpliceVariantAnnotation.class);
        m_vipSpliceVarAnn.setGene((AccessionIdentifier)getHibernateSession().get(DbAccessionIdentifier.class, m_geneId));
        m_vipSpliceVarAnn.setUserId(getUser().getUserId());
      }

      // validations
      if (StringUtils.isBlank(m_spliceVarName)) {
        addFieldError("spliceVarName", "Please enter a name");
        m_hasErrors = true;
      }

      // Each parse failure becomes a field error and validation continues, so every bad field is
      // reported in one round trip.
      CrossReference defXref = null;
      try {
        defXref = EditVipAnnotationAction.processDefinitiveXref(getHibernateSession(), m_defXref);
      } catch (PgkbException ex) {
        addFieldError("defXref", ex.getMessage());
        m_hasErrors = true;
      }

      SortedSet<CrossReference> keyPmids = Sets.newTreeSet();
      try {
        keyPmids = EditVipAnnotationAction.processXrefs(getHibernateSession(), m_keyPmids);
      } catch (PgkbException ex) {
        addFieldError("keyPmids", ex.getMessage());
        m_hasErrors = true;
      }

      SortedSet<AccessionIdentifier> phenotypeDatasets = Sets.newTreeSet();
      try {
        phenotypeDatasets = EditVipAnnotationAction.processPhenotypeDatasets(getHibernateSession(), m_phenotypeDatasets);
      } catch (PgkbException ex) {
        addFieldError("phenotypeDatasets", ex.getMessage());
        m_hasErrors = true;
      }

      if (m_hasErrors) {
        // Resetting the id to -1 keeps the redisplayed object marked as unsaved.
        if (isNew) {
          m_vipSpliceVarAnn.setId(-1);
        }
        setRequestAttribute("myObj", m_vipSpliceVarAnn);
        return INPUT;
      }

      // Validation above guarantees the name is not blank at this point.
      if (!m_spliceVarName.equals(m_vipSpliceVarAnn.getName())) {
        m_vipSpliceVarAnn.setName(m_spliceVarName);
      }
      if (!m_description.equals(m_vipSpliceVarAnn.getDescription())) {
        // The HTML copy is rebuilt only when the text changed: the text is cleaned with XmlUtils,
        // then converted from Confluence markup.
        m_vipSpliceVarAnn.setDescription(m_description);
        String descriptionClean = XmlUtils.cleanup(m_description);
        m_vipSpliceVarAnn.setDescriptionHtml(HtmlUtil.convertConfluenceToHtml(descriptionClean));
      }

      // Always overwritten, so a blank or failed reference input leaves the definitive reference
      // null.
      m_vipSpliceVarAnn.setDefinitiveXref(defXref);

      // Key PMIDs and phenotype datasets are only added; entries already on the annotation are not
      // removed here.
      for (CrossReference keyPmid : keyPmids) {
        m_vipSpliceVarAnn.addKeyPmid(keyPmid);
      }

      for (AccessionIdentifier pds : phenotypeDatasets) {
        m_vipSpliceVarAnn.addPhenotypeDataset(pds);
      }

      if (!m_appendix.equals(m_vipSpliceVarAnn.getAppendix())) {
        m_vipSpliceVarAnn.setAppendix(m_appendix);
        String appendixClean = XmlUtils.cleanup(m_appendix);
        m_vipSpliceVarAnn.setAppendixHtml(HtmlUtil.convertConfluenceToHtml(appendixClean));
      }

      // A negative version marks an entity that is not yet persisted, so it is registered with
      // save(); a loaded entity is already persistent and its changes are written at commit.
      if (m_vipSpliceVarAnn.getVersion() < 0) {
        getHibernateSession().save(m_vipSpliceVarAnn);
      }
      HibernateUtils.commit(getHibernateSession());

      setRequestAttribute("myObj", m_vipSpliceVarAnn);
      return SUCCESS;
    } catch (Exception ex) {
      // The entity stays on the request so the form can redisplay after a failure.
      setRequestAttribute("myObj", m_vipSpliceVarAnn);
      String msg = "Fatal error during save: " + ex.getMessage();
      addActionError(msg, msg, ex, true);
      return INPUT;
    }
  }

  /**
   * Deletes the annotation named by the submitted id and answers with that id as text, e.g. "42",
   * or an ajax error.
   */
  public String ajaxRemove() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Remove VipSpliceVariantAnnotation: " + m_vipSpliceVarAnnId);
    }

    // 0 and the default of -1 are treated as a missing id.
    if (m_vipSpliceVarAnnId == 0 || m_vipSpliceVarAnnId == -1) {
      return ajaxError("Missing parameter");
    }
    try {
      VipSpliceVariantAnnotation vipSpliceVarAnn = (VipSpliceVariantAnnotation)getHibernateSession().get(DbVipSpliceVariantAnnotation.class,
          m_vipSpliceVarAnnId);
      getHibernateSession().delete(vipSpliceVarAnn);
      HibernateUtils.commit(getHibernateSession());
      setAjaxResult(Long.toString(m_vipSpliceVarAnnId));
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }


  }

  public void setGeneId(String geneId) {
    m_geneId = geneId;
  }

  /**
   * Our primary key.
   */
  public void setVipSpliceVarAnnId(long id) {
    m_vipSpliceVarAnnId = id;
  }

  public long getVipSpliceVarAnnId() {
    return m_vipSpliceVarAnnId;
  }

  public long getVersion() {
    return m_version;
  }

  public void setVersion(long version) {
    m_version = version;
  }

  public VipSpliceVariantAnnotation getVipSpliceVarAnn() {
    return m_vipSpliceVarAnn;
  }

  /**
   * The Display getters feed the form fields; after errors they return exactly what the user
   * typed.
   */
  public String getSpliceVarNameDisplay() {
    if (m_hasErrors) {
      return m_spliceVarName;
    }
    return m_vipSpliceVarAnn.getName();
  }

  public void setSpliceVarName(String spliceVarName) {
    m_spliceVarName = spliceVarName;
  }

  public String getDescriptionDisplay() {
    if (m_hasErrors) {
      return m_description;
    }
    return m_vipSpliceVarAnn.getDescription();
  }

  public void setDescription(String description) {
    m_description = description;
  }

  public String getDefXrefDisplay() {
    // Falls back to the submitted text when the annotation has no definitive reference yet.
    if (m_hasErrors || m_vipSpliceVarAnn.getDefinitiveXref() == null) {
      return m_defXref;
    }
    return m_vipSpliceVarAnn.getDefinitiveXref().getResourceId();
  }

  public void setDefXref(String defXref) {
    m_defXref = defXref;
  }

  /**
   * After a successful load or save the field starts empty, because save() adds the entered PMIDs
   * to the existing ones rather than replacing them.
   */
  public String getKeyPmidsDisplay() {
    if (m_hasErrors) {
      return m_keyPmids;
    }
    return "";
  }

  public void setKeyPmids(String keyPmids) {
    m_keyPmids = keyPmids;
  }

  /**
   * Empty unless redisplaying after errors, for the same additive reason as the key PMIDs.
   */
  public String getPhenotypeDatasetsDisplay() {
    if (m_hasErrors) {
      return m_phenotypeDatasets;
    }
    return "";
  }

  public void setPhenotypeDatasets(String phenotypeDatasets) {
    m_phenotypeDatasets = phenotypeDatasets;
  }

  public String getAppendixDisplay() {
    if (m_hasErrors) {
      return m_appendix;
    }
    return m_vipSpliceVarAnn.getAppendix();
  }

  public void setAppendix(String appendix) {
    m_appendix = appendix;
  }
}
