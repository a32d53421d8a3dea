package org.dramevel.webapp.webwork.submission;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.dramevel.Global;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists submitters together with the number of submissions each has made.
 */
public class BrowseByUser extends BasicAction implements HibernateAware {
  // private vars
  private static final Logger sf_logger = LoggerFactory.getLogger(BrowseByUser.class);
  /**
   * Keys are the last name, a dash, then the user id, so users sort by last name and two users
   * with the same last name still get separate entries. Each value is the plain user id used by
   * the other two maps.
   */
  private SortedMap<String,String>     m_userSortMap = Maps.newTreeMap();
  /**
   * Counts are keyed by user id and summed across both queries in execute().
   */
  private Map<String,Integer>  m_submissionCounts = Maps.newHashMap();
  private Map<String,String>       m_userInfo = Maps.newHashMap();

  /**
   * Return a sorted list of users
   */
  public Set<String> getUsers() {
    return m_userSortMap.keySet();
  }

  /**
   * The key is a pseudo user-id, and the value is the
   * user id.  This is done to get around a namesake
   * issue.
   */
  public String getUserId(String pseudoUserId) {
    return m_userSortMap.get(pseudoUserId);
  }

  public String getName(String psuedoUserId) {
    return m_userInfo.get( m_userSortMap.get( psuedoUserId ) );
  }

  public int getNumSubmissions(String psuedoUserId) {
    // Only pass keys from getUsers(). An unknown key gives a null count, and unboxing it to int
    // throws NullPointerException.
    return m_submissionCounts.get( m_userSortMap.get( psuedoUserId ) );
  }

  /**
   * @see com.opensymphony.xwork.Action#execute()
   */
  public String execute() {
    try {
      // this is tricky, because we have a one-to-many relationship with Submission->History (SubmissionEvents)
      // we need to make sure we get the last "action" event.  However, we need to do all of the history
      // records in order to find the last event even though we only care about a couple of them.
      // If we do something simple like: 
      //   select distinct event.submitter.userId, count(distinct submissionId) from DbSubmission sub join sub.history as event where event.type in (?,?,?,?) group by event.submitter.userId
      // we'll only get distinct values.  So, if we have 2 SUBMITTED events in the history, we would
      // mistakenly add up the number of submissions by user.
      List rez = getHibernateSession().createQuery(
          "select profile.lastName, event.submitter.name, event.submitter.userId, count(distinct sub.submissionId) " +
          "from DbSubmission sub join sub.history as event, DbProfile profile " +
          "where sub.status=? and event.type in (?,?,?,?) and event.submitter.userId=profile.userId " +
          "group by profile.lastName, event.submitter.name, event.submitter.userId " +
          "order by profile.lastName").
          setParameter(0, SubmissionStatus.APPROVED).
          setParameter(1, SubmissionEventType.SUBMITTED).
          setParameter(2, SubmissionEventType.RESUBMITTED).
          setParameter(3, SubmissionEventType.NON_XML_SUBMITTED).
          setParameter(4, SubmissionEventType.NON_XML_RESUBMITTED).
          list();
      parseResults(rez);
      // Pending submissions (processing, preprocessing, error, awaiting approval) are added only
      // when not defaulting to the live schema. Their counts add to the approved counts already
      // parsed.
      if (!Global.isDefaultToLiveSchema()) {
        rez = getHibernateSession().createQuery(
            "select profile.lastName, event.submitter.name, event.submitter.userId, count(distinct sub.submissionId) " +
            "from DbSubmission sub join sub.history as event, DbProfile profile " +
            "where sub.status in (?,?,?,?) and event.type in (?,?,?,?) and event.submitter.userId=profile.userId " +
            "group by profile.lastName, event.submitter.name, event.submitter.userId " +
            "order by profile.lastName").
            setParameter(0, SubmissionStatus.PROCESSING).
            setParameter(1, SubmissionStatus.PREPROCESSING).
            setParameter(2, SubmissionStatus.ERROR).
            setParameter(3, SubmissionStatus.AWAITING_APPROVAL).
            setParameter(4, SubmissionEventType.SUBMITTED).
            setParameter(5, SubmissionEventType.RESUBMITTED).
            setParameter(6, SubmissionEventType.NON_XML_SUBMITTED).
            setParameter(7, SubmissionEventType.NON_XML_RESUBMITTED).
            list();
        parseResults(rez);
      }
    }
    catch (Exception ex) {
      // A query failure is recorded as an action error, but the page still returns "success" with
      // whatever rows were parsed before it.
      this.addActionError(ex);
    }   
    return "success";
  }  

  /**
   * Each row is {last name, submitter name, user id, Long count}. Name and sort key are stored
   * only the first time a user id appears. Later rows only add to its count. For example, 3
   * approved plus 2 pending gives 5.
   */
  private void parseResults(List rez) {
    for (Object obj : rez) {
      Object line[] = (Object[])obj;
      String userId = (String)line[2];
      int count = 0;
      if (!m_submissionCounts.containsKey( userId )) {
        m_userInfo.put( userId, (String)line[1] );
        // Built once per user id, so a user returned by both queries is listed once, under the
        // first last name seen.
        m_userSortMap.put( line[0] + "-" + userId, userId );
      }
      else {
        count = m_submissionCounts.get(userId);
      }
      // The count column is cast to Long and narrowed to int.
      count += ((Long)line[3]).intValue();
      m_submissionCounts.put(userId, count);
    }
  }

}
