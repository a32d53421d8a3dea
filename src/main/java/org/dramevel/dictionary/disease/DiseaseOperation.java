package org.dramevel.dictionary.disease;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.DataSource;
import org.dramevel.api.Disease;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.RelatedDiseasesAware;
import org.dramevel.db.DbAlternateName;
import org.dramevel.db.DbDisease;
import org.dramevel.dictionary.AbstractDictionaryOperation;
import org.dramevel.dictionary.DictionaryUtils;
import org.dramevel.dictionary.OperationType;
import org.dramevel.dictionary.disease.db.DescriptionType;
import org.dramevel.dictionary.disease.db.MeSH;
import org.dramevel.dictionary.disease.db.SnoMedConcept;
import org.dramevel.dictionary.disease.db.SnoMedDescription;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.submission.Submission;
import org.dramevel.util.MergeUtils;
import org.dramevel.util.OntologyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This directs the nature of the operation to be performed on the PharmDB based on the {@link org.dramevel.dictionary.OperationType}
 *
 */
public class DiseaseOperation extends AbstractDictionaryOperation<DiseaseCommand> {
  private final static Logger sf_logger = LoggerFactory.getLogger(DiseaseOperation.class);

  /**
   * Performs operation
   *
   * @throws org.dramevel.exception.PgkbException
   *
   */
  @Override public void execute() throws PgkbException {
    sf_logger.debug("Executing operation: " + this);


    // ADD and MIGRATE share one path, and the operation type is checked again inside it. APPROVE
    // only queues the source identifier on the command. Unlisted types only log a warning and
    // change nothing.
    switch (getType()) {
      case ADD:
        executeAddOrMigrate();
        break;
      case MIGRATE:
        executeAddOrMigrate();
        break;
      case MERGE:
        executeMerge();
        break;
      case DELETE:
        executeDelete();
        break;
      case APPROVE:
        getCommand().addAccObjToApprove(getSourceIdentifier());
        break;
      default:
        sf_logger.warn("Operation not implemented for: " + getType());
        break;
    }

  }

