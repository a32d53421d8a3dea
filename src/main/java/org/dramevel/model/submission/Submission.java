/*
 * Contract for a data submission: its id and title, the projects it belongs to, its type and
 * status, and an ordered history of events. It also extends the literature-aware and version-aware
 * contracts. Projects and history are exposed as sorted sets, each with whole-set setters and
 * single add/remove methods.
 */
package org.dramevel.model.submission;

import java.util.SortedSet;

import org.dramevel.model.VersionAware;
import org.dramevel.model.lit.LiteratureAware;
import org.dramevel.model.user.Project;

/**
 * Interface for Submission objects.
 *
 */

public interface Submission extends Comparable<Submission>, LiteratureAware, VersionAware {

  String getSubmissionId();

  void setSubmissionId(String submissionId);


  String getTitle();

  void setTitle(String title);


  SortedSet<Project> getProjects();

  void setProjects(SortedSet<Project> projects);

  void addProject(Project project);

  void removeProject(Project project);


  SubmissionType getType();

  void setType(SubmissionType type);


  SubmissionStatus getStatus();

  void setStatus(SubmissionStatus status);


  /**
   * Exposed separately from getHistory; the event it picks is up to the implementation.
   */
  SubmissionEvent getLastActionEvent();


  SortedSet<SubmissionEvent> getHistory();

  void setHistory(SortedSet<SubmissionEvent> history);

  void addHistory(SubmissionEvent event);

  void removeHistory(SubmissionEvent event);
}
