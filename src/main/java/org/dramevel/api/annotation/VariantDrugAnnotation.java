package org.dramevel.api.annotation;

import org.dramevel.api.OntologyTerm;
import org.dramevel.api.RelatedDiseasesAware;

/**
 * A variant annotation relating a variant to a drug
 *
 */
public interface VariantDrugAnnotation extends BasicVariantAnnotation<VariantDrugAnnotation>, RelatedDiseasesAware {

  /** The Population Category term */
  OntologyTerm getPopulationTerm();
  /**
   * Population is held three ways, as a category term, free text and a type term, and each is set
   * on its own.
   */
  void setPopulationTerm(OntologyTerm populationTerm);
  /** Free-text Population Phenotype (Ethnicity) */
  String getPopulationPhenotype();
  void setPopulationPhenotype(String populationPhenotype);
  /** The Population Phenotype Category (Type) term */
  OntologyTerm getPopulationPhenotypeType();
  void setPopulationPhenotypeType(OntologyTerm populationPhenotypeType);

}
