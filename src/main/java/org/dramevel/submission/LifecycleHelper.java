/*
 * Copies objects from the preview database to the live one and removes a submission's objects from
 * either database. On approval, annotations tied to an accession id are matched between preview
 * and live by synchronizeBasicApprovables, and top-level objects are approved in a fixed type
 * order through an ApprovalContext, which then saves the objects it created. On deletion,
 * checkForDependencies first looks for objects this submission shares with other submissions, and
 * either records errors in the SubmissionContext or clears shared Clearable objects. The remaining
 * objects are grouped by type with sortAccessionObjects and deleted in a fixed type order. Only
 * the one-argument approval overload commits; every other method leaves committing to the caller.
 */
package org.dramevel.submission;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.dramevel.api.Approvable;
import org.dramevel.api.Clearable;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.db.ApprovableAccessionObject;
import org.dramevel.db.ApprovalContext;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.ObjectType;
import org.dramevel.util.SubmissionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of utilities related to the lifecycle of a submission.
 */
public class LifecycleHelper {
  public static final String DUMMY_SUBMISSION_ID = "PS0";
  public static final String PUBLICATION_SUBMISSION_ID = "PS2";
  private static final Logger sf_logger = LoggerFactory.getLogger(LifecycleHelper.class);

  /**
   * Private because every member is static.
   */
  private LifecycleHelper() {
  }

  /**
   * Convenience version of {@link #approveDependentBasicObjects(ApprovalContext, AccessionIdentifier)}.
   * Automatically uses (and closes) Hibernate sessions and commits the live session.
   * @param objectsToApprove accession identifiers to approve
   * @throws PgkbException on a problem interacting with the DB
   */
  public static void approveDependentBasicObjects(Set<? extends AccessionIdentifier> objectsToApprove)
      throws PgkbException {

    // Declared outside the try so the finally block can reach them; if opening fails, a session
    // that was never opened is still null there.
    Session liveSession = null;
    Session previewSession = null;
    try {
      liveSession = HibernateUtils.getLiveSession();
      previewSession = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

      // One context is shared by every id, so objects created while approving any id are gathered
      // and saved together.
      ApprovalContext context = new ApprovalContext(liveSession, previewSession, objectsToApprove);
      for (AccessionIdentifier accId : objectsToApprove) {
        approveDependentBasicObjects(context, accId);
      }
      // Saving runs once, after every id has been handled and before the commit; only the live
      // session is committed here.
      context.saveNewObjects();
      HibernateUtils.commit(liveSession);
    } finally {
      HibernateUtils.close(liveSession);
      HibernateUtils.close(previewSession);
    }
  }

  /**
   * Approve dependent annotations like {@code DbDataAnnotation} (other than PGX summaries) and {@code DbLinkAnnotation}
   * that refer to the given accession identifier.
   */
  public static void approveDependentBasicObjects(ApprovalContext context, AccessionIdentifier accId)
      throws PgkbException {

    Session liveSession = context.getLiveHibernateSession();
    Session previewSession = context.getPreviewHibernateSession();

    // The same query runs against both databases so the two result lists can be compared;
    // parameter 0 is the excluded annotation type and parameter 1 is the accession id.
    String hql = "select da from DbDataAnnotation da "+
        "join da.targets accId "+
        "where da.type != ? and accId.accessionId = ?";
    @SuppressWarnings("unchecked")
    List<Approvable> previewRez = previewSession.createQuery(hql)
        .setParameter(0, DataAnnotationType.PGX_SUMMARY)
        .setString(1, accId.getAccessionId())
        .list();
    @SuppressWarnings("unchecked")
    List<Approvable> liveRez = liveSession.createQuery(hql)
        .setParameter(0, DataAnnotationType.PGX_SUMMARY)
        .setString(1, accId.getAccessionId())
        .list();
    synchronizeBasicApprovables(context, liveSession, liveRez, previewRez);

    // Link annotations are matched only where the accession id is object1.
    hql = "from DbLinkAnnotation da where da.object1.accessionId=?";
    @SuppressWarnings("unchecked")
    List<Approvable> linkPreviewRez = previewSession.createQuery(hql)
        .setString(0, accId.getAccessionId())
        .list();
    @SuppressWarnings("unchecked")
    List<Approvable> linkLiveRez = liveSession.createQuery(hql)
        .setString(0, accId.getAccessionId())
        .list();
    synchronizeBasicApprovables(context, liveSession, linkLiveRez, linkPreviewRez);
  }

