/*
 * Maps a pathway entity to the PathwayEntities table, joined to its parent row through entityId,
 * and adds one reference to an accession identifier. approve pushes this object's fields and its
 * resolved reference onto the live copy from the ApprovalContext.
 */
package org.dramevel.db.pathway;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;

/**
 * Database-backed entity
 *
 */
@Entity
@Table(name = "PathwayEntities")
@PrimaryKeyJoinColumn(name = "entityId")
public class DbEntity extends DbBasicEntity implements org.dramevel.api.pathway.Entity {
  private AccessionIdentifier m_reference;

  /**
   * Constructor.
   */
  public DbEntity() {
    super(ObjectType.ENTITY);
  }

  @Override
  @ManyToOne(targetEntity = DbAccessionIdentifier.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinColumn(name = "referenceAccessionId")
  public AccessionIdentifier getReference() {
    return m_reference;
  }

  @Override
  public void setReference(AccessionIdentifier reference) {
    m_reference = reference;
  }

  @Override
  public org.dramevel.api.pathway.Entity approve(ApprovalContext context) throws PgkbException {
    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }
    DbEntity liveEntity = context.getLiveObject(this, true);
    if (liveEntity.getSyncVersion() == getVersion()) {
      return liveEntity;
    }

    approveAccessionObject(context, this, liveEntity);
    approveBasicEntity(context, this, liveEntity);

    // The reference is swapped for its live object. When it is absent, null is written so the live
    // entity's old reference is removed.
    AccessionIdentifier ref = null;
    if (getReference() != null) {
      ref = context.getLiveObject(getReference());
    }
    liveEntity.setReference(ref);

    return liveEntity;
  }

  static {
    // Pairs the Entity interface with this class under ObjectType.ENTITY when the class loads.
    ObjectType.ENTITY.setClasses(org.dramevel.api.pathway.Entity.class, DbEntity.class);
  }
}
