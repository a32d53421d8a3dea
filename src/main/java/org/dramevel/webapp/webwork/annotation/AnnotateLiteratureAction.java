/*
 * Lets curators link a literature record to sets of gene, drug, disease, haplotype and pathway
 * accession identifiers, stored as one literature annotation. ajaxAnnotate loads the literature
 * through the inherited preload and creates or rebuilds the annotation in the action's Hibernate
 * session. It then marks the literature curated and commits, and finally approves the annotation
 * through an ApprovalContext built on a separate live session. ajaxRemove deletes the annotation
 * from both sessions, and ajaxLitAnnData reports it as JSON grouped by object type. ajaxAnnotate
 * creates an annotation when m_literatureAnnotationId is negative; the other two calls fall back
 * to the literature id when it is not positive.
 */
package org.dramevel.webapp.webwork.annotation;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.SortedSet;

import org.hibernate.Query;
import org.hibernate.Session;
import org.json.JSONException;
import org.json.JSONObject;
import org.dramevel.api.PharmacogeneticKnowledgeCategories;
import org.dramevel.api.annotation.LiteratureAnnotation;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.annotation.DbLiteratureAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ServiceNotAvailableException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.model.lit.CurationState;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.xwork.EditAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotateLiteratureAction extends ViewLiteratureAction implements EditAware {

  private final static Logger sf_logger = LoggerFactory.getLogger(AnnotateLiteratureAction.class);

  /**
   * -1 means no annotation is chosen. ajaxAnnotate treats any negative value as new and 0 or more
   * as existing, while ajaxRemove and ajaxLitAnnData use the id only above 0, so 0 makes them
   * search by literature id.
   */
  private long m_literatureAnnotationId = -1;
  /**
   * Request-bound accession id strings, kept sorted so they are linked in order; the setters may
   * replace a set with null, and ajaxAnnotate skips a null set.
   */
  private SortedSet<String> m_geneIds = Sets.newTreeSet();
  private SortedSet<String> m_drugIds = Sets.newTreeSet();
  private SortedSet<String> m_diseaseIds = Sets.newTreeSet();
  private SortedSet<String> m_haplotypeIds = Sets.newTreeSet();
  private SortedSet<String> m_pathwayIds = Sets.newTreeSet();

  public void setLiteratureAnnotationId(long id) {
    m_literatureAnnotationId = id;
  }

  public long getLiteratureAnnotationId() {
    return m_literatureAnnotationId;
  }

  public SortedSet<String> getGeneIds() {
    return m_geneIds;
  }

  public void setGeneIds(SortedSet<String> geneIds) {
    m_geneIds = geneIds;
  }

  public SortedSet<String> getDrugIds() {
    return m_drugIds;
  }

  public void setDrugIds(SortedSet<String> drugIds) {
    m_drugIds = drugIds;
  }

  public SortedSet<String> getDiseaseIds() {
    return m_diseaseIds;
  }

  public void setDiseaseIds(SortedSet<String> diseaseIds) {
    m_diseaseIds = diseaseIds;
  }

  public SortedSet<String> getHaplotypeIds() {
    return m_haplotypeIds;
  }

  public void setHaplotypeIds(SortedSet<String> haplotypeIds) {
    m_haplotypeIds = haplotypeIds;
  }

  public SortedSet<String> getPathwayIds() {
    return m_pathwayIds;
  }

  public void setPathwayIds(SortedSet<String> pathwayIds) {
    m_pathwayIds = pathwayIds;
  }

  @Override
  public UserPrivilege getMinimumEditPrivilege() {
    // Reports curator as the minimum privilege through EditAware.
    return UserPrivilege.DRAMEVEL_CURATOR;
  }

  public String ajaxAnnotate() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("setting up the lit ann....");
      sf_logger.debug("---> pmid = "+getPmid());
      sf_logger.debug("---> literatureAnnotationId = "+m_literatureAnnotationId);
    }

    try {
      // preload fills the literature from the PMID; a null literature means it failed, and its
      // first action error, if any, is reported instead of the generic message.
      preload();
      if (getLiterature() == null) {
        if (hasActionErrors()) {
          return ajaxError((String)getActionErrors().iterator().next());
        } else {
          return ajaxError("Invalid PMID");
        }
      }

      Session session = getHibernateSession();

      LiteratureAnnotation litAnn = null;
      // create a new litAnn if none is pre-set, otherwise reuse and clear the existing one
      if (m_literatureAnnotationId < 0) {
        litAnn = HibernateUtils.newInstance(session, DbLiteratureAnnotation.class);
      } else {
        // Clearing the loaded annotation makes the submitted ids replace its previous links
        // instead of adding to them.
        litAnn = (LiteratureAnnotation) session.get(DbLiteratureAnnotation.class, m_literatureAnnotationId);
        ((DbLiteratureAnnotation)litAnn).clear();
      }

      // the geneId
      if (m_geneIds != null && !m_geneIds.isEmpty()) {
        // Each id is loaded by primary key as an accession identifier and linked. The five loops
        // differ only in the set they read, and all of them add to one collection, so the split by
        // type exists again only when createJsonLitAnn rebuilds it.
        for (String id: m_geneIds) {
          AccessionIdentifier accId = (AccessionIdentifier) session.get(DbAccessionIdentifier.class, id);
          litAnn.addRelatedObject(accId);
        }
      }
      // the drugId
      if (m_drugIds != null && !m_drugIds.isEmpty()) {
        for (String id: m_drugIds) {
          AccessionIdentifier accId = (AccessionIdentifier) session.get(DbAccessionIdentifier.class, id);
          litAnn.addRelatedObject(accId);
        }
      }
      // the diseaseIds
      if (m_diseaseIds != null && !m_diseaseIds.isEmpty()) {
        for (String id: m_diseaseIds) {
          AccessionIdentifier accId = (AccessionIdentifier) session.get(DbAccessionIdentifier.class, id);
          litAnn.addRelatedObject(accId);
        }
      }
      // the haplotypeIds
      if (m_haplotypeIds != null && !m_haplotypeIds.isEmpty()) {
        for (String id: m_haplotypeIds) {
          AccessionIdentifier accId = (AccessionIdentifier) session.get(DbAccessionIdentifier.class, id);
          litAnn.addRelatedObject(accId);
        }
      }
      // the pathwayIds
      if (m_pathwayIds != null && !m_pathwayIds.isEmpty()) {
        for (String id: m_pathwayIds) {
          AccessionIdentifier accId = (AccessionIdentifier) session.get(DbAccessionIdentifier.class, id);
          litAnn.addRelatedObject(accId);
        }
      }
      // the literature Id
      litAnn.setLiteratureId(getLitId());

      // save who did this
      litAnn.setUserId(getUser().getUserId());

      // Only a new annotation needs save; a loaded one is already persistent, and the commit below
      // flushes its changes.
      if (m_literatureAnnotationId < 0) {
        session.save(litAnn);
      }

      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Updating the literature....");
      }

      Literature literature = getLiterature();
      // The literature loaded by preload is changed in the same session, so one commit stores the
      // annotation and the curated state together.
      literature.setCuratorId(getUser().getUserId());
      literature.setCurationState(CurationState.CURATED);


      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Saving the changes for lit and lit ann....");
      }
      HibernateUtils.commit(session);

      // Approval runs only after the edit session is committed, so if approval fails the committed
      // edit stays and the exception becomes an AJAX error. The live session is closed in finally
      // whether or not its commit happened.
      Session session_live = null;
      try {
        session_live = HibernateUtils.getLiveSession();
        ApprovalContext context = new ApprovalContext(session_live, session, null);
        litAnn.approve(context);
        context.saveNewObjects();
        HibernateUtils.commit(session_live);
      } finally {
        if (session_live != null) {
          HibernateUtils.close(session_live);
        }
      }
    } catch (ServiceNotAvailableException ex) {
      // This exception type from any step above gets a try-again message; every other exception
      // goes through the generic ajaxError.
      return ajaxError("NCBI Entrez temporarily unavailable, please try again later.", ex, false);
    } catch (Exception ex) {
      return ajaxError(ex);
    }

    return SUCCESS;
  }

  public String ajaxRemove() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Removing the literature Annotation on literature: " + getLitId());
      sf_logger.debug("Literature Annotation : " + m_literatureAnnotationId);
    }

    Session session = getHibernateSession();
    try {

      // first get the literature annotation
      LiteratureAnnotation litAnn = null;
      // A positive id loads that annotation; otherwise the first annotation found for the
      // literature id is taken, and the query sets no ordering, so with several matches which one
      // comes first is not fixed.
      if (m_literatureAnnotationId > 0) {
        litAnn = (LiteratureAnnotation) session.get(DbLiteratureAnnotation.class, m_literatureAnnotationId);
      } else {
        Query qry = session.createQuery("from DbLiteratureAnnotation litAnn where litAnn.literatureId = ?");
        qry.setParameter(0, getLitId());

        @SuppressWarnings("unchecked") List<LiteratureAnnotation> results = qry.list();
        if (results != null && !results.isEmpty()) {
          litAnn = results.get(0);
        }
      }

      // remove the literature annotation from the literature annotation table
      session.delete(litAnn);

      // remove the literature annotation from the live database
      Session session_live = null;
      // The live copy, found by the same id, is deleted and committed before the edit session
      // commits, so a failure in the final commit leaves the live row already gone; a missing live
      // copy is skipped.
      try {
        session_live = HibernateUtils.getLiveSession();
        LiteratureAnnotation litAnn_live = (LiteratureAnnotation) session_live.get(DbLiteratureAnnotation.class,
            litAnn.getId());
        if (litAnn_live != null) {
          session_live.delete(litAnn_live);
          HibernateUtils.commit(session_live);
        }
      } finally {
        if (session_live != null) {
          HibernateUtils.close(session_live);
        }
      }

      // commit the removal
      HibernateUtils.commit(session);
    } catch (Exception ex) {
      // Any failure is logged and returned as an AJAX error.
      sf_logger.error("Error removing the relationship from the literature", ex);
      return ajaxError(ex);
    }

    return SUCCESS;
  }

  public String ajaxLitAnnData() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("in ajaxLitAnnData()...");
    }

    Session session = getHibernateSession();

    JSONObject json_results = new JSONObject();

    try {

      // first get the literature annotation
      LiteratureAnnotation litAnn = null;
      // Same selection as in ajaxRemove.
      if (m_literatureAnnotationId > 0) {
        litAnn = (LiteratureAnnotation) session.get(DbLiteratureAnnotation.class, m_literatureAnnotationId);
      } else {
        Query qry = session.createQuery("from DbLiteratureAnnotation litAnn where litAnn.literatureId = ?");
        qry.setParameter(0, getLitId());

        @SuppressWarnings("unchecked") List<LiteratureAnnotation> results = qry.list();
        if (results != null && !results.isEmpty()) {
          litAnn = results.get(0);
        }
      }

      // With no annotation the value is null, which org.json's put treats as removing the key.
      // "results" is then absent and "total" is 0.
      json_results.put("results", createJsonLitAnn(session, litAnn));
      json_results.put("total", litAnn == null ? 0 : 1);

      setAjaxJsonResult(json_results);

    } catch (Exception ex) {
      sf_logger.error("Error retrieving the literature annotation data", ex);
      return ajaxError(ex);
    }

    // Returns the ajaxResult outcome so the JSON set above is sent, unlike the other two calls,
    // which return SUCCESS.
    return "ajaxResult";
  }

  private JSONObject createJsonLitAnn(Session session, LiteratureAnnotation litAnn)
      throws JSONException, PgkbException {

    if (litAnn == null) {
      return null;
    }

    JSONObject jLitAnn = new JSONObject();

    if (litAnn.getRelatedObjects() != null && !litAnn.getRelatedObjects().isEmpty()) {

      // Related objects are split by ObjectType into sets ordered by AccessionIdentifier's natural
      // ordering; any other type throws PgkbException, which makes ajaxLitAnnData return an error
      // instead of partial data.
      SortedSet<AccessionIdentifier> geneIds = Sets.newTreeSet();
      SortedSet<AccessionIdentifier> drugIds = Sets.newTreeSet();
      SortedSet<AccessionIdentifier> diseaseIds = Sets.newTreeSet();
      SortedSet<AccessionIdentifier> haplotypeIds = Sets.newTreeSet();
      SortedSet<AccessionIdentifier> pathwayIds = Sets.newTreeSet();

      for (Object id : litAnn.getRelatedObjects()) {
        AccessionIdentifier accId = (AccessionIdentifier) id;
        if (accId.getObjectType() == ObjectType.GENE) {
          geneIds.add(accId);
        } else if (accId.getObjectType() == ObjectType.DRUG) {
          drugIds.add(accId);
        } else if (accId.getObjectType() == ObjectType.DISEASE) {
          diseaseIds.add(accId);
        } else if (accId.getObjectType() == ObjectType.HAPLOTYPE) {
          haplotypeIds.add(accId);
        } else if (accId.getObjectType() == ObjectType.PATHWAY) {
          pathwayIds.add(accId);
        } else {
          throw new PgkbException("Not support object type (" + accId.getObjectType().getDisplayName()
              + ") in literature annotation.");
        }
      }

      // A key is written only for a non-empty group, and litAnnId always, so an annotation with
      // one gene and two drugs yields geneIds, drugIds and litAnnId, and one with no links yields
      // only litAnnId.
      if (geneIds != null && !geneIds.isEmpty()) {
        jLitAnn.put("geneIds", FindAccessionIdAction.jsonAccIdSetBuilder(session, geneIds));
      }
      if (drugIds != null && !drugIds.isEmpty()) {
        jLitAnn.put("drugIds", FindAccessionIdAction.jsonAccIdSetBuilder(session, drugIds));
      }
      if (diseaseIds != null && !diseaseIds.isEmpty()) {
        jLitAnn.put("diseaseIds", FindAccessionIdAction.jsonAccIdSetBuilder(session, diseaseIds));
      }
      if (haplotypeIds != null && !haplotypeIds.isEmpty()) {
        jLitAnn.put("haplotypeIds", FindAccessionIdAction.jsonAccIdSetBuilder(session, haplotypeIds));
      }
      if (pathwayIds != null && !pathwayIds.isEmpty()) {
        jLitAnn.put("pathwayIds", FindAccessionIdAction.jsonAccIdSetBuilder(session, pathwayIds));
      }
    }

    jLitAnn.put("litAnnId", litAnn.getId());

    return jLitAnn;
  }

  /**
   * Adds PD and PK as true only for the flags that are set and omits false flags, so categories
   * with neither flag give an empty object.
   */
  public static JSONObject jsonCategoriesBuilder(PharmacogeneticKnowledgeCategories categories) throws JSONException {
    JSONObject jCat = new JSONObject();

    if (categories.isPharmacodynamic()) {
      jCat.put("PD", true);
    }
    if (categories.isPharmacokinetic()) {
      jCat.put("PK", true);
    }

    return jCat;
  }
}