  /**
   * Three cases. Live empty, preview non-empty: every preview object is approved. Both non-empty:
   * live objects absent from preview are deleted, then every preview object is approved. Preview
   * empty: nothing happens, even if live has rows. Example: live {A,B}, preview {B,C} deletes A
   * and approves B and C.
   */
  private static void synchronizeBasicApprovables(ApprovalContext context, Session liveSession, List<Approvable> liveRez,
      List<Approvable> previewRez) throws PgkbException {
    if (liveRez.size() == 0) {
      if (previewRez.size() > 0) {
        for (Approvable obj : previewRez) {
          obj.approve(context);
        }
      }
    } else if (previewRez.size() > 0) {

      // drop live objects that no longer exist in preview
      liveRez.removeAll(previewRez);

      for (Object obj : liveRez) {
        liveSession.delete(obj);
      }

      for (Approvable obj : previewRez) {
        obj.approve(context);
      }
    }
  }

  /**
   * Approves the given objects from preview in dependency order, then saves the new objects.
   */
  public static void approveObjects(ApprovalContext context, Set<AccessionIdentifier> objectsToApprove) throws PgkbException {

    // Each loaded object is cast to ApprovableAccessionObject, so a type that does not implement
    // it fails with a ClassCastException.
    for (AccessionIdentifier accId : orderObjectsToApprove(objectsToApprove)) {
      ((ApprovableAccessionObject)context.loadFromPreview(accId.getObjectType(), accId.getAccessionId())).approve(context);
    }

    context.saveNewObjects();
  }

  /**
   * Types are appended in the listed order, with SUBMISSION last; that bucket also holds ids whose
   * type had no bucket of its own. Ids of a top-level type that is not named here are left out of
   * the result.
   */
  private static List<AccessionIdentifier> orderObjectsToApprove(Set<AccessionIdentifier> accIds) {
    Map<ObjectType, Set<AccessionIdentifier>> accIdMap = sortAccessionObjects(accIds);

    List<AccessionIdentifier> sortedAccIds = Lists.newArrayList();
    sortedAccIds.addAll(accIdMap.get(ObjectType.SAMPLE));
    sortedAccIds.addAll(accIdMap.get(ObjectType.SAMPLE_SET));
    sortedAccIds.addAll(accIdMap.get(ObjectType.SUBJECT));
    sortedAccIds.addAll(accIdMap.get(ObjectType.STUDY_GROUP));
    sortedAccIds.addAll(accIdMap.get(ObjectType.GENE));
    sortedAccIds.addAll(accIdMap.get(ObjectType.DRUG));
    sortedAccIds.addAll(accIdMap.get(ObjectType.DISEASE));
    sortedAccIds.addAll(accIdMap.get(ObjectType.VARIANT_PHENOTYPE));
    sortedAccIds.addAll(accIdMap.get(ObjectType.REFERENCE_SEQUENCE));
    sortedAccIds.addAll(accIdMap.get(ObjectType.GENE_STRUCTURE));
    sortedAccIds.addAll(accIdMap.get(ObjectType.SPLICE_SET));
    sortedAccIds.addAll(accIdMap.get(ObjectType.PATHWAY));
    sortedAccIds.addAll(accIdMap.get(ObjectType.DATASET));
    sortedAccIds.addAll(accIdMap.get(ObjectType.SUBMISSION));
    return sortedAccIds;
  }

