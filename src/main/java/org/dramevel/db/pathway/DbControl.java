/*
 * Maps a pathway control to the PathwayControls table, joined to its parent row through controlId.
 * It holds a control type plus three sorted sets of accession identifiers: controllers, targets
 * and cofactors. getParticipants builds a cached union of controllers and targets, and each
 * setter, adder and remover for those two sets empties that cache so the next call rebuilds it;
 * cofactor changes leave it alone because cofactors are not in it. approve copies this object's
 * state onto the live copy taken from the ApprovalContext, resolving the control type and each
 * collection to live objects.
 */
package org.dramevel.db.pathway;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.pathway.Control;
import org.dramevel.api.pathway.InteractionClassification;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;

/**
 * Database-backed Control
 *
 *
 */
@Entity
@Table(name = "PathwayControls")
@PrimaryKeyJoinColumn(name = "controlId")
public class DbControl extends DbBasicInteraction implements Control {

  private OntologyTerm m_controlType;
  private SortedSet<AccessionIdentifier> m_controllers;
  private SortedSet<AccessionIdentifier> m_targets;
  private SortedSet<AccessionIdentifier> m_cofactors;
  private SortedSet<AccessionIdentifier> m_participants;

  /**
   * Constructor.
   */
  public DbControl() {
    // Sets both the object type and the interaction classification to CONTROL when the object is
    // built.
    super(ObjectType.CONTROL);
    setInteractionClassification(InteractionClassification.CONTROL);
  }

  @Transient
  @Override
  public SortedSet<AccessionIdentifier> getParticipants() {
    // The cache is rebuilt only when empty, so it stays correct only while every change to
    // controllers or targets goes through this class's mutators, which clear it. Example:
    // controllers {A, B} and targets {B, C} give {A, B, C}, with the duplicate B collapsing in the
    // tree set. If both are null or empty, the result stays empty and the rebuild repeats on each
    // call.
    if (m_participants == null) {
      m_participants = Sets.newTreeSet();
    }
    if (m_participants.isEmpty()) {
      if (m_controllers != null) {
        m_participants.addAll(m_controllers);
      }
      if (m_targets != null) {
        m_participants.addAll(m_targets);
      }
    }
    return m_participants;
  }

  /**
   * Clears the set in place, so a set already returned by getParticipants empties too; a null
   * cache needs no work because getParticipants creates it when needed.
   */
  private void clearCachedParticipants() {
    if (m_participants != null) {
      m_participants.clear();
    }
  }

