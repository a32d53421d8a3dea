package org.dramevel.util;

import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.CrossReferencesAware;
import org.dramevel.model.ObjectType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lookup and utility methods for working with cross-referenced data.
 */
public class CrossReferenceUtils {
  private static final Logger sf_logger = LoggerFactory.getLogger(CrossReferenceUtils.class);

  private CrossReferenceUtils() {
  }

  /**
   * Returns the url of this Xref.
   *
   * @param xref the cross reference
   * @return The xref url
   */
  public static String getUrl(CrossReference xref) {
    // A xref with no resource has no URL. Otherwise the resource is looked up again by its id, so
    // the enum's URL rules are applied.
    if (xref.getResource() == null) {
      return null;
    }
    return getUrl(CrossReferenceResource.lookupById(xref.getResource().getId()), xref.getResourceId());
  }

  /**
   * Returns the URL for a cross reference record.
   *
   * @param resource the cross-reference resource
   * @param id       the ID
   * @return The URL, or <code>null</code> if there isn't one.
   */
  public static String getUrl(CrossReferenceResource resource, String id) {
    // A null id is rejected even when the resource's URL would not use it.
    if (id == null) {
      throw new NullPointerException("Cross-reference id is null");
    }
    if (resource.isAppendIdToUrl()) {
      // fix URLs to handle links that can't be formed consistently
      switch (resource) {
        case CORIELL_SUBJECT:
          // For this resource, only ids starting with "GM" get a fixed detail-page link. Other ids
          // fall through to the base URL plus the id.
          if (id.startsWith("GM")) {
            return "http://ccr.coriell.org/Sections/Search/Sample_Detail.aspx?Ref=" + id;
          }
          // fall
        default:
          break;
      }
      return resource.getBaseUrl() + id;
    } else if (resource.getBaseUrl() != null && resource.getBaseUrl().contains("%ID%")) {
      return StringUtils.replace(resource.getBaseUrl(), "%ID%", id);
    } else {
      return resource.getBaseUrl();
    }
  }


  /**
   * Gets a cross reference from the database.
   *
   * @param session   the database session
   * @param resource  the cross reference resource
   * @param xrefId the cross reference ID
   * @return the cross reference, or <code>null</code> if not found
   * @throws ResourceNotFoundException if not only a single instance was found.
   */
  public static CrossReference getCrossReferenceFromDb(Session session, CrossReferenceResource resource,
      String xrefId) throws ResourceNotFoundException {
    List results = session.createQuery("from CrossReference xref where xref.resource=? and xref.resourceId=?")
        .setParameter(0, resource)
        .setString(1, xrefId)
        .list();
    // No rows gives null, one row is returned, and more than one row throws
    // ResourceNotFoundException.
    if (results != null && !results.isEmpty()) {
      if (results.size() == 1) {
        return (CrossReference)results.iterator().next();
      } else {
        throw new ResourceNotFoundException("Did not find one and only one record for " + resource + ":" + xrefId);
      }
    } else {
    return null;
    }
  }

  /**
   * Creates a cross reference object for the given id.  If the xref doesn't exist in the database, a new row is
   * created.
   * <p>
   * <em>You must {@link org.dramevel.hibernate.HibernateUtils#commit(org.hibernate.Session)} to make the
   * insert permanent.</em>
   * <p/>
   *
   * @param session   the database session
   * @param xrefRes the cross reference resource
   * @param xrefId  the cross reference search id
   * @return new or existing record
   * @throws PgkbException if there's a problem
   */
  public static CrossReference createXref(Session session, CrossReferenceResource xrefRes, String xrefId)
      throws PgkbException {
    return createXref(session, session, xrefRes, xrefId, null);
  }

