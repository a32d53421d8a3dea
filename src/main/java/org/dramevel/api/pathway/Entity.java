/*
 * A basic entity that points to its referenced object by accession identifier.
 */
package org.dramevel.api.pathway;

import org.dramevel.model.AccessionIdentifier;

public interface Entity extends BasicEntity {

  AccessionIdentifier getReference();
  void setReference(AccessionIdentifier reference);
}