  /**
   * The mapping annotations sit on getters, so JPA uses property access and loads rows through the
   * setters, which also reset the participants cache. The control type cascades PERSIST as well,
   * so a new term is saved along with the control.
   */
  @Override
  @ManyToOne(targetEntity = DbOntologyTerm.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
  @JoinColumn(name = "controlTypeOntologyTermId")
  public OntologyTerm getControlType() {
    return m_controlType;
  }

  @Override
  public void setControlType(OntologyTerm controlType) {
    m_controlType = controlType;
  }

  /**
   * Only MERGE and REFRESH cascade, so saving a control does not persist new accession
   * identifiers. Hibernate loads the set in natural order, which matches the TreeSet the adders
   * create.
   */
  @Override
  @ManyToMany(targetEntity = DbAccessionIdentifier.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(name = "PwyCtrlControllerAssoc",
      joinColumns = @JoinColumn(name = "controlId"),
      inverseJoinColumns = @JoinColumn(name = "controllerAccessionId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getControllers() {
    return m_controllers;
  }

  @Override
  public void setControllers(SortedSet<AccessionIdentifier> controllers) {
    m_controllers = controllers;
    clearCachedParticipants();
  }

  @Override
  public void addController(AccessionIdentifier controller) {
    // Null is ignored, the set is created on the first add, and an identifier already present
    // leaves the set unchanged.
    if (controller != null) {
      if (m_controllers == null) {
        m_controllers = Sets.newTreeSet();
      }
      m_controllers.add(controller);
      clearCachedParticipants();
    }
  }

  @Override
  public void removeController(AccessionIdentifier controller) {
    if (m_controllers != null && controller != null) {
      m_controllers.remove(controller);
      clearCachedParticipants();
    }
  }

  @Override
  public void removeAllControllers() {
    if (m_controllers != null) {
      m_controllers.clear();
      clearCachedParticipants();
    }
  }

  /**
   * DbConversion also maps the PwyCtrlTargetAssoc join table for its controls, with the two
   * columns swapped.
   */
  @Override
  @ManyToMany(targetEntity = DbAccessionIdentifier.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(name = "PwyCtrlTargetAssoc",
      joinColumns = @JoinColumn(name = "controlId"),
      inverseJoinColumns = @JoinColumn(name = "targetAccessionId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getTargets() {
    return m_targets;
  }

  @Override
  public void setTargets(SortedSet<AccessionIdentifier> targets) {
    m_targets = targets;
    clearCachedParticipants();
  }

  @Override
  public void addTarget(AccessionIdentifier target) {
    if (target != null) {
      if (m_targets == null) {
        m_targets = Sets.newTreeSet();
      }
      m_targets.add(target);
      clearCachedParticipants();
    }
  }

  @Override
  public void removeTarget(AccessionIdentifier target) {
    if (m_targets != null && target != null) {
      m_targets.remove(target);
      clearCachedParticipants();
    }
  }

  @Override
  public void removeAllTargets() {
    if (m_targets != null) {
      m_targets.clear();
      clearCachedParticipants();
    }
  }

  @Override
  @ManyToMany(targetEntity = DbAccessionIdentifier.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(name = "PwyCtrlCofactorAssoc",
      joinColumns = @JoinColumn(name = "controlId"),
      inverseJoinColumns = @JoinColumn(name = "cofactorAccessionId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getCofactors() {
    return m_cofactors;
  }

  /**
   * Cofactors are outside the participants cache, so neither this setter nor the cofactor adders
   * and removers clear it.
   */
  @Override
  public void setCofactors(SortedSet<AccessionIdentifier> cofactors) {
    m_cofactors = cofactors;
  }

  @Override
  public void addCofactor(AccessionIdentifier cofactor) {
    if (cofactor != null) {
      if (m_cofactors == null) {
        m_cofactors = Sets.newTreeSet();
      }
      m_cofactors.add(cofactor);
    }
  }

  @Override
  public void removeCofactor(AccessionIdentifier cofactor) {
    if (m_cofactors != null && cofactor != null) {
      m_cofactors.remove(cofactor);
    }
  }

  @Override
  public void removeAllCofactors() {
    if (m_cofactors != null) {
      m_cofactors.clear();
    }
  }

  @Override
  public Control approve(ApprovalContext context) throws PgkbException {
    // When the context will not approve this object, its existing live object is returned as it
    // is.
    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }
    DbControl liveControl = context.getLiveObject(this, true);
    // If the live copy's sync version already equals this object's version, the copying below is
    // skipped.
    if (liveControl.getSyncVersion() == getVersion()) {
      return liveControl;
    }

    approveAccessionObject(context, this, liveControl);
    approveBasicInteraction(context, this, liveControl);

    // Resolves the term to its live counterpart; with no term here, null is written so the live
    // control loses any earlier type.
    OntologyTerm controlType = null;
    if (getControlType() != null) {
      controlType = (OntologyTerm)context.getLiveBasicObject(getControlType(), null);
    }
    liveControl.setControlType(controlType);

    // Each collection is passed by name, and the three names match the Cofactors, Controllers and
    // Targets accessors above.
    ApproveUtils.approveAccessionObjectCollection(context, this, liveControl, "Cofactors", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, liveControl, "Controllers", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(context, this, liveControl, "Targets", AccessionIdentifier.class);

    return liveControl;
  }
  
  static {
    // Runs once when the class loads and pairs the Control interface with this class under
    // ObjectType.CONTROL.
    ObjectType.CONTROL.setClasses(Control.class, DbControl.class);
  }
}
