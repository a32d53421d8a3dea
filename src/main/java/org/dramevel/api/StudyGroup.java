/*
 * Groups study subjects into a sorted set. The group carries its own accession, ontology terms and
 * cross-references.
 */
package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

public interface StudyGroup extends AccessionObject, OntologyTermsAware, CrossReferencesAware {

  SortedSet<Subject> getSubjects();

  void addSubject(Subject subject);

  void removeSubject(Subject subject);

}
