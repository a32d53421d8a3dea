package org.dramevel.api.annotation;

import org.dramevel.api.OntologyTerm;
import org.dramevel.api.RelatedDiseasesAware;

/**
 * A variant annotation relating a variant to a phenotype
 *
 */
public interface VariantPhenotypeAnnotation extends BasicVariantAnnotation<VariantPhenotypeAnnotation>, RelatedDiseasesAware {

  /** The Phenotype 1 (free text) */
  String getPhenotype1();
  /**
   * Phenotype is stored as free text plus a category term; each is set separately here.
   */
  void setPhenotype1(String phenotype1);
  /** The Phenotype Category 1 term */
  OntologyTerm getPhenotypeCat1();
  void setPhenotypeCat1(OntologyTerm phenotypeCat1);
  /** The Connecting Words 2 (Connector) term */
  OntologyTerm getConnWords2();
  void setConnWords2(OntologyTerm connWords2);

  /** The Population or Group Category term */
  OntologyTerm getPopulationTerm();
  /**
   * Population fields match VariantDrugAnnotation: a category term, free text and a type term.
   */
  void setPopulationTerm(OntologyTerm populationTerm);
  /** Free-text Population or Group (Ethnicity) */
  String getPopulationPhenotype();
  void setPopulationPhenotype(String populationPhenotype);
  /** The Population Phenotype Category (Type) term */
  OntologyTerm getPopulationPhenotypeType();
  void setPopulationPhenotypeType(OntologyTerm populationPhenotypeType);

}
