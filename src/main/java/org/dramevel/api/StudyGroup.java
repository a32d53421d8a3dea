package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

public interface StudyGroup extends AccessionObject, OntologyTermsAware, CrossReferencesAware {

  /**
   * The set is sorted, so ordering decides which subjects count as duplicates.
   */
  SortedSet<org.dramevel.api.Subject> getSubjects();

  void addSubject(org.dramevel.api.Subject subject);

  void removeSubject(org.dramevel.api.Subject subject);

}
