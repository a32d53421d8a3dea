/*
 * Supplies the mappings that each pathway member's entity table inherits: sorted sets of
 * cross-references, ontology terms and literature, each kept in its own join table keyed by the
 * member's accession id. Because it is a mapped superclass, it has no table of its own. Each add
 * method ignores null and creates its set on first use, and each remove method does nothing when
 * the set is still null. Setters are package-private, so outside code edits these collections only
 * through the add and remove methods.
 */
package org.dramevel.db.pathway;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.pathway.PathwayNode;
import org.dramevel.db.DbAccessionObject;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;
import org.dramevel.model.lit.Literature;

/**
 * A pathway node is just any member of a pathway.
 *
 */
@MappedSuperclass
abstract public class DbPathwayNode extends DbAccessionObject implements PathwayNode {
  private SortedSet<CrossReference> m_crossReferences;
  private SortedSet<OntologyTerm> m_ontologyTerms;
  private SortedSet<Literature> m_literature;

  /**
   * Package-private, so only classes in this package can extend it; each passes its own ObjectType
   * upward.
   */
  DbPathwayNode(ObjectType type) {
    super(type);
  }

  /**
   * Gets the link to the cross-references.
   */
  @Override
  @ManyToMany(targetEntity = CrossReference.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(name = "ObjectXrefAssociations",
      joinColumns = @JoinColumn(name = "dramevelAccessionId"),
      inverseJoinColumns = @JoinColumn(name = "xrefId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<CrossReference> getCrossReferences() {
    return m_crossReferences;
  }


  void setCrossReferences(SortedSet<CrossReference> crossReferences) {
    m_crossReferences = crossReferences;
  }

  @Override
  public void addCrossReference(CrossReference xref) {
    // Null is ignored and the tree set ignores a cross-reference that compares equal to one
    // already held.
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


  @Override
  @ManyToMany(targetEntity = DbOntologyTerm.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(name = "ObjectOntologyTermAssoc",
      joinColumns = @JoinColumn(name = "accessionId"),
      inverseJoinColumns = @JoinColumn(name = "ontologyTermId"))
  @Sort(type = SortType.NATURAL)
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

  @Override
  @ManyToMany(targetEntity = Literature.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(name = "AccObjLiteratureAssoc",
      joinColumns = @JoinColumn(name = "accessionId"),
      inverseJoinColumns = @JoinColumn(name = "literatureId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<Literature> getLiterature() {
    return m_literature;
  }

  void setLiterature(SortedSet<Literature> literature) {
    m_literature = literature;
  }

  @Override
  public void addLiterature(Literature lit) {
    // Creates the literature set on the first non-null add; natural ordering keeps the set sorted
    // and without duplicates.
    if (lit != null) {
      if (m_literature == null) {
        m_literature = Sets.newTreeSet();
      }
      m_literature.add(lit);
    }
  }

  @Override
  public void removeLiterature(Literature lit) {
    if (lit != null && m_literature != null) {
      m_literature.remove(lit);
    }
  }
}