  //if isRejection==true, first we ensure that objects can be safely deleted/cleared then we clear them out.
  private static Set<String> checkForDependencies(SubmissionContext context, Session session, String submissionId, boolean isLive, boolean isRejection)
      throws PgkbException {
    // Maps each accession id that may be cleared to the class used to load it.
    Map<String, Class> clearableIdMap = Maps.newHashMap();
    try {
      // Self-joins the associations table to find this submission's objects that another
      // submission is also associated with, excluding genes, chromosomes, drugs, diseases,
      // samples, sample sets and subjects. It always reads the Preview schema, whichever session
      // is passed.
      String sql = "select b.dramevelAccessionId, c.dramevelObjTypeId, b.submissionId " +
          "from Preview.ObjectSubmissionAssociations a, " +
          "Preview.ObjectSubmissionAssociations b, " +
          "Preview.DramevelObjects c " +
          "where a.submissionId=? and a.dramevelAccessionId=b.dramevelAccessionId and " +
          "b.submissionId!=? and b.dramevelAccessionId=c.dramevelAccessionId and " +
          "c.dramevelObjTypeId not in ("+ ObjectType.GENE.getId()+","+ObjectType.CHROMOSOME.getId()+","+ ObjectType.DRUG.getId() +","+ ObjectType.DISEASE.getId() +","+ ObjectType.SAMPLE.getId() +","+ ObjectType.SAMPLE_SET.getId() +","+ ObjectType.SUBJECT.getId() + ")";
      SQLQuery query = session.createSQLQuery(sql);
      // Both placeholders take the submission id: the first selects this submission's rows, the
      // second excludes it from the other side of the join.
      query.setString(0, submissionId).setString(1, submissionId);

      List rez = query.list();
      for (Object obj : rez) {
        Object[] data = (Object[]) obj;
        String id = (String) data[0];
        // The type id column comes back as a BigDecimal, so it is narrowed to int before the
        // lookup.
        ObjectType objType = ObjectType.lookupById(((BigDecimal)data[1]).intValue());
        Class objClass = objType.getImplementingClass();
        // A shared object is kept for clearing only on a rejection, and only when its class
        // implements Clearable; every other shared row adds one error naming the submission that
        // relies on it.
        if (isRejection && Clearable.class.isAssignableFrom(objClass)) {
          clearableIdMap.put(id, objClass);
        } else {
          context.addError("Cannot delete "+objType.getDisplayName()+" "+id+" - submission "+data[2]+" relies on it ("+(isLive?"live":"preview")+")");
        }
      }
      // Clearing is skipped when the context holds any error, including errors added before this
      // call.
      if (!context.hasErrors()) {
        for (String id : clearableIdMap.keySet()) {
          AccessionObject accObj = (AccessionObject)session.load(clearableIdMap.get(id), id);
          context.addWarning("Clearing "+accObj.getObjectType().getDisplayName()+" "+id+": has data from another submission");
          ((Clearable)accObj).clear();
        }
      }
      // Returns the collected ids whether or not they were cleared; callers check hasErrors before
      // using them.
      return clearableIdMap.keySet();
    } catch (Exception ex) {
      throw new PgkbException("Error checking for dependencies", ex);
    }
  }

