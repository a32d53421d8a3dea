package org.dramevel.webapp.webwork.annotation;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.json.JSONException;
import org.json.JSONObject;
import org.dramevel.api.DataSource;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.annotation.DbDataAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.DrugUtils;
import org.dramevel.util.LuceneObjectFinder;
import org.dramevel.util.XmlUtils;
import org.dramevel.webapp.HtmlUtil;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic action that provides the ability to create and edit annotations.
 */
public class EditDataAnnotationAction extends BasicAction implements EditAware,HibernateAware {
  private static final Logger sf_logger = LoggerFactory.getLogger(EditDataAnnotationAction.class);

  private Long m_annotationId;
  private String m_text;
  private DataAnnotationType m_type;
  private String m_objId;
  private boolean m_isSingleton;
  private boolean m_useSourceGrouping;
  private Boolean m_approve = false;
  private DataAnnotation m_dataAnnotation;
  private SortedSet<DataAnnotation> m_dataAnnotations;
  private DataSource m_source;

  /**
   *
   * @return Annotation ID
   */
  public Long getAnnotationId() {
    return m_annotationId;
  }

  /**
   *
   * @param annotationId Annotation ID
   */
  public void setAnnotationId(Long annotationId) {
    m_annotationId = annotationId;
  }

  /**
   *
   * @return The text for the annotation
   */
  public String getText() {
    return m_text;
  }

  /**
   *
   * @param text The text for the annotation.
   */
  public void setText(String text) {
    m_text = StringUtils.stripToNull(text);
  }

  /**
   *
   * @return The annotation type
   */
  public DataAnnotationType getType() {
    return m_type;
  }

  /**
   *
   * @param type The annotation type.
   */
  public void setType(DataAnnotationType type) {
    m_type = type;
  }

  /**
   *
   * @return The ID of the object that the annotation describes.
   */
  public String getObjId() {
    return m_objId;
  }

  /**
   *
   * @param objId The ID of the object that the annotation describes.
   */
  public void setObjId(String objId) {
    m_objId = StringUtils.stripToNull(objId);

  }

  /**
   *
   * @return Flag to indicate only one copy of this annotation can exist for an object.
   */
  public boolean isSingleton() {
    return m_isSingleton;
  }

  /**
   *
   * @param singleton Flag to indicate only one copy of this annotation can exist for an object.
   */
  public void setSingleton(boolean singleton) {
    m_isSingleton = singleton;
  }

  /**
   *
   * @param approve Flag to approve the annotation at the same time.
   */
  public void setApprove(Boolean approve) {
    m_approve = approve;
  }

  /**
   *
   * @return The current {@link DataAnnotation} object.
   */
  public DataAnnotation getDataAnnotation() {
    return m_dataAnnotation;
  }

  /**
   *
   * @return A list of the available data annotations.
   */
  public SortedSet<DataAnnotation> getDataAnnotations() {
    return m_dataAnnotations;
  }

