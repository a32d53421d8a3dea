package org.dramevel.api.annotation;

import java.util.SortedSet;

import org.dramevel.model.AccessionIdentifier;

/**
 * Domain Model for the LiteratureAnnotation object
 *
 */
public interface LiteratureAnnotation extends Annotation<LiteratureAnnotation> {

  /** ID of the literature reference */
  long getLiteratureId();
  /**
   * A primitive long has no null state, so an unset reference cannot be told apart by its type.
   */
  void setLiteratureId(long literatureId);
  /** a set of objects related to this annotation */
  SortedSet<AccessionIdentifier> getRelatedObjects();
  void addRelatedObject(AccessionIdentifier relatedObject);
  void removeRelatedObject(AccessionIdentifier relatedObject);
  void removeAllRelatedObjects();
}
