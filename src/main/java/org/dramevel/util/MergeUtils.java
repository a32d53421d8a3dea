/*
 * Re-points database records from a duplicate ("dump") drug, disease or gene to the kept one or
 * ones, and moves names, cross-references, ontology terms and gene data across. The merge entry
 * points call HQL helpers that load every object referring to the dump accession id, remove that
 * id and add the keep ids. Link, data and literature annotations and pathway entities are handled
 * the same way. Changes are made to objects loaded in the given session and reach the database
 * when the session commits: mergeDrug, mergeDisease, transferDiseaseData, deleteGeneComplete and
 * manualDbUpdate commit themselves, and the other helpers leave that to the caller. The dump
 * object's submission records are removed before each merge commit.
 */
package org.dramevel.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.DataSource;
import org.dramevel.api.Disease;
import org.dramevel.api.Drug;
import org.dramevel.api.Gene;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.OntologyTermsAware;
import org.dramevel.api.ReferenceSequence;
import org.dramevel.api.RelatedDiseasesAware;
import org.dramevel.api.RelatedDrugsAware;
import org.dramevel.api.RelatedGenesAware;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LiteratureAnnotation;
import org.dramevel.api.pathway.Entity;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.db.DbAlternateName;
import org.dramevel.db.DbDataset;
import org.dramevel.db.DbDisease;
import org.dramevel.db.DbDrug;
import org.dramevel.db.DbGene;
import org.dramevel.db.DbGeneticTestLink;
import org.dramevel.db.annotation.DbBasicVariantAnnotation;
import org.dramevel.db.annotation.DbClinicalAnnotation;
import org.dramevel.db.annotation.DbDataAnnotation;
import org.dramevel.db.pathway.DbEntity;
import org.dramevel.db.pathway.DbPathway;
import org.dramevel.db.pheno.DbVariantPhenotype;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferencesAware;
import org.dramevel.submission.LifecycleHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides helper methods for working with merging data objects.
 *
 */
public class MergeUtils {

  private static final Logger sf_logger = LoggerFactory.getLogger(MergeUtils.class);


  /**
   * Merge objects that point to a <code>dumpDrug</code> to point to a <code>keepDrug</code> instead.
   *
   * @param dumpDrug the drug
   * @param keepDrug the related drug
   */
  public static void mergeDrug(Session sessionPgkb, Drug keepDrug, Drug dumpDrug) throws PgkbException {

    // set up drug sets to send to helper methods
    Set<AccessionIdentifier> keepDrugs = Sets.newHashSet();
    // keepDrug goes into a one-element set because the related-drug and literature helpers accept
    // several targets, as mergeDisease uses.
    keepDrugs.add(keepDrug);

    // update all objects that have dumpDrug as a related drug, to point to keepDrug
    updateRelatedDrugAwareObject(sessionPgkb, DbDataset.class, keepDrugs, dumpDrug);
    updateRelatedDrugAwareObject(sessionPgkb, DbVariantPhenotype.class, keepDrugs, dumpDrug);
    updateRelatedDrugAwareObject(sessionPgkb, DbBasicVariantAnnotation.class, keepDrugs, dumpDrug);
    updateRelatedDrugAwareObject(sessionPgkb, DbClinicalAnnotation.class, keepDrugs, dumpDrug);
    updateRelatedDrugAwareObject(sessionPgkb, DbGeneticTestLink.class, keepDrugs, dumpDrug);

    // transfer cross-references
    transferCrossRefs(keepDrug, dumpDrug);

    // update all annotations that point to dumpDrug to point to keepDrug
    updateLinkAnnotations(sessionPgkb, keepDrug, dumpDrug);
    updateDataAnnotations(sessionPgkb, keepDrug, dumpDrug);

    // update lit annotations that point to dumpDrug, to point to keepDrug
    updateLiteratureAnnotations(sessionPgkb, keepDrugs, dumpDrug);

    // update ontology terms
    transferOntologyTerms(keepDrug, dumpDrug);

    // update entities
    updatePathwayEntities(sessionPgkb, keepDrug, dumpDrug);

    // delete submission records so that cyclic dependency does not arise during commit processing
    dumpDrug.removeAllSubmissionRecords();

    // This is the only commit in the method, so a helper that throws earlier leaves every step
    // above uncommitted by this method.
    HibernateUtils.commit(sessionPgkb);
  }