  /**
   * Save the information about an annotation to the database during editing.
   *
   * @return Result message.
   *
   * @throws PgkbException
   */
  public String ajaxEdit() throws PgkbException {
    if (!isUserIsDeveloper()) {
      return ajaxAuthError();
    }
    if (m_text == null) {
      return ajaxError("Missing text");
    }
    Session session = getHibernateSession();
    try {
      if (m_annotationId == null) {
        if (m_objId == null) {
          return ajaxError("Missing objId");
        }
        if (m_type == null) {
          return ajaxError("Missing type");
        }
        AccessionIdentifier accId = (AccessionIdentifier)session.load(DbAccessionIdentifier.class, m_objId);
        m_dataAnnotation = HibernateUtils.newInstance(session, DbDataAnnotation.class);
        m_dataAnnotation.setType(m_type);
        m_dataAnnotation.addTarget(accId);
      } else {
        m_dataAnnotation = (DataAnnotation)session.load(DbDataAnnotation.class, m_annotationId);
      }
      if (m_dataAnnotation.getType() == DataAnnotationType.SMILES_ISO || m_dataAnnotation.getType() == DataAnnotationType.SMILES_CANON) {
        m_dataAnnotation.setText(DrugUtils.canonicalize(m_text));
        m_dataAnnotation.setTextHtml(XmlUtils.escapeXml(m_text));
      } else {
        String textClean = XmlUtils.cleanup(m_text);
        m_dataAnnotation.setText(textClean);
        HtmlUtil.updateTextHtml(m_dataAnnotation);
      }
      if (m_source == null) {
        m_source = DataSource.DRAMEVEL;
      }
      if (m_dataAnnotation.getSources() != null) {
        m_dataAnnotation.getSources().clear();
      }
      m_dataAnnotation.addSource(m_source);
      m_dataAnnotation.setCurated(true);
      m_dataAnnotation.setUserId(getUser().getUserId());
      if (m_annotationId == null) {
        session.save(m_dataAnnotation);
      }
      HibernateUtils.commit(session);
      if (m_annotationId == null) {
        session.refresh(m_dataAnnotation);
        m_annotationId = m_dataAnnotation.getId();
      }
      approve(m_dataAnnotation, false);
      loadDataAnnotations();
      return "success";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  public String ajaxAddTarget() {
    if (!isUserIsDeveloper()) {
      return ajaxAuthError();
    }
    if (getAnnotationId() != null && getObjId() != null) {
      try {
        AccessionIdentifier accId = getAccIdFromName(getHibernateSession(), getObjId(), ObjectType.GENE);
        if (accId == null) {
          accId = getAccIdFromName(getHibernateSession(), getObjId(), ObjectType.DRUG);
        }
        if (accId != null) {
          m_dataAnnotation = (DataAnnotation)getHibernateSession().get(DbDataAnnotation.class, getAnnotationId());
          if (m_dataAnnotation != null) {
            m_dataAnnotation.addTarget(accId);
            HibernateUtils.commit(getHibernateSession());
            approve(m_dataAnnotation, false);
            setAjaxResult("[RELOAD]");
            return "ajaxResult";
          }
          return ajaxError("Couldn't find annotation "+getAnnotationId());
        }
        return ajaxError("Couldn't find target "+getObjId());
      } catch (PgkbException ex) {
        return ajaxError(ex);
      }
    }
    return ajaxError("Couldn't add target "+getObjId()+" to annotation "+getAnnotationId());
  }

  public String ajaxRemoveTarget() {
    if (!isUserIsDeveloper()) {
      return ajaxAuthError();
    }
    if (getAnnotationId() != null && getObjId() != null) {
      try {
        AccessionIdentifier accId = (AccessionIdentifier)getHibernateSession().get(DbAccessionIdentifier.class, getObjId());
        if (accId != null) {
          m_dataAnnotation = (DataAnnotation)getHibernateSession().get(DbDataAnnotation.class, getAnnotationId());
          if (m_dataAnnotation != null) {
            m_dataAnnotation.removeTarget(accId);
            HibernateUtils.commit(getHibernateSession());
            approve(m_dataAnnotation, false);
            setAjaxResult("[RELOAD]");
            return "ajaxResult";
          }
          return ajaxError("Couldn't find annotation "+getAnnotationId());
        }
        return ajaxError("Couldn't find target "+getObjId());
      } catch (PgkbException ex) {
        return ajaxError(ex);
      }
    }
    return ajaxError("Couldn't remove target "+getObjId()+" from annotation "+getAnnotationId());
  }

  /**
   * Method to load basic {@link DataAnnotation} objects via AJAX.
   *
   * @return ajaxResult string
   *
   * @throws PgkbException on error
   */
  public String ajaxLoad() throws PgkbException {
    try {
      if (!isUserIsDeveloper()) {
        return ajaxAuthError();
      }
      if (m_annotationId == null) {
        setAjaxResultStatus(HttpServletResponse.SC_BAD_REQUEST);
        return ajaxError("No annotation id specified.");
      }
      final DataAnnotation ann;
      ann = (DataAnnotation)getHibernateSession().load(DbDataAnnotation.class, m_annotationId);
      setAjaxJsonResult(buildJson(ann, true));
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Approve the instance of {@link DataAnnotation}
   * saved to the session.
   *
   * @param anno The annotation
   * @param delete Flag to indicate the anno should be deleted from live.
   *
   * @throws PgkbException
   */
  private void approve(DataAnnotation anno, boolean delete) throws PgkbException {
    if (!m_approve || anno.getType() == DataAnnotationType.PGX_SUMMARY) {
      return;
    }
    Session liveSession = null;
    try {
      liveSession = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
      if (anno.getType() == DataAnnotationType.DESCRIPTION
          && anno.getTargets() != null
          && anno.getTargets().size() == 1
          && anno.getTargets().first().getObjectType() == ObjectType.PATHWAY) {
        Object rez = liveSession.get(DbAccessionIdentifier.class, anno.getTargets().first().getAccessionId());
        if (rez == null) {
          // pathway isn't in live, ignore this annotation for live
          return;
        }
      }
      if (delete) {
        liveSession.delete(liveSession.load(DbDataAnnotation.class, anno.getId()));
      } else {
        ApprovalContext context = new ApprovalContext(liveSession, getHibernateSession(), null);
        anno.approve(context);
      }
      HibernateUtils.commit(liveSession);
    } catch (Exception ex) {
      throw new PgkbException("Error approving annotation: "+anno, ex);
    } finally {
      HibernateUtils.close(liveSession);
    }
  }

  /**
   * Load a set of annotations that match the type and id.
   */
  private void loadDataAnnotations() {
    m_dataAnnotations = new TreeSet<>();
    Query query = getHibernateSession().createQuery("select ann from DbDataAnnotation ann join ann.targets dat where dat.accessionId = ? and ann.type = ? and ann.valid = ?");
    query.setString(0, m_objId);
    query.setParameter(1, m_type);
    query.setBoolean(2, true);
    List rez = query.list();
    for (Object obj : rez) {
      m_dataAnnotations.add((DataAnnotation)obj);
    }
  }

  /**
   * Get a JSON representation of a {@link DataAnnotation} object.
   *
   * @param ann {@link DataAnnotation} object
   * @param isEditMode True if this is edit mode
   * @return {@link JSONObject}
   * @throws JSONException on error
   */
  private JSONObject buildJson(DataAnnotation ann, final boolean isEditMode) throws JSONException {
    final JSONObject jsonObj = new JSONObject();
    jsonObj.put("type", ann.getType().getShortName());
    jsonObj.put("typeName", ann.getType().getDisplayName());
    jsonObj.put("id", ann.getId());
    if (ann.getSources() != null && !ann.getSources().isEmpty()) {
      jsonObj.put("source", ann.getSources().iterator().next().getId());
    } else {
      jsonObj.put("source", (Object)null);
    }
    
    if (ann.getType().isWikiText() && !isEditMode) {
      jsonObj.put("text", HtmlUtil.convertConfluenceNoP(ann.getText()));
    } else {
      jsonObj.put("text", ann.getText());
    }
    return jsonObj;
  }

  /**
   * Remove a DataAnnotation from the session.
   *
   * @return ajaxResult
   * @throws PgkbException on error
   */
  public String ajaxRemove() throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Remove DataAnnotation");
    }
    if (!isUserIsDeveloper()) {
      return ajaxAuthError();
    }
    if (m_annotationId != null) {
      Session session = getHibernateSession();
      final DataAnnotation annotation = (DataAnnotation)session.get(DbDataAnnotation.class, m_annotationId);
      if (annotation == null) {
        return ajaxError("NO MATCH!");
      }
      if (annotation.getSources().first() == DataSource.DRAMEVEL) {
        session.delete(annotation);
        HibernateUtils.commit(session);
        approve(annotation, true);
      } else {
        // annotations from other sources are invalidated instead of deleted
        annotation.setValid(false);
        HibernateUtils.commit(session);
        approve(annotation, false);
      }
      setAjaxResult(Long.toString(annotation.getId()));
      return "ajaxResult";
    }
    return ajaxError("NO MATCH!");
  }

  /**
   *
   * @param session Session
   * @param name String
   * @param type ObjectType
   * @return {@link AccessionIdentifier} instance, or null if there is no exact name match
   * @throws PgkbException on error
   */
  private static AccessionIdentifier getAccIdFromName(Session session, String name, ObjectType type) throws PgkbException {
    LuceneObjectFinder finder = new LuceneObjectFinder();
    finder.open();
    try {
      LuceneAccessionIdentifier luceneAccId = finder.getExactNameMatch(name, type);
      if (luceneAccId == null) {
        return null;
      }
      return (DbAccessionIdentifier) session.load(DbAccessionIdentifier.class, luceneAccId.getAccessionId());
    } finally {
      finder.close();
    }
  }

  public DataSource getSource() {
    return m_source;
  }

  public void setSource(DataSource source) {
    m_source = source;
  }

  public boolean isUseSourceGrouping() {
    return m_useSourceGrouping;
  }

  public void setUseSourceGrouping(boolean useSourceGrouping) {
    m_useSourceGrouping = useSourceGrouping;
  }
}
