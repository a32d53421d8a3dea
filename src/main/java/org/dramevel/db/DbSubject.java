/*
 * Maps a subject to the Subjects table, joined to its accession row by subjectId. It holds an
 * embedded organism, a sex column, self-referencing father and mother links, race and ethnicity
 * links, and sorted ontology term and cross reference sets. Approval copies this preview subject
 * onto its live counterpart: accession fields first, then race and ethnicity, then the parents,
 * then organism and sex. A parent is approved recursively when the context has no live copy of it
 * or that copy lags its version, so approving one subject can approve its ancestors.
 */
package org.dramevel.db;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Target;
import org.hibernate.annotations.Type;
import org.dramevel.api.Ethnicity;
import org.dramevel.api.OmbRace;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.Organism;
import org.dramevel.api.Race;
import org.dramevel.api.SexType;
import org.dramevel.api.Subject;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;

@Entity
@Table(name = "Subjects")
@PrimaryKeyJoinColumn(name = "subjectId")
public class DbSubject extends DbAccessionObject implements Subject {

  private Organism m_organism;
  /**
   * Defaults to UNKNOWN so a new subject reports a non-null sex unless it is later set to null.
   */
  private SexType m_sex = SexType.UNKNOWN;
  private Subject m_father;
  private Subject m_mother;
  private Race m_race;
  private Ethnicity m_ethnicity;
  private SortedSet<OntologyTerm> m_ontologyTerms;
  private SortedSet<CrossReference> m_crossReferences;


  static {
    ObjectType.SUBJECT.setClasses(Subject.class, DbSubject.class);
  }


  public DbSubject() {

    super(ObjectType.SUBJECT);
  }


  /**
   * The organism is embedded, so its columns live in the Subjects row, and Hibernate builds it as
   * a DbOrganism.
   */
  @Override
  @Embedded
  @Target(DbOrganism.class)
  public Organism getOrganism() {

    return m_organism;
  }


  @Override
  public void setOrganism(Organism organism) {

    m_organism = organism;
  }


  /**
   * Stored in genderTypeId through the Hibernate type registered under the name sex.
   */
  @Override
  @Column(name = "genderTypeId")
  @Type(type = "sex")
  public SexType getSex() {

    return m_sex;
  }


  @Override
  public void setSex(SexType sex) {

    m_sex = sex;
  }


