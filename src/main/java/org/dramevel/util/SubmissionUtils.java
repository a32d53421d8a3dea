package org.dramevel.util;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.hibernate.Session;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.user.Project;

/**
 * Utilities for working with Submissions and related classes.
 *
 */
public class SubmissionUtils {
  
  /**
   * Private default constructor.
   */
  private SubmissionUtils() {};
  
  /**
   * Get the last "action" event.  "Action" events are those that indicate the status of a Submission.
   * @param history a sorted set of submission events
   * @return a SubmissionEvent or null if one wasn't found
   */
  public static SubmissionEvent getLastActionEvent(SortedSet history) {
    if (history == null || history.isEmpty()) {
      return null;
    }
    
    Object[] events = history.toArray();
    for (int x = history.size() - 1; x >= 0; x--) {
      SubmissionEvent event = (SubmissionEvent)events[x];
      if (event.getType().isActionEvent()) {
        return event;
      }
    }
    return null;
  }
  
  /**
   * Get the last NON_XML_SUBMITTED or NON_XML_RESUBMITTED event.
   * @param history a sorted set of submission events
   * @return a SubmissionEvent or null if one wasn't found
   */
  public static SubmissionEvent getLastNonXmlSubmitEvent(SortedSet history) {
    if (history != null && history.size() > 0) {
      Object[] events = history.toArray();
      for (int x = history.size() - 1; x >= 0; x--) {
        SubmissionEvent event = (SubmissionEvent)events[x];
        if (event.getType() == SubmissionEventType.NON_XML_SUBMITTED || event.getType() == SubmissionEventType.NON_XML_RESUBMITTED) {
          return event;
        }
      }
    }
    return null;
  }
  
  /**
   * Get the last SUBMITTED or RESUBMITTED (not NON_XML_SUBMITTED) event.
   * @param history a sorted set of submission events
   * @return a SubmissionEvent or null if one wasn't found
   */
  public static SubmissionEvent getLastSubmitEvent(SortedSet history) {
    if (history != null && history.size() > 0) {
      Object[] events = history.toArray();
      for (int x = history.size() - 1; x >= 0; x--) {
        SubmissionEvent event = (SubmissionEvent)events[x];
        if (event.getType() == SubmissionEventType.SUBMITTED || event.getType() == SubmissionEventType.RESUBMITTED) {
          return event;
        }
      }
    }
    return null;
  }
  
  /**
   * Get the last "submit" event.  That is, SUBMITTED, RESUBMITTED, NON_XML_SUBMITTED, or NON_XML_RESUBMITTED.
   * @param history a sorted set of submission events
   * @return a SubmissionEvent or null if one wasn't found
   */
  public static SubmissionEvent getLastSubmissionEvent(SortedSet history) {
    if (history != null && history.size() > 0) {
      Object[] events = history.toArray();
      for (int x = history.size() - 1; x >= 0; x--) {
        SubmissionEvent event = (SubmissionEvent)events[x];
        if (event.getType() == SubmissionEventType.SUBMITTED || event.getType() == SubmissionEventType.RESUBMITTED ||
            event.getType() == SubmissionEventType.NON_XML_SUBMITTED || event.getType() == SubmissionEventType.NON_XML_RESUBMITTED) {
          return event;
        }
      }
    }
    return null;
  }
  
  /**
   * Get the last "data" event.  That is, DATA.
   * @param history a sorted set of submission events
   * @return a SubmissionEvent or null if one wasn't found
   */
  public static SubmissionEvent getLastDataEvent(SortedSet history) {
    if (history != null && history.size() > 0) {
      Object[] events = history.toArray();
      for (int x = history.size() - 1; x >= 0; x--) {
        SubmissionEvent event = (SubmissionEvent)events[x];
        if (event.getType() == SubmissionEventType.DATA) {
          return event;
        }
      }
    }
    return null;
  }
  
