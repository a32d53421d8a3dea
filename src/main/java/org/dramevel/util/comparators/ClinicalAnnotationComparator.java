/*
 * Orders clinical annotations in one of two modes chosen at construction: location first and then
 * level of evidence, or the reverse. Both modes then break ties by the number of variant
 * annotations and finally by the basic-object ordering. Two shared instances cover the two modes.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.util.ComparatorUtils;

/**
 * Compares ClinicalAnnotation objects.
 *
 */
public class ClinicalAnnotationComparator implements Comparator<ClinicalAnnotation> {

  public enum Criteria {
    /** sort by VariantLocation */
    LOCATION,
    /** sort by Level of Evidence */
    LEVEL_OF_EVIDENCE
  }

  private static final ClinicalAnnotationComparator sf_locationComparator = new ClinicalAnnotationComparator();
  private static final ClinicalAnnotationComparator sf_levelOfEvidenceComparator = new ClinicalAnnotationComparator(Criteria.LEVEL_OF_EVIDENCE);
  /**
   * Defaults to LOCATION, which the no-argument constructor keeps.
   */
  private Criteria m_criteria = Criteria.LOCATION;

  public ClinicalAnnotationComparator() {
  }

  public ClinicalAnnotationComparator(Criteria criteria) {
    m_criteria = criteria;
  }

  public static Comparator<ClinicalAnnotation> getComparator() {
    return sf_locationComparator;
  }

  public static Comparator<ClinicalAnnotation> getLevelOfEvidenceComparator() {
    return sf_levelOfEvidenceComparator;
  }

  @Override
  public int compare(ClinicalAnnotation o1, ClinicalAnnotation o2) {
    int rez;

    // Any criteria other than LOCATION takes the evidence-first branch.
    if (m_criteria == Criteria.LOCATION) {
      rez = VariantLocationComparator.getComparator().compare(o1.getLocation(), o2.getLocation());
      if (rez != 0) {
        return rez;
      }
      rez = OntologyTermComparator.getTermComparator().compare(o1.getLevelOfEvidence(), o2.getLevelOfEvidence());
      if (rez != 0) {
        return rez;
      }
    } else {
      rez = OntologyTermComparator.getTermComparator().compare(o1.getLevelOfEvidence(), o2.getLevelOfEvidence());
      if (rez != 0) {
        return rez;
      }
      rez = VariantLocationComparator.getComparator().compare(o1.getLocation(), o2.getLocation());
      if (rez != 0) {
        return rez;
      }
    }

    // Ties on location and evidence fall to the count of variant annotations, e.g. an annotation
    // with 2 sorts before one with 5.
    rez = ComparatorUtils.compare(o1.getVariantAnnotations().size(), o2.getVariantAnnotations().size());
    if (rez != 0) {
      return rez;
    }
    // Final tie-breaker shared by both modes.
    return BasicObjectComparator.getComparator().compare(o1, o2);
  }
}