  /**
   * Copies dumpDrug's alternate names and its main name onto keepDrug as newly saved rows, so
   * dumpDrug keeps its own names. Names are compared lower-cased, so a dump name "Aspirin" is
   * skipped when keepDrug already has "aspirin". Nothing is committed here.
   */
  public static void transferDrugNames(Session session, Drug keepDrug, Drug dumpDrug) throws PgkbException {
    if (keepDrug == null || dumpDrug == null) {
      throw new PgkbException("Need two non-null drugs to transfer names");
    }
    // keepNames collects the lower-cased main name and alternate names of keepDrug and grows as
    // names are added.
    Set<String> keepNames = Sets.newHashSet();
    keepNames.add(keepDrug.getName().toLowerCase());
    for (AlternateName keepAltName : keepDrug.getAlternateNames()) {
      keepNames.add(keepAltName.getName().toLowerCase());
    }

    for (AlternateName dumpAltName : dumpDrug.getAlternateNames()) {
      if (!keepNames.contains(dumpAltName.getName().toLowerCase())) {
        sf_logger.info("Adding altname: " + dumpAltName);
        keepDrug.addAlternateName(cloneAltName(session, dumpAltName));
        // Recording the added name stops two dump names that differ only in case, such as "ABC"
        // and "abc", from both being cloned.
        keepNames.add(dumpAltName.getName().toLowerCase());
      }
    }

    // The dump drug's main name becomes a GENERIC alternate name with DRAMEVEL source unless some
    // keep name already matches it.
    if (!keepNames.contains(dumpDrug.getName().toLowerCase())) {
      AlternateName altName = HibernateUtils.newInstance(session, DbAlternateName.class);
      altName.setName(dumpDrug.getName());
      altName.setSource(DataSource.DRAMEVEL);
      altName.setType(AlternateNameType.GENERIC);
      keepDrug.addAlternateName(altName);
      sf_logger.info("Adding altname: " + altName);
      // altName is attached to keepDrug before the save, so a failed save is only logged and the
      // name stays on keepDrug.
      try {
        session.save(altName);
      } catch (Exception ex) {
        sf_logger.warn("Alternate name already exists for " + keepDrug.getName() + ": " + altName);
      }
    }
  }


  /**
   * Updates the <code>keep</code> object with cross-references from the <code>dump</code> object.  The <code>dump</code>
   * object's cross-references are removed.
   *
   * @param keep the keep object
   * @param dump the "dump" object whose cross-refs are added into the keep object
   */
  public static void transferCrossRefs(CrossReferencesAware keep, CrossReferencesAware dump) throws PgkbException {
    if (keep == null || dump == null) {
      throw new PgkbException("Need at least two objects to merge");
    }
    // updated keep object with dump's cross refs
    for (CrossReference xref : dump.getCrossReferences()) {
      // The same xref objects are added rather than copies, and this must run before the removal
      // below, which leaves dump with no references to copy.
      keep.addCrossReference(xref);
    }
    // delete dump's cross refs
    dump.removeAllCrossReferences();
  }


  /**
   * Builds a new DbAlternateName with the same name, source, type and validity and saves it at
   * once, so the copy has its own row.
   */
  protected static AlternateName cloneAltName(Session session, AlternateName altName) throws PgkbException {
    AlternateName altName2 = HibernateUtils.newInstance(session, DbAlternateName.class);
    altName2.setName(altName.getName());
    altName2.setSource(altName.getSource());
    altName2.setType(altName.getType());
    altName2.setValid(altName.isValid());
    session.save(altName2);
    return altName2;
  }