  /**
   * Get the last REJECTED event.
   * @param history a sorted set of submission events
   * @return a SubmissionEvent or null if one wasn't found
   */
  public static SubmissionEvent getLastRejectEvent(SortedSet history) {
    if (history == null || history.isEmpty()) {
      return null;
    }

    Object[] events = history.toArray();
    for (int x = history.size() - 1; x >= 0; x--) {
      SubmissionEvent event = (SubmissionEvent)events[x];
      if (event.getType() == SubmissionEventType.REJECTED) {
        return event;
      }
    }
    return null;
  }
  
  /**
   * Get the last SUMMARIZED_ON_PREVIEW/LIVE event.
   * @param history a sorted set of submission events
   * @return a SubmissionEvent or null if one wasn't found
   */
  public static SubmissionEvent getLastSummarizationEvent(SortedSet history) {
    if (history != null && history.size() > 0) {
      Object[] events = history.toArray();
      for (int x = history.size() - 1; x >= 0; x--) {
        SubmissionEvent event = (SubmissionEvent)events[x];
        if (event.getType() == SubmissionEventType.SUMMARIZED_ON_PREVIEW || event.getType() == SubmissionEventType.SUMMARIZED_ON_LIVE) {
          return event;
        }
      }
    }
    return null;
  }
  
  /**
   * Get the last UPLOADED_TO_PREVIEW/LIVE event.
   * @param history a sorted set of submission events
   * @return a SubmissionEvent or null if one wasn't found
   */
  public static SubmissionEvent getLastUploadEvent(SortedSet history) {
    if (history != null && history.size() > 0) {
      Object[] events = history.toArray();
      for (int x = history.size() - 1; x >= 0; x--) {
        SubmissionEvent event = (SubmissionEvent)events[x];
        if (event.getType() == SubmissionEventType.UPLOADED_TO_PREVIEW || event.getType() == SubmissionEventType.UPLOADED_TO_LIVE) {
          return event;
        }
      }
    }
    return null;
  }
  
  /**
   * Get the last UPLOADED_TO_PREVIEW event.
   * @param history a sorted set of submission events
   * @return a SubmissionEvent or null if one wasn't found
   */
  public static SubmissionEvent getLastUploadToPreviewEvent(SortedSet history) {
    if (history != null && history.size() > 0) {
      Object[] events = history.toArray();
      for (int x = history.size() - 1; x >= 0; x--) {
        SubmissionEvent event = (SubmissionEvent)events[x];
        if (event.getType() == SubmissionEventType.UPLOADED_TO_PREVIEW) {
          return event;
        }
      }
    }
    return null;
  }
  
  /**
   * Get the last APPROVED event.
   * @param history a sorted set of submission events
   * @return a SubmissionEvent or null if one wasn't found
   */
  public static SubmissionEvent getLastApproveEvent(SortedSet history) {
    if (history != null && history.size() > 0) {
      Object[] events = history.toArray();
      for (int x = history.size() - 1; x >= 0; x--) {
        SubmissionEvent event = (SubmissionEvent)events[x];
        if (event.getType() == SubmissionEventType.APPROVED) {
          return event;
        }
      }
    }
    return null;
  }

  /**
   * Get the last RETIRED event.
   * If there is more than one RETIRED event, the last one in the history is returned.
   *
   * @param history a sorted set of submission events
   * @return a SubmissionEvent or null if one wasn't found
   */
  public static SubmissionEvent getRetireEvent(SortedSet history) {
    if (history != null && history.size() > 0) {
      Object[] events = history.toArray();
      for (int x = history.size() - 1; x >= 0; x--) {
        SubmissionEvent event = (SubmissionEvent)events[x];
        if (event.getType() == SubmissionEventType.RETIRED) {
          return event;
        }
      }
    }
    return null;
  }
  
