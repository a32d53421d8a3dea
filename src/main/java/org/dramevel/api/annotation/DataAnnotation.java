package org.dramevel.api.annotation;

import java.util.SortedSet;

import org.dramevel.api.Approvable;
import org.dramevel.api.DataSource;
import org.dramevel.api.EvidenceAware;
import org.dramevel.model.AccessionIdentifier;

/**
 * This interface defines the behaviors of a generic data annotation.
 */
public interface DataAnnotation extends Annotation<DataAnnotation>, Comparable<DataAnnotation>, Approvable<DataAnnotation>,
    EvidenceAware {

  /**
   * Gets the target identifiers. In a SortedSet, a target that compares equal to one already
   * present is not added again.
   */
  SortedSet<AccessionIdentifier> getTargets();

  /**
   * Associates a target with this Data annotation
   *
   * @param target a target identifier
   */
  void addTarget(AccessionIdentifier target);

  /**
   * Removes a target with this Data annotation
   *
   * @param target an accession identifier
   */
  void removeTarget(AccessionIdentifier target);

  /**
   * Removes all the target instances.
   */
  void removeAllTargets();

  /**
   * Gets the target variant locations, which are kept apart from the identifiers returned by
   * getTargets.
   */
  SortedSet<VariantLocation> getTargetVariants();

  /**
   * Associates a target variant with this Data annotation
   *
   * @param targetVariant a target instance
   */
  void addTargetVariant(VariantLocation targetVariant);

  /**
   * Removes a target variant with this Data annotation
   *
   * @param targetVariant a target instance
   */
  void removeTargetVariant(VariantLocation targetVariant);

  /**
   * Removes all the target variants.
   */
  void removeAllTargetVariants();

  /**
   * Gets the type of data annotation (Contraindication, Toxicity, etc)
   *
   * @return type
   */
  DataAnnotationType getType();

  /**
   * Sets the type of data annotation.
   */
  void setType(DataAnnotationType type);

  /**
   * Gets the data annotation text in wiki markup.
   *
   * @return annotation wiki text
   */
  String getText();

  /**
   * Sets the data annotation text in wiki markup.
   */
  void setText(String text);

  /**
   * Gets the data annotation text in HTML.
   *
   * @return annotation HTML text
   */
  String getTextHtml();

  /**
   * Sets the data annotation text in HTML.
   */
  void setTextHtml(String textHtml);

  /**
   * Gets the objects related to this annotation.
   */
  SortedSet<AccessionIdentifier> getRelatedObjects();

  /**
   * Adds an object related to this annotation.
   *
   * @param relatedObject related object
   */
  void addRelatedObject(AccessionIdentifier relatedObject);

  /**
   * Removes an object related to this annotation.
   *
   * @param relatedObject related object
   */
  void removeRelatedObject(AccessionIdentifier relatedObject);

  /**
   * Removes all the related objects.
   */
  void removeAllRelatedObjects();

  /**
   * Gets the data sources of this annotation as a SortedSet, so a source already present is not
   * added again.
   */
  SortedSet<DataSource> getSources();

  /**
   * Associates a source with this Data annotation.
   *
   * @param source a Source instance
   */
  void addSource(DataSource source);

  /**
   * Removes a Source for this Data annotation.
   *
   * @param source a Source instance
   */
  void removeSource(DataSource source);

  /**
   * Removes all source mappings
   */
  void removeAllSources();

  /**
   * Indicates whether the annotation was curated by an expert, or whether the annotation is considered from a
   * DataSource with expert curation (e.g., DrugBank, DailyMed).
   *
   * @return true if DataSource is considered curated
   */
  boolean isCurated();

  /**
   * Sets whether the annotation was curated by an expert, or whether the annotation is considered from a
   * DataSource with expert curation (e.g., DrugBank, DailyMed).
   */
  void setCurated(boolean curated);

  /**
   * Indicates whether the associated data source is still considered valid.
   *
   * @return true if DataSource is considered valid
   */
  boolean isValid();

  /**
   * Sets whether the associated data source is still considered valid.
   */
  void setValid(boolean valid);
}
