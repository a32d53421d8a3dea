/*
 * Holds three separate pharmacogenetic category flags. They can be set one at a time, have
 * categories added or removed individually, take another object's categories, be cleared, or be
 * tested for emptiness.
 */
package org.dramevel.api;

/**
 * Categorizes knowledge based on its relationship to pharmacogenetics.
 */
public interface PharmacogeneticKnowledgeCategories {

  boolean isClinicalOutcome();

  void setClinicalOutcome(boolean isClinicalOutcome);

  boolean isPharmacodynamic();

  void setPharmacodynamic(boolean isPharmacodynamic);

  boolean isPharmacokinetic();

  void setPharmacokinetic(boolean isPharmacokinetic);

  void addCategory(KnowledgeCategory kc);

  void addCategories(PharmacogeneticKnowledgeCategories pkc);

  void removeCategory(KnowledgeCategory kc);

  void removeAllCategories();

  boolean isEmpty();

}
