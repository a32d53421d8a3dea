/*
 * Edits the pathway returned by getObject() through AJAX and page actions. Request setters fill
 * the fields first, and each action method then reads only the ones it needs. Each AJAX method
 * changes the pathway or its linked entities through the Hibernate session and commits. It reports
 * through setAjaxResult or setAjaxJsonResult and returns "ajaxResult", and any exception becomes
 * ajaxError. approvePathway and flipReviewFlag change submission or review state and return
 * SUCCESS or INPUT. updateLivePathway opens separate preview and live sessions and hands both to
 * PathwayUtils.approve.
 */
package org.dramevel.webapp.webwork.pathway;

import com.google.common.base.Joiner;
import com.opensymphony.webwork.ServletActionContext;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.json.JSONObject;
import org.dramevel.api.Disease;
import org.dramevel.api.Drug;
import org.dramevel.api.Gene;
import org.dramevel.api.HistoryEvent;
import org.dramevel.api.Person;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.api.submission.SubmissionProcessingState;
import org.dramevel.db.DbAccessionHistoryEvent;
import org.dramevel.db.DbDisease;
import org.dramevel.db.DbDrug;
import org.dramevel.db.DbGene;
import org.dramevel.db.DbPerson;
import org.dramevel.db.pathway.DbPathway;
import org.dramevel.db.submission.DbSubmissionEvent;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.util.LiteratureUtils;
import org.dramevel.util.PathwayUtils;
import org.dramevel.webapp.webwork.submission.AbstractUpdateObjectAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action for interacting and editing a pathway object.
 */
public class UpdatePathwayAction extends AbstractUpdateObjectAction<Pathway> {
  private static final Logger sf_logger = LoggerFactory.getLogger(UpdatePathwayAction.class);
  /**
   * Builds the comma-separated author string in the pggPmid reply; null author entries are dropped
   * instead of printed.
   */
  private static final Joiner sf_commaJoiner = Joiner.on(", ").skipNulls();
  private String m_date;
  /**
   * Shared input whose meaning depends on the action: new text, an accession id, a history-event
   * id or a semicolon-separated author list.
   */
  private String m_property;
  private String m_pggPmid;
  /**
   * Selects which related collection ajaxAddRelatedObject and ajaxDeleteRelatedObject change.
   */
  private ObjectType m_type;
  /**
   * True targets related pathways and false targets alternate views in the two related-pathway
   * actions.
   */
  private boolean m_isRelated;
  /**
   * Raw text that ajaxAddHistoryEvent parses with the MM/dd/yyyy pattern.
   */
  private String m_eventDate;

  @Override
  public String getObjCls() {
    return ObjectType.PATHWAY.getShortName();
  }

  public void setProperty(String property) {
    // stripToNull turns blank input into null, which the update methods store as a cleared value.
    m_property = StringUtils.stripToNull(property);
  }

  public void setEventDate(String eventDate) {
    m_eventDate = eventDate;
  }

  public void setDate(String date) {
    m_date = date;
  }

  public String getDate() {
    return m_date;
  }

  public String getPggPmid() {
    return m_pggPmid;
  }

  public void setPggPmid(String pggPmid) {
    m_pggPmid = StringUtils.stripToNull(pggPmid);
  }

  public void setType(ObjectType type) {
    m_type = type;
  }

  public void setRelated(boolean isRelated) {
    m_isRelated = isRelated;
  }

  @Override
  public void validate() {
    // Users who are not developers get a privilege error added to the action.
    if (!isUserIsDeveloper())
      addActionError(getText("err.privs"));
  }