  /**
   * Self-reference to another subject; with no persist cascade, a father must already be
   * persistent before this subject is saved.
   */
  @Override
  @ManyToOne(targetEntity = DbSubject.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinColumn(name = "fatherId")
  public Subject getFather() {

    return m_father;
  }


  @Override
  public void setFather(Subject father) {

    m_father = father;
  }


  @Override
  @ManyToOne(targetEntity = DbSubject.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinColumn(name = "motherId")
  public Subject getMother() {

    return m_mother;
  }


  @Override
  public void setMother(Subject mother) {

    m_mother = mother;
  }


  @Override
  @ManyToOne(targetEntity = DbRace.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinColumn(name = "racialClassId")
  public Race getRace() {
    return m_race;
  }


  @Override
  public void setRace(Race race) {
    m_race = race;
  }


  @Override
  @ManyToOne(targetEntity = DbEthnicity.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinColumn(name = "ethnicClassId")
  public Ethnicity getEthnicity() {
    return m_ethnicity;
  }


  @Override
  public void setEthnicity(Ethnicity ethnicity) {
    m_ethnicity = ethnicity;
  }


  @Override
  public Subject approve(ApprovalContext context) throws PgkbException {

    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }

    DbSubject liveObj = context.getLiveObject(this, true);
    if (liveObj.getSyncVersion() == getVersion()) {
      return liveObj;
    }

    approveAccessionObject(context, this, liveObj);

    // A null preview race clears the live link. Otherwise the live race is fetched as a DbRace,
    // its category is overwritten and each NIH category is added. Categories are only added, so
    // any the live race already had remain.
    if (getRace() == null) {
      liveObj.setRace(null);
    } else {
      Race race = (Race) context.getLiveBasicObject(getRace(), DbRace.class);
      race.setCategory(getRace().getCategory());
      for (Object rt : getRace().getNihCategories()) {
        race.addNihCategory((OmbRace) rt);
      }
      liveObj.setRace(race);
    }

    if (getEthnicity() == null) {
      liveObj.setEthnicity(null);
    } else {
      // Ethnicity holds a single NIH category, so both category and NIH category are overwritten
      // rather than merged.
      Ethnicity eth = (Ethnicity) context.getLiveBasicObject(getEthnicity(), DbEthnicity.class);
      eth.setCategory(getEthnicity().getCategory());
      eth.setNihCategory(getEthnicity().getNihCategory());
      liveObj.setEthnicity(eth);
    }


    if (getFather() == null) {
      liveObj.setFather(null);
    } else {
      Subject liveFather;
      try {
        // If the context yields a live father, it is linked at once and re-approved only when its
        // sync version differs from the preview father's version, e.g. 4 versus 5. The return
        // value is not needed because the link is already set.
        liveFather = (Subject) context.getApprovedAccessionObject(getFather());
        liveObj.setFather(liveFather);
        if (liveFather.getSyncVersion() != getFather().getVersion()) {
          ((DbSubject) getFather()).approve(context);
        }
      } catch (PgkbException ex) {
        // A PgkbException from the lookup falls back to approving the father now and linking
        // whatever that returns.
        liveFather = ((DbSubject) getFather()).approve(context);
        liveObj.setFather(liveFather);
      }
    }

    if (getMother() == null) {
      liveObj.setMother(null);
    } else {
      Subject liveMother;
      try {
        // Same lookup-then-approve handling as for the father.
        liveMother = (Subject) context.getApprovedAccessionObject(getMother());
        liveObj.setMother(liveMother);
        if (liveMother.getSyncVersion() != getMother().getVersion()) {
          ((DbSubject) getMother()).approve(context);
        }
      } catch (PgkbException ex) {
        liveMother = ((DbSubject) getMother()).approve(context);
        liveObj.setMother(liveMother);
      }
    }

    // Organism and sex are assigned last from the preview values; the live subject gets the same
    // organism object reference the preview holds.
    liveObj.setOrganism(getOrganism());
    liveObj.setSex(getSex());

    return liveObj;
  }


  /**
   * Mapped to the ObjectOntologyTermAssoc join table keyed by accessionId; removing the subject
   * does not cascade to the terms.
   */
  @Override
  @ManyToMany(targetEntity = DbOntologyTerm.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(name = "ObjectOntologyTermAssoc",
      joinColumns = @JoinColumn(name = "accessionId"),
      inverseJoinColumns = @JoinColumn(name = "ontologyTermId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<OntologyTerm> getOntologyTerms() {
    return m_ontologyTerms;
  }


  void setOntologyTerms(SortedSet<OntologyTerm> ontologyTerms) {
    m_ontologyTerms = ontologyTerms;
  }


  /**
   * Null is ignored; the set is created on first use and keeps natural order.
   */
  @Override
  public void addOntologyTerm(OntologyTerm ontologyTerm) {

    if (ontologyTerm != null) {
      if (m_ontologyTerms == null) {
        m_ontologyTerms = Sets.newTreeSet();
      }
      m_ontologyTerms.add(ontologyTerm);
    }
  }


  @Override
  public void removeOntologyTerm(OntologyTerm ontologyTerm) {

    if (ontologyTerm != null) {
      if (m_ontologyTerms != null) {
        m_ontologyTerms.remove(ontologyTerm);
      }
    }
  }


  @Override
  public void removeAllOntologyTerms() {

    if (m_ontologyTerms != null) {
      m_ontologyTerms.clear();
    }
  }


  /**
   * Gets the cross reference.
   *
   * @return the cross reference
   */
  @Override
  @ManyToMany(targetEntity = CrossReference.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "ObjectXrefAssociations",
      joinColumns = @JoinColumn(name = "drameVelAccessionId"),
      inverseJoinColumns = @JoinColumn(name = "xrefId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<CrossReference> getCrossReferences() {

    // Cross references are keyed by drameVelAccessionId in ObjectXrefAssociations, a different
    // column from the one the ontology term table uses.
    return m_crossReferences;
  }


  /**
   * Sets the cross reference.
   *
   * @param crossReferences the cross reference
   */
  void setCrossReferences(SortedSet<CrossReference> crossReferences) {

    m_crossReferences = crossReferences;
  }


  @Override
  public void addCrossReference(CrossReference crossReference) {

    if (crossReference != null) {
      if (m_crossReferences == null) {
        m_crossReferences = Sets.newTreeSet();
      }
      m_crossReferences.add(crossReference);
    }
  }


  @Override
  public void removeCrossReference(CrossReference crossReference) {

    if (m_crossReferences != null && crossReference != null) {
      m_crossReferences.remove(crossReference);
    }
  }


  /**
   * Empties the set in place; with no set yet nothing happens.
   */
  @Override
  public void removeAllCrossReferences() {

    if (m_crossReferences != null) {
      m_crossReferences.clear();
    }
  }
}