  /**
   * Merge objects that point to a <code>dumpDisease</code> to point to a <code>keepDiseases</code> instead.  When specifying
   * multiple diseases, entity updates are not done.
   *
   * @param dumpDisease the disease to get rid of
   * @param keepDiseases the list of diseases that <code>dumpDisease</code> maps to
   */
  public static void mergeDisease(Session sessionPgkb, Set<Disease> keepDiseases, Disease dumpDisease) throws PgkbException {

    // set up disease sets to send to helper methods
    Set<AccessionIdentifier> keepAccIds = Sets.newHashSet();
    // Every keep disease becomes a target, so each referencing dataset, phenotype and literature
    // annotation ends up related to all of them.
    keepAccIds.addAll(keepDiseases);
    // update all objects that have dumpDisease as a related disease, to point to keepDiseases
    updateRelatedDiseaseAwareObject(sessionPgkb, DbDataset.class, keepAccIds, dumpDisease);
    updateRelatedDiseaseAwareObject(sessionPgkb, DbVariantPhenotype.class, keepAccIds, dumpDisease);

    // update lit annotations that point to dumpDisease, to point to keepDiseases
    updateLiteratureAnnotations(sessionPgkb, keepAccIds, dumpDisease);


    // An entity holds a single reference, so entities and pathways are re-pointed only when there
    // is exactly one keep disease. With zero or several, a warning is logged and they still point
    // at dumpDisease.
    if (keepDiseases.size() == 1) {
      AccessionIdentifier keepDisease = keepDiseases.iterator().next();
      updatePathwayEntities(sessionPgkb, keepDisease, dumpDisease);
    } else {
      sf_logger.warn("Can't update pathways for more than one target: " + dumpDisease + " > " + keepDiseases);
    }

    // delete submission records so that cyclic dependency does not arise during commit processing
    dumpDisease.removeAllSubmissionRecords();
    HibernateUtils.commit(sessionPgkb);
  }


  /**
   * Duplicate names are found with contains on keepDisease's name collection, so the result
   * depends on how AlternateName defines equality, not on the lower-cased comparison that
   * transferDrugNames uses.
   */
  public static void transferDiseaseNames(Session session, Disease keepDisease, Disease dumpDisease) throws PgkbException {
    if (keepDisease == null || dumpDisease == null) {
      throw new PgkbException("Need two non-null diseases to transfer names");
    }

    for (AlternateName altName : dumpDisease.getAlternateNames()) {
      // Each name is cloned and saved first, then deleted again if keepDisease already holds an
      // equal one.
      AlternateName altNameCopy = cloneAltName(session, altName);
      if (!keepDisease.getAlternateNames().contains(altNameCopy)) {
        keepDisease.addAlternateName(altNameCopy);
      }
      else {
        session.delete(altNameCopy);
      }
    }
    // transfer dump disease name
    if (!AlternateNameUtils.containsName(keepDisease.getAlternateNames(), dumpDisease.getName())) {
      AlternateName altName = HibernateUtils.newInstance(session, DbAlternateName.class);
      altName.setName(dumpDisease.getName());
      altName.setSource(DataSource.DRAMEVEL);
      altName.setType(AlternateNameType.SYNONYM);
      if (!keepDisease.getAlternateNames().contains(altName)) {
        session.save(altName);
        keepDisease.addAlternateName(altName);
      }
    }
  }


  /**
   * The HQL is built from relClass's simple name, so relClass must be a mapped entity with a
   * relatedDrugs collection and must implement RelatedDrugsAware, or the cast below fails. Each
   * match loses dumpDrug and gains every drug in keepDrugs.
   */
  private static void updateRelatedDrugAwareObject(Session sessionPgkb, Class relClass, Set<AccessionIdentifier> keepDrugs,
      AccessionIdentifier dumpDrug) throws PgkbException {
    String hql = "select e from " + relClass.getSimpleName() + " e join e.relatedDrugs d where d.id=?";
    List results = sessionPgkb.createQuery(hql).setString(0, dumpDrug.getAccessionId()).list();
    for (Object result : results) {
      RelatedDrugsAware dp = (RelatedDrugsAware) result;
      dp.removeRelatedDrug(dumpDrug);
      for (AccessionIdentifier keepDrug : keepDrugs) {
        dp.addRelatedDrug(keepDrug);
      }
    }
  }


  /**
   * Follows the same pattern over relatedDiseases. For example, with keepDiseases {A, B}, a
   * dataset linked to the dump disease ends up linked to A and B.
   */
  private static void updateRelatedDiseaseAwareObject(Session sessionPgkb, Class relClass, Set<AccessionIdentifier> keepDiseases,
      AccessionIdentifier dumpDisease) throws PgkbException {
    String hql = "select e from " + relClass.getSimpleName() + " e join e.relatedDiseases d where d.id=?";
    List results = sessionPgkb.createQuery(hql).setString(0, dumpDisease.getAccessionId()).list();
    for (Object result : results) {
      RelatedDiseasesAware rda = (RelatedDiseasesAware) result;
      sf_logger.info("Updating " + rda);
      rda.removeRelatedDisease(dumpDisease);
      for (AccessionIdentifier keepDisease : keepDiseases) {
        rda.addRelatedDisease(keepDisease);
      }
    }
  }

