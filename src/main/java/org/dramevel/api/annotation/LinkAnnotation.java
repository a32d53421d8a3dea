package org.dramevel.api.annotation;

import java.util.SortedSet;

import org.dramevel.api.Approvable;
import org.dramevel.api.DataSource;
import org.dramevel.api.EvidenceAware;
import org.dramevel.api.OntologyTerm;
import org.dramevel.model.AccessionIdentifier;

/**
 * The domain model for a link annotation object.
 *
 */
public interface LinkAnnotation extends Annotation<LinkAnnotation>, Comparable<LinkAnnotation>, Approvable<LinkAnnotation>, EvidenceAware {

  /** The first object of the relationship */
  AccessionIdentifier getObject1();
  void setObject1(AccessionIdentifier object);
  /** An underlying annotation in this annotation */
  Annotation getAnnotation();
  void setAnnotation(Annotation annotation);
  /** The second object of the relationship */
  AccessionIdentifier getObject2();
  void setObject2(AccessionIdentifier object);
  /** The ontology term of this annotation */
  OntologyTerm getOntologyTerm();
  void setOntologyTerm(OntologyTerm ontologyTerm);
  /** the type of this is used to determine the required objects/terms above */
  LinkAnnotationType getType();
  /**
   * The type fixes what both ends must be, through getObj1Type() and getObj2Type().
   * getOntologyResource() is set only when the second end is an ontology term.
   */
  void setType(LinkAnnotationType type);
  /** the free-text value */
  String getText();
  void setText(String text);
  /** {@code true} if this has been curated, {@code false} if not */
  boolean isCurated();
  void setCurated(boolean curated);
  /** {@code true} if this is a valid link, {@code false} if not */
  boolean isValid();
  void setValid(boolean valid);
  /** a set of any related objects (optional) */
  SortedSet<AccessionIdentifier> getRelatedObjects();
  /**
   * Related objects and sources are sorted sets. An entry equal to one already held by comparison
   * is kept once, and iteration follows element order.
   */
  void addRelatedObject(AccessionIdentifier relatedObject);
  void removeRelatedObject(AccessionIdentifier relatedObject);
  void removeAllRelatedObjects();
  /** a set of any sources (optional) */
  SortedSet<DataSource> getSources();
  void addSource(DataSource source);
  void removeSource(DataSource source);
  void removeAllSources();
}
