/*
 * Base mapping for pathway entities that carry a cellular location and a cell type as single
 * ontology terms, plus sorted sets of modification and state terms kept in join tables. The add
 * and remove helpers ignore nulls and create each set on first use. Subclass approve methods call
 * approveBasicEntity to copy these values onto the live entity.
 */
package org.dramevel.db.pathway;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.pathway.BasicEntity;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.ObjectType;

/**
 * Persistent class for {@link BasicEntity}s.
 *
 */
@MappedSuperclass
public abstract class DbBasicEntity extends DbPathwayNode implements BasicEntity {

  private OntologyTerm m_cellularLocation;
  private OntologyTerm m_cellType;
  /**
   * Null until Hibernate loads them or the first add; TreeSets order terms and detect duplicates
   * by OntologyTerm's natural ordering.
   */
  private SortedSet<OntologyTerm> m_modifications;
  private SortedSet<OntologyTerm> m_states;


  /**
   * Constructor to set the type
   *
   * @param type the type
   */
  DbBasicEntity(ObjectType type) {
    // Package-private, so only subclasses in this package supply their ObjectType to
    // DbPathwayNode.
    super(type);
  }

  /**
   * Terms are shared many-to-one references; the cascades omit REMOVE, so deleting an entity
   * leaves its terms in place.
   */
  @Override
  @ManyToOne(targetEntity=DbOntologyTerm.class,
      cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name="locOntologyTermId")
  public OntologyTerm getCellularLocation() {
    return m_cellularLocation;
  }

  @Override
  public void setCellularLocation(OntologyTerm cellularLocation) {
    m_cellularLocation = cellularLocation;
  }

  @Override
  @ManyToOne(targetEntity=DbOntologyTerm.class,
      cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name="cellTypeOntologyTermId")
  public OntologyTerm getCellType() {
    return m_cellType;
  }

  @Override
  public void setCellType(OntologyTerm cellType) {
    m_cellType = cellType;
  }

  /**
   * Rows in PwyEntModTermAssoc link the entity's accessionId to each term; natural sort keeps the
   * loaded set ordered.
   */
  @Override
  @ManyToMany(targetEntity=DbOntologyTerm.class,
      cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="PwyEntModTermAssoc", joinColumns=@JoinColumn(name="accessionId"),
      inverseJoinColumns=@JoinColumn(name="modOntologyTermId"))
  @Sort(type=SortType.NATURAL)
  public SortedSet<OntologyTerm> getModifications() {
    return m_modifications;
  }

  /**
   * Set the set of modifications
   *
   * @param modifications set of modifications
   */
  void setModifications(SortedSet<OntologyTerm> modifications) {
    m_modifications = modifications;
  }

  @Override
  public void addModification(OntologyTerm modification) {
    if (modification != null) {
      if (m_modifications == null) {
        m_modifications = Sets.newTreeSet();
      }
      m_modifications.add(modification);
    }
  }

  @Override
  public void removeModification(OntologyTerm modification) {
    if (m_modifications != null && modification != null) {
      m_modifications.remove(modification);
    }
  }

  @Override
  public void removeAllModifications() {
    if (m_modifications != null) {
      m_modifications.clear();
    }
  }

  @Override
  @ManyToMany(targetEntity=DbOntologyTerm.class,
      cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="PwyEntStateTermAssoc", joinColumns=@JoinColumn(name="accessionId"),
      inverseJoinColumns=@JoinColumn(name="stateOntologyTermId"))
  @Sort(type=SortType.NATURAL)
  public SortedSet<OntologyTerm> getStates() {
    return m_states;
  }

  /**
   * Set the set of states
   *
   * @param states set of states
   */
  void setStates(SortedSet<OntologyTerm> states) {
    m_states = states;
  }

  @Override
  public void addState(OntologyTerm state) {
    if (state != null) {
      if (m_states == null) {
        m_states = Sets.newTreeSet();
      }
      m_states.add(state);
    }
  }

  @Override
  public void removeState(OntologyTerm state) {
    if (m_states != null && state != null) {
      m_states.remove(state);
    }
  }

  @Override
  public void removeAllStates() {
    if (m_states != null) {
      m_states.clear();
    }
  }

  /**
   * Set the attributes of a preview DbBasicEntity to a previously approved entity so the preview entity can be
   * attached to a Hibernate session
   *
   * @param ctx approval context
   * @param previewEntity a preview entity
   * @param liveEntity a previously approved entity of the same type
   * @throws PgkbException when something goes wrong
   */
  protected void approveBasicEntity(ApprovalContext ctx,
      DbBasicEntity previewEntity, DbBasicEntity liveEntity) throws PgkbException {

    // Each single term is swapped for its live counterpart; a null on the preview clears the live
    // value instead of keeping the old one.
    OntologyTerm cl = null;
    if (previewEntity.getCellularLocation() != null) {
      cl = ctx.getLiveBasicObject(previewEntity.getCellularLocation());
    }
    liveEntity.setCellularLocation(cl);

    OntologyTerm ct = null;
    if (previewEntity.getCellType() != null) {
      ct = ctx.getLiveBasicObject(previewEntity.getCellType());
    }
    liveEntity.setCellType(ct);

    // The modification and state sets are handed to ApproveUtils by property name, with this
    // object as the source.
    ApproveUtils.approveOntologyTermCollection(ctx, this, liveEntity,
        "Modifications");

    ApproveUtils.approveOntologyTermCollection(ctx, this, liveEntity,
        "States");
  }
}
