/*
 * Maps a pathway to the Pathways table, joined to its parent process row by pathwayId, using
 * property access through annotated getters. It holds sorted sets of genes, drugs, diseases,
 * datasets, accession identifiers and history events, plus an ordered author list and an embedded
 * set of knowledge categories. The add methods create their collection on first use and check the
 * object type where one applies. approve copies this object's fields and collections onto the live
 * counterpart supplied by an ApprovalContext. The post-commit and delete hooks pass the pathway to
 * ConnectionUtil.
 */
package org.dramevel.db.pathway;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Target;
import org.hibernate.annotations.Type;
import org.dramevel.api.Dataset;
import org.dramevel.api.Disease;
import org.dramevel.api.Drug;
import org.dramevel.api.Gene;
import org.dramevel.api.HistoryEvent;
import org.dramevel.api.KnowledgeCategory;
import org.dramevel.api.Person;
import org.dramevel.api.PharmacogeneticKnowledgeCategories;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionHistoryEvent;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbDataset;
import org.dramevel.db.DbDisease;
import org.dramevel.db.DbDrug;
import org.dramevel.db.DbGene;
import org.dramevel.db.DbPerson;
import org.dramevel.db.DbPharmacogeneticKnowledgeCategories;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.PgkbRuntimeException;
import org.dramevel.hibernate.DeleteEventHandler;
import org.dramevel.hibernate.PostCommitEventHandler;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.util.ConnectionUtil;
import org.dramevel.util.DbUtils;
import org.dramevel.util.LiteratureUtils;
import org.dramevel.util.PathwayUtils;

/**
 * This is the hibernate class for Pathway.
 *
 */
@Entity
@Table(name="Pathways")
@PrimaryKeyJoinColumn(name = "pathwayId")
public class DbPathway extends DbProcess implements Pathway, PostCommitEventHandler, DeleteEventHandler {
  static {
    // Runs once when the class is loaded and ties the PATHWAY object type to the Pathway interface
    // and this entity class.
    ObjectType.PATHWAY.setClasses(Pathway.class, DbPathway.class);
  }
  /**
   * Every collection field stays null until Hibernate or the first add call sets it, so each
   * remove and removeAll method checks for null first.
   */
  private SortedSet<Gene>   m_genes;
  private SortedSet<Drug>   m_drugs;
  private SortedSet<Disease>   m_diseases;

  /**
   * Backs getRelatedPhenotypeDatasets; the field name is spelled differently from the property,
   * and the setter and adder use it as spelled.
   */
  private SortedSet<Dataset> m_relatedPhenotypDatasets;
  private SortedSet<AccessionIdentifier>    m_relatedPathways;
  private SortedSet<AccessionIdentifier>    m_alternateViews;

  private SortedSet<AccessionIdentifier> m_pathwayComponents;

  /**
   * Persisted in the "link" column through getPath.
   */
  private String  m_path;
  private boolean m_isExternal;
  private boolean m_isUnderReview;
  private String  m_subtitle;
  private String  m_shortDescription;
  private String  m_description;
  private Date    m_dateCreated;
  private Date    m_dateLastUpdated;
  /**
   * A List rather than a SortedSet, so authors keep insertion order, and the order column on
   * getAuthors stores that order.
   */
  private List<Person> m_authors;

  private String m_pggPmid;
  /**
   * An embedded value; getKnowledgeCategories creates it on first read, so callers never get null
   * back.
   */
  private PharmacogeneticKnowledgeCategories m_knowledgeCategories;

  private SortedSet<AccessionIdentifier> m_relatedDrugs;
  private SortedSet<AccessionIdentifier> m_relatedGenes;
  private SortedSet<AccessionIdentifier> m_relatedDiseases;

  /**
   * The history events hold the foreign key (mappedBy "parent"), so each event's parent must point
   * here for the link to be stored.
   */
  private SortedSet<HistoryEvent>  m_history;

  /**
   * Passes PATHWAY up to DbProcess so the inherited state knows its object type.
   */
  public DbPathway() {
    super(ObjectType.PATHWAY);
  }


