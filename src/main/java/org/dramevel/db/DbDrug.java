/*
 * JPA entity for a drug, stored in the Drugs table and joined by primary key to its base
 * accession-object row. Its scalar attributes and four naturally sorted collections (components,
 * alternate names, ontology terms, cross-references) are mapped through annotations on the
 * getters. Each collection stays null until an add method creates a TreeSet or a setter assigns
 * one, and each remove method does nothing while its collection is null. The static block ties
 * ObjectType.DRUG to these classes once the class is initialised, and approve pushes this object's
 * state to its live counterpart through an ApprovalContext.
 */
package org.dramevel.db;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.dramevel.api.AlternateName;
import org.dramevel.api.DataSource;
import org.dramevel.api.Drug;
import org.dramevel.api.DrugActivity;
import org.dramevel.api.DrugType;
import org.dramevel.api.OntologyTerm;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;

@Entity
@Table(name="Drugs", schema="PgkbComm")
@PrimaryKeyJoinColumn(name="drugId")
public class DbDrug extends DbAccessionObject implements Drug {
  /**
   * These defaults describe a drug that has not been assigned a type or source, so a freshly
   * constructed object is usable without calling the setters.
   */
  private DrugType m_type = DrugType.DRUG;
  private DataSource m_source = DataSource.DRAMEVEL;
  /**
   * Null until addComponent creates a set or setComponents assigns one, so callers of
   * getComponents must handle null.
   */
  private SortedSet<Drug> m_components;
  private boolean m_imageAvailable = false;
  private int m_numHeavyAtoms = -1;
  /**
   * Default activity uses the enum constant exactly as named, UNKOWN.
   */
  private DrugActivity m_activity = DrugActivity.UNKOWN;
  private SortedSet<AlternateName> m_alternateNames;
  private SortedSet<OntologyTerm> m_ontologyTerms;
  private SortedSet<CrossReference> m_crossReferences;


  static {
    // Runs once when DbDrug is initialised, so ObjectType.DRUG maps to Drug and DbDrug only after
    // this class has been loaded.
    ObjectType.DRUG.setClasses(Drug.class, DbDrug.class);
  }


  public DbDrug() {
    // Passes the fixed object type to the base class, so every DbDrug reports ObjectType.DRUG.
    super(ObjectType.DRUG);
  }



  @Override
  public AccessionObject approve(ApprovalContext context) throws PgkbException {
    // A live copy must exist before getLiveObject is called, so the ensure step has to come first.
    ensureExistenceInLive(context, ObjectType.DRUG, this);
    DbDrug liveDrug = context.getLiveObject(this);
    // Copies only when approval is allowed and versions differ; for example version 5 against a
    // live sync version of 5 skips the copy and just returns the live drug.
    if (context.isApprovable(this) && liveDrug.getSyncVersion() != getVersion()) {
      approveAccessionObject(context, this, liveDrug);
    }

    // The live drug is returned whether or not anything was copied.
    return liveDrug;
  }



  @Override
  @Column(name="drugSource")
  @Type(type="dataSource")
  public DataSource getSource() {
    return m_source;
  }

  @Override
  public void setSource(DataSource drugSource) {
    m_source = drugSource;
  }

  @Override
  @Column(name="drugtype")
  @Type(type="drugType")
  public DrugType getType() {
    return m_type;
  }

  @Override
  public void setType(DrugType type) {
    m_type = type;
  }

  @Override
  @Column(name="imageAvailableFlag")
  public boolean isImageAvailable() {
    return m_imageAvailable;
  }

  @Override
  public void setImageAvailable(boolean imageAvailable) {
    m_imageAvailable = imageAvailable;
  }

  @Override
  @Column(name="numHeavyAtoms")
  public int getNumHeavyAtoms() {
    return m_numHeavyAtoms;
  }

  @Override
  public void setNumHeavyAtoms(int numHeavyAtoms) {
    m_numHeavyAtoms = numHeavyAtoms;
  }

  @Override
  @Column(name="activity")
  @Type(type="drugActivity")
  public DrugActivity getActivity() {
    return m_activity;
  }

  @Override
  public void setActivity(DrugActivity activity) {
    m_activity = activity;
  }

