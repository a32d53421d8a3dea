/*
 * A persistent disease entity holding a data source, owned alternate names, ontology terms and
 * cross references. Alternate names are limited to the SYNONYM and HIDDEN types, and each one
 * points back to its disease: adding sets that back-reference to this object, and removing clears
 * it. Collections are created lazily as TreeSets on the first non-null add. approve makes sure a
 * live copy exists, then copies the shared accession fields unless approval is refused or the copy
 * is already in sync.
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

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.dramevel.api.AlternateName;
import org.dramevel.api.DataSource;
import org.dramevel.api.Disease;
import org.dramevel.api.OntologyTerm;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;

/**
 * Persistence-ready implementation of the {@link Disease} interface.
 *
 */
@Entity
@Table(name="Diseases", schema = "PgkbComm")
@PrimaryKeyJoinColumn(name = "diseaseId")
public class DbDisease extends DbAccessionObject implements Disease {

  static {
    // Registers the Disease interface and this class with the DISEASE object type when the class
    // is loaded.
    ObjectType.DISEASE.setClasses(Disease.class, DbDisease.class);
  }

  private DataSource m_diseaseSource;
  private SortedSet<AlternateName> m_alternateNames;
  private SortedSet<OntologyTerm> m_ontologyTerms;
  private SortedSet<CrossReference> m_crossReferences;

  public DbDisease() {
    super(ObjectType.DISEASE);
  }

  @Override
  public Disease approve(ApprovalContext context) throws PgkbException {

    // Runs before the live lookup. The lookup happens even for non-approvable objects, because
    // both early-return paths hand the live copy back.
    ensureExistenceInLive(context, ObjectType.DISEASE, this);
    DbDisease liveDisease = context.getLiveObject(this);

    // One check covers both shortcuts. For example, a live disease synced at version 3 against
    // this object at version 3 is returned unchanged.
    if (!context.isApprovable(this) || liveDisease.getSyncVersion() == this.getVersion()) {
      return liveDisease;
    }

    // Only the base-class fields are copied; the disease source is not copied explicitly here.
    approveAccessionObject(context,this,liveDisease);

    return liveDisease;
  }

  /**
   * Stored in the diseaseSource column and converted through the Hibernate type named dataSource.
   */
  @Override
  @Column(name = "diseaseSource")
  @Type(type = "dataSource")
  public DataSource getDiseaseSource() {
    return m_diseaseSource;
  }

  /**
   * Sets the source of the disease data.
   */
  @Override
  public void setDiseaseSource(DataSource diseaseSource) {
    m_diseaseSource = diseaseSource;
  }

  /**
   * mappedBy "object" means the alternate name's own back-reference drives the foreign key, which
   * is why the add and remove methods set it. orphanRemoval means a name taken out of this set is
   * deleted on flush.
   */
  @Override
  @OneToMany(targetEntity = DbAlternateName.class, mappedBy = "object", cascade = CascadeType.ALL, orphanRemoval = true)
  @Cascade(org.hibernate.annotations.CascadeType.ALL)
  @Sort(type = SortType.NATURAL)
  public SortedSet<AlternateName> getAlternateNames() {
    return m_alternateNames;
  }

  void setAlternateNames(SortedSet<AlternateName> alternateNames) {
    m_alternateNames = alternateNames;
  }

  /**
   * Null is ignored. SYNONYM and HIDDEN names are added and linked to this disease. Any other type
   * throws, with a message built from that type's display name and "does not apply to" plus the
   * disease type's display name. The contains check ensures setObject runs only for names not
   * already present.
   */
  @Override
  public void addAlternateName(AlternateName alternateName) {
    if (alternateName != null) {
      switch (alternateName.getType()) {
        case SYNONYM:
        case HIDDEN:
          if (m_alternateNames == null) {
            m_alternateNames = Sets.newTreeSet();
          }
          if (!m_alternateNames.contains(alternateName)) {
            m_alternateNames.add(alternateName);
            alternateName.setObject(this);
          }
          break;
        default:
          throw new IllegalArgumentException(alternateName.getType().getDisplayName() + " does not apply to " +
              getObjectType().getDisplayName());
      }
    }
  }

  /**
   * Clears the name's back-reference even when the name was not in the set.
   */
  @Override
  public void removeAlternateName(AlternateName alternateName) {
    if (alternateName != null && m_alternateNames != null) {
      m_alternateNames.remove(alternateName);
      alternateName.setObject(null);
    }
  }

  /**
   * Every back-reference is cleared before the set is emptied. Combined with orphanRemoval, the
   * names are deleted on the next flush.
   */
  @Override
  public void removeAllAlternateNames() {
    if (m_alternateNames != null) {
      for (AlternateName name : m_alternateNames) {
        name.setObject(null);
      }
      m_alternateNames.clear();
    }
  }


  /**
   * Shares the ObjectOntologyTermAssoc join table and its cascade settings with other accession
   * objects such as DbDataset.
   */
  @Override
  @ManyToMany(targetEntity = DbOntologyTerm.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "ObjectOntologyTermAssoc",
      joinColumns = @JoinColumn(name = "accessionId"),
      inverseJoinColumns = @JoinColumn(name = "ontologyTermId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<OntologyTerm> getOntologyTerms() {
    return m_ontologyTerms;
  }

  void setOntologyTerms(SortedSet<OntologyTerm> terms) {
    m_ontologyTerms = terms;
  }

  /**
   * Creates the TreeSet on first use. Null terms, and terms that compare equal to an existing one,
   * leave the set unchanged.
   */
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
   * Many-to-many through ObjectXrefAssociations with PERSIST cascaded, so new cross references are
   * saved along with the disease.
   */
  @Override
  @ManyToMany(targetEntity = CrossReference.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(
      name = "ObjectXrefAssociations",
      joinColumns = @JoinColumn(name = "drameVelAccessionId"),
      inverseJoinColumns = @JoinColumn(name = "xrefId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<CrossReference> getCrossReferences() {
    return m_crossReferences;
  }

  void setCrossReferences(SortedSet<CrossReference> crossReferences) {
    m_crossReferences = crossReferences;
  }

  /**
   * Accepts any non-null reference without a type check and creates the set lazily.
   */
  @Override
  public void addCrossReference(CrossReference xref) {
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
