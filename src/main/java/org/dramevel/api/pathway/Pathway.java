/*
 * Describes a whole pathway: its path, text descriptions, authors, review and external flags, and
 * links to genes, drugs, diseases, phenotype datasets, other pathways and alternate views.
 * Components, related pathways and alternate views are held by accession identifier, while genes,
 * drugs, diseases and datasets are held as objects. Each collection offers add, single remove and
 * remove-all, and each is a sorted set except the author list.
 */
package org.dramevel.api.pathway;

import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.dramevel.api.Dataset;
import org.dramevel.api.Disease;
import org.dramevel.api.Drug;
import org.dramevel.api.Gene;
import org.dramevel.api.HistoryAware;
import org.dramevel.api.KnowledgeCategoryAware;
import org.dramevel.api.Person;
import org.dramevel.api.RelatedDiseasesAware;
import org.dramevel.api.RelatedDrugsAware;
import org.dramevel.api.RelatedGenesAware;
import org.dramevel.model.AccessionIdentifier;

public interface Pathway extends HistoryAware, KnowledgeCategoryAware, Process, RelatedGenesAware, RelatedDrugsAware, RelatedDiseasesAware {

  String getPath();
  void setPath(String path);

  SortedSet<Gene> getGenes();
  void addGene(Gene gene);
  void removeGene(Gene gene);
  void removeAllGenes();

  SortedSet<Drug> getDrugs();
  void addDrug(Drug drug);
  void removeDrug(Drug drug);
  void removeAllDrugs();

  SortedSet<Disease> getDiseases();
  void addDisease(Disease disease);
  void removeDisease(Disease disease);
  void removeAllDiseases();

  boolean isExternal();
  void setExternal(boolean external);

  boolean isUnderReview();
  void setUnderReview(boolean underReview);

  void setSubtitle(String subtitle);
  String getSubtitle();

  void setShortDescription(String shortDescription);
  String getShortDescription();

  void setDescription(String description);
  String getDescription();

  /**
   * Deprecated, so new code should not rely on the creation date held here.
   */
  @Deprecated
  void setDateCreated(Date dateCreated);
  @Deprecated
  Date getDateCreated();

  /**
   * Also deprecated, like the creation date accessors.
   */
  @Deprecated
  void setDateLastUpdated(Date dateLastUpdated);
  @Deprecated
  Date getDateLastUpdated();

  /**
   * Authors are a List rather than a sorted set, so the type keeps an order and does not forbid
   * repeated entries.
   */
  List<Person> getAuthors();
  void addAuthor(Person author);
  void removeAuthor(Person author);
  void removeAllAuthors();

  SortedSet<AccessionIdentifier> getPathwayComponents();
  void addPathwayComponent(AccessionIdentifier pathwayComponent);
  void removePathwayComponent(AccessionIdentifier pathwayComponent);
  void removeAllPathwayComponents();

  SortedSet<AccessionIdentifier> getRelatedPathways();
  void addRelatedPathway(AccessionIdentifier relatedPathway);
  void removeRelatedPathway(AccessionIdentifier pathway);
  void removeAllRelatedPathways();

  SortedSet<Dataset> getRelatedPhenotypeDatasets();
  void addRelatedPhenotypeDataset(Dataset pheno);
  void removeRelatedPhenotypeDataset(Dataset pheno);
  void removeAllRelatedPhenotypeDataset();

  SortedSet<AccessionIdentifier> getAlternateViews();
  void addAlternateView(AccessionIdentifier alternateView);
  void removeAlternateView(AccessionIdentifier alternateView);
  void removeAllAlternateViews();

  // PGG PubMed Identifier which associates with this pathway in the literature
  void setPggPmid(String pmid);
  String getPggPmid();
}