  /**
   * User interface uses States, which is another term for Ontology (example MeSH, SnoMed etc)
   * < pre >
   * Add:
   * - Query will target user interface Dictionary in the Ontology PharmDB database
   * - Query will target current PharmDB database
   * Migrate:
   * - Query will target user interface Dictionary in the Ontology PharmDB database
   * < / pre >
   *
   * @throws PgkbException not quite sure, rethrows exceptions
   */
  @SuppressWarnings("unchecked")
  protected void executeAddOrMigrate() throws PgkbException {
    Session sessionPreview = getCommand().getPreviewH3Session();
    Session sessionDict = getCommand().getDictionarySession();

    OntologyResource resource = null;
    // Only MeSH and SNOMED CT set a resource. For any other system the lookup below runs with a
    // null resource, and the method then throws because the SNOMED fallback does not apply.
    switch (getSystem()) {
      case MESH:
        resource = OntologyResource.MESH;
        break;
      case SNOMED_CT:
        resource = OntologyResource.SNOMEDCT;
      default:
        break;
    }

    OntologyTerm sourceTerm = OntologyUtils.getOntologyTerm(sessionPreview, resource, getSourceIdentifier());
    // Only SNOMED CT can fall back to building a term from the concept id. A missing MeSH term
    // stops the operation before any disease is created or changed.
    if (sourceTerm == null) {
      if (resource == OntologyResource.SNOMEDCT) {
        // fall back to building the SNOMED term from the concept id
        sourceTerm = getCommand().getSnomedOntTerm(Long.valueOf(getSourceIdentifier()));
      }
      else {
        throw new PgkbException("Could not find OntologyTerm for: " + resource + ":" + getSourceIdentifier());
      }
    }

    Disease disease;
    if (getType() == OperationType.MIGRATE) {
      // Only the first target identifier is migrated. Any others are ignored.
      disease = (Disease)sessionPreview.load(DbDisease.class, getTargetIdentifiers().iterator().next());
      if (disease != null && disease.getOntologyTerms().size() > 0) {
        // Earlier mappings are dropped, so after migration the disease carries only the terms
        // gathered below.
        disease.removeAllOntologyTerms();
      }
      //keep the old name as an alt name if it differs from the term
      updateDiseaseName(disease, sourceTerm);
    }
    else {
      // The disease is saved before the submission record is attached to it.
      disease = HibernateUtils.newInstance(sessionPreview, DbDisease.class);

      disease.setName(DiseaseDictUtils.fixDiseaseName(sourceTerm.getTerm()));
      sessionPreview.save(disease);
      disease.addSubmissionRecord(getCommand().getSubmission());
    }

    if (disease != null) {

      disease.addOntologyTerm(sourceTerm);

      // A MeSH source also pulls in every linked SNOMED concept, with that concept's alternate
      // names and UMLS terms.
      if (resource == OntologyResource.MESH) {
        disease.setDiseaseSource(DataSource.MESH);

        MeSH mesh = (MeSH)sessionDict.load(MeSH.class, getSourceIdentifier());
        migrateMeshAltNames(mesh, disease);

        Set<SnoMedConcept> concepts = mesh.getSnoMedConcepts();
        for (SnoMedConcept concept : concepts) {
          OntologyTerm termSnomed = getCommand().getSnomedOntTerm(concept);

          disease.addOntologyTerm(termSnomed);

          migrateSnoMedAltNames(concept, disease);

          List<OntologyTerm> umlsTerms = getCommand().getUmlsOntTerms(concept);
          for (OntologyTerm term : umlsTerms) {
            disease.addOntologyTerm(term);
          }
        }
      }

      // A SNOMED source pulls in linked MeSH alternate names. MeSH terms are added only if they
      // already exist in the preview database.
      if (resource == OntologyResource.SNOMEDCT) {
        disease.setDiseaseSource(DataSource.SNOMED_CT);
        SnoMedConcept concept = (SnoMedConcept)sessionDict.load(SnoMedConcept.class, Long.valueOf(getSourceIdentifier()));

        migrateSnoMedAltNames(concept, disease);

        List<OntologyTerm> umlsTerms = getCommand().getUmlsOntTerms(concept);
        for (OntologyTerm term : umlsTerms) {
          disease.addOntologyTerm(term);
        }

        Set<MeSH> meshSet = concept.getMeshTerms();
        for (MeSH mesh : meshSet) {
          migrateMeshAltNames(mesh, disease);

          OntologyTerm termMesh = OntologyUtils.getOntologyTerm(sessionPreview, OntologyResource.MESH, mesh.getMeshId());
          if (termMesh != null) {
            disease.addOntologyTerm(termMesh);
          }
        }
      }
      // One commit covers the name, the terms and the alternate names, and it happens before the
      // accession id is reported as modified.
      HibernateUtils.commit(sessionPreview);
      getCommand().addModifiedAccId(disease.getAccessionId());
    }
  }

  /**
   * < pre >
   * Merge:
   * - Query will target current PharmDB database
   * < / pre >
   *
   * @throws PgkbException
   */
  protected void executeMerge() throws PgkbException {

    if (sf_logger.isInfoEnabled())
      sf_logger.info("Merging Diseases: " + getSourceIdentifier() + " -> " + getTargetIdentifiers());

    Session sessionPreview = getCommand().getPreviewH3Session();
    Session sessionLive = getCommand().getLiveH3Session();

    // Preview and live are merged and committed separately. If the live step fails, the preview
    // changes are already committed.
    merge(sessionPreview);
    HibernateUtils.commit(sessionPreview);

    merge(sessionLive);
    HibernateUtils.commit(sessionLive);

/*-------------------------------------------------
 * Add alternate names and delete the duplicated disease
 * ------------------------------------------------*/
    Disease dumpDisease;

    dumpDisease = (Disease)sessionPreview.load(DbDisease.class, getSourceIdentifier());

    // Names are copied only in the preview session, with a commit after each kept disease.
    for (String diseaseId : getTargetIdentifiers()) {
      Disease keepDisease = (Disease)sessionPreview.load(DbDisease.class, diseaseId);
      MergeUtils.transferDiseaseNames(sessionPreview, keepDisease, dumpDisease);
      HibernateUtils.commit(sessionPreview);
      getCommand().addModifiedAccId(keepDisease.getAccessionId());
    }

    // The source disease is removed only after its links and names have been moved to every
    // target.
    DictionaryUtils.deleteComplete(dumpDisease, sessionPreview, sessionLive);

  }