  public String ajaxAddRelatedObject() {
    try {
      Session session = getHibernateSession();
      // A null type makes the switch throw, which ends in ajaxError. Types other than DRUG, GENE
      // and DISEASE change nothing but still commit and echo the id.
      switch (m_type) {
        case DRUG:
          // Hibernate's load can return an uninitialized proxy, so an unknown id may only fail
          // when the proxy is used or at commit; that exception also becomes ajaxError.
          Drug drug = (Drug)session.load(DbDrug.class, m_property);
          getObject().addRelatedDrug(drug);
          break;
         case GENE:
          Gene gene = (Gene)session.load(DbGene.class, m_property);
          getObject().addRelatedGene(gene);
          break;
         case DISEASE:
          Disease disease = (Disease)session.load(DbDisease.class, m_property);
          getObject().addRelatedDisease(disease);
          break;
      }
      HibernateUtils.commit(session);
      // Echoes the accession id that was linked.
      setAjaxResult(m_property);
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  public String ajaxDeleteRelatedObject() {
    try {
      Session session = getHibernateSession();
      // Mirrors ajaxAddRelatedObject with remove calls, using the same type dispatch and the same
      // echo of the id.
      switch (m_type) {
        case DRUG:
          Drug drug = (Drug)session.load(DbDrug.class, m_property);
          getObject().removeRelatedDrug(drug);
          break;
         case GENE:
          Gene gene = (Gene)session.load(DbGene.class, m_property);
          getObject().removeRelatedGene(gene);
          break;
         case DISEASE:
          Disease disease = (Disease)session.load(DbDisease.class, m_property);
          getObject().removeRelatedDisease(disease);
          break;
      }
      HibernateUtils.commit(session);
      setAjaxResult(m_property);
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Updates the data for Subtitle
   * @return the AJAX result for the action
   */
  public String ajaxUpdateSubtitle() {
    try {
      // A blank property has become null and so clears the subtitle.
      getObject().setSubtitle(m_property);
      HibernateUtils.commit(getHibernateSession());
      setAjaxResult(m_property);
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Updates the data for Name
   * @return the AJAX result for the action
   */
  public String ajaxUpdateName() {
    try {
      getObject().setName(m_property);
      HibernateUtils.commit(getHibernateSession());
      setAjaxResult(m_property);
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Action method to add history item to pathway
   * @return the AJAX result for the action
   */
  public String ajaxAddHistoryEvent() {
    try {
      Session session = getHibernateSession();
      HistoryEvent event = HibernateUtils.newInstance(session, DbAccessionHistoryEvent.class);
      // The same pattern parses the input and formats the reply. For example, "3/7/..." comes back
      // as "03/07/...". SimpleDateFormat is lenient by default, so an out-of-range month such as
      // 13 rolls into the next year instead of failing.
      DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
      Date date = dateFormat.parse(m_eventDate);
      event.setDate(date);
      event.setDescription(m_property);
      getObject().addHistory(event);
      HibernateUtils.commit(session);
      // Date and id are read after the commit, so the reply carries the saved id the page can
      // later send for deletion.
      Date eventDate = event.getDate();
      String eDate = dateFormat.format(eventDate);
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("eventDescription", event.getDescription());
      jsonObj.put("eventDate", eDate);
      jsonObj.put("eventId", event.getId());
      setAjaxJsonResult(jsonObj);
      return "ajaxResult";
    } catch (ParseException ex) {
        // This catch comes before the general one, so unparseable text gets a format hint instead
        // of the raw exception.
        return ajaxError("Date is not formatted properly (MM/DD/YYYY).  Please try again.");
    }
    catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Action method to delete history item from pathway
   * @return the AJAX result for the action
   */
  public String ajaxDeleteHistoryEvent() {
    try {
      Session session = getHibernateSession();
      // Here m_property holds the numeric event id; non-numeric text throws NumberFormatException,
      // which ends in ajaxError.
      HistoryEvent event = (HistoryEvent)session.load(DbAccessionHistoryEvent.class, Long.valueOf(m_property));
      getObject().removeHistory(event);
      setAjaxResult(Long.toString(event.getId()));
      HibernateUtils.commit(session);
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Action method to add related pathway or alternate view
   * @return the AJAX result for the action
   */
  public String ajaxAddRelatedPathwayObj() {
    try {
      Session session = getHibernateSession();
      // The id is uppercased before the lookup, so a lowercase accession id sent by the page is
      // matched in upper case.
      m_property = m_property.toUpperCase();
      if (m_isRelated) {
        Pathway relatedPathway = (Pathway)session.load(DbPathway.class, m_property);
        SortedSet<AccessionIdentifier> relatedPathways = getObject().getRelatedPathways();
        // If the pathway is already linked, nothing is committed and no AJAX result is set, yet
        // "ajaxResult" is still returned.
        if (relatedPathways == null || !relatedPathways.contains(relatedPathway)) {
          getObject().addRelatedPathway(relatedPathway);
          HibernateUtils.commit(session);
          setAjaxResult(relatedPathway.getName());
        }
      } else {
        Pathway alternateView = (Pathway)session.load(DbPathway.class, m_property);
        SortedSet<AccessionIdentifier> alternateViews = getObject().getAlternateViews();
        if (alternateViews == null || !alternateViews.contains(alternateView)) {
          // alternate views are linked in both directions
          getObject().addAlternateView(alternateView);
          alternateView.addAlternateView(getObject());
          HibernateUtils.commit(session);
          setAjaxResult(alternateView.getName());
        }
      }
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
  * Action method to delete related pathway or alternate view
  * @return the AJAX result for the action
  */
  public String ajaxDeleteRelatedPathwayObj() {
    try {
      Session session = getHibernateSession();
      m_property = m_property.toUpperCase();
      // One load serves both branches because only the target collection differs.
      Pathway pathway = (Pathway)session.load(DbPathway.class, m_property);
      if (m_isRelated) {
        getObject().removeRelatedPathway(pathway);
        setAjaxResult(pathway.getAccessionId());
      } else {
        getObject().removeAlternateView(pathway);
        // Removes both directions of the link that ajaxAddRelatedPathwayObj created.
        pathway.removeAlternateView(getObject());
        setAjaxResult(pathway.getAccessionId());
      }
      HibernateUtils.commit(session);
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Updates the data for Short Description
   * @return the AJAX result for the action
   */
  public String ajaxUpdateShortDescription() {
    try {
      getObject().setShortDescription(m_property);
      HibernateUtils.commit(getHibernateSession());
      // A cleared description is reported as an empty string instead of null.
      if (m_property == null) {
        setAjaxResult("");
      } else {
        setAjaxResult(m_property);
      }
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Add or update author data.
   * @return the AJAX result for the action
   */
  public String ajaxUpdateAuthors() {
    try {
      Pathway pathway = getObject();
      // Authors are replaced wholesale. With null input the pathway ends with no authors. For
      // example, "X; ;Y" yields the tokens "X", " " and "Y", and the blank one is skipped after
      // stripping.
      pathway.removeAllAuthors();
      if (m_property != null) {
        String[] tokens = m_property.split(";");
        for (String token : tokens) {
          String author = StringUtils.stripToNull(token);
          if (author != null) {
            // The name match ignores case. Exactly one hit reuses that person, while zero hits or
            // several ambiguous hits create and save a new person with the typed name.
            Query query = getHibernateSession().createQuery("from DbPerson person where lower(person.name) =?").setParameter(0, author.toLowerCase());
            List rez = query.list();
            Person person;
            if (rez.size() == 1) {
              person = (Person)rez.get(0);
            } else {
              person = HibernateUtils.newInstance(getHibernateSession(), DbPerson.class);
              person.setName(author);
              getHibernateSession().save(person);
            }
            pathway.addAuthor(person);
          }
        }
      }
      HibernateUtils.commit(getHibernateSession());
      // The reply is rebuilt from the committed author list, so input "X;Y" echoes as "X, Y" in
      // the order getAuthors returns.
      StringBuilder authorBuilder = new StringBuilder();
      for (Person p : pathway.getAuthors()) {
        if (authorBuilder.length() > 0) {
          authorBuilder.append(", ");
        }
        authorBuilder.append(p.getName());
      }
      if (authorBuilder.length() == 0) {
        setAjaxResult("");
      } else {
        setAjaxResult(authorBuilder.toString());
      }
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Update data for PGG Pmid
   * @return the AJAX result for the action
   */
  public String ajaxUpdatePggPmid() {
    // The session is declared outside the try so the finally block can close it on every exit,
    // including the early returns.
    Session session = null;

    try {
      session = getHibernateSession();
      // The PMID is committed before the literature lookup, so the pathway keeps it even when no
      // publication is found.
      getObject().setPggPmid(m_pggPmid);
      HibernateUtils.commit(getHibernateSession());
      if (m_pggPmid != null) {
        Literature pggPub = LiteratureUtils.lookupLiterature(getHibernateSession(), LiteratureType.ARTICLE, m_pggPmid);

        // When no article is stored yet, createArticle is called and the lookup repeated; if it is
        // still missing, the reply is an error.
        if (pggPub == null) {
          LiteratureUtils.createArticle(m_pggPmid);
          pggPub = LiteratureUtils.lookupLiterature(getHibernateSession(), LiteratureType.ARTICLE, m_pggPmid);
        }

        if (pggPub != null) {
          JSONObject jsonObj = new JSONObject();
          jsonObj.put("pggPmid", m_pggPmid);
          jsonObj.put("authors", sf_commaJoiner.join(pggPub.getAuthors()));
          jsonObj.put("pubName", pggPub.getTitle());
          jsonObj.put("pubJournal", pggPub.getJournal());
          jsonObj.put("pubYear", pggPub.getYear());
          setAjaxJsonResult(jsonObj);
          return "ajaxResult";
        } else {
          return ajaxError("Error: No publication found for " + m_pggPmid);
        }
      } else {
        // A blank PMID clears the field, and the reply reports "Default" instead of a publication.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("pggPmid", "Default");
        setAjaxJsonResult(jsonObj);
        return "ajaxResult";
      }
    } catch (Exception ex) {
      return ajaxError(ex);
    } finally {
      HibernateUtils.close(session);
    }
  }

  /**
   * Loads the PGG Pmid of the pathway
   * @return the AJAX result for the action
   */
  public String ajaxLoadPggPmid() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Loading pggPmid");
    }
    try {
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("pggPmid", getObject().getPggPmid());
      setAjaxJsonResult(jsonObj);
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Approves through the pathway's first submission record. It adds an APPROVED event stamped with
   * the current user and time, then flags the submission's processing state for processing. An
   * empty record set makes first() throw NoSuchElementException, which returns INPUT with the
   * error.
   */
  public String approvePathway() {
    try {
      Pathway myPathway = getObject();
      Submission submission = myPathway.getSubmissionRecords().first();
      SubmissionEvent submissionEvent = HibernateUtils.newInstance(getHibernateSession(), DbSubmissionEvent.class);
      submissionEvent.setSubmitter(getUser());
      submissionEvent.setTimestamp(new Date());
      submissionEvent.setType(SubmissionEventType.APPROVED);
      submission.addHistory(submissionEvent);
      // uniqueResult returns null when no state row matches, and the next line then throws
      // NullPointerException. It also throws when more than one row matches, and either way the
      // result is INPUT.
      SubmissionProcessingState procState = (SubmissionProcessingState) getHibernateSession().createQuery("from DbSubmissionProcessingState sp where sp.submissionId=?").setParameter(0, submission.getSubmissionId()).uniqueResult();
      procState.setNeedsProcessing(true);
      HibernateUtils.commit(getHibernateSession());
    } catch (Exception ex) {
      addActionError(ex);
      return INPUT;
    }
    return SUCCESS;
  }

  public String flipReviewFlag() {
    try {
      Pathway pathway = getObject();
      // Toggles the review flag, so two calls in a row restore the original state.
      pathway.setUnderReview(!pathway.isUnderReview());
      HibernateUtils.commit(getHibernateSession());
    } catch (Exception ex) {
      addActionError(ex);
      return INPUT;
    }
    return SUCCESS;
  }

  public boolean pathwayEvidenceFileExists() {
    // The evidence spreadsheet is expected under the web app's views/pathway folder, named after
    // the accession id with "-evidence.xls" appended.
    File file = new File(ServletActionContext.getServletContext().getRealPath("/views/pathway/" + this.getObject().getAccessionId() + "-evidence.xls"));
    return file.exists();
  }

  /**
   * Updates live pathway with all the information from preview pathway object
   *
   * @return SUCCESS if completed without errors otherwise INPUT
   */
  public String updateLivePathway() {
    Session previewSession = null;
    Session liveSession = null;
    try {
      // Preview and live are separate databases with their own sessions. PathwayUtils.approve
      // takes the live session first and the preview session second.
      previewSession = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
      liveSession = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
      PathwayUtils.approve(liveSession, previewSession, getObject());
    } catch (Exception ex) {
      addActionError(ex);
      return INPUT;
    } finally {
      // Both sessions are closed even when approve throws, and the live one is closed first.
      HibernateUtils.close(liveSession);
      HibernateUtils.close(previewSession);
    }
    return SUCCESS;
  }
}