  /**
   * Removes a submission's objects in dependency order. Nothing happens if the context already
   * holds errors or the dependency check adds any, and objects cleared by that check are kept.
   * Order: the types from orderObjectsToDelete, then sample sets, samples and subjects, then drugs, diseases
   * and, when forced, genes and chromosomes. Nothing is committed here.
   */
  public static void deleteObjects(SubmissionContext context, Session session, String submissionId, boolean isLive, boolean isRejection) throws PgkbException {
    if (context.hasErrors()) {
      return;
    }

    // Errors added by the dependency check stop the deletion before anything is removed.
    Set<String> clearedIds = checkForDependencies(context, session, submissionId, isLive, isRejection);
    if (context.hasErrors()) {
      return;
    }

    SortedSet<AccessionIdentifier> subObjects = SubmissionUtils.getAssociatedAccessionObjects(session, submissionId);
    Map<ObjectType, Set<AccessionIdentifier>> accIdMap;
    // Cleared objects are removed from the set so they stay in place for the submission that still
    // uses them.
    if (clearedIds.isEmpty()) {
      accIdMap = sortAccessionObjects(subObjects);
    } else {
      Set<AccessionIdentifier> objectsToDelete = Sets.newHashSet();
      for (AccessionIdentifier obj : subObjects) {
        AccessionObject accId = (AccessionObject)obj;
        if (!clearedIds.contains(accId.getAccessionId())) {
          objectsToDelete.add(accId);
        }
      }
      accIdMap = sortAccessionObjects(objectsToDelete);
    }

    List<AccessionIdentifier> commonObjects = Lists.newArrayList();
    List<AccessionIdentifier> specialObjects = Lists.newArrayList();

    // Diseases and drugs always go to the common list, whatever the force flag is; taking them out
    // of the map keeps them from being deleted twice.
    commonObjects.addAll(accIdMap.get(ObjectType.DISEASE));
    accIdMap.remove(ObjectType.DISEASE);
    commonObjects.addAll(accIdMap.get(ObjectType.DRUG));
    accIdMap.remove(ObjectType.DRUG);

    // Without the force flag, genes, chromosomes, sample sets, samples and subjects are only logged as
    // undeletable and never removed.
    if (context.isForceDeleteSpecialObjects()) {
      commonObjects.addAll(accIdMap.get(ObjectType.GENE));
      commonObjects.addAll(accIdMap.get(ObjectType.CHROMOSOME));

      specialObjects.addAll(accIdMap.get(ObjectType.SAMPLE_SET));
      specialObjects.addAll(accIdMap.get(ObjectType.SAMPLE));
      specialObjects.addAll(accIdMap.get(ObjectType.SUBJECT));
    } else {
      handleUndeletableObjects(accIdMap.get(ObjectType.GENE));
      handleUndeletableObjects(accIdMap.get(ObjectType.CHROMOSOME));
      handleUndeletableObjects(accIdMap.get(ObjectType.SAMPLE_SET));
      handleUndeletableObjects(accIdMap.get(ObjectType.SAMPLE));
      handleUndeletableObjects(accIdMap.get(ObjectType.SUBJECT));
    }
    // Sample sets stay in the map, but orderObjectsToDelete never reads that bucket, so they are
    // deleted only through specialObjects.
    accIdMap.remove(ObjectType.GENE);
    accIdMap.remove(ObjectType.CHROMOSOME);
    accIdMap.remove(ObjectType.SAMPLE);
    accIdMap.remove(ObjectType.SUBJECT);

    // The types in orderObjectsToDelete go first, before the special and common objects.
    for (AccessionIdentifier accId : orderObjectsToDelete(accIdMap)) {
      try {
        // A failed load or delete is logged and rethrown, which stops the remaining deletions;
        // deletes already issued stay uncommitted in the session.
        session.delete(session.load(accId.getObjectType().getImplementingClass(), accId.getAccessionId()));
      } catch (Exception ex) {
        sf_logger.error(submissionId+": Problem deleting " + accId.getObjectType().getDisplayName()+" "+accId.getAccessionId(), ex);
        throw new PgkbException(submissionId+": Problem deleting "+ accId.getObjectType().getDisplayName()+" "+accId.getAccessionId(), ex);
      }
    }

    if (sf_logger.isInfoEnabled()) {
      sf_logger.info(submissionId+": Deleting sample sets");
    }
    for (AccessionIdentifier accId : specialObjects) {
      try {
        session.delete(session.load(accId.getObjectType().getImplementingClass(), accId.getAccessionId()));
      } catch (Exception ex) {
        sf_logger.error(submissionId+": Problem deleting " + accId.getObjectType().getDisplayName()+" "+accId.getAccessionId(), ex);
        throw new PgkbException(submissionId+": Problem deleting "+ accId.getObjectType().getDisplayName()+" "+accId.getAccessionId(), ex);
      }
    }

    if (sf_logger.isInfoEnabled()) {
      sf_logger.info(submissionId+": Deleting common objects");
    }
    // For live, common objects are removed with raw SQL, subject to the preview flag check in
    // deleteCommonObjects; for preview, each one is deleted through Hibernate.
    if (isLive) {
      deleteCommonObjects(session, commonObjects);
    } else {
      for (AccessionIdentifier accId : commonObjects) {
        session.delete(session.load(accId.getObjectType().getImplementingClass(), accId.getAccessionId()));
      }
    }

    if (sf_logger.isInfoEnabled()) {
      sf_logger.info(submissionId+": Done deleting objects");
    }
  }

  private static List<AccessionIdentifier> orderObjectsToDelete(Map<ObjectType, Set<AccessionIdentifier>> accIdMap) {
    List<AccessionIdentifier> sortedAccIds = Lists.newArrayList();
    sortedAccIds.addAll(accIdMap.get(ObjectType.DATASET));
    sortedAccIds.addAll(accIdMap.get(ObjectType.PATHWAY));
    sortedAccIds.addAll(accIdMap.get(ObjectType.SPLICE_SET));
    sortedAccIds.addAll(accIdMap.get(ObjectType.GENE_STRUCTURE));
    sortedAccIds.addAll(accIdMap.get(ObjectType.REFERENCE_SEQUENCE));
    sortedAccIds.addAll(accIdMap.get(ObjectType.STUDY_GROUP));
    sortedAccIds.addAll(accIdMap.get(ObjectType.VARIANT_PHENOTYPE));
    return sortedAccIds;
  }

