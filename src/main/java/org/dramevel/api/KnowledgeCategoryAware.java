/*
 * Lets an object hold its pharmacogenetic knowledge categories either as one container, replaced
 * through the setter, or one category at a time through add and remove.
 */
package org.dramevel.api;

/**
 * An object that has pharmacogenetic knowledge categories.
 *
 */
public interface KnowledgeCategoryAware {
  // KnowledgeCategoryAware
  PharmacogeneticKnowledgeCategories getKnowledgeCategories();
  void setKnowledgeCategories(PharmacogeneticKnowledgeCategories knowledgeCategories);
  void addKnowledgeCategory(KnowledgeCategory knowledgeCategory);
  void removeKnowledgeCategory(KnowledgeCategory knowledgeCategory);
}