  /**
   * Creates a cross reference object for the given id.  If the xref doesn't exist in the database, a new row is
   * created.
   * <p>
   * <em>You must {@link org.dramevel.hibernate.HibernateUtils#commit(org.hibernate.Session)} to make the
   * insert permanent.</em>
   * <p/>
   *
   * @param lookupSession   the database session for the lookup
   * @param createSession   the database session for the create
   * @param xrefRes the cross reference resource
   * @param xrefId  the cross reference id
   * @param name    the name to give a newly created cross reference, may be null
   * @return new or existing record
   * @throws PgkbException if there's a problem
   */
  public static CrossReference createXref(Session lookupSession, Session createSession,
      CrossReferenceResource xrefRes, String xrefId, @Nullable String name)
      throws PgkbException {
    // The lookup and the insert may use different sessions. The new row is only saved, not
    // committed; committing is left to the caller.
    CrossReference xref = getCrossReferenceFromDb(lookupSession, xrefRes, XmlUtils.standardizeString(xrefId));
    if (xref != null) {
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Found existing xref: " + xref);
      }
    } else {
      xref = HibernateUtils.newInstance(createSession, CrossReference.class);
      xref.setResource(xrefRes);
      // The stored id is passed through XmlUtils.standardizeString, as is the id used for the
      // lookup above.
      xref.setResourceId(XmlUtils.standardizeString(xrefId));
      xref.setName(name);
      createSession.save(xref);
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("New xref: " + xref);
      }
    }
    return xref;
  }


  public static CrossReference createXref(Session session, CrossReferenceResource xrefRes, String xrefId,
      @Nullable String name)
      throws PgkbException {
    return createXref(session, session, xrefRes, xrefId, name);
  }

  /**
   * Returns null when the object already holds this xref. Otherwise it returns the new or existing
   * row and attaches it to the object.
   */
  public static CrossReference addXref(Session session, CrossReferencesAware object,
                                       CrossReferenceResource xrefRes, String xrefId)
      throws PgkbException {
    CrossReference xref = null;
    if (!hasXref(object, xrefRes, xrefId)) {
      xref = CrossReferenceUtils.createXref(session, xrefRes, xrefId);
      object.addCrossReference(xref);
    }
    return xref;
  }

  /**
   * Creates a cross reference object for the given id.  If the xref doesn't exist in the database, a new row is
   * created and committed.
   *
   * @return new or existing record
   * @throws PgkbException if there's a problem
   */
  public static CrossReference createXref(CrossReferenceResource xrefRes, String xrefId)
      throws PgkbException {
    // Opens its own session and commits before returning. The session is closed even when the
    // create or the commit fails.
    Session session = null;
    try {
      session = HibernateUtils.getSession();
      CrossReference retVal = createXref(session, xrefRes, xrefId);
      HibernateUtils.commit(session);
      return retVal;
    } finally {
      HibernateUtils.close(session);
    }
  }

  public static String lookupCurrentId(Session session, CrossReferenceResource resource, String oldId)
      throws PgkbException {
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    try {
      SQLQuery query = session.createSQLQuery("select currentId from pgkbcomm.DramevelXrefReplace where resourceId=? and oldId=?");
      query.setLong(0, resource.getId());
      query.setString(1, oldId);
      // uniqueResult gives null when no replacement row exists and throws when several match.
      // Either failure is wrapped in PgkbException.
      return (String)query.uniqueResult();
    } catch (Exception ex) {
      throw new PgkbException("Error finding current Cross Reference ID", ex);
    } finally {
      DbUtils.close(pStmt, rs);
    }
  }

  /**
   * Always returns a new set, which is empty when the object has no cross references. Every xref
   * held must have a non-null resource.
   */
  public static Set<CrossReference> getFromResource(CrossReferencesAware obj, CrossReferenceResource resource) {
    Set<CrossReference> refs = Sets.newHashSet();
    if (obj.getCrossReferences() != null) {
      for (CrossReference xref : obj.getCrossReferences()) {
        if (xref.getResource().equals(resource)) {
          refs.add(xref);
        }
      }
    }
    return refs;
  }


  public static void writeToRetired(Session session, int resourceId, String oldId, String currentId, String oldName){
    try {
      // The existing row for this triple is deleted before inserting, so repeated calls leave one
      // row. Ids are trimmed; the name is stored as given.
      SQLQuery delete = session.createSQLQuery("delete from pgkbcomm.DramevelXrefReplace where currentid=? and oldid=? and resourceid=?");
      delete.setString(0, currentId.trim());
      delete.setString(1, oldId.trim());
      delete.setLong(2, resourceId);
      delete.executeUpdate();

      SQLQuery insert = session.createSQLQuery("insert into pgkbcomm.DramevelXrefReplace(resourceid,oldid,currentid,name) values (?,?,?,?)");
      insert.setLong(0, resourceId);
      insert.setString(1, oldId.trim());
      insert.setString(2, currentId.trim());
      insert.setString(3, oldName);
      insert.executeUpdate();

      // This commits the caller's session. Failures are only logged at warn level and are not
      // rethrown.
      HibernateUtils.commit(session);

    } catch (Exception ex) {
      sf_logger.warn("Error writing to DramevelXrefReplace: " + resourceId + " " + oldId.trim() + " " + currentId.trim() +
          " " + oldName);
    }
  }


  /**
   * Returns whether the xrefId exists in the PGKB CoreDataSource.
   *
   * @param searcher the searcher for the CoreDataSource
   * @param field    the field to search
   * @param id       the xrefid
   * @return boolean, which is true if the id exists within the indexed CoreDataSource object. False otherwise.
   * @throws org.dramevel.exception.PgkbException if the search fails
   */
  public static boolean xrefExistsInPgkb(IndexSearcher searcher, String field, String id) throws PgkbException {
    try {
      BooleanQuery mainQuery;
      // object types
      Query classQuery = LuceneQueryBuilder.getObjectTypeQuery(ObjectType.GENE, ObjectType.DRUG, ObjectType.DISEASE);
      mainQuery = new BooleanQuery();
      mainQuery.add(classQuery, BooleanClause.Occur.MUST);
      // TermQuery does not analyze its text, so the id is lowercased here before matching.
      mainQuery.add(new TermQuery(new Term(field, id.toLowerCase())), BooleanClause.Occur.MUST);

      // At most 10 hits are fetched, and only for debug logging. Existence is decided by
      // totalHits.
      TopDocs rs = searcher.search(mainQuery, null, 10);

      if (rs.totalHits <= 0) {
        return false;
      }

      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("totalHits: " + rs.totalHits);
        for (ScoreDoc scoreDoc : rs.scoreDocs) {
          Document hit = searcher.doc(scoreDoc.doc);
          String name = hit.getFieldable("Name").stringValue() + ":" + hit.getFieldable("AccessionId").stringValue();
          sf_logger.debug(name);
        }
      }

      return true;
    } catch (Exception ex) {
      throw new PgkbException("Error running search", ex);
    }
  }


  public static String getDisplayUrl(String url) {
    // URLs of 50 characters or fewer are returned unchanged. Longer ones keep the part up to the
    // first slash after the host, then "...", then the last segment. Only the part before the
    // first "&" is kept.
    if (url.length() > 50) {
      int firstSlashIdx = url.indexOf("/", 9);
      int lastSlashIdx = url.lastIndexOf("/");
      if (firstSlashIdx < lastSlashIdx) {
        url = url.substring(0, firstSlashIdx + 1) + "..." + url.substring(lastSlashIdx);
      }
      if (url.contains("&")) {
        url = url.substring(0, url.indexOf("&"));
      }
    }
    return url;
  }


  public static boolean hasXref(@NonNull CrossReferencesAware crAware, @NonNull CrossReferenceResource resource,
                                @NonNull String resourceId) {
    boolean hasXref = false;
    if (crAware.getCrossReferences() != null && !crAware.getCrossReferences().isEmpty()) {
      // A probe holding only the resource and resource id is tested with contains, so the result
      // depends on how CrossReference defines equality.
      CrossReference xrefToFind = new CrossReference();
      xrefToFind.setResource(resource);
      xrefToFind.setResourceId(resourceId);
      if (crAware.getCrossReferences().contains(xrefToFind)) {
        hasXref = true;
      }
    }
    return hasXref;
  }

}
