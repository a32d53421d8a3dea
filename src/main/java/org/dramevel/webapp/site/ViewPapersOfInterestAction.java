package org.dramevel.webapp.site;

import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

/**
 * This action returns a set of PaperOfInterest objects within a date range.
 */
public class ViewPapersOfInterestAction extends BasicAction implements HibernateAware {

  private Date m_startTime;
  private Date m_stopTime;
  private SortedSet<PaperOfInterest> m_papersOfInterest = new TreeSet<PaperOfInterest>();
  private boolean m_isCompactDisplay;


  public Date getStartTime() { return m_startTime; }
  public void setStartTime(Date startTime) { m_startTime = startTime; }
  public Date getStopTime() { return m_stopTime; }
  public void setStopTime(Date stopTime) { m_stopTime = stopTime; }
  public boolean isCompactDisplay() { return m_isCompactDisplay; }
  public void setCompactDisplay(boolean compactDisplay) { m_isCompactDisplay = compactDisplay; }
  public SortedSet<PaperOfInterest> getPapersOfInterest() { return m_papersOfInterest; }

  public String execute() {
    // if start and stop params are null try default to the date right now
    if (m_startTime == null) {
      m_startTime = new Date();
    }
    if (m_stopTime == null) {
      m_stopTime = m_startTime;
    }

    try {
      // load the papers from the DB
      List rez = getHibernateSession().createQuery("from PaperOfInterest poi where poi.startTimestamp <= ? and poi.stopTimestamp >= ?")
          .setParameter(0, m_startTime).setParameter(1, m_stopTime).list();
      for (Object obj : rez) {
        m_papersOfInterest.add((PaperOfInterest) obj);
      }
    } catch (Exception ex) {
      addActionError(ex, true);
    }

    return SUCCESS;
  }


}
