/*
 * Static helpers for accession objects stored in two Hibernate databases, live and preview.
 * isApproved opens and closes its own live session. The other methods use sessions the caller
 * passes in and leave them open. objectNeedsSynching only reads both databases. The two delete
 * methods strip an object of its annotations and dependent data and then commit, and both rely on
 * the shared deleteAnnotations helper, which deletes without committing.
 */
package org.dramevel.util;

import java.util.List;

import org.hibernate.Session;
import org.dramevel.api.OntologyTermsAware;
import org.dramevel.db.ApprovableAccessionObject;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.annotation.DbDataAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReferencesAware;
import org.dramevel.model.ObjectType;

/**
 * Helpful methods for dealing with accession object.
 *
 */
public class AccessionObjectUtils {

  /**
   * Every method is static, so the private constructor keeps the class from being instantiated.
   */
  private AccessionObjectUtils() {
  }

  /**
   * Checks whether the provided accession ID is approved.
   */
  public static boolean isApproved(String accessionId) {
    // The session is opened here and closed in the finally block, so callers need no session of
    // their own. An ID counts as approved exactly when a DbAccessionIdentifier with that ID exists
    // in the live database.
    Session liveSession = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
    try {
      AccessionIdentifier object = (AccessionIdentifier)liveSession.get(DbAccessionIdentifier.class, accessionId);
      return object != null;
    } finally {
      HibernateUtils.close(liveSession);
    }
  }

  /**
   * Compares annotations between live and preview to see if an object has been annotated since the last sync.
   *
   * @return true if the provided object needs syncing between live/preview.
   */
  public static boolean objectNeedsSynching(Session liveSession, Session previewSession, String accessionId) {
    AccessionIdentifier liveObject = (AccessionIdentifier)liveSession.get(DbAccessionIdentifier.class, accessionId);
    // An object absent from live has nothing to sync into, so it is reported as not needing a
    // sync.
    if (liveObject == null) {
      return false;
    }

    // check the sync version
    AccessionIdentifier previewObject = (AccessionIdentifier)previewSession.get(DbAccessionIdentifier.class, accessionId);
    // The preview object's current version must equal the sync version that live recorded. Any
    // difference means preview changed since then.
    if (previewObject.getVersion() != liveObject.getSyncVersion()) {
      return true;
    }

    // Only valid data annotations that target the object are compared. The same HQL runs against
    // each database with positional parameters 0 and 1.
    String hql = "select da from DbDataAnnotation da join da.targets t where t.accessionId = ? and da.valid = ?";
    List previewResults = previewSession.createQuery(hql).setString(0, accessionId).setBoolean(1, true).list();
    List liveResults = liveSession.createQuery(hql).setString(0, accessionId).setBoolean(1, true).list();

    // check annotation counts
    if (previewResults.size() != liveResults.size()) {
      return true;
    }

    // compare annotation text
    for (Object previewResult : previewResults) {
      DbDataAnnotation previewAnn = (DbDataAnnotation)previewResult;
      boolean matched = false;
      for (Object liveResult : liveResults) {
        DbDataAnnotation diskAnn = (DbDataAnnotation)liveResult;
        if (previewAnn.getText().equals(diskAnn.getText())) {
          matched = true;
          break;
        }
      }
      if (!matched) {
        return true;
      }
    }

    return false;
  }

  public static void deleteCommonAccessionObjectFromLive(Session liveSession, ObjectType type, String id) throws PgkbException {
    // Before deletion, the live copy is emptied of related data. Cross references, ontology terms
    // and submission records are each removed only when the loaded class supports them.
    Object object = liveSession.load(type.getImplementingClass(), id);

    if (object instanceof CrossReferencesAware) {
      ((CrossReferencesAware)object).removeAllCrossReferences();
    }
    if (object instanceof OntologyTermsAware) {
      ((OntologyTermsAware)object).removeAllOntologyTerms();
    }
    if (object instanceof ApprovableAccessionObject) {
      ((ApprovableAccessionObject)object).removeAllSubmissionRecords();
    }

    deleteAnnotations(liveSession, id);
    // The first commit writes the relation removals and annotation deletes before the object row
    // is removed by native SQL, which bypasses the session's entity tracking. The second commit
    // finishes that delete.
    HibernateUtils.commit(liveSession);

    liveSession.createSQLQuery("delete from Live.DramevelObjects where dramevelAccessionId=?").setString(0, id).executeUpdate();

    HibernateUtils.commit(liveSession);
  }

  public static void deleteCommonAccessionObjectFromPreview(Session previewSession, ObjectType type, String id) throws PgkbException {
    // Annotations go first because they point at the object through their targets or object1. The
    // object is then deleted through Hibernate, and everything is committed once.
    deleteAnnotations(previewSession, id);

    Object object = previewSession.load(type.getImplementingClass(), id);
    previewSession.delete(object);

    HibernateUtils.commit(previewSession);
  }

  /**
   * Deletes all data annotations and link annotations associated with the ID.
   */
  private static void deleteAnnotations(Session hibSession, String id) {
    // Data annotations are matched by any target with the ID, and link annotations only by their
    // first object. Nothing is committed here, so the caller's session carries the deletes.
    List results = hibSession.createQuery("select da from DbDataAnnotation da join da.targets t where t.accessionId=?").setString(0, id).list();
    for (Object result : results) {
      hibSession.delete(result);
    }
    results = hibSession.createQuery("from DbLinkAnnotation da where da.object1.accessionId=?").setString(0, id).list();
    for (Object result : results) {
      hibSession.delete(result);
    }
  }
}
