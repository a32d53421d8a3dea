/*
 * Base mapping for pathway interactions, adding an optional ontology interaction type and a
 * required classification on top of DbProcess. approveBasicInteraction copies both onto a live
 * interaction and then runs the process-level approval.
 */
package org.dramevel.db.pathway;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.pathway.BasicInteraction;
import org.dramevel.api.pathway.InteractionClassification;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.ObjectType;

/**
 * Persistent class for {@link BasicInteraction}s.
 *
 */
@MappedSuperclass
public abstract class DbBasicInteraction extends DbProcess implements BasicInteraction {

  private OntologyTerm m_interactionType;
  private InteractionClassification m_interactionClassification = InteractionClassification.INTERACTION;

  /**
   * Constructor to set the type
   *
   * @param type the type
   */
  DbBasicInteraction(ObjectType type) {
    super(type);
  }

  @Override
  @ManyToOne(targetEntity=DbOntologyTerm.class,
      cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name="interactionTypeOntologyTermId")
  public OntologyTerm getInteractionType() {
    return m_interactionType;
  }

  @Override
  public void setInteractionType(OntologyTerm type) {
    m_interactionType = type;
  }

  @Override
  @Column(name="interactionClassificationId")
  @Type(type="interactionClassification")
  @NotNull
  @NonNull
  public InteractionClassification getInteractionClassification() {
    return m_interactionClassification;
  }

  @Override
  public void setInteractionClassification(@NonNull InteractionClassification classification) {
    m_interactionClassification = classification;
  }

  protected void approveBasicInteraction(ApprovalContext ctx, BasicInteraction previewInteraction,
      BasicInteraction liveInteraction) throws PgkbException {
    // The classification is a plain value, so it is copied directly.
    liveInteraction.setInteractionClassification(previewInteraction.getInteractionClassification());

    OntologyTerm type = null;
    if (getInteractionType() != null) {
      // The type is mapped to its live term; when absent, the live interaction's type is cleared.
      type = ctx.getLiveBasicObject(getInteractionType(), null);
    }
    liveInteraction.setInteractionType(type);

    // Process-level fields are approved last, after the interaction-specific ones.
    approveProcess(ctx, previewInteraction, liveInteraction);
  }

}
