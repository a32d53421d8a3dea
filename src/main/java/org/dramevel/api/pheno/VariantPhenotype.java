/*
 * Ties a named variant to a phenotype, with sorted position details, related drugs and diseases,
 * evidence cross-references and a confidence level, and it is also Clearable.
 */
package org.dramevel.api.pheno;

import java.util.SortedSet;

import org.dramevel.api.Clearable;
import org.dramevel.api.ConfidenceLevel;
import org.dramevel.api.PositionDetail;
import org.dramevel.api.RelatedDiseasesAware;
import org.dramevel.api.RelatedDrugsAware;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReference;

public interface VariantPhenotype extends AccessionObject, RelatedDrugsAware, RelatedDiseasesAware, Clearable {

  SortedSet<PositionDetail> getPositionDetails();
  void addPositionDetail(PositionDetail locationDetail);
  void removePositionDetail(PositionDetail locationDetail);
  void removeAllPositionDetails();

  String getVariantName();
  void setVariantName(String variantName);

  String getPhenotype();
  void setPhenotype(String phenotype);

  /**
   * Evidence is kept as a sorted set of cross-references, so each reference is held at most once.
   */
  SortedSet<CrossReference> getEvidenceCrossReferences();
  void addEvidenceCrossReference(CrossReference pubCrossRef);
  void removeEvidenceCrossReference(CrossReference pubCrossRef);
  void removeAllEvidenceCrossReferences();

  ConfidenceLevel getConfidenceLevel();
  void setConfidenceLevel(ConfidenceLevel confidenceLevel);
}
