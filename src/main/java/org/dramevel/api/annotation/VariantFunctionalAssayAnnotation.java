package org.dramevel.api.annotation;

import org.dramevel.api.OntologyTerm;

/**
 * A variant annotation describing a functional assay
 *
 */
public interface VariantFunctionalAssayAnnotation extends BasicVariantAnnotation<VariantFunctionalAssayAnnotation> {

  /** The Gene Symbol (free text) */
  String getGeneSymbol();
  /**
   * The gene symbol is plain text, not an AccessionIdentifier, so it carries no identifier link to
   * a gene.
   */
  void setGeneSymbol(String geneSymbol);
  /** The Connecting Words 2 term */
  OntologyTerm getConnWords2();
  void setConnWords2(OntologyTerm connWords2);
  /** The Cell or Tissue line (free text) */
  String getCell();
  void setCell(String cell);
  /** The Cell or Tissue category term */
  OntologyTerm getCellCat();
  /**
   * Cell and assay are free text, while the cell category is an ontology term.
   */
  void setCellCat(OntologyTerm cellCat);
  /** The Assay Type (free text) */
  String getAssayType();
  void setAssayType(String assayType);
}
