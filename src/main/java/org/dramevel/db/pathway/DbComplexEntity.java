/*
 * Maps a pathway complex whose members are a sorted set of component entity accessions, on top of
 * the location, cell type, modification and state data of DbBasicEntity. A static block registers
 * it with ObjectType.COMPLEX_ENTITY. approve copies accession data, basic entity data and then the
 * component set onto the live complex.
 */
package org.dramevel.db.pathway;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.pathway.ComplexEntity;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;

/**
 * Persistent class for {@link ComplexEntity}s.
 *
 */
@Entity
@Table(name= "PathwayComplexEntities")
@PrimaryKeyJoinColumn(name="ComplexEntityId")
public class DbComplexEntity extends DbBasicEntity implements ComplexEntity {

  private SortedSet<AccessionIdentifier> m_componentEntities;

  static {
    // Registration happens at class initialization, pairing the ComplexEntity interface with this
    // persistent class.
    ObjectType.COMPLEX_ENTITY.setClasses(ComplexEntity.class, DbComplexEntity.class);
  }

  /**
   * Constructor to set ComplexEntity type
   */
  public DbComplexEntity() {
    super(ObjectType.COMPLEX_ENTITY);
  }

  /**
   * Join rows link complexEntityId to each memberEntityAccessionId; only MERGE and REFRESH
   * cascade, so members are never created or deleted through the complex.
   */
  @Override
  @ManyToMany(targetEntity=DbAccessionIdentifier.class,
      cascade={CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="PwyComplComponentAssoc",
      joinColumns=@JoinColumn(name="complexEntityId"),
      inverseJoinColumns=@JoinColumn(name="memberEntityAccessionId"))
  @Sort(type=SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getComponentEntities() {
    return m_componentEntities;
  }

  /**
   * Set the set of component entities
   *
   * @param componentEntities set of component entities
   */
  void setComponentEntities(SortedSet<AccessionIdentifier> componentEntities) {
    m_componentEntities = componentEntities;
  }

  @Override
  public void addComponentEntity(AccessionIdentifier componentEntity) {
    // Null members are ignored, and the set is created only on the first real addition.
    if (componentEntity != null) {
      if (m_componentEntities == null) {
        m_componentEntities = Sets.newTreeSet();
      }
      m_componentEntities.add(componentEntity);
    }
  }

  @Override
  public void removeComponentEntity(AccessionIdentifier componentEntity) {
    if (m_componentEntities != null && componentEntity != null) {
      m_componentEntities.remove(componentEntity);
    }
  }

  @Override
  public void removeAllComponentEntities() {
    if (m_componentEntities != null) {
      m_componentEntities.clear();
    }
  }

  @Override
  public ComplexEntity approve(ApprovalContext ctx) throws PgkbException {
    // When the context won't approve this complex, the live object is returned as it stands.
    if (!ctx.isApprovable(this)) {
      return ctx.getLiveObject(this);
    }

    DbComplexEntity liveComplexEntity = ctx.getLiveObject(this, true);
    // Equal sync version means this version was already applied, so the live complex is returned
    // without copying.
    if (liveComplexEntity.getSyncVersion() == getVersion()) {
      return liveComplexEntity;
    }
    approveAccessionObject(ctx, this, liveComplexEntity);
    // Copies cellular location, cell type, modifications and states before the component set is
    // approved.
    approveBasicEntity(ctx, this, liveComplexEntity);

    ApproveUtils.approveAccessionObjectCollection(ctx, this, liveComplexEntity,
        "ComponentEntities", AccessionIdentifier.class);
    return liveComplexEntity;
  }
}
