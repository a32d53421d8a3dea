/*
 * Maps a pathway black-box process that links sets of input and output accession identifiers
 * through two join tables. A static block registers the interface and this class with
 * ObjectType.BLACK_BOX_EVENT. The add and remove helpers ignore nulls and create sets on first
 * use. approve copies accession, process and both collections onto the live event.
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
import org.dramevel.api.pathway.BlackBoxEvent;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;

/**
 * Persistent class for {@link BlackBoxEvent}s.
 *
 */
@Entity
@Table(name= "PathwayBlackBoxEvents")
@PrimaryKeyJoinColumn(name="blackBoxEventId")
public class DbBlackBoxEvent extends DbProcess implements BlackBoxEvent {

  private SortedSet<AccessionIdentifier> m_inputs;
  private SortedSet<AccessionIdentifier> m_outputs;

  static {
    // Runs when the class is initialized, so the ObjectType-to-class mapping is in place only once
    // this class has been loaded.
    ObjectType.BLACK_BOX_EVENT.setClasses(BlackBoxEvent.class, DbBlackBoxEvent.class);
  }

  /**
   * Constructor that sets the object type
   */
  public DbBlackBoxEvent() {
    super(ObjectType.BLACK_BOX_EVENT);
  }

  /**
   * Only MERGE and REFRESH cascade, so saving an event does not persist new accession identifiers
   * or delete existing ones.
   */
  @Override
  @ManyToMany(targetEntity=DbAccessionIdentifier.class,
      cascade={CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="PwyBBoxEvtInputAssoc",
      joinColumns=@JoinColumn(name="blackBoxEventId"),
      inverseJoinColumns=@JoinColumn(name="inputAccessionId"))
  @Sort(type=SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getInputs() {
    return m_inputs;
  }

  /**
   * Set the set of inputs
   *
   * @param inputs set of inputs
   */
  void setInputs(SortedSet<AccessionIdentifier> inputs) {
    m_inputs = inputs;
  }

  @Override
  public void addInput(AccessionIdentifier input) {
    if (input != null) {
      if (m_inputs == null) {
        // Guava's newTreeSet uses natural ordering, matching the @Sort(NATURAL) mapping of loaded
        // sets.
        m_inputs = Sets.newTreeSet();
      }
      m_inputs.add(input);
    }
  }

  @Override
  public void removeInput(AccessionIdentifier input) {
    if (m_inputs != null && input != null) {
      m_inputs.remove(input);
    }
  }

  @Override
  public void removeAllInputs() {
    if (m_inputs != null) {
      m_inputs.clear();
    }
  }

  @Override
  @ManyToMany(targetEntity=DbAccessionIdentifier.class,
      cascade={CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="PwyBBoxEvtOutputAssoc",
      joinColumns=@JoinColumn(name="blackBoxEventId"),
      inverseJoinColumns=@JoinColumn(name="outputAccessionId"))
  @Sort(type=SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getOutputs() {
    return m_outputs;
  }

  /**
   * Set the set of outputs
   *
   * @param outputs set of outputs
   */
  void setOutputs(SortedSet<AccessionIdentifier> outputs) {
    m_outputs = outputs;
  }

  @Override
  public void addOutput(AccessionIdentifier output) {
    if (output != null) {
      if (m_outputs == null) {
        m_outputs = Sets.newTreeSet();
      }
      m_outputs.add(output);
    }
  }

  @Override
  public void removeOutput(AccessionIdentifier output) {
    if (m_outputs != null && output != null) {
      m_outputs.remove(output);
    }
  }

  @Override
  public void removeAllOutputs() {
    if (m_outputs != null) {
      m_outputs.clear();
    }
  }

  @Override
  public BlackBoxEvent approve(ApprovalContext ctx) throws PgkbException {
    // An event the context won't approve comes back as its live copy unchanged.
    if (!ctx.isApprovable(this)) {
      return ctx.getLiveObject(this);
    }

    DbBlackBoxEvent liveBlackBoxEvent = ctx.getLiveObject(this, true);
    // The live event is already synced with this preview version, so nothing is copied again.
    if (liveBlackBoxEvent.getSyncVersion() == getVersion()) {
      return liveBlackBoxEvent;
    }
    // Accession-level and process-level fields are copied first, then the inputs and outputs
    // collections by property name.
    approveAccessionObject(ctx, this, liveBlackBoxEvent);
    approveProcess(ctx, this, liveBlackBoxEvent);
    ApproveUtils.approveAccessionObjectCollection(ctx, this, liveBlackBoxEvent,
        "inputs", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(ctx, this, liveBlackBoxEvent,
        "outputs", AccessionIdentifier.class);

    return liveBlackBoxEvent;
  }
}
