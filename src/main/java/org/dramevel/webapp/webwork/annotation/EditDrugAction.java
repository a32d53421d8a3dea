/*
 * Curator-only web action that edits a drug record, adds or removes its component drugs, and
 * copies a drug from the preview database to the live one. Request parameters arrive through the
 * setters, and validate records action errors for a non-curator user or a blank drug ID. Each edit
 * method loads the drug from the request's Hibernate session, applies the change, commits, and
 * answers the AJAX caller with "[RELOAD]". An unknown drug ID adds an action error and returns
 * "input" with nothing committed. ajaxApproveDrug does not use the request session: it opens its
 * own preview and live sessions and closes both itself.
 */
package org.dramevel.webapp.webwork.annotation;

import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.Drug;
import org.dramevel.api.DrugType;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbDrug;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.LuceneObjectFinder;
import org.dramevel.util.UserUtils;
import org.dramevel.util.XmlUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditDrugAction extends BasicAction implements HibernateAware, UserRequired {
  private static final Logger sf_logger = LoggerFactory.getLogger(EditDrugAction.class);
  private String m_drugId;
  private String m_componentId;
  /**
   * Optional new type; execute leaves the stored type unchanged while this is null.
   */
  private DrugType m_type;
  /**
   * Stored already stripped and passed through XmlUtils.cleanup by setName, so execute only has to
   * test it for blankness.
   */
  private String m_name;

  @Override
  public void validate() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Validating");
    }
    // Both checks always run, so a non-curator who also omits the drug ID gets both errors
    // together.
    if (!UserUtils.isCurator(getUser())) {
      addActionError(getText("err.privs"));
    }

    if (StringUtils.isBlank(m_drugId)) {
      addActionError("Drug ID not specified for edit action");
    }
  }

  public String execute() {
    // get returns null for an unknown ID rather than a proxy, which is what makes the null check
    // below work.
    Drug drug = (Drug)getHibernateSession().get(DbDrug.class, m_drugId);
    if (drug == null) {
      addActionError("No Drug found with ID "+m_drugId);
      return "input";
    }

    // Only a non-null type and a non-blank name are applied, so one request can change either
    // field and leave the other as stored.
    if (getType() != null) {
      drug.setType(getType());
    }
    if (!StringUtils.isBlank(getName())) {
      drug.setName(getName());
    }

    HibernateUtils.commit(getHibernateSession());
    setAjaxResult("[RELOAD]");
    return "ajaxResult";
  }

  public String ajaxApproveDrug() {
    // The drug is read from preview and approved into live; only the live session is committed,
    // and the finally block closes both sessions on every return path.
    Session liveSession = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
    Session prevSession = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    try {
      DbDrug drug = (DbDrug)prevSession.get(DbDrug.class, m_drugId);
      Set<AccessionIdentifier> dummy = Sets.newHashSet();
      dummy.add(drug);
      // The context gets the live session, the preview session and a one-element set holding just
      // this drug.
      ApprovalContext context = new ApprovalContext(liveSession, prevSession, dummy);
      if (drug == null) {
        addActionError("No Drug found with ID "+m_drugId);
        return "input";
      }

      try {
        // A PgkbException from approval is returned through ajaxError, and the live session is
        // closed without a commit.
        drug.approve(context);

        HibernateUtils.commit(liveSession);
        setAjaxResult("Drug approved");
        return "ajaxResult";
      } catch (PgkbException ex) {
        return ajaxError(ex);
      }
    } finally {
      HibernateUtils.close(prevSession);
      HibernateUtils.close(liveSession);
    }
  }

  public String ajaxAddComponent() {
    Drug drug = (Drug)getHibernateSession().get(DbDrug.class, m_drugId);
    if (drug == null) {
      addActionError("No Drug found with ID "+m_drugId);
      return "input";
    }

    try {
      // The component ID parameter is treated as a drug name and resolved by exact name match, not
      // looked up as an accession ID.
      Drug comp = getDrugFromName(getHibernateSession(), getComponentId());
      if (comp == null) {
        addActionError("No Drug found with ID "+getComponentId());
        return "input";
      }
      drug.addComponent(comp);
      HibernateUtils.commit(getHibernateSession());
      setAjaxResult("[RELOAD]");
      return "ajaxResult";
    } catch (PgkbException ex) {
      return ajaxError(ex);
    }
  }

  public String ajaxRemoveComponent() {
    Drug drug = (Drug)getHibernateSession().get(DbDrug.class, m_drugId);
    if (drug == null) {
      addActionError("No Drug found with ID "+m_drugId);
      return "input";
    }

    try {
      Drug comp = getDrugFromName(getHibernateSession(), getComponentId());
      if (comp == null) {
        addActionError("No Drug found with ID "+getComponentId());
        return "input";
      }
      // Mirrors ajaxAddComponent: same name lookup, same commit and "[RELOAD]" reply.
      drug.removeComponent(comp);
      HibernateUtils.commit(getHibernateSession());
      setAjaxResult("[RELOAD]");
      return "ajaxResult";
    } catch (PgkbException ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Opens a new Lucene finder on each call and closes it in finally, even when the lookup throws.
   * The match is limited to drugs, and the accession ID it yields is fetched with get, so an ID
   * with no row gives null.
   */
  private static Drug getDrugFromName(Session session, String name) throws PgkbException {
    LuceneObjectFinder finder = new LuceneObjectFinder();
    finder.open();
    try {
      LuceneAccessionIdentifier luceneAccId = finder.getExactNameMatch(name, ObjectType.DRUG);
      return (Drug)session.get(DbDrug.class, luceneAccId.getAccessionId());
    } finally {
      finder.close();
    }
  }

  public String getDrugId() {
    return m_drugId;
  }

  public void setDrugId(String drugId) {
    m_drugId = drugId;
  }

  public DrugType getType() {
    return m_type;
  }

  public void setType(DrugType type) {
    m_type = type;
  }

  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    // For example, "  Aspirin " is stored as "Aspirin" after cleanup, and a whitespace-only value
    // reaches cleanup as null.
    m_name = XmlUtils.cleanup(StringUtils.stripToNull(name));
  }

  public String getComponentId() {
    return m_componentId;
  }

  public void setComponentId(String componentId) {
    m_componentId = componentId;
  }
}