  /**
   * Deletes each common object from the live schema with raw SQL, but only when its row in
   * Preview.DramevelObjects has variant, phenotype or relation data flagged. Ids without such a
   * preview row are skipped and left in place.
   */
  public static void deleteCommonObjects(Session liveSession, List<AccessionIdentifier> commonObjects) throws PgkbException {

    if (commonObjects.isEmpty()) {
      return;
    }
    try {
      // The flag check reads the Preview schema through the live session, so both schemas must be
      // reachable on that connection.
      SQLQuery pStmt0 = liveSession.createSQLQuery("select 1 from Preview.DramevelObjects a where a.dramevelAccessionId=? and (a.hasVariantData=1 or a.hasPhenotypeData=1 or a.hasRelationData=1)");
      SQLQuery pStmt1 = liveSession.createSQLQuery("delete from ObjectSubmissionAssociations a where a.dramevelAccessionId=?");
      SQLQuery pStmt2 = liveSession.createSQLQuery("delete from ObjectXrefAssociations a where a.dramevelAccessionId=?");
      SQLQuery pStmt3 = liveSession.createSQLQuery("delete from DramevelObjects a where a.dramevelAccessionId=?");
      SQLQuery pStmt4 = liveSession.createSQLQuery("delete from ObjectOntologyTermAssoc o where o.accessionId=?");
      // The five statements are built once and their parameters are rebound for each id.
      for (AccessionIdentifier accId : commonObjects) {
        pStmt0.setString(0, accId.getAccessionId());
        List rs = pStmt0.setParameter(0, accId.getAccessionId()).list();
        if (rs.isEmpty()) {
          continue;
        }
        // Rows that refer to the accession id are removed first and the DramevelObjects row last,
        // so no association, xref or ontology row is left pointing at a deleted object.
        pStmt1.setString(0, accId.getAccessionId());
        pStmt1.executeUpdate();
        pStmt2.setString(0, accId.getAccessionId());
        pStmt2.executeUpdate();
        pStmt4.setString(0, accId.getAccessionId());
        pStmt4.executeUpdate();
        pStmt3.setString(0, accId.getAccessionId());
        pStmt3.executeUpdate();
      }
    } catch (Exception ex) {
      throw new PgkbException("Error deleting accession identifiers: "+commonObjects, ex);
    }
  }

  /**
   * A null set is accepted; these objects are only logged and add nothing to the
   * SubmissionContext.
   */
  private static void handleUndeletableObjects(Set<AccessionIdentifier> undeletableObjects) {
    if (undeletableObjects != null) {
      for (AccessionIdentifier accId : undeletableObjects) {
        sf_logger.warn("Cannot delete "+accId.getObjectType().getDisplayName()+" "+accId.getAccessionId());
      }
    }
  }

  /**
   * Every top-level type and SUBMISSION get an empty set up front, so lookups for those types
   * return an empty set rather than null. An id whose type has no bucket falls into SUBMISSION.
   */
  private static Map<ObjectType, Set<AccessionIdentifier>> sortAccessionObjects(Collection<AccessionIdentifier> accIds) {
    Map<ObjectType, Set<AccessionIdentifier>> accIdMap = Maps.newHashMap();
    for (ObjectType t : ObjectType.getAllSortedByName()) {
      if (t.isTopLevelObject()) {
        accIdMap.put(t, new HashSet<AccessionIdentifier>());
      }
    }
    accIdMap.put(ObjectType.SUBMISSION, new HashSet<AccessionIdentifier>());

    for (AccessionIdentifier accId : accIds) {
      ObjectType objType = accId.getObjectType();
      if (accIdMap.containsKey(objType)) {
        accIdMap.get(objType).add(accId);
      } else {
        accIdMap.get(ObjectType.SUBMISSION).add(accId);
      }
    }
    return accIdMap;
  }
}