  /**
   * < pre >
   * Merge:
   * - Target database is current PharmDB database
   * < / pre >
   * This will perform all the processing for merging the source disease into the target diseases
   *
   * @param session
   * @throws PgkbException rethrows exceptions
   */
  protected void merge(Session session) throws PgkbException {
    Set<Disease> keepDiseases = Sets.newHashSet();
    for (String keepId : getTargetIdentifiers()) {
      Disease keepDisease = (Disease)session.load(DbDisease.class, keepId);
      keepDiseases.add(keepDisease);
    }

    Disease dumpDisease = (Disease)session.load(DbDisease.class, getSourceIdentifier());

    // The whole-set merge runs first. Ontology terms and link annotations are then moved for each
    // kept disease.
    MergeUtils.mergeDisease(session, keepDiseases, dumpDisease);

    for (Disease keepDisease : keepDiseases) {
      MergeUtils.transferOntologyTerms(keepDisease, dumpDisease);
      MergeUtils.updateLinkAnnotations(session, keepDisease, dumpDisease);
    }
  }

  /***
   * < pre >
   * Delete:
   * - Query will target user interface Dictionary in the Ontology PharmDB database
   * < / pre >
   *
   * @throws PgkbException
   */
  @SuppressWarnings("unchecked")
  protected void executeDelete() throws PgkbException {
    Session previewSession = getCommand().getPreviewH3Session();
    Session liveSession = getCommand().getLiveH3Session();
    List rez;

    // Only the first target is deleted. If the lookup does not return exactly one row, nothing is
    // changed and no error is raised.
    String accId = getTargetIdentifiers().iterator().next();
    rez = previewSession.createQuery("from DbDisease d where d.id=?").setString(0, accId).list();
    if (rez.size() == 1) {
      DbDisease disease = (DbDisease)rez.iterator().next();

      deleteDisease(disease, previewSession);
      HibernateUtils.commit(previewSession);

      // The object loaded from preview is reused here, so the live-side queries match on its
      // accession id.
      deleteDisease(disease, liveSession);
      HibernateUtils.commit(liveSession);

      // Links are detached and committed in both sessions before the disease itself is removed.
      DictionaryUtils.deleteComplete(disease, previewSession, liveSession);
      getCommand().addModifiedAccId(disease.getAccessionId());
    }
  }

  /***
   * This performs all the processing for deleting a disease from the PharmDB database
   * < pre >
   * Delete:
   * - Query will target user interface Dictionary in the Ontology PharmDB database
   * - Target database is current PharmDB database
   * < / pre >
   *
   * @param disease
   * @param session
   * @throws PgkbException
   */
  @SuppressWarnings("unchecked")
  protected void deleteDisease(Disease disease, Session session) throws PgkbException {
    //from submission
    List results = session.createQuery("select sub from DbDisease d join d.submissionRecords sub where d.accessionId=?")
        .setString(0, disease.getAccessionId())
        .list();
    for (Object result : results) {
      disease.removeSubmissionRecord((Submission)result);
      sf_logger.info("Removing from submission " + result);
    }

    //from variant phenotypes
    removeFromRelatedDiseaseAwareObject(session, "select vp from DbVariantPhenotype vp join vp.relatedDiseases rd where rd.id=?", disease);
    //from datasets
    removeFromRelatedDiseaseAwareObject(session, "select vp from DbDataset vp join vp.relatedDiseases rd where rd.id=?", disease);

  }

