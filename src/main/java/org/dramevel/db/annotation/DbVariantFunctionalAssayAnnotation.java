/*
 * Persists a variant annotation backed by a functional assay, adding gene symbol, cell, cell
 * category, assay type and a second connecting-word term to the shared variant annotation base.
 * The constructor tags each instance with the FUNCTIONAL_ASSAY data type. approve copies a draft
 * onto its live counterpart unless the versions already match, and updateSentence rebuilds the
 * sentence from named parts. Post-commit and delete hooks keep connection records in step.
 */
package org.dramevel.db.annotation;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.annotation.VariantDataType;
import org.dramevel.api.annotation.VariantFunctionalAssayAnnotation;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.PgkbRuntimeException;
import org.dramevel.hibernate.DeleteEventHandler;
import org.dramevel.hibernate.PostCommitEventHandler;
import org.dramevel.util.ConnectionUtil;
import org.dramevel.util.DbUtils;

/**
 * Implementation class.
 */
@Entity
@Table(name = "VariantFuncAssayAnnotations")
@PrimaryKeyJoinColumn(name = "variantFuncAssayAnnId")
public class DbVariantFunctionalAssayAnnotation extends DbBasicVariantAnnotation<VariantFunctionalAssayAnnotation>
    implements VariantFunctionalAssayAnnotation, PostCommitEventHandler, DeleteEventHandler {

  /**
   * Set in the no-arg constructor so every new instance starts tagged FUNCTIONAL_ASSAY.
   */
  public DbVariantFunctionalAssayAnnotation() {
    setVariantDataType(VariantDataType.FUNCTIONAL_ASSAY);
  }

  private String m_geneSymbol;
  private OntologyTerm m_connWords2;
  private String m_cell;
  private OntologyTerm m_cellCat;
  private String m_assayType;

  @Override
  public String getCell() {
    return m_cell;
  }

  @Override
  public void setCell(String cell) {
    m_cell = cell;
  }

  /**
   * Both ontology-term references cascade persist, merge and refresh but not remove, so deleting
   * the annotation leaves the terms in place.
   */
  @Override
  @ManyToOne(targetEntity = DbOntologyTerm.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH })
  @JoinColumn(name = "cellCatTermId")
  public OntologyTerm getCellCat() {
    return m_cellCat;
  }

  @Override
  public void setCellCat(OntologyTerm cellCat) {
    m_cellCat = cellCat;
  }

  @Override
  @ManyToOne(targetEntity = DbOntologyTerm.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH })
  @JoinColumn(name = "connWords2TermId")
  public OntologyTerm getConnWords2() {
    return m_connWords2;
  }

  @Override
  public void setConnWords2(OntologyTerm connWords2) {
    m_connWords2 = connWords2;
  }

  @Override
  public String getGeneSymbol() {
    return m_geneSymbol;
  }

  @Override
  public void setGeneSymbol(String gene) {
    m_geneSymbol = gene;
  }

  @Override
  public String getAssayType() {
    return m_assayType;
  }

  @Override
  public void setAssayType(String assayType) {
    m_assayType = assayType;
  }

  @Override
  public VariantFunctionalAssayAnnotation approve(ApprovalContext context) throws PgkbException {
    if (!context.isApprovable(this)) {
      return context.getLiveBasicObject(this);
    }

    VariantFunctionalAssayAnnotation liveAnn = context.getLiveBasicObject(this,
        DbVariantFunctionalAssayAnnotation.class);
    // Equal versions mean this draft was already applied, so the live annotation is returned
    // unchanged.
    if (liveAnn.getSyncVersion() == getVersion()) {
      return liveAnn;
    }

    // After the shared approval steps all five assay-specific fields are copied, so a field
    // cleared in the draft is also cleared on the live annotation.
    doBasicApprove(context, liveAnn);
    liveAnn.setConnWords2(getConnWords2());
    liveAnn.setAssayType(getAssayType());
    liveAnn.setGeneSymbol(getGeneSymbol());
    liveAnn.setCell(getCell());
    liveAnn.setCellCat(getCellCat());

    return liveAnn;
  }

  @Override
  public void updateSentence(Session session) {
    // Unlike the drug annotation, this sentence includes the gene symbol, the second connecting
    // word and the cell between the connecting words and the comparison.
    setSentence(sentenceProcessor(session,
        new String[] {"AlleleGenotype", "Association", "Polarity", "ConnWords1", "GeneSymbol",
            "ConnWords2", "RelatedDrugs", "Cell", "Comparison"}));
  }

  @Override
  public void handlePostCommitEvent(Session session) throws HibernateException {
    // Connections are refreshed after commit, passing whether the session is on the live schema.
    ConnectionUtil.updateConnections(DbUtils.isLiveSchema(session), this);
  }

  @Override
  public void handleDeleteEvent(Session session) throws HibernateException {
    try {
      ConnectionUtil.deleteConnections(session, this);
    } catch (Exception ex) {
      throw new PgkbRuntimeException("Error writing connections to DB", ex);
    }
  }
}