  /**
   * Gene version of the same pattern, with exactly one keep gene added to each match.
   */
  private static void updateRelatedGeneAwareObject(Session sessionPgkb, Class relClass, Gene keepGene, Gene dumpGene)
      throws PgkbException {
    String hql = "select e from " + relClass.getSimpleName() + " e join e.relatedGenes d where d.id=?";
    List results = sessionPgkb.createQuery(hql).setString(0, dumpGene.getAccessionId()).list();
    for (Object result : results) {
      RelatedGenesAware rga = (RelatedGenesAware) result;
      sf_logger.info("Updating " + rga);
      rga.removeRelatedGene(dumpGene);
      rga.addRelatedGene(keepGene);
    }
  }


  /**
   * Re-points datasets, pathway entities, pathways and reference sequences from dumpGene to
   * keepGene, then drops dumpGene's submission records. It does not commit, so the caller must.
   */
  public static void transferGeneRelationships(Session sessionPgkb, Gene keepGene, Gene dumpGene) throws PgkbException {
    if (keepGene == null || dumpGene == null) {
      throw new PgkbException("Two genes required");
    }
    updateRelatedGeneAwareObject(sessionPgkb, DbDataset.class, keepGene, dumpGene);
    updatePathwayEntities(sessionPgkb, keepGene, dumpGene);
    // update reference sequences
    List results = sessionPgkb.createQuery("select s from DbReferenceSequence s where s.gene.id=?").
        setString(0, dumpGene.getAccessionId()).list();
    for (Object result : results) {
      ReferenceSequence p = (ReferenceSequence) result;
      p.setGene(keepGene);
      sf_logger.info("\tUpdated Reference Sequence: " + p);
    }
    // delete submission records so that cyclic dependency does not arise during commit processing
    dumpGene.removeAllSubmissionRecords();
  }




  /**
   * The query matches the dump id on either side of a link. A null argument is rejected before any
   * query runs.
   */
  public static void updateLinkAnnotations(Session session, AccessionIdentifier keepAccId, AccessionIdentifier dumpAccId)
      throws PgkbException {
    if (keepAccId == null || dumpAccId == null) {
      throw new PgkbException("Need two non-null AccessionIdentifiers");
    }

    List results = session.createQuery("from DbLinkAnnotation ann where ann.object1.accessionId=? or ann.object2.accessionId = ?")
        .setParameter(0, dumpAccId.getAccessionId())
        .setParameter(1, dumpAccId.getAccessionId()).list();
    for (Object result : results) {
      LinkAnnotation linkAnn = (LinkAnnotation) result;
      // When dump sits on both sides, only object2 is replaced, because the else-if stops after
      // the first match.
      if (linkAnn.getObject2() != null && linkAnn.getObject2().equals(dumpAccId)) {
        linkAnn.setObject2(keepAccId);
      //link annotations are mostly order agnostic, so something could be at object 1
      } else if (linkAnn.getObject1() != null && linkAnn.getObject1().equals(dumpAccId)) {
        linkAnn.setObject1(keepAccId);
      }
    }
  }


  /**
   * Only annotation ids are queried, and each annotation is then loaded with session.get so its
   * dump target can be swapped for keepAccId.
   */
  public static void updateDataAnnotations(Session session, AccessionIdentifier keepAccId, AccessionIdentifier dumpAccId)
      throws PgkbException {
    if (keepAccId == null || dumpAccId == null) {
      throw new PgkbException("Need two non-null AccessionIdentifiers");
    }
    List results = session.createQuery("select ann.id from DbDataAnnotation ann join ann.targets t where t.accessionId=?").
        setParameter(0, dumpAccId.getAccessionId()).list();
    for (Object result : results) {
      DataAnnotation dataAnn = (DataAnnotation) session.get(DbDataAnnotation.class, (Long) result);
      dataAnn.removeTarget(dumpAccId);
      dataAnn.addTarget(keepAccId);
    }
  }