  /**
   * < pre >
   * Migrate:
   * - Query will target user interface Dictionary in the Ontology PharmDB database
   * < / pre >
   *
   * @param snoMed
   * @param disease
   * @throws PgkbException rethrows exceptions from {@link org.hibernate.Session}
   */
  @SuppressWarnings("unchecked")
  public void migrateSnoMedAltNames(SnoMedConcept snoMed, Disease disease) throws PgkbException {

    Session session = getCommand().getPreviewH3Session();

    // A null alternate-name collection is treated as empty.
    Set<String> altNameSet = Sets.newHashSet();
    if (disease.getAlternateNames() != null) {
      for (AlternateName name : disease.getAlternateNames()) {
        altNameSet.add(name.getName());
      }
    }

    Set<SnoMedDescription> descrSet = snoMed.getDescriptions();
    // Matching here is exact and case-sensitive, unlike the comparison in updateDiseaseName.
    for (SnoMedDescription descr : descrSet) {
      //skip fully specified names, the disease name and names already present
      if (descr.getDescriptionType() != DescriptionType.FULLYSPECIFIEDNAME &&
          !descr.getTerm().equals(disease.getName()) &&
          !altNameSet.contains(descr.getTerm())) {
        AlternateName altName = HibernateUtils.newInstance(session, DbAlternateName.class);
        altName.setName(descr.getTerm());
        altName.setSource(DataSource.SNOMED_CT);
        altName.setType(AlternateNameType.SYNONYM);
        session.save(altName);
        disease.addAlternateName(altName);
      }
    }
  }

  /**
   * < pre >
   * Migrate:
   * - Target database is user interface Dictionary in the Ontology PharmDB database
   * < / pre >
   *
   * @param mesh
   * @param disease
   * @throws PgkbException rethrows exceptions from {@link org.hibernate.Session}
   */
  private void migrateMeshAltNames(MeSH mesh, Disease disease) throws PgkbException {
    Session session = getCommand().getPreviewH3Session();

    // Every MeSH entry becomes a new synonym, with no check against names already on the disease.
    Set<String> altNames = mesh.getAltNames();

    for (String meshAltName : altNames) {
      AlternateName altName = HibernateUtils.newInstance(session, DbAlternateName.class);
      altName.setName(meshAltName);
      altName.setSource(DataSource.MESH);
      altName.setType(AlternateNameType.SYNONYM);
      session.save(altName);
      disease.addAlternateName(altName);
    }
  }

  /**
   * If the name of the {@link org.dramevel.api.Disease} is not equal to the
   * {@link org.dramevel.api.OntologyTerm} it is mapped to (ignoring case, periods and commas), the original name
   * is saved as an {@link org.dramevel.api.AlternateName} for the disease and the name is then set
   * to the term's name
   *
   * @param disease the disease in user interface to store term inside tables
   * @param term    will be mapped onto the disease name
   * @throws PgkbException to forward exception messages that occur in the session
   */
  protected void updateDiseaseName(Disease disease, OntologyTerm term) throws PgkbException {
    //get rid of . and , for comparison
    String diseaseName = disease.getName().replaceAll("[\\.,]", "");
    String termName = term.getTerm().replaceAll("[\\.,]", "");
    if (!StringUtils.equalsIgnoreCase(diseaseName, termName)) {
      // The old name is kept as a synonym sourced to DrameVel before it is replaced by the term.
      AlternateName altName = HibernateUtils.newInstance(getCommand().getPreviewH3Session(), DbAlternateName.class);
      altName.setName(disease.getName());
      altName.setType(AlternateNameType.SYNONYM);
      altName.setSource(DataSource.DRAMEVEL);
      getCommand().getPreviewH3Session().save(altName);
      disease.addAlternateName(altName);
      disease.setName(term.getTerm());
    }
  }

  /**
   * Removes the dumpDiease from the RelatedDiseasesAware taken from the SQL query
   *
   * @param sessionPgkb session
   * @param hql         Hibernate Query Language that hibernate converts to SQL
   * @param dumpDisease disease to be dumped
   * @throws PgkbException to forward exception messages that occur in the session
   */
  @SuppressWarnings("unchecked")
  private void removeFromRelatedDiseaseAwareObject(Session sessionPgkb, String hql, Disease dumpDisease) throws PgkbException {
    // The query must take exactly one positional parameter, bound to the accession id, and must
    // select objects that implement RelatedDiseasesAware.
    List results = sessionPgkb.createQuery(hql)
        .setString(0, dumpDisease.getAccessionId())
        .list();
    for (Object result : results) {
      RelatedDiseasesAware rda = (RelatedDiseasesAware)result;
      sf_logger.info("\tRemoving from " + rda);
      rda.removeRelatedDisease(dumpDisease);
    }
  }

}
