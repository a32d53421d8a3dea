/*
 * Maps a controlled-vocabulary term and its vocabulary type to the AnnotationVocabulary table in
 * the PgkbComm schema, and stores the inherited id in the vocabularyId column.
 */
package org.dramevel.db.annotation;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;
import org.dramevel.api.annotation.Vocabulary;
import org.dramevel.api.annotation.VocabularyType;
import org.dramevel.model.AbstractBasicObject;

/**
 * Persistent class for {@link Vocabulary}.
 *
 */
@Entity
@Table(name= "AnnotationVocabulary", schema="PgkbComm")
@AttributeOverride(name="id",
    column=@Column(name="vocabularyId"))
public class DbVocabulary extends AbstractBasicObject implements Vocabulary {

  /**
   * Stored through the custom "vocabularyType" Hibernate type. It is required, like the term,
   * which validation also limits to 400 characters.
   */
  private VocabularyType m_type;
  private String m_term;

  /**
   * {@inheritDoc}
   */
  @Override
  @Column(name="type")
  @Type(type="vocabularyType")
  @NotNull
  public VocabularyType getType() {
    return m_type;
  }

  @Override
  public void setType(VocabularyType type) {
    m_type = type;
  }

  @Override
  @Column(name="term")
  @Length(max=400)
  @NotNull
  public String getTerm() {
    return m_term;
  }

  @Override
  public void setTerm(String term) {
    m_term = term;
  }
}
