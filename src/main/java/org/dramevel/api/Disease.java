package org.dramevel.api;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

/**
 * Disease with cross references, alternate names, ontology terms and a source
 */
public interface Disease extends AccessionObject, CrossReferencesAware, AlternateNamesAware, OntologyTermsAware {


  /**
   * Source of this disease
   */
  DataSource getDiseaseSource();
  /**
   * Holds a DataSource constant, which can be UNKNOWN when the origin is not known.
   */
  void setDiseaseSource(DataSource diseaseSource);
}
