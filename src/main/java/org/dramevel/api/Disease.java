package org.dramevel.api;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

/**
 * 一种疾病，带有交叉引用、别名、本体术语和来源 （Disease with cross references, alternate names, ontology terms and a source）
 */
public interface Disease extends AccessionObject, CrossReferencesAware, AlternateNamesAware, OntologyTermsAware {


  /**
   * 当前疾病的来源
   *"Source of this disease"
   */
  DataSource getDiseaseSource();
  /**
   * Holds a DataSource constant, which can be UNKNOWN when the origin is not known.
   */
  void setDiseaseSource(DataSource diseaseSource);
}
