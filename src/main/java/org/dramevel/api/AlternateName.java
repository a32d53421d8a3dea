/*
 * Ties one alternate name to the AccessionIdentifier of the object it names, plus the DataSource
 * it came from, a validity flag and an AlternateNameType.
 */
package org.dramevel.api;

import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.NamedBasicObject;

/**
 * An alternate name for an object
 */
public interface AlternateName extends NamedBasicObject<AlternateName> {

  AccessionIdentifier getObject();

  void setObject(AccessionIdentifier objectId);

  DataSource getSource();

  void setSource(DataSource source);

  boolean isValid();

  void setValid(boolean valid);

  AlternateNameType getType();

  void setType(AlternateNameType type);




}
