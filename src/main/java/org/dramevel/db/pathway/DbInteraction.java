/*
 * Maps a generic pathway interaction to the PathwayInteractions table, joined to its parent row
 * through interactionId. Here participants form a stored collection in PwyInterPartiAssoc, not a
 * cache built from other sets, so the mutators need no cache upkeep. approve copies the shared
 * accession and interaction fields onto the live copy from the ApprovalContext and then reconciles
 * the participant set.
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
import org.dramevel.api.pathway.Interaction;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;

/**
 * Database-backed interaction
 *
 *
 */
@Entity
@Table(name = "PathwayInteractions")
@PrimaryKeyJoinColumn(name = "interactionId")
public class DbInteraction extends DbBasicInteraction implements Interaction {
  /**
   * Persisted directly, unlike the derived participant caches in DbControl and DbConversion.
   */
  private SortedSet<AccessionIdentifier> m_participants;


  /**
   * Constructor.
   */
  public DbInteraction() {
    super(ObjectType.INTERACTION);
  }

  /**
   * Only MERGE and REFRESH cascade, so participants must be saved separately; Hibernate loads them
   * in natural order, which matches the TreeSet used by addParticipant.
   */
  @Override
  @ManyToMany(targetEntity = DbAccessionIdentifier.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(name = "PwyInterPartiAssoc",
      joinColumns = @JoinColumn(name = "interactionId"),
      inverseJoinColumns = @JoinColumn(name = "participantAccessionId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getParticipants() {
    return m_participants;
  }

  @Override
  public void setParticipants(SortedSet<AccessionIdentifier> participants) {
    m_participants = participants;
  }

  @Override
  public void addParticipant(AccessionIdentifier participant) {
    // Null is ignored, the set is created on the first add, and a participant already present
    // leaves it unchanged.
    if (participant != null) {
      if (m_participants == null) {
        m_participants = Sets.newTreeSet();
      }
      m_participants.add(participant);
    }
  }

  @Override
  public void removeParticipant(AccessionIdentifier participant) {
    if (m_participants != null && participant != null) {
      m_participants.remove(participant);
    }

  }

  @Override
  public void removeAllParticipants() throws PgkbException {
    if (m_participants != null) {
      m_participants.clear();
    }
  }

  @Override
  public Interaction approve(ApprovalContext context) throws PgkbException {
    // When the context will not approve this object, the live object is returned unchanged; when
    // versions already match, nothing is copied.
    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }
    DbInteraction liveInteraction = context.getLiveObject(this, true);
    if (liveInteraction.getSyncVersion() == getVersion()) {
      return liveInteraction;
    }

    approveAccessionObject(context, this, liveInteraction);
    approveBasicInteraction(context, this, liveInteraction);
    // The string matches the Participants accessors above and selects which collection is
    // reconciled.
    ApproveUtils.approveAccessionObjectCollection(context, this, liveInteraction, "Participants", AccessionIdentifier.class);

    return liveInteraction;
  }
  
  static {
    // Pairs the Interaction interface with this class under ObjectType.INTERACTION when the class
    // loads.
    ObjectType.INTERACTION.setClasses(Interaction.class, DbInteraction.class);
  }
}
