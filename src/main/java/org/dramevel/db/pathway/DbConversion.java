/*
 * Maps a pathway conversion to the PathwayConversions table, joined to its parent row through
 * conversionId. It holds sorted sets of input and output accession identifiers, a spontaneous
 * flag, a direction and a set of controls. getParticipants returns a cached union of inputs and
 * outputs, and each input or output mutator empties that cache so the next call rebuilds it. The
 * controls collection is not part of that union. approve copies the scalar fields onto the live
 * copy from the ApprovalContext and then reconciles inputs, outputs and controls.
 */
package org.dramevel.db.pathway;

import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collection;
import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.dramevel.api.pathway.Conversion;
import org.dramevel.api.pathway.ConversionDirection;
import org.dramevel.api.pathway.InteractionClassification;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;

/**
 * Database-backed Conversion
 *
 */
@Entity
@Table(name = "PathwayConversions")
@PrimaryKeyJoinColumn(name = "conversionId")
public class DbConversion extends DbBasicInteraction implements Conversion {
  /**
   * Transient cache of inputs plus outputs. It is cleared in place, never reassigned, once it has
   * been created.
   */
  private SortedSet<AccessionIdentifier> m_participants;
  private SortedSet<AccessionIdentifier> m_inputs;
  private SortedSet<AccessionIdentifier> m_outputs;
  private boolean m_isSpontaneous;
  private ConversionDirection m_direction = ConversionDirection.ANY;
  private SortedSet<AccessionIdentifier> m_controls;


  /**
   * Constructor.
   */
  public DbConversion() {
    super(ObjectType.CONVERSION);
    setInteractionClassification(InteractionClassification.CONVERSION);
  }

  @Override
  @Transient
  public SortedSet<AccessionIdentifier> getParticipants() {
    // Rebuilt only when empty. Example: inputs {A} and outputs {B, C} give {A, B, C}. Changes made
    // directly to the set returned by getInputs or getOutputs do not clear the cache, so keep
    // changes going through this class's mutators.
    if (m_participants == null) {
      m_participants = Sets.newTreeSet();
    }
    if (m_participants.isEmpty()) {
      if (m_inputs != null) {
        m_participants.addAll(m_inputs);
      }
      if (m_outputs != null) {
        m_participants.addAll(m_outputs);
      }
    }
    return m_participants;
  }

  private void clearCachedParticipants() {
    if (m_participants != null) {
      m_participants.clear();
    }
  }

