/*
 * Backs the news editing form: fields bound from the request are copied onto a NewsItem by
 * parseInput, and add, update and remove wrap that with session work and a result name. parseInput
 * records problems as action or field errors instead of throwing. add and update check hasErrors()
 * before anything is saved or committed, so a rejected form leaves the database unchanged. update
 * hands an id of -1 to add. Each successful path answers "event" for EVENT items and SUCCESS
 * otherwise.
 */
package org.dramevel.webapp.site;

import java.text.ParseException;
import java.util.Date;

import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.util.UserUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateNewsItemsAction extends LoadNewsItemsAction {

  private static final Logger sf_logger = LoggerFactory.getLogger(UpdateNewsItemsAction.class);
  public static final String SESSION_PROFILE_KEY = UpdateNewsItemsAction.class.getName() + ".editNewsItem";

  private String m_startTime;
  private String m_endTime;
  private String m_title;
  private String m_text;
  private String m_extended;
  private String m_author;
  /**
   * Starts at 0, so a form that never sets it still passes the > -1 test in parseInput and writes
   * order 0; only a negative value leaves the item's order alone.
   */
  private int m_order;


  /**
   * The time this news item should be displayed.
   */
  public String getStartTime() {
    return m_startTime;
  }

  public void setStartTime(String startTime) {
    m_startTime = startTime;
  }


  /**
   * The time this news item should stop being displayed.
   */
  public String getEndTime() {
    return m_endTime;
  }

  public void setEndTime(String endTime) {
    m_endTime = endTime;
  }


  /**
   * Title of news event.
   */
  @Override
  public String getTitle() {
    return m_title;
  }

  @Override
  public void setTitle(String title) {
    m_title = title;
  }


  /**
   * Description of news event.
   */
  public String getText() {
    return m_text;
  }

  public void setText(String text) {
    m_text = text;
  }


  public String getAuthor() {
    return m_author;
  }

  public void setAuthor(String author) {
    m_author = author;
  }


  public String getExtended() {
    return m_extended;
  }

  public void setExtended(String extended) {
    m_extended = extended;
  }


  /**
   * Ordering of news item if multiple items occur at the same time.
   */
  public int getOrder() {
    return m_order;
  }

  public void setOrder(int order) {
    m_order = order;
  }


  /**
   * Adds an error instead of throwing, so it blocks a save only through the hasErrors() checks in
   * add and update when it has run earlier on the same instance.
   */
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
   * Writes into the item even when a check fails, so every caller must test hasErrors() before
   * saving.
   */
  private void parseInput(NewsItem ni) {
    if (sf_logger.isInfoEnabled()) {
      sf_logger.info("Start adding news item...");
    }
    // The no-argument getText() is this class's description getter, not the message lookup used in
    // validate.
    String description = getText();
    if (description == null || "".equals(description.trim())) {
      addActionError("Description is required.");
    }
    ni.setText(description);
    ni.setExtended(getExtended());
    if (m_order > -1) {
      ni.setOrder(m_order);
    }

    Date startTime;
    try {
      // When the text does not parse, the item keeps whatever start time it already had and only a
      // field error is recorded.
      if (m_startTime != null && !m_startTime.isEmpty()) {      // defaults to now if not given
        startTime = getDateFormat().parse(m_startTime);
        ni.setStartTime(startTime);
      } else {
        ni.setStartTime(new Date());
      }
    } catch (ParseException ex) {
      sf_logger.warn("Error parsing startTime in string \"" + m_startTime + "\"");
      addFieldError("startTime", "Format error");
    }

    Date endTime;
    try {
      if (m_endTime != null && !m_endTime.isEmpty()) {      // end time is not required
        endTime = getDateFormat().parse(m_endTime);
        ni.setEndTime(endTime);
      } else {
        // A blank end time clears any end time an existing item had.
        ni.setEndTime(null);
      }
    } catch (ParseException ex) {
      sf_logger.warn("Error parsing endTime in string \"" + m_endTime + "\"");
      addFieldError("endTime", "Format error");
    }


    // before() is strict, so equal start and end times pass, while an end one minute earlier than
    // the start is rejected.
    if (ni.getStartTime() != null && ni.getEndTime() != null && ni.getEndTime().before(ni.getStartTime())) {
      addActionError("Start date must be before end date.");
    }

  }

  public String add() {
    try {
      NewsItemType type = NewsItemType.lookupById(getNewsType());
      NewsItem ni = HibernateUtils.newInstance(getHibernateSession(), NewsItem.class);
      parseInput(ni);
      ni.setType(type);
      ni.setTitle(null);
      ni.setAuthor(getUser().getUserId());
      // Returning here skips save and commit, so the new instance is never stored.
      if (hasErrors()) {
        return "input";
      }

      getHibernateSession().save(ni);
      HibernateUtils.commit(getHibernateSession());

      if (ni.getType() == NewsItemType.EVENT) {
        return "event";
      }
      return SUCCESS;
    } catch (Exception ex) {
      addActionError(ex);
    }
    return "input";
  }

  public String update() {
    if (getId() == -1L) {      // used to signify new news items
      return add();
    }

    try {
      NewsItem ni = (NewsItem)getHibernateSession().load(NewsItem.class, getId());
      parseInput(ni);
      if (hasErrors()) {
        return "input";
      }
      // There is no save() call here; this relies on the session tracking the item it loaded, so
      // the changes are written at commit.
      HibernateUtils.commit(getHibernateSession());

      if (ni.getType() == NewsItemType.EVENT) {
        return "event";
      }
      return SUCCESS;
    } catch (Exception ex) {
      addActionError(ex);
    }
    return "input";

  }

  public String remove() {
    try {
      NewsItem ni = (NewsItem)getHibernateSession().load(NewsItem.class, getId());
      // Keeps the deleted item's type id on the action, where it stays readable after the item is
      // gone.
      setNewsType(ni.getType().getId());

      // remove news item
      getHibernateSession().delete(ni);
      HibernateUtils.commit(getHibernateSession());
      if (ni.getType() == NewsItemType.WHATSNEW) {
        return SUCCESS;
      } else if (ni.getType() == NewsItemType.EVENT) {
        return "event";
      }
      return SUCCESS;
    } catch (Exception ex) {
      addActionError(ex);
    }
    // Failures also answer SUCCESS, with the exception kept as an action error.
    return SUCCESS;
  }
}
