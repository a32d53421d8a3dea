/*
 * A sample taken from a subject, with a cell line, ontology terms and cross-references.
 */
package org.dramevel.api;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

public interface Sample extends AccessionObject, OntologyTermsAware, CrossReferencesAware {

  Subject getSubject();

  void setSubject(Subject subject);

  /**
   * The date is a plain string, so this type enforces no date format.
   */
  String getDateTaken();

  void setDateTaken(String dateTaken);

  String getCellLine();

  void setCellLine(String cellLine);

}
