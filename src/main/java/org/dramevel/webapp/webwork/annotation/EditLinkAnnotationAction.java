/*
 * AJAX action that creates and removes link annotations between two accession identifiers in the
 * request's Hibernate session. When the approve flag is set, it repeats each change in the live
 * database. ajaxAdd and ajaxRemove both commit the request session first and only then call
 * approve, so a live change always follows a committed edit. The second object of a new link is
 * found by an exact-name Lucene search. Caught exceptions become ajaxError results, and successful
 * replies are sent through setAjaxResult.
 */
package org.dramevel.webapp.webwork.annotation;

import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.annotation.DbLinkAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.LuceneObjectFinder;
import org.dramevel.webapp.HtmlUtil;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action for working with link annotations via AJAX calls
 */
public class EditLinkAnnotationAction extends BasicAction implements EditAware, HibernateAware {
  private static final Logger sf_logger = LoggerFactory.getLogger(EditLinkAnnotationAction.class);
  private Long m_annotationId;
  private String m_text;
  private LinkAnnotationType m_type;
  private DataSource m_source;
  private String m_pmid;
  private String m_objId;
  private String m_linkedId;
  /**
   * Defaults to false, so the live database is untouched unless the request sets approve.
   */
  private Boolean m_approve = false;

  public String ajaxAdd() throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Add LinkAnnotation: "+m_objId+" -> "+m_linkedId);
    }
    // The linked name, object ID and source must all be present; if any is missing, the method
    // returns an error before touching the database.
    if (getLinkedId() == null || getObjId() == null || getSource() == null) {
      return ajaxError("Missing parameters");
    }

    try {
      Session session = getHibernateSession();
      // load can return an uninitialised proxy, so an unknown object ID may only fail later,
      // inside this try, and is then reported through ajaxError.
      AccessionIdentifier accId1 = (AccessionIdentifier) session.load(DbAccessionIdentifier.class, getObjId());
      // The name is searched only among objects of the type that the chosen annotation type
      // expects as its second object.
      AccessionIdentifier accId2 = getAccIdFromName(session, getLinkedId(), getType().getObj2Type());

      LinkAnnotation linkAnn = HibernateUtils.newInstance(session, DbLinkAnnotation.class);
      linkAnn.setText(getText());
      linkAnn.setType(getType());
      linkAnn.addSource(getSource());
      linkAnn.setObject1(accId1);
      linkAnn.setObject2(accId2);
      // Annotations created here are always marked curated and attributed to the requesting user.
      linkAnn.setCurated(true);
      linkAnn.setUserId(getUser().getUserId());
      session.save(linkAnn);
      HibernateUtils.commit(session);

      // Called after the commit, so any live copy is built from the saved annotation with its ID.
      approve(linkAnn, false);
      setAjaxResult(makeResultString(linkAnn));

      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Joins the fields with "||" in this order: ID, type short name, gene symbol or object name,
   * accession ID, text converted from Confluence markup, the LinkAnnotation class name, and the
   * sources' toString. A null annotation yields null.
   */
  protected String makeResultString(LinkAnnotation linkAnn) {
    if (linkAnn != null) {
      StringBuilder sb = new StringBuilder();
      sb.append(linkAnn.getId());
      sb.append("||").append(linkAnn.getType().getShortName());
      // show gene symbol instead of gene name
      if (linkAnn.getObject2().getObjectType() == ObjectType.GENE) {
        sb.append("||").append(linkAnn.getObject2().getSymbol());
      } else {
        sb.append("||").append(linkAnn.getObject2().getName());
      }
      sb.append("||").append(linkAnn.getObject2().getAccessionId());
      sb.append("||").append(HtmlUtil.convertConfluenceNoP(linkAnn.getText()));
      sb.append("||").append(LinkAnnotation.class.getName());
      sb.append("||").append(linkAnn.getSources().toString());
      return sb.toString();
    }
    return null;
  }

  public String ajaxRemove() throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Remove LinkAnnotation: "+getAnnotationId());
    }
    if (getAnnotationId() == null) {
      return ajaxError("Missing parameter");
    }

    try {
      LinkAnnotation anno = (LinkAnnotation)getHibernateSession().load(DbLinkAnnotation.class, getAnnotationId());
      // Annotations whose first source is DRAMEVEL are deleted and their live copy is deleted too.
      // Annotations from other sources are only marked invalid, and that invalid state is approved
      // to live, so the record itself is kept.
      if (anno.getSources().first() == DataSource.DRAMEVEL) {
        getHibernateSession().delete(anno);
        HibernateUtils.commit(getHibernateSession());

        approve(anno, true);
      } else {
        anno.setValid(false);
        HibernateUtils.commit(getHibernateSession());

        approve(anno, false);
      }
      // The ID is read from the in-memory object, which still holds it after the delete has been
      // committed.
      setAjaxResult(Long.toString(anno.getId()));

      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Does nothing unless the approve flag is true. When delete is true it removes the live row with
   * the same ID; otherwise it pushes the annotation's current state to live through an
   * ApprovalContext.
   */
  protected void approve(LinkAnnotation anno, boolean delete) throws PgkbException {
    Session liveSession = null;
    if (getApprove()) {
      try {
        liveSession = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
        if (delete) {
          try {
            // A live row that does not exist raises ObjectNotFoundException, which is ignored, so
            // removing an annotation that was never approved to live still succeeds.
            liveSession.load(DbLinkAnnotation.class, anno.getId());
            liveSession.delete(liveSession.load(DbLinkAnnotation.class, anno.getId()));
          } catch (ObjectNotFoundException ex) {
            // ignore
          }
        } else {
          // The request session is the source and live is the target. No set of objects is passed
          // here, unlike the drug approval.
          ApprovalContext context = new ApprovalContext(liveSession, getHibernateSession(), null);
          anno.approve(context);
          // Objects that approval created are saved before the live commit; otherwise they would
          // be missing from the live database.
          context.saveNewObjects();
        }
        HibernateUtils.commit(liveSession);
      } finally {
        HibernateUtils.close(liveSession);
      }
    }
  }

  /**
   * Same Lucene exact-match lookup as for drugs, but for any object type. It uses load, so a stale
   * index entry can surface later as a proxy error rather than as null.
   */
  private static AccessionIdentifier getAccIdFromName(Session session, String name, ObjectType type) throws PgkbException {
    LuceneObjectFinder finder = new LuceneObjectFinder();
    finder.open();
    try {
      LuceneAccessionIdentifier luceneAccId = finder.getExactNameMatch(name, type);
      return (DbAccessionIdentifier) session.load(DbAccessionIdentifier.class, luceneAccId.getAccessionId());
    } finally {
      finder.close();
    }
  }

  public Long getAnnotationId() {
    return m_annotationId;
  }

  public void setAnnotationId(Long annotationId) {
    m_annotationId = annotationId;
  }

  public String getText() {
    return m_text;
  }

  public void setText(String text) {
    m_text = text;
  }

  public LinkAnnotationType getType() {
    return m_type;
  }

  public void setType(LinkAnnotationType type) {
    m_type = type;
  }

  public String getPmid() {
    return m_pmid;
  }

  public void setPmid(String pmid) {
    m_pmid = pmid;
  }

  public String getObjId() {
    return m_objId;
  }

  public void setObjId(String objId) {
    m_objId = objId;
  }

  public String getLinkedId() {
    return m_linkedId;
  }

  public void setLinkedId(String linkedId) {
    m_linkedId = linkedId;
  }

  public DataSource getSource() {
    return m_source;
  }

  public void setSource(DataSource source) {
    m_source = source;
  }

  public Boolean getApprove() {
    return m_approve;
  }

  public void setApprove(Boolean approve) {
    m_approve = approve;
  }
}
