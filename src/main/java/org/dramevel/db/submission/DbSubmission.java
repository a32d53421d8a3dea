package org.dramevel.db.submission;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;
import org.dramevel.db.user.DbProject;
import org.dramevel.model.ObjectType;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.Project;
import org.dramevel.util.SubmissionUtils;
import org.dramevel.util.comparators.SubmissionComparator;

/**
 * Hibernate Persistence Class for Submission.
 *
 */
@Entity
@Table(name = "Submissions", schema = "PgkbComm")
public class DbSubmission implements Submission {

  static {
    // register with object type
    ObjectType.SUBMISSION.setClasses(Submission.class, DbSubmission.class);
  }

  /**
   * This ID is the only thing that equals, hashCode and the database identity use.
   */
  private String m_submissionId;
  private String m_title;
  private SortedSet<Project> m_projects;
  private SubmissionType m_type = SubmissionType.UNKNOWN;
  private SubmissionStatus m_status = SubmissionStatus.UNKNOWN;
  /**
   * Cached value, worked out from m_history. It is valid only while m_isLastActionEventUpToDate is
   * true.
   */
  private SubmissionEvent m_lastActionEvent;
  /**
   * Starts false, so the first read after construction or load scans the history. Every change to
   * the history sets it back to false.
   */
  private boolean m_isLastActionEventUpToDate;
  private SortedSet<SubmissionEvent> m_history;
  private int m_version = -1;
  private SortedSet<Literature> m_literature;


  /**
   * Gets the {@link Submission} ID.
   */
  @Override
  @Id
  @Column(name = "submissionId", length = 20)
  public String getSubmissionId() {
    return m_submissionId;
  }

  /**
   * Sets the {@link Submission} ID.
   */
  @Override
  public void setSubmissionId(String id) {
    // The prefix check is case-sensitive, so "PS12" passes and "ps12" throws. A null id throws
    // NullPointerException from startsWith.
    if (!id.startsWith("PS")) {
      throw new IllegalArgumentException("Submission Id does not start with 'PS'");
    }
    m_submissionId = id;
  }

  /**
   * Get <CODE>Submission's</CODE> title.
   */
  @Override
  @Column(name = "submissionTitle", length = 4000)
  @Length(max = 4000)
  public String getTitle() {
    return m_title;
  }

  /**
   * Set <CODE>Submission's</CODE> title.
   */
  @Override
  public void setTitle(String title) {
    m_title = title;
  }