  /**
   * Adds dumpGene's alternate names, products and OMIM phenotypes to keepGene without removing
   * them from dumpGene. The same name objects are added, not copies as in transferDrugNames. No
   * session is used, so persisting is left to the caller.
   */
  public static void transferGeneData(Gene keepGene, Gene dumpGene) throws PgkbException {
    if (keepGene == null || dumpGene == null) {
      throw new PgkbException("Need two non-null genes to transfer names");
    }
    //alternate names
    for (AlternateName name : dumpGene.getAlternateNames()) {
      keepGene.addAlternateName(name);
    }
    for (String product : dumpGene.getProducts()) {
      keepGene.addProduct(product);
    }
    // omim names
    for (String omim : dumpGene.getOmimPhenotypes()) {
      keepGene.addOmimPhenotype(omim);
    }
  }


  /**
   * Steps run in a fixed order, each with its own commit: shared objects in live, then the gene in
   * sessionPrev, then the DramevelObjects row in live by raw SQL. A failure in a later step leaves
   * the earlier commits in place.
   */
  public static void deleteGeneComplete(Gene dumpGene, Session sessionPrev, Session sessionLive) throws PgkbException {
    // A null gene is rejected before either session is touched.
    if (dumpGene == null) {
      throw new PgkbException("No dump drug specified");
    }
    // clean up live environment
    List<AccessionIdentifier> dummyList = Lists.newArrayList();
    // The gene is wrapped in a one-element list because deleteCommonObjects takes a list of
    // identifiers.
    dummyList.add(dumpGene);
    LifecycleHelper.deleteCommonObjects(sessionLive, dummyList);

    HibernateUtils.commit(sessionLive);

    // delete gene from previous environment
    sessionPrev.delete(dumpGene);
    HibernateUtils.commit(sessionPrev);

    // delete from dramevel objects in live
    sessionLive.createSQLQuery("delete from DramevelObjects where dramevelAccessionId=?").setString(0, dumpGene.getAccessionId())
        .executeUpdate();
    HibernateUtils.commit(sessionLive);
  }


  /**
   * A differing note is only logged, never copied, and a null keep note is not reported. Dump's
   * alternate names are added as the same objects, and then the session is committed.
   */
  public static void transferDiseaseData(Session session, Disease dumpDisease, Disease keepDisease) throws PgkbException {
    if (keepDisease.getNote() != null && !keepDisease.getNote().equals(dumpDisease.getNote())) {
      if (sf_logger.isInfoEnabled()) {
        sf_logger.info("\tDifference found in Note: " + dumpDisease.getNote() + "<>" + keepDisease.getNote());
      }
    }
    for (AlternateName altName : dumpDisease.getAlternateNames()) {
      keepDisease.addAlternateName(altName);
    }
    HibernateUtils.commit(session);
  }


  /**
   * Parameters come in dump-then-keep order, the reverse of most methods here. Only datasets are
   * re-pointed, and nothing is committed.
   */
  public static void transferDiseaseRelationships(Session session, AccessionIdentifier dumpDisease,
      AccessionIdentifier keepDisease) throws PgkbException {

    dumpDisease.getAccessionId();

    if (sf_logger.isInfoEnabled()) {
      sf_logger.info("\tUpdating knowledge reports");
    }

    // when anything points to a disease, we have to change it over
    Set<AccessionIdentifier> keepDiseases = Sets.newHashSet();
    keepDiseases.add(keepDisease);
    updateRelatedDiseaseAwareObject(session, DbDataset.class, keepDiseases, dumpDisease);
  }


  /**
   * Binds values in list order to positional parameters 0 to n-1, runs the statement and commits.
   * A HibernateException is logged and not rethrown, and an update touching zero rows logs
   * nothing.
   */
  public static void manualDbUpdate(String sql, List<String> values, Session session) {
    try {
      SQLQuery sqlQuery = session.createSQLQuery(sql);
      for (int i = 0; i < values.size(); i++) {
        sqlQuery.setString(i, values.get(i));
      }
      int result = sqlQuery.executeUpdate();
      HibernateUtils.commit(session);
      if (result > 0) {
        sf_logger.debug("Updated " + result + " records with: " + sql);
      }
    } catch (HibernateException ex) {
      sf_logger.error("Error running sql statement: " + sql, ex);
    }
  }