  /**
   * Get all the REPLACED_BY events.
   * @param history the submission events
   * @return the replaced_by events or null if none
   */
  public static SortedSet<SubmissionEvent> getReplacedByEvents(SortedSet history) {
    if (history == null || history.size() <= 0) {
      return null;
    }
    
    SortedSet<SubmissionEvent> replacedByEvents = new TreeSet<SubmissionEvent>(); 
    Object[] events = history.toArray();
    for (int x = history.size() - 1; x >= 0; x--) {
      SubmissionEvent event = (SubmissionEvent)events[x];
      if (event.getType() == SubmissionEventType.REPLACED_BY) {
        replacedByEvents.add(event);
      }
    }
    if (replacedByEvents.size() > 0) {
      return replacedByEvents;
    } else {
      return null;
    }
  }
  
  /**
   * Gets all the REPLACES events.
   * @param history The submission events.
   * @return The replaces events, an empty set if none.
   */
  public static SortedSet<SubmissionEvent> getReplacesEvents(SortedSet history) {
    SortedSet<SubmissionEvent> replacesEvents = new TreeSet<SubmissionEvent>(); 
    if (history != null && history.size() > 0) {
      Object[] events = history.toArray();
      for (int x = history.size() - 1; x >= 0; x--) {
        SubmissionEvent event = (SubmissionEvent)events[x];
        if (event.getType() == SubmissionEventType.REPLACES) {
          replacesEvents.add(event);
        }
      }
    }
    return replacesEvents;
  }
  
  /**
   * Checks to see if there are any objects in the datasource related to <code>submissionId</code>.
   * @param session an open Hibernate Session
   * @param submissionId a DrameVel submission Id
   * @return true if there are objects in the datasource, false if not
   * @throws PgkbException when there is an error querying the datasource
   */
  public static boolean hasDataToRemove(Session session, String submissionId) throws PgkbException {
    String hql = "select count(accObj.accessionId) from DbAccessionObject accObj join accObj.submissionRecords sub where sub.submissionId=?";
    int numObjects = ((Long)session.createQuery(hql).setString(0, submissionId).iterate().next()).intValue();
    return (numObjects > 0);
  }

  /**
   * Returns true if the submission can be re-submitted.
   * @param submission a Submission instance
   * @return true if a submission can be resubmitted, false if not
   */
  public static boolean canResubmit(Submission submission) {
    if (submission.getStatus() == SubmissionStatus.PREPROCESSING || submission.getStatus() == SubmissionStatus.AWAITING_APPROVAL) {
      return true;
    } 

    if (submission.getStatus() == SubmissionStatus.PROCESSING) {
      SubmissionEvent lastActionEvent = SubmissionUtils.getLastActionEvent(submission.getHistory());
      return !(lastActionEvent.getType() == SubmissionEventType.APPROVED || lastActionEvent.getType() == SubmissionEventType.UPLOADED_TO_LIVE);
    }
    return false;
  }
  
  /**
   * Get a sorted set of all the Projects the Submissions are listed part of.
   * 
   * @param submissions a collection of Submission objects.
   * @return a SortedSet of Projects
   */
  public static SortedSet<Project> getProjects(Collection<Submission> submissions) {
    if (submissions.size() == 1) {
      return submissions.iterator().next().getProjects();
    } 
    
    SortedSet<Project> projects = new TreeSet<Project>();
    for (Submission sub : submissions) {
      projects.addAll(sub.getProjects());
    }
    return projects;
  }

  /**
   * Get all the AccessionIdentifier objects that associated with the given Submission.
   *
   * @param session an open Hibernate session
   * @param submissionId a Dramevel submission id
   * @return a sorted set of AccessionIdentifier objects, empty if none
   */
  public static SortedSet<AccessionIdentifier> getAssociatedAccessionObjects(Session session, String submissionId) {
    String hql = "select accId from DbAccessionIdentifier accId, DbAccessionObject accObj join accObj.submissionRecords sub " +
        "where sub.submissionId = ? and accObj.accessionId = accId.accessionId";
    List rez = session.createQuery(hql).setString(0, submissionId).list();
    SortedSet<AccessionIdentifier> accObjs = Sets.newTreeSet();
    accObjs.addAll(rez);
    return accObjs;
  }
}