  /**
   * Gets the {@link Project}s of a {@link Submission}.
   */
  @Override
  @ManyToMany(targetEntity = DbProject.class,
      cascade = {
        CascadeType.MERGE,
        CascadeType.REFRESH
      }
  )
  @JoinTable(name = "SubmissionProjectAssoc", schema = "PgkbComm",
      joinColumns = @JoinColumn(name = "submissionId"),
      inverseJoinColumns = @JoinColumn(name = "projectId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<Project> getProjects() {
    return m_projects;
  }

  /**
   * Sets {@link Project}s of a {@link Submission}.
   */
  @Override
  public void setProjects(SortedSet<Project> projects) {
    m_projects = projects;
  }

  /**
   * Adds a {@link Project} to a {@link Submission}.
   */
  @Override
  public void addProject(Project project) {
    if (project != null) {
      if (m_projects == null) {
        // The set is created only on the first add, so callers must not assume getProjects()
        // returns non-null. A TreeSet needs projects that are mutually comparable.
        m_projects = Sets.newTreeSet();
      }
      m_projects.add(project);
    }
  }

  /**
   * Removes a {@link Project} from a {@link Submission}.
   */
  @Override
  public void removeProject(Project project) {
    // If the set was never created, nothing happens.
    if (project != null && m_projects != null) {
      m_projects.remove(project);
    }
  }

  /**
   * Gets the {@link Submission}'s type of report.
   */
  @Override
  @Column(name = "submissionType")
  @Type(type = "submissionType")
  @NotNull
  public SubmissionType getType() {
    return m_type;
  }

  /**
   * Sets the {@link Submission}'s type of report.
   */
  @Override
  public void setType(SubmissionType type) {
    m_type = type;
  }

  /**
   * Gets the {@link Submission}'s status.
   * <p>
   * Unless the status is an error, it is derived from the last action event when that is known.
   */
  @Override
  @Column(name = "status")
  @Type(type = "submissionStatus")
  @NotNull
  public SubmissionStatus getStatus() {
    // ERROR is never replaced here. Otherwise the status is taken from the last action event (which
    // getLastActionEvent keeps current, whether or not Hibernate read it first). This getter changes
    // m_status, so the derived value is what Hibernate writes on flush. With no action event, the
    // status is left as it was.
    if (m_status != SubmissionStatus.ERROR) {
      SubmissionEvent lastActionEvent = getLastActionEvent();
      if (lastActionEvent != null) {
        m_status = lastActionEvent.getType().getStatus();
      }
    }
    return m_status;
  }

  /**
   * Sets the {@link Submission}'s status.
   */
  @Override
  public void setStatus(SubmissionStatus status) {
    m_status = status;
  }

  /**
   * Gets the last {@link SubmissionEvent}.
   */
  @Override
  @OneToOne(targetEntity = DbSubmissionEvent.class)
  @JoinColumn(name = "lastTrackingEventId")
  public SubmissionEvent getLastActionEvent() {
    // The flag is set even when the result is null, so an empty history is not scanned again.
    // Because the setter ignores what Hibernate loads, the lastTrackingEventId column is always
    // written from this history-derived value.
    if (!m_isLastActionEventUpToDate) {
      m_lastActionEvent = SubmissionUtils.getLastActionEvent(m_history);
      m_isLastActionEventUpToDate = true;
    }
    return m_lastActionEvent;
  }

  /**
   * Sets the last {@link SubmissionEvent}.
   * <p>
   * This is here simply for Hibernate.
   */
  void setLastActionEvent(SubmissionEvent event) {
    // no-op
  }

  /**
   * Gets the set of {@link SubmissionEvent}s.
   */
  @Override
  @OneToMany(targetEntity = DbSubmissionEvent.class, mappedBy = "parent", cascade = CascadeType.ALL,
      orphanRemoval = true)
  @Cascade(org.hibernate.annotations.CascadeType.ALL)
  @Sort(type = SortType.NATURAL)
  public SortedSet<SubmissionEvent> getHistory() {
    return m_history;
  }

  /**
   * Sets the set of {@link SubmissionEvent}s for a {@link Submission}.
   */
  @Override
  public void setHistory(SortedSet<SubmissionEvent> history) {
    // Replacing the history makes the cached last action event stale.
    m_history = history;
    m_isLastActionEventUpToDate = false;
  }

  /**
   * Adds a {@link SubmissionEvent} to the history list.
   */
  @Override
  public void addHistory(SubmissionEvent event) {
    if (event != null) {
      // A history set that Hibernate supplied is kept. A new TreeSet is created only when none
      // exists.
      if (m_history == null) {
        m_history = Sets.newTreeSet();
      }
      ((DbSubmissionEvent)event).setParent(this);
      m_history.add(event);
      m_isLastActionEventUpToDate = false;
    }
  }

  /**
   * Removes a {@link SubmissionEvent} from a history list.
   */
  @Override
  public void removeHistory(SubmissionEvent event) {
    // The parent is cleared even if the event was not in the set. Because orphanRemoval is on, an
    // event removed from a loaded history is deleted on flush.
    if (event != null && m_history != null) {
      m_history.remove(event);
      ((DbSubmissionEvent)event).setParent(null);
      m_isLastActionEventUpToDate = false;
    }
  }

  /**
   * Gets the version for this submission.
   * <p>
   * Hibernate uses this to handle concurrent edits.
   */
  @Override
  @Version
  @Column(name = "version", nullable = false)
  public int getVersion() {
    return m_version;
  }

  /**
   * Sets the version.
   */
  @Override
  public void setVersion(int version) {
    m_version = version;
  }

  /**
   * Prints a {@link Submission} in readable format.
   */
  @Override
  public String toString() {
    return "Submission " + m_submissionId;
  }

  /**
   * Returns true if the given object is equal to this.
   *
   * @param obj The reference object with which to compare.
   */
  @Override
  public boolean equals(Object obj) {
    // Equality depends only on the submission ID, and any Submission implementation can be equal
    // to this one. Two submissions with null IDs are equal.
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Submission)) {
      return false;
    }

    Submission submission = (Submission)obj;
    return new EqualsBuilder().append(this.getSubmissionId(), submission.getSubmissionId()).isEquals();
  }

  /**
   * Returns a hash code for this.
   */
  @Override
  public int hashCode() {
     // Hashes only the ID, to stay consistent with equals. Changing the ID while the object sits
     // in a hash-based collection breaks lookups.
     return new HashCodeBuilder(11,15).append(this.getSubmissionId()).toHashCode();
  }

  /**
   * Compares two given {@link Submission} objects.
   */
  @Override
  public int compareTo(Submission sub) {
    if (this == sub) {
      return 0;
    }
    // The sorted sets of submissions use this ordering. A result of 0 makes a TreeSet treat two
    // submissions as one.
    return SubmissionComparator.getComparator().compare(this, sub);
  }

  /**
   * Gets the literature referenced by this submission.
   */
  @Override
  @ManyToMany(targetEntity = Literature.class,
      cascade = {
        CascadeType.MERGE,
        CascadeType.REFRESH
      }
  )
  @JoinTable(name = "SubmissionLiteratureAssoc",
      joinColumns = @JoinColumn(name = "submissionId"),
      inverseJoinColumns = @JoinColumn(name = "literatureId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<Literature> getLiterature() {
    return m_literature;
  }

  /**
   * Sets the literature referenced by this submission.
   */
  void setLiterature(SortedSet<Literature> literature) {
    m_literature = literature;
  }

  /**
   * Adds literature to this submission.
   */
  @Override
  public void addLiterature(Literature lit) {
    if (lit != null) {
      // Created lazily, the same way as the projects set. Entries must be mutually comparable.
      if (m_literature == null) {
        m_literature = Sets.newTreeSet();
      }
      m_literature.add(lit);
    }
  }

  /**
   * Removes literature from this submission.
   */
  @Override
  public void removeLiterature(Literature lit) {
    // If the set was never created, nothing happens.
    if (lit != null && m_literature != null) {
      m_literature.remove(lit);
    }
  }
}