  /**
   * Cascades MERGE and REFRESH only, so a component must already be persistent; saving the drug
   * does not insert new component rows.
   */
  @Override
  @OneToMany(targetEntity=DbDrug.class, cascade={CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="drugComponents", schema="pgkbcomm",
      joinColumns={@JoinColumn(name="drugId")},
      inverseJoinColumns={@JoinColumn(name="componentId")})
  @org.hibernate.annotations.Sort(type=SortType.NATURAL)
  public SortedSet<Drug> getComponents() {
    return m_components;
  }

  protected void setComponents(SortedSet<Drug> components) {
    m_components = components;
  }

  @Override
  public void addComponent(Drug component) {
    // Null is ignored, and since the set is a TreeSet, a component that compares equal to an
    // existing one is not added twice.
    if (component != null) {
      if (m_components == null) {
        m_components = Sets.newTreeSet();
      }
      m_components.add(component);
    }
  }

  @Override
  public void removeComponent(Drug component) {
    // Safe on a drug with no components yet, and removal matches by the set's natural ordering.
    if (m_components != null && component != null) {
      m_components.remove(component);
    }
  }

  /**
   * The name side owns the link through its object property, and orphanRemoval deletes a name once
   * it leaves this set.
   */
  @Override
  @OneToMany(targetEntity=DbAlternateName.class, mappedBy="object", cascade=CascadeType.ALL, orphanRemoval=true)
  @org.hibernate.annotations.Cascade(org.hibernate.annotations.CascadeType.ALL)
  @org.hibernate.annotations.Sort(type=SortType.NATURAL)
  public SortedSet<AlternateName> getAlternateNames() {
    return m_alternateNames;
  }

  void setAlternateNames(SortedSet<AlternateName> alternateNames) {
    m_alternateNames = alternateNames;
  }

  @Override
  public void addAlternateName(AlternateName alternateName) {
    if (alternateName != null) {
      // Only these five name types apply to drugs; any other type raises IllegalArgumentException
      // naming both the type and this object type.
      switch (alternateName.getType()) {
      case GENERIC:
      case BRAND_MIXTURE:
      case TRADE:
      case HIDDEN:
      case IUPAC:
        if (m_alternateNames == null) {
          m_alternateNames = Sets.newTreeSet();
        }
        // The back-reference is set only for a newly added name, so adding a duplicate leaves the
        // existing entry and its owner untouched.
        if (!m_alternateNames.contains(alternateName)) {
          m_alternateNames.add(alternateName);
          alternateName.setObject(this);
        }
        break;
      default:
        throw new IllegalArgumentException(alternateName.getType().getDisplayName()+" does not apply to "+getObjectType().getDisplayName());
      }
    }
  }

  @Override
  public void removeAlternateName(AlternateName alternateName) {
    if (alternateName != null && m_alternateNames != null) {
      m_alternateNames.remove(alternateName);
      // Clearing the owner keeps the owning side of the mapping consistent with the set.
      alternateName.setObject(null);
    }
  }

  @Override
  public void removeAllAlternateNames() {
    if (m_alternateNames != null) {
      // Setting each name's owner does not change the set's structure, so iterating and then
      // clearing is safe.
      for (AlternateName name: m_alternateNames) {
        name.setObject(null);
      }
      m_alternateNames.clear();
    }
  }

  /**
   * Uses the ObjectOntologyTermAssoc join table keyed by accessionId; PERSIST is cascaded, so new
   * terms are saved along with the drug.
   */
  @Override
  @ManyToMany(
      targetEntity=DbOntologyTerm.class,
      cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="ObjectOntologyTermAssoc",
      joinColumns={@JoinColumn(name="accessionId")},
      inverseJoinColumns={@JoinColumn(name="ontologyTermId")})
  @org.hibernate.annotations.Sort(type=SortType.NATURAL)
  public SortedSet<OntologyTerm> getOntologyTerms() {
    return m_ontologyTerms;
  }

  void setOntologyTerms(SortedSet<OntologyTerm> terms) {
    m_ontologyTerms = terms;
  }

  @Override
  public void addOntologyTerm(OntologyTerm term) {
    if (term != null) {
      if (m_ontologyTerms == null) {
        m_ontologyTerms = Sets.newTreeSet();
      }
      m_ontologyTerms.add(term);
    }
  }

  @Override
  public void removeOntologyTerm(OntologyTerm term) {
    if (term != null && m_ontologyTerms != null) {
      m_ontologyTerms.remove(term);
    }
  }

  @Override
  public void removeAllOntologyTerms() {
    if (m_ontologyTerms != null) {
      m_ontologyTerms.clear();
    }
  }

  /**
   * The ObjectXrefAssociations join table is shared with DbFeature and keyed by the accession ID;
   * new cross-references are persisted with the drug.
   */
  @Override
  @ManyToMany(
      targetEntity=CrossReference.class,
      cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="ObjectXrefAssociations",
      joinColumns={@JoinColumn(name="drameVelAccessionId")},
      inverseJoinColumns={@JoinColumn(name="xrefId")})
  @org.hibernate.annotations.Sort(type=SortType.NATURAL)
  public SortedSet<CrossReference> getCrossReferences() {
    return m_crossReferences;
  }

  void setCrossReferences(SortedSet<CrossReference> crossReferences) {
    m_crossReferences = crossReferences;
  }

  @Override
  public void addCrossReference(CrossReference xref) {
    // Null is ignored and the set is created lazily, as with the other collections.
    if (xref != null) {
      if (m_crossReferences == null) {
        m_crossReferences = Sets.newTreeSet();
      }
      m_crossReferences.add(xref);
    }
  }

  @Override
  public void removeCrossReference(CrossReference xref) {
    if (m_crossReferences != null && xref != null) {
      m_crossReferences.remove(xref);
    }
  }

  @Override
  public void removeAllCrossReferences() {
    if (m_crossReferences != null) {
      m_crossReferences.clear();
    }
  }

}