  /**
   * The annotations sit on getters, so JPA loads rows through setInputs and setOutputs, and these
   * reset the cache after each load. Only MERGE and REFRESH cascade to the identifiers.
   */
  @Override
  @ManyToMany(targetEntity = DbAccessionIdentifier.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(name = "PwyConvInputAssoc",
      joinColumns = @JoinColumn(name = "conversionId"),
      inverseJoinColumns = @JoinColumn(name = "inputAccessionId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getInputs() {
    return m_inputs;
  }

  @Override
  public void setInputs(SortedSet<AccessionIdentifier> inputs) {
    m_inputs = inputs;
    clearCachedParticipants();
  }

  @Override
  public void addInput(AccessionIdentifier input) {
    // Null is ignored and the set is created on the first add; a duplicate leaves it unchanged but
    // still clears the cache.
    if (input != null) {
      if (m_inputs == null) {
        m_inputs = Sets.newTreeSet();
      }
      m_inputs.add(input);
      clearCachedParticipants();
    }
  }

  @Override
  public void removeInput(AccessionIdentifier input) {
    if (m_inputs != null && input != null) {
      m_inputs.remove(input);
      clearCachedParticipants();
    }
  }

  @Override
  public void removeAllInputs() {
    if (m_inputs != null) {
      m_inputs.clear();
      clearCachedParticipants();
    }
  }

  @Override
  @ManyToMany(targetEntity = DbAccessionIdentifier.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(name = "PwyConvOutputAssoc",
      joinColumns = @JoinColumn(name = "conversionId"),
      inverseJoinColumns = @JoinColumn(name = "outputAccessionId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getOutputs() {
    return m_outputs;
  }

  @Override
  public void setOutputs(SortedSet<AccessionIdentifier> outputs) {
    m_outputs = outputs;
    clearCachedParticipants();
  }

  @Override
  public void addOutput(AccessionIdentifier output) {
    if (output != null) {
      if (m_outputs == null) {
        m_outputs = Sets.newTreeSet();
      }
      m_outputs.add(output);
      clearCachedParticipants();
    }
  }

  @Override
  public void removeOutput(AccessionIdentifier output) {
    if (m_outputs != null && output != null) {
      m_outputs.remove(output);
      clearCachedParticipants();
    }
  }

  @Override
  public void removeAllOutputs() {
    if (m_outputs != null) {
      m_outputs.clear();
      clearCachedParticipants();
    }
  }

  /**
   * Stored in the isSpontaneous column and copied as a plain value during approve.
   */
  @Override
  @Column(name = "isSpontaneous")
  public boolean isSpontaneous() {
    return m_isSpontaneous;
  }

  @Override
  public void setSpontaneous(boolean isSpontaneous) {
    m_isSpontaneous = isSpontaneous;
  }

  @Override
  @Column(name = "directionTypeId")
  @Type(type = "conversionDirection")
  @NonNull
  public ConversionDirection getDirection() {
    return m_direction;
  }

  @Override
  public void setDirection(@NonNull ConversionDirection direction) {
    m_direction = direction;
  }

  /**
   * Reads the same PwyCtrlTargetAssoc join table that DbControl uses for its targets, with the
   * columns reversed, so the rows come from controls that name this conversion as a target.
   */
  @Override
  @ManyToMany(targetEntity = DbAccessionIdentifier.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(name = "PwyCtrlTargetAssoc",
      joinColumns = @JoinColumn(name = "targetAccessionId"),
      inverseJoinColumns = @JoinColumn(name = "controlId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getControls() {
    return m_controls;
  }

  /**
   * Package-private, so code outside this package changes controls only through the add and remove
   * methods.
   */
  void setControls(SortedSet<AccessionIdentifier> controls) {
    m_controls = controls;
  }

  @Override
  public void addControl(AccessionIdentifier control) {
    if (control != null) {
      if (m_controls == null) {
        m_controls = Sets.newTreeSet();
      }
      m_controls.add(control);
    }
  }

  @Override
  public void addAllControls(Collection<AccessionIdentifier> controls) {
    // A null collection is ignored; otherwise every element is merged into the lazily created set,
    // and duplicates collapse.
    if (controls != null) {
      if (m_controls == null) {
        m_controls = Sets.newTreeSet();
      }
      m_controls.addAll(controls);
    }
  }

  @Override
  public void removeControl(AccessionIdentifier control) {
    if (control != null && m_controls != null) {
      m_controls.remove(control);
    }
  }

  @Override
  public Conversion approve(ApprovalContext context) throws PgkbException {
    // An object the context will not approve returns its current live object untouched.
    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }
    DbConversion liveConversion = context.getLiveObject(this, true);
    // A matching sync version means the live copy already reflects this version, so nothing is
    // copied.
    if (liveConversion.getSyncVersion() == getVersion()) {
      return liveConversion;
    }

    approveAccessionObject(context, this, liveConversion);
    approveBasicInteraction(context, this, liveConversion);
    // Spontaneity and direction are plain values and are copied directly. The three collections go
    // through ApproveUtils by accessor name.
    liveConversion.setSpontaneous(isSpontaneous());
    liveConversion.setDirection(getDirection());

    ApproveUtils.approveAccessionObjectCollection(context, this, liveConversion, "Inputs", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, liveConversion, "Outputs", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, liveConversion, "Controls", AccessionIdentifier.class);

    return liveConversion;
  }
  
  static {
    // Pairs the Conversion interface with this class under ObjectType.CONVERSION when the class
    // loads.
    ObjectType.CONVERSION.setClasses(Conversion.class, DbConversion.class);
  }
}