  // pathway link
  @Override
  @Column(name="link")
  public String getPath() {
    // Plain accessor; the stored value is not checked or normalised.
    return m_path;
  }

  @Override
  public void setPath(String path) {
    m_path = path;
  }
  // ====

  // gene association
  @Override
  @OneToMany(targetEntity=DbGene.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(
        name="PathwayGeneAssoc",
        joinColumns = @JoinColumn( name="pathwayId"),
        inverseJoinColumns = @JoinColumn( name="geneId")
  )
  @Sort(type=SortType.NATURAL)
  public SortedSet<Gene> getGenes() {
    // Natural sort means Gene elements are ordered by their own compareTo; an element that is not
    // Comparable fails when it is added to the TreeSet.
    return m_genes;
  }

  /**
   * Package-private setter for property access; it replaces the set reference and does not copy
   * it.
   */
  void setGenes(SortedSet<Gene> genes) { m_genes = genes; }

  /**
   * A null gene is ignored. An object reporting any type other than GENE is rejected before the
   * set is created, so a failed call leaves the field unchanged. A gene that compares equal to one
   * already present is not added again.
   */
  @Override
  public void addGene(Gene gene) {
    if (gene != null) {
      if (gene.getObjectType() != ObjectType.GENE) {
        throw new IllegalArgumentException("Not a gene");
      }
      if (m_genes == null) {
        m_genes = Sets.newTreeSet();
      }
      m_genes.add(gene);
    }
  }
  /**
   * Does nothing when the set was never created or the argument is null.
   */
  @Override
  public void removeGene(Gene gene) {
    if (m_genes != null && gene != null) {
      m_genes.remove(gene);
    }
  }
  /**
   * Clears in place, so the same set instance stays on the entity; a field that was never set
   * stays null.
   */
  @Override
  public void removeAllGenes() {
    if (m_genes != null) {
      m_genes.clear();
    }
  }
  // ====

  // drug association
  @Override
  @OneToMany(targetEntity=DbDrug.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(
      name="PathwayDrugAssoc",
      joinColumns = @JoinColumn( name="pathwayId"),
      inverseJoinColumns = @JoinColumn( name="drugId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<Drug> getDrugs() {
    return m_drugs;
  }

  /**
   * Package-private setter for property access; it stores the given set as is.
   */
  void setDrugs(SortedSet<Drug> drugs) { m_drugs = drugs; }

  /**
   * Same contract as addGene: null is skipped, a non-DRUG object type throws, and the set is
   * created on first use.
   */
  @Override
  public void addDrug(Drug drug) {
    if (drug != null) {
      if (drug.getObjectType() != ObjectType.DRUG) {
        throw new IllegalArgumentException("Not a drug");
      }
      if (m_drugs == null) {
        m_drugs = Sets.newTreeSet();
      }
      m_drugs.add(drug);
    }
  }

  /**
   * Does nothing for a null drug or a missing set.
   */
  @Override
  public void removeDrug(Drug drug) {
    if (m_drugs != null && drug != null) {
      m_drugs.remove(drug);
    }
  }

  /**
   * Empties the existing set without replacing it.
   */
  @Override
  public void removeAllDrugs() {
    if (m_drugs != null) {
      m_drugs.clear();
    }
  }
  // ====

  // disease association
  @Override
  @OneToMany(targetEntity=DbDisease.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(
      name="PathwayDiseaseAssoc",
      joinColumns = @JoinColumn( name="pathwayId"),
      inverseJoinColumns = @JoinColumn( name="diseaseId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<Disease> getDiseases() {
    return m_diseases;
  }

  /**
   * Package-private setter for property access.
   */
  void setDiseases(SortedSet<Disease> diseases) {
    m_diseases = diseases;
  }

  /**
   * Null is skipped, and only objects whose type is DISEASE are accepted into the lazily created
   * set.
   */
  @Override
  public void addDisease(Disease disease) {
    if (disease != null) {
      if(disease.getObjectType() != ObjectType.DISEASE) {
        throw new IllegalArgumentException("Not a disease");
      }
      if (m_diseases == null) {
        m_diseases = Sets.newTreeSet();
      }
      m_diseases.add(disease);
    }
  }

  /**
   * Does nothing for a null disease or a missing set.
   */
  @Override
  public void removeDisease(Disease disease) {
    if (m_diseases != null && disease != null) {
      m_diseases.remove(disease);
    }
  }

  /**
   * Empties the existing set without replacing it.
   */
  @Override
  public void removeAllDiseases() {
    if (m_diseases != null) {
      m_diseases.clear();
    }
  }
  // ====

  @Override
  @Column(name="isExternal")
  public boolean isExternal() {
    // Primitive field, so an unset pathway reads as false.
    return m_isExternal;
  }

  @Override
  public void setExternal(boolean external) { m_isExternal = external; }

  @Override
  @Column(name="isUnderReview")
  public boolean isUnderReview() {
    // Primitive field, defaulting to false.
    return m_isUnderReview;
  }

  @Override
  public void setUnderReview(boolean underReview) { m_isUnderReview = underReview; }

  @Column(name="subtitle")
  @Override
  public void setSubtitle(String subtitle) {
    // The column annotation sits on this setter, unlike most properties here, which annotate the
    // getter.
    m_subtitle = subtitle;
  }

  @Override
  public String getSubtitle() {
    return m_subtitle;
  }

  @Column(name="shortDescription")
  @Override
  public void setShortDescription(String shortDescription) {
    // The column annotation sits on the setter, as with setSubtitle.
    m_shortDescription = shortDescription;
  }

  @Override
  public String getShortDescription() {
    return m_shortDescription;
  }

  @Override
  @Column(name="description")
  @Type(type = "utfString")
  @Lob
  @Basic(fetch = FetchType.LAZY)
  public String getDescription() {
    // Stored as a large object with the "utfString" type and fetched lazily, so it may be read
    // only when this getter is first used.
    return m_description;
  }

  @Override
  public void setDescription(String description) {
    m_description = description;
  }

  @Override
  @Column(name="dateCreated")
  public Date getDateCreated() {
    // The getter fills in the current time on first read, so a pathway that was never given a date
    // takes the moment it was first read, and that value is what gets saved.
    if (m_dateCreated == null) {
      m_dateCreated = new Date();
    }
    return m_dateCreated;
  }

  @Override
  public void setDateCreated(Date date) {
    // Null is rejected here, so a null can never replace a date once set; the getter supplies a
    // default instead.
    if (date != null) {
      m_dateCreated = date;
    } else {
      throw new IllegalArgumentException("Creation Date cannot be null");
    }
  }

  @Override
  @Column(name="dateLastUpdated")
  public Date getDateLastUpdated() {
    // Falls back to the creation date, which may itself be defaulted to now by getDateCreated; a
    // new pathway therefore reports the same created and updated time.
    if (m_dateLastUpdated == null) {
      m_dateLastUpdated = getDateCreated();
    }
    return m_dateLastUpdated;
  }

  @Override
  public void setDateLastUpdated(Date date) {
    // Rejects null in the same way as setDateCreated.
    if (date != null) {
      m_dateLastUpdated = date;
    } else {
      throw new IllegalArgumentException("Last Update Date cannot be null");
    }
  }

  // author association
  @Override
  @ManyToMany(targetEntity=DbPerson.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(
      name="PathwayAuthorAssoc",
      joinColumns = @JoinColumn( name="pathwayId"),
      inverseJoinColumns = @JoinColumn( name="authorId")
  )
  @OrderColumn(name="PathwayAuthorOrder")
  public List<Person> getAuthors() {
    // Returns the live list, so callers that change it change the entity directly.
    return m_authors;
  }

  /**
   * Package-private setter for property access.
   */
  void setAuthors(List<Person> authors) {
    m_authors = authors;
  }

  /**
   * Null is skipped. Duplicates are checked with contains, which uses equals, because a List does
   * not de-duplicate the way the sorted sets do. New authors go to the end, so the stored order
   * follows the order of calls.
   */
  @Override
  public void addAuthor(Person author) {
    if (author != null) {
      if (m_authors == null) {
        m_authors = Lists.newArrayList();
      }
      if (!m_authors.contains(author)) {
        m_authors.add(author);
      }
    }
  }

  /**
   * List.remove drops only the first equal entry; addAuthor keeps entries unique, so that is the
   * only one.
   */
  @Override
  public void removeAuthor(Person author) {
    if (m_authors != null && author != null) {
      m_authors.remove(author);
    }
  }

  /**
   * Empties the existing list in place.
   */
  @Override
  public void removeAllAuthors() {
    if (m_authors != null) {
      m_authors.clear();
    }
  }
  // ====

  // components association
  @Override
  @ManyToMany(targetEntity=DbAccessionIdentifier.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(
      name="PathwayComponentAssoc",
      joinColumns = @JoinColumn( name="pathwayId"),
      inverseJoinColumns = @JoinColumn( name="componentAccessionId")
  )
  @Sort(type=SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getPathwayComponents() {
    return m_pathwayComponents;
  }

  void setPathwayComponents(SortedSet<AccessionIdentifier> components) {
    m_pathwayComponents = components;
  }

  /**
   * Unlike the other accession collections, no object type is checked, so any accession identifier
   * can become a component.
   */
  @Override
  public void addPathwayComponent(AccessionIdentifier component) {
    if (component != null) {
      if (m_pathwayComponents == null) {
        m_pathwayComponents = Sets.newTreeSet();
      }
      m_pathwayComponents.add(component);
    }
  }

  /**
   * Does nothing for a null component or a missing set.
   */
  @Override
  public void removePathwayComponent(AccessionIdentifier component) {
    if (m_pathwayComponents != null && component != null) {
      m_pathwayComponents.remove(component);
    }
  }

  /**
   * Clears the set in place; approve calls this on the live pathway after deleting its old
   * components.
   */
  @Override
  public void removeAllPathwayComponents() {
    if (m_pathwayComponents != null) {
      m_pathwayComponents.clear();
    }
  }
  // ====

  // pathway association
  @Override
  @ManyToMany(targetEntity=DbAccessionIdentifier.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(
      name="PwyRelatedPathwayAssoc",
      joinColumns = @JoinColumn(name="pathwayId"),
      inverseJoinColumns = @JoinColumn(name="pwyAccessionId")
  )
  @Sort(type=SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedPathways() {
    return m_relatedPathways;
  }

  void setRelatedPathways(SortedSet<AccessionIdentifier> pathways) {
    m_relatedPathways = pathways;
  }

  /**
   * Only identifiers of type PATHWAY are accepted; null is ignored and the set is created on first
   * use.
   */
  @Override
  public void addRelatedPathway(AccessionIdentifier pathway) {
    if (pathway != null) {
      if (pathway.getObjectType() != ObjectType.PATHWAY) {
        throw new IllegalArgumentException("Not a pathway.");
      }
      if (m_relatedPathways == null) {
        m_relatedPathways = Sets.newTreeSet();
      }
      m_relatedPathways.add(pathway);
    }
  }

  /**
   * Does nothing for a null identifier or a missing set.
   */
  @Override
  public void removeRelatedPathway(AccessionIdentifier pathway) {
    if (m_relatedPathways != null && pathway != null) {
      m_relatedPathways.remove(pathway);
    }
  }

  @Override
  public void removeAllRelatedPathways() {
    if (m_relatedPathways != null) {
      m_relatedPathways.clear();
    }
  }
  // ====

  // phenotype dataset
  @Override
  @ManyToMany(targetEntity=DbDataset.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(
      name="PwyRelatedDatasetAssoc",
      joinColumns = @JoinColumn(name="pathwayId"),
      inverseJoinColumns = @JoinColumn(name="datasetId")
  )
  @Sort(type=SortType.NATURAL)
  public SortedSet<Dataset> getRelatedPhenotypeDatasets() {
    return m_relatedPhenotypDatasets;
  }

  void setRelatedPhenotypeDatasets(SortedSet<Dataset> phenotypeDatasets) {
    m_relatedPhenotypDatasets = phenotypeDatasets;
  }

  /**
   * No type check is made on datasets; null is ignored.
   */
  @Override
  public void addRelatedPhenotypeDataset(Dataset phenotypeDataset) {
    if (phenotypeDataset != null) {
      if (m_relatedPhenotypDatasets == null) {
        m_relatedPhenotypDatasets = Sets.newTreeSet();
      }
      m_relatedPhenotypDatasets.add(phenotypeDataset);
    }
  }

  /**
   * Does nothing for a null dataset or a missing set.
   */
  @Override
  public void removeRelatedPhenotypeDataset(Dataset phenotypeDataset) {
    if (m_relatedPhenotypDatasets != null && phenotypeDataset != null) {
      m_relatedPhenotypDatasets.remove(phenotypeDataset);
    }
  }

  @Override
  public void removeAllRelatedPhenotypeDataset() {
    if (m_relatedPhenotypDatasets != null) {
      m_relatedPhenotypDatasets.clear();
    }
  }
  // ====

  // alternate view association
  @Override
  @ManyToMany(targetEntity=DbAccessionIdentifier.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(
      name="PwyAlternateViewAssoc",
      joinColumns = @JoinColumn(name="pathwayId"),
      inverseJoinColumns = @JoinColumn(name="pwyAccessionId")
  )
  @Sort(type=SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getAlternateViews() {
    return m_alternateViews;
  }

  void setAlternateViews(SortedSet<AccessionIdentifier> pathways) {
    m_alternateViews = pathways;
  }

  /**
   * The same PATHWAY type check as addRelatedPathway, stored in a separate join table.
   */
  @Override
  public void addAlternateView(AccessionIdentifier pathway) {
    if (pathway != null) {
      if (pathway.getObjectType() != ObjectType.PATHWAY) {
        throw new IllegalArgumentException("Not a pathway.");
      }
      if (m_alternateViews == null) {
        m_alternateViews = Sets.newTreeSet();
      }
      m_alternateViews.add(pathway);
    }
  }

  /**
   * Does nothing for a null identifier or a missing set.
   */
  @Override
  public void removeAlternateView(AccessionIdentifier pathway) {
    if (m_alternateViews != null && pathway != null) {
      m_alternateViews.remove(pathway);
    }
  }

  @Override
  public void removeAllAlternateViews() {
    if (m_alternateViews != null) {
      m_alternateViews.clear();
    }
  }
  // ====

  // PGG pmid
  @Override
  @Column(name="pgg_pmid")
  public String getPggPmid() {return m_pggPmid;}

  /**
   * Blank or whitespace-only input becomes null and clears the value. Other input is trimmed
   * first, so "  123 " is checked and stored as "123". A value that fails
   * LiteratureUtils.PMID_PATTERN throws before the field changes.
   */
  @Override
  public void setPggPmid(String pggPmid) {
    pggPmid = StringUtils.stripToNull(pggPmid);
    if (pggPmid != null && !LiteratureUtils.PMID_PATTERN.matcher(pggPmid).matches()) {
      throw new IllegalArgumentException("PMID must be all digits");
    }
    m_pggPmid = pggPmid;
  }
  // ====

  // APPROVAL   /////////////////////////////
  // --------------------------------
  // |  pathwayComponents          --> accessionId
  // |  authors                    --> personId
  @Override
  public Pathway approve(ApprovalContext context) throws PgkbException {
    // A pathway the context does not approve is left as it is, and the context's existing live
    // object is returned.
    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }
    // Gets the live counterpart, passing true as the second argument.
    DbPathway livePathway = context.getLiveObject(this, true);
    // If the live copy already records this object's version as its sync version, it is returned
    // without copying anything.
    if (livePathway.getSyncVersion() == getVersion()) {
      return livePathway;
    }

    // Runs the shared accession approval step first, then copies each scalar property.
    // setDateCreated and setDateLastUpdated cannot throw here because both getters default to
    // non-null values. setPggPmid validates the PMID again on the live copy.
    approveAccessionObject(context, this, livePathway);
    livePathway.setKnowledgeCategories(getKnowledgeCategories());
    livePathway.setPath(getPath());
    livePathway.setExternal(isExternal());
    livePathway.setUnderReview(isUnderReview());
    livePathway.setSubtitle(getSubtitle());
    livePathway.setShortDescription(getShortDescription());
    livePathway.setDateCreated(getDateCreated());
    livePathway.setDateLastUpdated(getDateLastUpdated());
    livePathway.setDescription(getDescription());
    livePathway.setPggPmid(getPggPmid());

    // if components have change, clear them out from live db and resave
    if (componentsChanged(getPathwayComponents(), livePathway.getPathwayComponents())) {
      PathwayUtils.deletePathwayComponents(context.getLiveHibernateSession(), livePathway.getPathwayComponents());
      livePathway.removeAllPathwayComponents();
    }
    // Entity collections are approved one property at a time; authors and history use the
    // basic-object variant, and the rest use the accession-object variant.
    ApproveUtils.approveAccessionObjectCollection(context, this, livePathway, "genes", Gene.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, livePathway, "drugs", Drug.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, livePathway, "diseases", Disease.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, livePathway, "pathwayComponents", AccessionIdentifier.class);

    ApproveUtils.approveBasicObjectCollection(context, this, livePathway, "authors", Person.class);

    // The next and previous process collections belong to the DbProcess side of this entity but
    // are approved here together with the pathway's own collections.
    ApproveUtils.approveAccessionObjectCollection(context, this, livePathway, "NextProcesses", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, livePathway, "PreviousProcesses", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, livePathway, "relatedGenes", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, livePathway, "relatedDrugs", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, livePathway, "relatedDiseases", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, livePathway, "relatedPathways", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, livePathway, "alternateViews", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, livePathway,"relatedPhenotypeDatasets", Dataset.class);
    ApproveUtils.approveBasicObjectCollection(context, this, livePathway, "history", HistoryEvent.class);
    // The caller receives the live pathway, not this object.
    return livePathway;
  }

  /**
   * Two null sets count as unchanged. Exactly one null, even against an empty set, counts as
   * changed. Otherwise sizes are compared first, and each of this object's components must then be
   * found and removed in a hash-set copy of the live ones. Example: this {A,B} and live {A,C} have
   * equal sizes; A is removed, B is not found, so the result is true.
   */
  private boolean componentsChanged(SortedSet<AccessionIdentifier> previewComponents, SortedSet<AccessionIdentifier> liveComponents) {
    if (previewComponents == null && liveComponents == null) {
      return false;
    }
    if (previewComponents != null && liveComponents != null) {
      if (previewComponents.size() != liveComponents.size()) {
        return true;
      }
      Set<AccessionIdentifier> liveCompSet = Sets.newHashSet();
      liveCompSet.addAll(liveComponents);
      for (AccessionIdentifier previewComp : previewComponents) {
        if (!liveCompSet.remove(previewComp)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }  // ====

  // KNOWLEDGE CATEGORY ////////////////////////////////////////
  @Override
  @Embedded
  @Target(value=org.dramevel.db.DbPharmacogeneticKnowledgeCategories.class)
  public PharmacogeneticKnowledgeCategories getKnowledgeCategories()  {
    // Creates the embedded categories on first read, so approve always copies a non-null value.
    if (m_knowledgeCategories == null) {
      m_knowledgeCategories = new DbPharmacogeneticKnowledgeCategories();
    }
    return m_knowledgeCategories;
  }

  @Override
  public void setKnowledgeCategories(PharmacogeneticKnowledgeCategories cats) {
    // Stores the given reference as is; null is accepted and replaced on the next get.
    m_knowledgeCategories = cats;
  }


  @Override
  public void addKnowledgeCategory(KnowledgeCategory cat) {
    // A null category is ignored; the container is created first if it is missing.
    if (cat != null) {
      if (m_knowledgeCategories == null) {
        m_knowledgeCategories = new DbPharmacogeneticKnowledgeCategories();
      }
      m_knowledgeCategories.addCategory(cat);
    }
  }

  @Override
  public void removeKnowledgeCategory(KnowledgeCategory cat) {
    // Does nothing for a null category or when no categories were ever created.
    if (cat != null && m_knowledgeCategories != null) {
      m_knowledgeCategories.removeCategory(cat);
    }
  }
  // ====

  // related drugs association
  @Override
  @OneToMany(targetEntity=DbAccessionIdentifier.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(
      name="PwyRelatedDrugAssoc",
      joinColumns = @JoinColumn(name="pathwayId"),
      inverseJoinColumns = @JoinColumn(name="drugId")
  )
  @Sort(type=SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedDrugs() {
    // Mapped one-to-many onto accession identifiers through PwyRelatedDrugAssoc, separately from
    // the DbDrug entities in getDrugs.
    return m_relatedDrugs;
  }

  /**
   * Package-private setter for property access.
   */
  void setRelatedDrugs(SortedSet<AccessionIdentifier> drugs) { m_relatedDrugs = drugs; }


  /**
   * Only DRUG identifiers are accepted; null is ignored and the set is created on first use.
   */
  @Override
  public void addRelatedDrug(AccessionIdentifier drug) {
    if (drug != null) {
      if (drug.getObjectType() != ObjectType.DRUG) {
        throw new IllegalArgumentException("Not a drug");
      }
      if (m_relatedDrugs == null) {
        m_relatedDrugs = Sets.newTreeSet();
      }
      m_relatedDrugs.add(drug);
    }
  }

  /**
   * Does nothing for a null identifier or a missing set.
   */
  @Override
  public void removeRelatedDrug(AccessionIdentifier drug) {
    if (drug != null && m_relatedDrugs != null) {
      m_relatedDrugs.remove(drug);
    }
  }

  /**
   * Empties the existing set in place.
   */
  @Override
  public void removeAllRelatedDrugs() {
    if (m_relatedDrugs != null) {
      m_relatedDrugs.clear();
    }
  }
  // ====

  // related genes association
  @Override
  @OneToMany(targetEntity=DbAccessionIdentifier.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(
      name="PwyRelatedGeneAssoc",
      joinColumns = @JoinColumn(name="pathwayId"),
      inverseJoinColumns = @JoinColumn(name="geneId")
  )
  @Sort(type=SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedGenes() {
    // Accession identifiers for genes, kept in PwyRelatedGeneAssoc apart from the gene entities.
    return m_relatedGenes;
  }

  /**
   * Package-private setter for property access.
   */
  void setRelatedGenes(SortedSet<AccessionIdentifier> genes) { m_relatedGenes = genes; }

  /**
   * Only GENE identifiers are accepted; null is skipped.
   */
  @Override
  public void addRelatedGene(AccessionIdentifier gene) {
    if (gene != null) {
      if (gene.getObjectType() != ObjectType.GENE) {
        throw new IllegalArgumentException("Not a gene");
      }
      if (m_relatedGenes == null) {
        m_relatedGenes = Sets.newTreeSet();
      }
      m_relatedGenes.add(gene);
    }
  }

  /**
   * Does nothing for a null identifier or a missing set.
   */
  @Override
  public void removeRelatedGene(AccessionIdentifier gene) {
    if (gene != null && m_relatedGenes != null) {
      m_relatedGenes.remove(gene);
    }
  }

  /**
   * Empties the existing set in place.
   */
  @Override
  public void removeAllRelatedGenes() {
    if (m_relatedGenes != null) {
      m_relatedGenes.clear();
    }
  }
  // ====

  // related disease association
  @Override
  @OneToMany(targetEntity=DbAccessionIdentifier.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(
      name="PwyRelatedDiseaseAssoc",
      joinColumns = @JoinColumn(name="pathwayId"),
      inverseJoinColumns = @JoinColumn(name="diseaseId")
  )
  @Sort(type=SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedDiseases() {
    // Accession identifiers for diseases, kept in PwyRelatedDiseaseAssoc.
    return m_relatedDiseases;
  }

  /**
   * Package-private setter for property access.
   */
  void setRelatedDiseases(SortedSet<AccessionIdentifier> diseases) {
    m_relatedDiseases = diseases;
  }

  /**
   * Only DISEASE identifiers are accepted; null is skipped.
   */
  @Override
  public void addRelatedDisease(AccessionIdentifier disease) {
    if (disease != null) {
      if (disease.getObjectType() != ObjectType.DISEASE) {
        throw new IllegalArgumentException("Not a disease");
      }
      if (m_relatedDiseases == null) {
        m_relatedDiseases = Sets.newTreeSet();
      }
      m_relatedDiseases.add(disease);
    }
  }

  /**
   * Does nothing for a null identifier or a missing set.
   */
  @Override
  public void removeRelatedDisease(AccessionIdentifier disease) {
    if (disease != null && m_relatedDiseases != null) {
      m_relatedDiseases.remove(disease);
    }
  }

  /**
   * Empties the existing set in place.
   */
  @Override
  public void removeAllRelatedDiseases() {
    if (m_relatedDiseases != null) {
      m_relatedDiseases.clear();
    }
  }
  // ====

  // History

  @Override
  @OneToMany(targetEntity=DbAccessionHistoryEvent.class, mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
  @Cascade(value={org.hibernate.annotations.CascadeType.ALL})
  @Sort(type=SortType.NATURAL)
  public SortedSet<HistoryEvent> getHistory() {
    // Every operation cascades, and orphan removal is on, so an event taken out of this set is
    // deleted along with its row.
    return m_history;
  }

  /**
   * Package-private setter for property access.
   */
  void setHistory(SortedSet<HistoryEvent> history) {
    m_history = history;
  }

  /**
   * The event's parent is set before it is added, because the event side owns the link. The cast
   * means any HistoryEvent that is not a DbAccessionHistoryEvent throws ClassCastException, and in
   * that case it is not added.
   */
  @Override
  public void addHistory(HistoryEvent event) {
    if (event != null) {
      if (m_history == null) {
        m_history = Sets.newTreeSet();
      }
      ((DbAccessionHistoryEvent)event).setParent(this);
      m_history.add(event);
    }
  }

  /**
   * The parent is cleared only when the event was actually in the set, so passing an unrelated
   * event leaves its parent alone.
   */
  @Override
  public void removeHistory(HistoryEvent event) {
    if (event != null && m_history != null) {
      if (m_history.remove(event)) {
        ((DbAccessionHistoryEvent)event).setParent(null);
      }
    }
  }

  /**
   * Detaches every event's parent before clearing; with orphan removal the cleared events are then
   * deleted.
   */
  @Override
  public void removeAllHistory() {
    if (m_history != null) {
      for (HistoryEvent event : m_history) {
        ((DbAccessionHistoryEvent)event).setParent(null);
      }
      m_history.clear();
    }
  }
  // ====

  @Override
  public void handlePostCommitEvent(Session session) throws HibernateException {
    // After a commit, ConnectionUtil receives this pathway and a flag saying whether the session
    // belongs to the live schema.
    ConnectionUtil.updateConnections(DbUtils.isLiveSchema(session), this);
  }

  @Override
  public void handleDeleteEvent(Session session) throws HibernateException {
    // Any failure while deleting connections is wrapped in PgkbRuntimeException, an unchecked
    // exception, so it escapes the hook's HibernateException signature.
    try {
      ConnectionUtil.deleteConnections(session, this);
    } catch (Exception ex) {
      throw new PgkbRuntimeException("Error writing connections to DB", ex);
    }
  }

}