  /**
   * Adds dumpDisease's name as a DRAMEVEL SYNONYM with no duplicate check, unlike
   * transferDiseaseNames. A failed save is only logged, and altName stays on keepDisease.
   */
  public static void copyDiseaseName(Session session, Disease keepDisease, Disease dumpDisease) throws PgkbException {
    AlternateName altName = HibernateUtils.newInstance(session, DbAlternateName.class);
    altName.setName(dumpDisease.getName());
    altName.setSource(DataSource.DRAMEVEL);
    altName.setType(AlternateNameType.SYNONYM);
    keepDisease.addAlternateName(altName);
    try {
      session.save(altName);
    } catch (Exception ex) {
      sf_logger.warn("Alternate name already exists for " + keepDisease.getName() + ": " + altName);
    }
  }


  /**
   * Uses the same add-then-clear order as transferCrossRefs: each term is added to keep before
   * dump's terms are removed.
   */
  public static void transferOntologyTerms(OntologyTermsAware keep, OntologyTermsAware dump) {
    for (OntologyTerm term : dump.getOntologyTerms()) {
      keep.addOntologyTerm(term);
    }
    dump.removeAllOntologyTerms();
  }


  /**
   * Each literature annotation related to dump loses it and gains every id in keeps. With an empty
   * keeps set it only loses dump. The log line runs once per added keep.
   */
  public static void updateLiteratureAnnotations(Session session, Set<AccessionIdentifier> keeps, AccessionIdentifier dump) {
    List rez = session.createQuery("select la from DbLiteratureAnnotation la join la.relatedObjects ro where ro.accessionId=?")
        .setParameter(0, dump.getAccessionId()).list();
    for (Object result : rez) {
      LiteratureAnnotation litAnn = (LiteratureAnnotation) result;
      litAnn.removeRelatedObject(dump);
      for (AccessionIdentifier keep : keeps) {
        litAnn.addRelatedObject(keep);
        sf_logger.info("Updating lit ann " + litAnn.getId());
      }
    }
  }


  /**
   * Works in two passes: entities whose reference is dump are re-pointed to keep, then pathways
   * listing dump in a collection swap it for keep.
   */
  public static void updatePathwayEntities(Session session, AccessionIdentifier keep, AccessionIdentifier dump) {

    List rez = session.createQuery("select e.accessionId from DbEntity e where e.reference.accessionId=?")
        .setParameter(0, dump.getAccessionId()).list();
    for (Object result : rez) {
      String entityId = (String) result;
      Entity entity = (Entity) session.get(DbEntity.class, entityId);
      if (entity != null) {
        entity.setReference(keep);
        sf_logger.info("Updating pathway entity " + entityId);
      }
    }

    // The collection path is the type's short name lower-cased with "s" appended, so a short name
    // "Drug" would give p.drugs. The type must map to a pathway collection of that name.
    String type = dump.getObjectType().getShortName().toLowerCase()+"s";
    rez = session.createQuery("select p.id from DbPathway p join p." + type + " ai where ai.accessionId=?")
        .setParameter(0, dump.getAccessionId()).list();
    for (Object result : rez) {
      String pathwayId = (String) result;
      // session.load may return an uninitialised proxy. Both objects of each pair are loaded by
      // accession id so the remove and add receive session-bound instances.
      Pathway pathway = (Pathway) session.load(DbPathway.class, pathwayId);
      switch (dump.getObjectType()) {
        case GENE:
          Gene dumpGene = (Gene)session.load(DbGene.class, dump.getAccessionId());
          Gene keepGene = (Gene)session.load(DbGene.class, keep.getAccessionId());
          pathway.removeGene(dumpGene);
          pathway.addGene(keepGene);
          break;
        case DRUG:
          Drug dumpDrug = (Drug)session.load(DbDrug.class, dump.getAccessionId());
          Drug keepDrug = (Drug)session.load(DbDrug.class, keep.getAccessionId());
          pathway.removeDrug(dumpDrug);
          pathway.addDrug(keepDrug);
          break;
        case DISEASE:
          Disease dumpDisease = (Disease)session.load(DbDisease.class, dump.getAccessionId());
          Disease keepDisease = (Disease)session.load(DbDisease.class, keep.getAccessionId());
          pathway.removeDisease(dumpDisease);
          pathway.addDisease(keepDisease);
          break;
        // Other types are only logged and leave the pathway unchanged, although the entities from
        // the first pass have already been re-pointed.
        default:
          sf_logger.warn("no actions for object of type: " + dump.getObjectType());
      }
    }
  }
}
