/*
 * Handles creating, updating and deleting papers of interest. parseInput fills a PaperOfInterest
 * from the form: it parses the start time, sets the stop time to fourteen days later and stores
 * the resource id as the PMID. It also looks up a matching ARTICLE literature record, which it
 * leaves in m_literature for add to use as a title source. Errors are collected rather than
 * thrown, and add and update return INPUT before saving when any exist.
 */
package org.dramevel.webapp.site;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.util.UserUtils;
import org.dramevel.xwork.UserRequired;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePapersOfInterestAction extends LoadPapersOfInterestAction implements UserRequired {

  private static final Logger sf_logger = LoggerFactory.getLogger(UpdatePapersOfInterestAction.class);
  private String m_startTime;
  private String m_stopTime;
  private String m_title;
  private String m_resourceId;
  private long  m_poiId;
  private Literature m_literature;

  public void setPoiId(long poiId) { m_poiId = poiId; }
  public String getTitle() { return m_title; }
  /**
   * stripToNull turns blank or whitespace-only titles into null, which add treats as no title and
   * update as no change.
   */
  public void setTitle(String title) { m_title = StringUtils.stripToNull(title); }
  public String getResourceId() { return m_resourceId; }
  public void setResourceId(String id) { m_resourceId = StringUtils.stripToNull(id); }
  public String getStartTime() { return m_startTime; }
  public void setStartTime(String startTime) { m_startTime = startTime; }
  public String getStopTime() { return m_stopTime; }
  public void setStopTime(String stopTime) { m_stopTime = stopTime; }


  @Override
  public void validate() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Validating");
    }
    if (!UserUtils.hasPrivilege(getUser(), UserPrivilege.DRAMEVEL_DEV)) {
      addActionError(getText("err.privs"));
    }
  }

  /**
   * Generic method to take the HTML input and insert it into the PaperOfInterest instance
   *
   * @param poi the instance to populate with data
   */
  public void parseInput(PaperOfInterest poi) {
    if (sf_logger.isInfoEnabled()) {
      sf_logger.info("Start adding papers of interest...");
    }

    // 1. set start and stop times
    try {
      Date startTime = getDateFormat().parse(m_startTime);
      poi.setStartTimestamp(startTime);

      Calendar cal = Calendar.getInstance();
      cal.setTime(startTime);
      // The calendar is lenient, so the day overflows into the next month: day 25 of a 30-day
      // month plus 14 gives day 9 of the following month.
      cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 14);
      poi.setStopTimestamp(cal.getTime());
      // The submitted stop time is overwritten with the computed one, so any stop time the form
      // sent has no effect.
      m_stopTime = getDateFormat().format(cal.getTime());
    } catch (ParseException ex) {
      sf_logger.warn("Error parsing startTime in string \"" + m_startTime + "\"");
      addFieldError("startTime", "Malformed start time");
    }

    // 2. add the PMID and attempt to load the Literature
    List<Literature> rez = getHibernateSession().createQuery("select lit from Literature lit where lit.resourceId = ? and lit.type = ?")
        .setParameter(0, m_resourceId).setParameter(1, LiteratureType.ARTICLE).list();
    // Only the first match is used; with no match m_literature keeps its prior value, which is
    // null on a fresh action.
    if (rez.size() > 0) {
      m_literature = rez.get(0);
    }
    // The PMID is stored whether or not a literature record matched.
    poi.setPmid(m_resourceId);
  }

  /**
   * add a new PaperOfInterest instance to the DB
   */
  public String add() {
    try {
      Session session = getHibernateSession();

      PaperOfInterest poi = HibernateUtils.newInstance(session, PaperOfInterest.class);
      parseInput(poi);
      if (hasErrors()) {
        return INPUT;
      }

      // The title comes from the form when given, otherwise from the matched literature; with
      // neither, the paper is not saved.
      if (m_title == null) {
        if (m_literature == null) {
          addActionError("Cannot get title -- Unknown PMID");
          return INPUT;
        } else {
          poi.setTitle(m_literature.getTitle());
        }
      } else {
        poi.setTitle(m_title);
      }

      session.save(poi);
      HibernateUtils.commit(session);
      return SUCCESS;
    } catch (Exception ex) {
      addActionError(ex, true);
    }
    return INPUT;
  }

  /**
   * update an already existing PaperOfInterest instance in the DB
   */
  public String update() {
    try {
      // get() yields null for an unknown id; the exception parseInput then raises is caught below
      // and returned as INPUT.
      PaperOfInterest poi = (PaperOfInterest)getHibernateSession().get(PaperOfInterest.class, m_poiId);

      parseInput(poi);
      if (hasErrors()) {
        return INPUT;
      }

      // Unlike add, a missing title keeps the stored one and no literature title is used.
      if (!StringUtils.isEmpty(m_title)) {
        poi.setTitle(m_title);
      }
      getHibernateSession().save(poi);
      HibernateUtils.commit(getHibernateSession());
      return SUCCESS;
    } catch (Exception ex) {
      addActionError(ex, true);
    }
    return INPUT;
  }


  public String remove() {
    try {
      // An unknown id is skipped without error, and the method answers SUCCESS even after an
      // exception.
      PaperOfInterest poi = (PaperOfInterest)getHibernateSession().get(PaperOfInterest.class, m_poiId);
      if (poi != null) {
        getHibernateSession().delete(poi);
        HibernateUtils.commit(getHibernateSession());
      }
    } catch (Exception ex) {
      addActionError(ex, true);
    }
    return SUCCESS;
  }
}
