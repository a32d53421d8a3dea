package org.dramevel.api.annotation;

import org.dramevel.model.BasicObject;

/**
 * Holds one term string, grouped by its VocabularyType.
 */
public interface Vocabulary extends BasicObject {

  /** The type of vocabulary this is */
  VocabularyType getType();
  void setType(VocabularyType type);
  /** The actual vocabulary term */
  String getTerm();
  void setTerm(String term);
}
