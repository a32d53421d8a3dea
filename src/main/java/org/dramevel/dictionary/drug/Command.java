/*
 * Runs the drug dictionary's change lists and helper actions against a preview and a live
 * Hibernate session. A change list is read into Operation objects, checked by validate, and run
 * one by one; afterwards the drugs queued for approval are copied with their annotations from the
 * preview session to the live one. Each Operation gets a reference back to this command. The
 * protected make and transfer helpers turn DrugBank, ATC and PubChem records into cross
 * references, alternate names, ontology terms, annotations and SMILES, all saved in the preview
 * session. Validation must pass before any operation runs, and approval starts only after the
 * sessions are closed and reopened.
 */
package org.dramevel.dictionary.drug;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.store.Directory;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.Global;
import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.Approvable;
import org.dramevel.api.DataSource;
import org.dramevel.api.Drug;
import org.dramevel.api.DrugType;
import org.dramevel.api.Gene;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.db.ApprovableAccessionObject;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbDrug;
import org.dramevel.db.DbGene;
import org.dramevel.db.annotation.DbDataAnnotation;
import org.dramevel.db.annotation.DbLinkAnnotation;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.dictionary.AbstractDictionaryCommand;
import org.dramevel.dictionary.OperationType;
import org.dramevel.dictionary.drug.datasource.PubChemSource;
import org.dramevel.dictionary.drug.db.AtcDrug;
import org.dramevel.dictionary.drug.db.DrugBankDrug;
import org.dramevel.dictionary.drug.db.DrugBankTarget;
import org.dramevel.dictionary.drug.db.PubChemCompound;
import org.dramevel.dictionary.drug.db.PubChemCompoundMesh;
import org.dramevel.dictionary.drug.db.PubChemSubstance;
import org.dramevel.dictionary.drug.db.PubChemSubstanceMesh;
import org.dramevel.exception.MultipleResultsException;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.BasicObject;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.search.DictionaryIndexer;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.AlternateNameUtils;
import org.dramevel.util.AnnotationUtils;
import org.dramevel.util.ChemUtils;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.DrugUtils;
import org.dramevel.util.LuceneObjectFinder;
import org.dramevel.util.NameValuePair;
import org.dramevel.util.OntologyUtils;
import org.dramevel.util.PropertiesEvaluator;
import org.dramevel.util.XmlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Command extends AbstractDictionaryCommand<Operation> {

  private static final Logger sf_logger = LoggerFactory.getLogger(Command.class);
  /**
   * Count of successful operations between session resets in execute.
   */
  private final static int sf_sessionReload = 50;
  /**
   * Built in the constructor from the common.dir property plus "drugImages"; validate throws when
   * this directory does not exist.
   */
  private final String f_imageDirectory;
  /**
   * Dictionary search index opened in the constructor and handed out through getDirectory.
   */
  private Directory m_directory = null;


  /**
   * Runs the drug dictionary from the command line, on the database the cfg.xml files name:
   * <ul>
   *   <li>{@code execute <file> [failFast]}: reads a change list, validates and runs it,
   *   approves the drugs its APPROVE operations name and prints the accession ids it changed</li>
   *   <li>{@code newClasses}: makes and approves a class drug for each ATC class
   *   ({@link #createNewClasses()})</li>
   *   <li>{@code images}: makes the structure images of every SMILES annotation
   *   ({@link #generateImages()})</li>
   *   <li>{@code makeApproveFile <file>}: writes a change list approving every drug</li>
   * </ul>
   */
  public static void main(String[] args) throws Exception {
    // "execute" and "makeApproveFile" need a file argument, so "execute" on its own prints the
    // usage, while "images" or "newClasses" on its own runs.
    if (args.length < 1 || ((args[0].equals("execute") || args[0].equals("makeApproveFile")) && args.length < 2)) {
      System.out.println("Usage: Command execute <changelist.xml> [failFast] | newClasses | images | " +
          "makeApproveFile <changelist.xml>");
      return;
    }
    Command command = new Command();
    try {
      if (args[0].equals("execute")) {
        // Fail-fast is on only when the third argument is exactly "failFast"; any other third
        // argument leaves errors logged and skipped.
        command.setFailFast(args.length > 2 && args[2].equals("failFast"));
        command.readXmlChangelist(new File(args[1]));
        command.execute();
        for (String accId : command.getModifiedAccIds()) {
          System.out.println(accId);
        }
      } else if (args[0].equals("newClasses")) {
        command.createNewClasses();
      } else if (args[0].equals("images")) {
        command.generateImages();
      } else if (args[0].equals("makeApproveFile")) {
        command.makeApproveFile(new File(args[1]));
      } else {
        throw new IllegalArgumentException("Unknown action " + args[0]);
      }
    } finally {
      // Sessions are closed even when the chosen action throws.
      command.close();
    }
  }


  /**
   * Resolves the image directory, opens the index, then replaces m_submission with the submission
   * row "PS0" read through the preview session. Evicting the current submission first detaches
   * that instance from the preview session before the reload.
   */
  public Command() throws PgkbException {
    f_imageDirectory = new PropertiesEvaluator(ResourceBundle.getBundle("DrameVel")).getProperty("common.dir") +
        IOUtils.DIR_SEPARATOR + "drugImages";
    m_directory = DictionaryIndexer.getDictionaryIndex();
    getPreviewH3Session().evict(m_submission);
    m_submission = (DbSubmission) getPreviewH3Session().get(DbSubmission.class, "PS0");
  }


  /**
   * Run commands, validate, and approve
   *
   * @throws PgkbException exception
   */
  @Override
  public void execute() throws PgkbException {

    sf_logger.debug("Executing command");

    // Make sure operations are valid
    validate();

    // Counts only operations that finished without a PgkbException.
    int operationsRun = 0;
    // Iterate over operations
    for (Operation operation : getOperations()) {
      try {
        // Perform the operation
        operation.execute();
        operationsRun++;
      } catch (PgkbException ex) {
        // With fail-fast the first failing operation aborts the run before approval; otherwise the
        // error is logged and the loop moves on.
        if (isFailFast()) {
          throw ex;
        }
        sf_logger.warn("Error executing operation", ex);
      }
      // Reload the session after every 50 ops
      if ((operationsRun % sf_sessionReload) == 0) {
        resetSessions();
        sf_logger.info("Session reload: executed " + operationsRun + " operations");
      }
    }

    // Reopen sessions
    close();
    open();

    // Approve changes
    approveObjects();

    sf_logger.debug("Finished command: executed " + operationsRun + " operations");
  }


  @Override
  public Operation getNewOperation() {
    // The operation is added to this command's list and given a back-reference before it is
    // returned, so callers such as makeApproveFile only need to fill in its fields.
    Operation operation = new Operation();
    addOperation(operation);
    operation.setCommand(this);
    return operation;
  }


  @Override
  public void approveObjects() throws PgkbException {
    // Works in two batches sharing one ApprovalContext. First every queued accession id is loaded
    // as a drug from the preview session. For each drug, the live data and link annotations
    // matching each of its valid preview annotations are deleted, and those preview annotations
    // are queued. Then the drugs are approved, new objects saved and the live session committed,
    // and after that the queued annotations go through the same steps.
    sf_logger.info("Approving new drug objects...");
    Set<AccessionObject> objectsToApprove = Sets.newHashSet();
    Set<Approvable> basicObjsToApprove = Sets.newHashSet();
    for (String accId : getAccObjsToApprove()) {
      // load returns the drug for an accession id without a query; a missing row surfaces only
      // when the drug is first used.
      Drug drug = (Drug) getPreviewH3Session().load(DbDrug.class, accId);
      objectsToApprove.add(drug);
      // remove data annotations linked to these drug classes
      List<DataAnnotation> data = getPreviewH3Session()
          .createQuery("select da from DbDataAnnotation da " +
              "join da.targets t where t.accessionId=? and da.valid=? order by da.curated desc")
          .setString(0, drug.getAccessionId())
          .setBoolean(1, true)
          .list();
      // PGX_SUMMARY annotations are neither deleted from live nor re-approved. For every other
      // type, the live annotations of that type and of the annotation's first source are removed
      // before the preview copy is approved.
      for (DataAnnotation dataAnn : data) {
        if (!(dataAnn.getType() == DataAnnotationType.PGX_SUMMARY)) {
          AnnotationUtils.deleteDataAnnotations(getLiveH3Session(),
              drug, dataAnn.getType(), dataAnn.getSources().first());
          basicObjsToApprove.add(dataAnn);
        }
      }
      // remove link annotations linked to these drug classes
      List<LinkAnnotation> link = getPreviewH3Session()
          .createQuery("select la from DbLinkAnnotation la " +
              "where la.object1.accessionId=? and la.valid=? order by la.curated desc")
          .setString(0, drug.getAccessionId())
          .setBoolean(1, true)
          .list();
      // Link annotations are handled for every type, matched on the drug as object1 and the
      // annotation's first source.
      for (LinkAnnotation linkAnn : link) {
        AnnotationUtils.deleteLinkAnnotations(getLiveH3Session(),
            drug, linkAnn.getType(), linkAnn.getSources().first());
        basicObjsToApprove.add(linkAnn);
      }
    }

    ApprovalContext context = new ApprovalContext(getLiveH3Session(), getPreviewH3Session(),
        objectsToApprove);
    for (AccessionObject obj : objectsToApprove) {
      try {
        ((ApprovableAccessionObject) obj).approve(context);
      } catch (Exception ex) {
        if (!isFailFast()) {
          sf_logger.error("Error approving AccObj: " + obj.getAccessionId(), ex);
        } else {
          throw ex;
        }
      }
    }
    // The drugs are saved and committed to live before any annotation is approved.
    context.saveNewObjects();
    HibernateUtils.commit(getLiveH3Session());

    for (Approvable obj : basicObjsToApprove) {
      try {
        // Annotations are approved through the same context that already holds the approved drugs.
        obj.approve(context);
      } catch (Exception ex) {
        if (!isFailFast()) {
          sf_logger.error("Errror approving BasicObj: " + obj.getClass() + " " +
              ((BasicObject) obj).getId(), ex);
        } else {
          throw ex;
        }
      }
    }
    context.saveNewObjects();
    HibernateUtils.commit(getLiveH3Session());
    sf_logger.info("Done approving new drug objects");
  }


  /**
   * Creates Drug objects for ATC classes
   *
   * @throws org.dramevel.exception.PgkbException exception
   */
  public void createNewClasses() throws PgkbException {

    // Used only for the debug count below; the grouping that drives class creation is termSets.
    Map<OntologyTerm, OntologyTerm> termMap = Maps.newTreeMap();
    Map<String, Set<OntologyTerm>> termSets = Maps.newHashMap();
    OntologyTerm shallowTerm;
    // Counts every ATC term read, so the debug line can compare it with the map size.
    int codes = 0;
    List results = getPreviewH3Session()
        .createQuery("from DbOntologyTerm t where t.resource=? order by t.ontologyId")
        .setParameter(0, OntologyResource.ATC)
        .list();
    for (Object result : results) {
      codes++;
      OntologyTerm term = (OntologyTerm) result;
      // Each ATC term is keyed by the long name of its shallowest common-name term. For example,
      // two ATC terms whose shallowest term has the long name "X" both land in the set for "X" and
      // end up on one class drug.
      shallowTerm = DrugDictUtils.getShallowestCommonName(term);
      termMap.put(term, shallowTerm);
      addToSet(DrugDictUtils.getLongName(shallowTerm), term, termSets);
    }

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Map size: " + termMap.size() + " out of " + codes);
    }

    // Exactly one CLASSIFICATION drug is made for each distinct long name. termSets is a HashMap,
    // so classes are created in no set order, even though the query sorted by ontologyId.
    for (String className : termSets.keySet()) {
      Set<OntologyTerm> termSet = termSets.get(className);
      // create new drug class

      Drug newClass = HibernateUtils.newInstance(getPreviewH3Session(), DbDrug.class);
      newClass.setName(className);
      newClass.setType(DrugType.CLASSIFICATION);
      newClass.setSource(DataSource.DRAMEVEL);
      newClass.addSubmissionRecord(getSubmission());
      // The class is saved before its terms are attached; each class is committed in its own
      // transaction before its accession id is queued.
      getPreviewH3Session().save(newClass);

      // add ontology terms to new classes
      for (OntologyTerm term : termSet) {
        newClass.addOntologyTerm(term);
      }
      HibernateUtils.commit(getPreviewH3Session());
      addAccObjToApprove(newClass.getAccessionId());
    }
    // Approves all the new classes in one pass once every class has been created.
    approveObjects();
  }


  @Override
  protected void validate() throws PgkbException {
    sf_logger.debug("Command Validation started...");
    // Maps each DrugBank source id already claimed to the accession id it was migrated to, so a
    // later duplicate can name the earlier target.
    Map<String, String> drugbankIds = Maps.newHashMap();
    List<String> unfoundAccIds = Lists.newArrayList();
    boolean failed = false;

    // check for openeye bin directory (image generation)
    File oeDir = Global.getPropertiesEvaluator().getFileProperty("openeye.dir");
    // Missing tool or image directories throw at once, before any operation is checked.
    File oeExecutable = new File(oeDir, "bin");
    if (!oeExecutable.exists()) {
      throw new PgkbException("openeye directory doesn't have a bin directory");
    }

    File imageDir = new File(f_imageDirectory);
    if (!imageDir.exists()) {
      throw new PgkbException("image directory " + f_imageDirectory + " doesn't exist");
    }

    // Loop through operations
    for (Operation operation : getOperations()) {
      // check for missing accessionId's
      if ((operation.getType() == OperationType.MIGRATE ||
          operation.getType() == OperationType.UPDATE) &&
          operation.getTargetIdentifiers() != null) {
        // Every target of a MIGRATE or UPDATE must already exist as a drug in the preview session;
        // misses are collected, not thrown one by one.
        for (String target : operation.getTargetIdentifiers()) {
          if (getPreviewH3Session().get(DbDrug.class, target) == null) {
            unfoundAccIds.add(target);
          }
        }
      }
      // check for duplicate DrugBank ID
      if (operation.getType() == OperationType.MIGRATE &&
          (operation.getSystem() == null || operation.getSystem() == DataSource.DRUG_BANK) &&
          !StringUtils.isBlank(operation.getSourceIdentifier()) &&
          drugbankIds.keySet().contains(operation.getSourceIdentifier())) {
        // found already used drugbank id
        failed = true;
        // A MIGRATE from DrugBank, or from no system, reusing a seen source id fails the run. For
        // example, MIGRATE DB1 -> PA1 followed by MIGRATE DB1 -> PA2 logs "DB1 -> PA1" and sets
        // failed.
        sf_logger.warn("Failed Validation: DrugBank ID for " +
            operation.getTargetIdentifiers() + " already used in migration: " +
            operation.getSourceIdentifier() + " -> " + drugbankIds.get(operation.getSourceIdentifier()));
      }
      // add to drugbankIds
      else if (operation.getTargetIdentifiers() != null) {
        // Any operation type with targets records its source id, so an UPDATE's source id also
        // counts as used for later migrations.
        for (String target : operation.getTargetIdentifiers()) {
          // With several targets the key is overwritten each time, so the last target is the one
          // recorded. For targets [PA1, PA2], the source id maps to PA2.
          drugbankIds.put(operation.getSourceIdentifier(), target);
        }
      }
      // check for missing accessionId's
      if (operation.getType() == OperationType.MERGE &&
          getPreviewH3Session().get(DbDrug.class, operation.getSourceIdentifier()) == null) {
        // For MERGE the source identifier itself must be an existing drug accession id.
        unfoundAccIds.add(operation.getSourceIdentifier());
      }
    }

    // Failed on missing accIds
    if (!unfoundAccIds.isEmpty()) {
      // Missing accession ids are reported ahead of duplicate DrugBank ids; both checks cover the
      // whole operation list before anything is thrown.
      throw new PgkbException("Failed validation: Could not find Accession Ids\n" +
          unfoundAccIds);
    }

    // Failed on duplicate DrugBanks
    if (failed) {
      throw new PgkbException("Failed validation");
    }
    sf_logger.debug("Command Validated");
  }


  /**
   * Gets the index directory so other actions can read the index
   *
   * @return the index directory
   */
  public Directory getDirectory() {
    return m_directory;
  }


  /**
   * Gets the image directory
   *
   * @return a string
   */
  public String getImageDirectory() {
    return f_imageDirectory;
  }




  /**
   * Adds the term to the set stored under name, creating that set on first use.
   */
  private static void addToSet(String name, OntologyTerm term, Map<String, Set<OntologyTerm>> termSets) {
    Set<OntologyTerm> termSet = termSets.get(name);
    if (termSet == null) {
      Set<OntologyTerm> newTermSet = Sets.newHashSet();
      newTermSet.add(term);
      termSets.put(name, newTermSet);
    } else {
      termSet.add(term);
    }
  }


  public void generateImages() throws PgkbException {

    // Calls validate first, so the tool and image directories must exist and any operations
    // already loaded must pass. Then it regenerates structure images for every canonical and
    // isomeric SMILES annotation and records on its drug whether any image file came out.
    // Everything is committed once at the end.
    Session session = getPreviewH3Session();
    validate();

    File imageDir = new File(getImageDirectory());
    Query query = session.createQuery(
        "from DbDataAnnotation da where da.type in (?, ?)");
    query.setParameter(0, DataAnnotationType.SMILES_CANON);
    query.setParameter(1, DataAnnotationType.SMILES_ISO);
    List rez = query.list();

    sf_logger.info("Staring to generate drug images");
    int imageCount = 0;
    for (Object result : rez) {
      try {
        DataAnnotation annoSmiles = (DbDataAnnotation) result;
        // Thrown inside the try, so a SMILES annotation without exactly one target is wrapped
        // under fail-fast or logged and skipped otherwise.
        if (annoSmiles.getTargets().size() != 1) {
          throw new IllegalStateException("SMILES annotation should be linked to exactly one drug " +
              "(currently linked to " + Joiner.on(", ").join(annoSmiles.getTargets()) + ")");
        }
        Drug drug = (DbDrug) session.get(DbDrug.class,
            annoSmiles.getTargets().first().getAccessionId());
        // replace image files with new ones
        List<File> images = ChemUtils.generateStructureImages(annoSmiles, imageDir);
        // A drug with both SMILES kinds is processed twice, and whichever annotation comes last
        // decides the flag.
        drug.setImageAvailable(!images.isEmpty());
        // Counts annotations processed without error, not image files written.
        ++imageCount;
      } catch (Exception ex) {
        if (isFailFast()) {
          throw new PgkbException("Error creating image", ex);
        }
        sf_logger.error("Error creating image", ex);
      }
    }
    HibernateUtils.commit(getPreviewH3Session());
    sf_logger.info("Done generating " + imageCount + " images");
  }


  protected List<LinkAnnotation> makeLinkAnnsFromInteractions(DrugBankDrug drug) throws PgkbException {

    // Returns an empty list for a null drug or blank interaction text. Otherwise each parsed pair
    // gives the other drug's name and the interaction text. A DRUG_DRUG_INTERACTION link is kept
    // only when the name has an exact drug match in the index. object1 is left unset for the
    // caller to fill.
    List<LinkAnnotation> interactions = Lists.newArrayList();
    if (drug != null && !StringUtils.isBlank(drug.getDrugInteractions())) {
      LuceneObjectFinder finder = new LuceneObjectFinder();
      finder.open();
      Session sessionPgkb = getPreviewH3Session();
      List<NameValuePair<String>> interactionList =
          DrugDictUtils.splitInteractions(drug.getDrugInteractions());
      for (NameValuePair interaction : interactionList) {
        LinkAnnotation link = HibernateUtils.newInstance(sessionPgkb, DbLinkAnnotation.class);
        link.setType(LinkAnnotationType.DRUG_DRUG_INTERACTION);
        link.setText((String) interaction.getValue());
        link.addSource(DataSource.DRUG_BANK);
        try {
          LuceneAccessionIdentifier lAccId;
          // Names with no exact match are only logged, and their links are not returned.
          if ((lAccId = finder.getExactNameMatch(interaction.getName(), ObjectType.DRUG)) != null) {
            AccessionIdentifier accId =
                (DbAccessionIdentifier) sessionPgkb.load(DbAccessionIdentifier.class, lAccId.getAccessionId());
            // Touching the name forces Hibernate to initialize the loaded proxy. That way a
            // missing row raises ObjectNotFoundException here, inside the try, instead of later.
            accId.getName();
            link.setObject2(accId);
            interactions.add(link);
          } else {
            // could not find an identifier w/ the drug name given
            sf_logger.info("Could not find identifier for: " + interaction.getName());
          }
        } catch (ObjectNotFoundException ex) {
          if (isFailFast()) {
            throw ex;
          }
          sf_logger.warn("Could not find lucene identifier in db: " + interaction.getName());
        } catch (ResourceNotFoundException ex) {
          if (isFailFast()) {
            throw ex;
          }
          sf_logger.warn("Could not find lucene identifier in db: " + interaction.getName());
        } catch (MultipleResultsException ex) {
          if (isFailFast()) {
            throw ex;
          }
          sf_logger.warn("Found more than one id for: " + interaction.getName());
        }
      }

    }
    return interactions;
  }


  protected LinkAnnotation makeLinkAnnFromTarget(DrugBankTarget target) throws
      PgkbException {
    // Returns null for a null target or when no single gene can be found. Otherwise it returns a
    // DRUG_TARGET link to that gene from DrugBank, with object1 left for the caller.
    LinkAnnotation link = null;
    Session session = getPreviewH3Session();
    if (target != null) {
      Gene targetGene = getPgkbGeneFromTarget(target);
      if (targetGene == null) {
        sf_logger.warn("Target gene could not be found for " + target);
        return null;
      }

      link = HibernateUtils.newInstance(session, DbLinkAnnotation.class);
      link.setObject2(targetGene);
      link.addSource(DataSource.DRUG_BANK);
      link.setType(LinkAnnotationType.DRUG_TARGET);
    }
    return link;
  }


  protected DbGene getPgkbGeneFromTarget(DrugBankTarget target) throws PgkbException {
    // target must be non-null. The gene is found through the DRUGBANK_TARGET cross reference
    // holding the target id, and it is returned only when exactly one gene carries that reference;
    // none or several give null.
    Session session = getPreviewH3Session();
    // look up the cross reference using the DrugBank target id
    if (DrugDictUtils.isAvailable(target.getId())) {
      CrossReference targetXref = CrossReferenceUtils.getCrossReferenceFromDb
          (session, CrossReferenceResource.DRUGBANK_TARGET, target.getId());
      if (targetXref != null) {
        // get gene that are associated with that cross reference
        List results = session
            .createQuery("select g from DbGene g join g.crossReferences xr where xr.id=?")
            .setLong(0, targetXref.getId())
            .list();
        // need gene's accessionId to link annotation objects to
        if (results.size() == 1) {
          return (DbGene) results.get(0);
        }
      }
    }
    return null;
  }


  protected Set<CrossReference> makeCrossReferences(DrugBankDrug drug) throws PgkbException {
    // The DrugBank cross reference is always added, built from the primary accession number
    // without cleanup. Every other id is added only when available and after XmlUtils.cleanup.
    Set<CrossReference> xrefs = Sets.newHashSet();

    CrossReference drugbankXref = getOrCreateXref(CrossReferenceResource.DRUGBANK,
        drug.getPrimaryAccessionNo());
    xrefs.add(drugbankXref);

    if (DrugDictUtils.isAvailable(drug.getChebiId())) {
      CrossReference xref = getOrCreateXref(CrossReferenceResource.CHEBI,
          XmlUtils.cleanup(drug.getChebiId()));
      xrefs.add(xref);
    }
    if (DrugDictUtils.isAvailable(drug.getKeggCompoundId())) {
      CrossReference xref = getOrCreateXref(CrossReferenceResource.KEGG_COMPOUND,
          XmlUtils.cleanup(drug.getKeggCompoundId()));
      xrefs.add(xref);
    }
    if (DrugDictUtils.isAvailable(drug.getKeggDrugId())) {
      CrossReference xref = getOrCreateXref(CrossReferenceResource.KEGG_DRUG,
          XmlUtils.cleanup(drug.getKeggDrugId()));
      xrefs.add(xref);
    }
    if (DrugDictUtils.isAvailable(drug.getPubchemSubstanceId())) {
      CrossReference xref = getOrCreateXref(CrossReferenceResource.PUBCHEM_SUBSTANCE,
          XmlUtils.cleanup(drug.getPubchemSubstanceId()));
      xrefs.add(xref);
    }
    if (DrugDictUtils.isAvailable(drug.getPubchemCompoundId())) {
      CrossReference xref = getOrCreateXref(CrossReferenceResource.PUBCHEM_COMPOUND,
          XmlUtils.cleanup(drug.getPubchemCompoundId()));
      xrefs.add(xref);
    }
    if (DrugDictUtils.isAvailable(drug.getWikipediaLink())) {
      CrossReference xref = getOrCreateXref(CrossReferenceResource.URL,
          XmlUtils.cleanup(drug.getWikipediaLink()));
      // The Wikipedia link is stored as a URL cross reference, so the name tells it apart from
      // other URLs.
      xref.setName("Wikipedia");
      xrefs.add(xref);
    }
    return xrefs;
  }


  protected Set<CrossReference> makeCrossReferences(PubChemCompound compound) throws PgkbException {
    Set<CrossReference> xrefs = Sets.newHashSet();
    // The compound id must be non-null; its string form is the PubChem compound reference.
    CrossReference pubChemXref = getOrCreateXref(CrossReferenceResource.PUBCHEM_COMPOUND,
        compound.getId().toString());
    xrefs.add(pubChemXref);
    return xrefs;
  }


  protected Set<CrossReference> makeCrossReferences(PubChemSubstance substance) throws PgkbException {
    Set<CrossReference> xrefs = Sets.newHashSet();
    // The substance id must be non-null; its string form is the PubChem substance reference.
    CrossReference xref = getOrCreateXref(CrossReferenceResource.PUBCHEM_SUBSTANCE,
        substance.getId().toString());
    xrefs.add(xref);
    return xrefs;
  }


  protected Set<AlternateName> makeAlternateNames(DrugBankDrug drug) throws PgkbException {
    Set<AlternateName> altNames = Sets.newHashSet();
    // Keyed by name, so a string found in several fields keeps the type of the last loop that put
    // it. Precedence is IUPAC over synonym over brand mixture over brand name. For example, "Foo"
    // listed both as a brand and a synonym is stored as GENERIC.
    Map<String, AlternateNameType> altNameStrings = Maps.newHashMap();

    for (String brandName : DrugDictUtils.splitDrugbankField(XmlUtils.cleanup(drug.getBrandNames()))) {
      altNameStrings.put(brandName, AlternateNameType.TRADE);
    }
    if ((drug.getMixtures() != null && !drug.getMixtures().isEmpty())) {
      for (String brandMixture : drug.getMixtures().keySet()) {
        altNameStrings.put(brandMixture, AlternateNameType.BRAND_MIXTURE);
      }
    }
    for (String synonym : DrugDictUtils.splitDrugbankField(XmlUtils.cleanup(drug.getSynonyms()))) {
      altNameStrings.put(synonym, AlternateNameType.GENERIC);
    }
    for (String iupac : DrugDictUtils.splitDrugbankField(XmlUtils.cleanup(drug.getChemicalIupacName()))) {
      altNameStrings.put(iupac, AlternateNameType.IUPAC);
    }

    for (String altName : altNameStrings.keySet()) {
      AlternateName name = AlternateNameUtils.newAltName(getPreviewH3Session(), altName,
          DataSource.DRUG_BANK, altNameStrings.get(altName));
      altNames.add(name);
    }
    return altNames;
  }


  private Set<AlternateName> makeAlternateNames(PubChemCompound compound) throws PgkbException {
    Set<AlternateName> altNames = Sets.newHashSet();

    // MeSH terms for the compound come from the dictionary session. Matching is by the compound id
    // as a string, and any term equal to the compound name, ignoring case, is skipped.
    List results = getDictionarySession()
        .createQuery("from PubChemCompoundMesh m where m.compoundId=?")
        .setParameter(0, compound.getId().toString()).list();
    for (Object result : results) {
      PubChemCompoundMesh compoundMesh = (PubChemCompoundMesh) result;
      // only add altNames that are different from the actual name of the drug
      if (!compound.getName().equalsIgnoreCase(compoundMesh.getMeshTerm())) {
        AlternateName altName = AlternateNameUtils.newAltName(getPreviewH3Session(),
            compoundMesh.getMeshTerm(), DataSource.PUBCHEM_COMPUND, AlternateNameType.GENERIC);
        altNames.add(altName);
      }
    }
    // The IUPAC name is added without the name comparison used for MeSH terms.
    if (DrugDictUtils.isAvailable(compound.getIupacName())) {
      AlternateName altName = AlternateNameUtils.newAltName(getPreviewH3Session(),
          compound.getIupacName(), DataSource.PUBCHEM_COMPUND, AlternateNameType.IUPAC);
      altNames.add(altName);
    }
    return altNames;
  }


  private Set<AlternateName> makeAlternateNames(PubChemSubstance substance) throws PgkbException {
    Set<AlternateName> altNames = Sets.newHashSet();
    // A HashMultimap keeps each (type, name) pair once, so a MeSH term repeated as a synonym
    // becomes one GENERIC entry.
    Multimap<AlternateNameType, String> altNameMap = HashMultimap.create();

    List results = getDictionarySession()
        .createQuery("from PubChemSubstanceMesh m where m.substanceId=?")
        .setParameter(0, substance.getId().toString())
        .list();
    for (Object result : results) {
      PubChemSubstanceMesh substanceMesh = (PubChemSubstanceMesh) result;
      altNameMap.put(AlternateNameType.GENERIC, substanceMesh.getMeshTerm());
    }
    for (String synonym : substance.getSynonyms()) {
      // Trade name
      if (synonym.contains("(TN)")) {
        altNameMap.put(AlternateNameType.TRADE, synonym);
      }
      // This is the generic name of a compound, use it as the substance name
      else if (synonym.contains("USAN")) {
        // Renames the passed substance itself. If several synonyms contain "USAN", the last one
        // becomes the name, and the name checks below compare against it.
        substance.setName(synonym);
      } else {
        altNameMap.put(AlternateNameType.GENERIC, synonym);
      }
    }
    for (AlternateNameType type : altNameMap.keySet()) {
      for (String altName : altNameMap.get(type)) {
        // don't add if alt name is the same as drug name
        if (!substance.getName().equalsIgnoreCase(altName)) {
          AlternateName aName = AlternateNameUtils.newAltName(getPreviewH3Session(),
              PubChemSource.stripDrugName(altName), DataSource.PUBCHEM_SUBSTANCE, type);
          altNames.add(aName);
        }
      }
    }
    return altNames;
  }


  protected Set<OntologyTerm> makeOntologyTerms(DrugBankDrug drug) throws PgkbException {
    Set<OntologyTerm> terms = Sets.newHashSet();
    if (DrugDictUtils.isAvailable(drug.getAtcCodes())) {
      // split on the "|" that DrugBankXmlSource joins the codes with
      String[] atcCodes = XmlUtils.cleanup(drug.getAtcCodes()).split("\\|");
      Set<String> atcParents = OntologyUtils.getAtcParents(Arrays.asList(atcCodes));
      for (String atcCode : atcParents) {
        OntologyTerm term = OntologyUtils.getAtcTerm(getPreviewH3Session(), atcCode);
        if (term != null) {
          terms.add(term);
        } else {
          sf_logger.warn("Couldn't find OntologyTerm for: " + atcCode);
        }
      }
    }
    return terms;
  }


  protected Set<OntologyTerm> makeOntologyTerms(AtcDrug drug) throws PgkbException {
    Set<OntologyTerm> terms = Sets.newHashSet();
    if (drug != null && DrugDictUtils.isAvailable(drug.getAtcCode())) {
      // Keeps the first five characters, the ATC level-four group. For example, a code "ABCDE12"
      // looks up "ABCDE".
      String atcCode = drug.getAtcCode().substring(0, 5);
      OntologyTerm term = OntologyUtils.getAtcTerm(getPreviewH3Session(), atcCode);
      terms.add(term);
    }
    return terms;
  }


  protected Drug makeNewDrug(String name, DrugType type, DataSource source) throws
      PgkbException {
    // Throws when name or source is null. The stored name is cleaned and lowercased, so "Aspirin"
    // becomes "aspirin". The drug is committed straight away with the current submission record.
    if (name == null || source == null) {
      throw new PgkbException("Need both name and source to create drug");
    }
    DbDrug drug = HibernateUtils.newInstance(getPreviewH3Session(), DbDrug.class);
    drug.setName(XmlUtils.cleanup(name).toLowerCase());
    drug.setType(type);
    drug.setSource(source);
    drug.addSubmissionRecord(getSubmission());
    getPreviewH3Session().save(drug);
    HibernateUtils.commit(getPreviewH3Session());
    return drug;
  }


  protected void transferDrugInfo(DrugBankDrug drugDdb, Drug drugPgkb) throws PgkbException {

    // Copies one DrugBank record onto a drug: data annotations target it, interaction links use it
    // as object1, and cross references, ATC terms and alternate names are attached. Everything is
    // saved in the preview session without a commit.
    Set<DataAnnotation> dataAnns = DrugDictUtils.makeDataAnnotations(getPreviewH3Session(), drugDdb);
    for (DataAnnotation dataAnn : dataAnns) {
      dataAnn.addTarget(drugPgkb);
      dataAnn.setUserId(getUserId());
      getPreviewH3Session().save(dataAnn);
    }

    List<LinkAnnotation> linkAnns = makeLinkAnnsFromInteractions(drugDdb);
    for (LinkAnnotation linkAnn : linkAnns) {
      linkAnn.setObject1(drugPgkb);
      linkAnn.setUserId(getUserId());
      getPreviewH3Session().save(linkAnn);
    }

    Set<CrossReference> xrefs = makeCrossReferences(drugDdb);
    for (CrossReference xref : xrefs) {
      getPreviewH3Session().save(xref);
      drugPgkb.addCrossReference(xref);
    }

    Set<OntologyTerm> terms = makeOntologyTerms(drugDdb);
    for (OntologyTerm term : terms) {
      getPreviewH3Session().save(term);
      drugPgkb.addOntologyTerm(term);
    }

    Set<AlternateName> altNames = makeAlternateNames(drugDdb);
    for (AlternateName altName : altNames) {
      getPreviewH3Session().save(altName);
      drugPgkb.addAlternateName(altName);
    }
  }


  protected void transferDrugInfo(AtcDrug drugDdb, Drug drugPgkb) throws PgkbException {
    // Adds the ATC term, then asks ChemUtils for a SMILES string from the drug's current name.
    // When one comes back, an isomeric SMILES annotation from OPENEYE is saved for the drug.
    Set<OntologyTerm> terms = makeOntologyTerms(drugDdb);
    for (OntologyTerm term : terms) {
      getPreviewH3Session().save(term);
      drugPgkb.addOntologyTerm(term);
    }
    // also generate SMILES (if possible)
    String smiles = ChemUtils.generateSmilesFromName(drugPgkb.getName(), new File(
        getImageDirectory()));
    if (smiles != null) {
      DataAnnotation smilesAnn = DrugUtils.newDataAnnotation(getPreviewH3Session(),
          smiles, DataAnnotationType.SMILES_ISO, DataSource.OPENEYE, drugPgkb);
      smilesAnn.setUserId(getUserId());
      getPreviewH3Session().save(smilesAnn);
    }
  }


  protected void transferDrugInfo(OntologyTerm term, Drug drugPgkb) throws PgkbException {
    // Same as the ATC record variant, but attaches the given term directly without saving it.
    drugPgkb.addOntologyTerm(term);
    // also generate SMILES (if possible)
    String smiles = ChemUtils.generateSmilesFromName(drugPgkb.getName(), new File(
        getImageDirectory()));
    if (smiles != null) {
      DataAnnotation smilesAnn = DrugUtils.newDataAnnotation(getPreviewH3Session(),
          smiles, DataAnnotationType.SMILES_ISO, DataSource.OPENEYE, drugPgkb);
      smilesAnn.setUserId(getUserId());
      getPreviewH3Session().save(smilesAnn);
    }
  }


  protected void transferDrugInfo(PubChemCompound compound, Drug drugPgkb) throws PgkbException {

    Set<CrossReference> xrefs = makeCrossReferences(compound);
    for (CrossReference xref : xrefs) {
      getPreviewH3Session().save(xref);
      drugPgkb.addCrossReference(xref);
    }

    Set<AlternateName> altNames = makeAlternateNames(compound);
    for (AlternateName altName : altNames) {
      // Alternate names already on the drug are skipped, and a null list counts as empty.
      if (drugPgkb.getAlternateNames() == null || !drugPgkb.getAlternateNames().contains(altName)) {
        getPreviewH3Session().save(altName);
        drugPgkb.addAlternateName(altName);
      }
    }

    List<DataAnnotation> dataAnns = DrugDictUtils.makeDataAnnotations(getPreviewH3Session(), compound);
    for (DataAnnotation ann : dataAnns) {
      ann.setUserId(getUserId());
      ann.addTarget(drugPgkb);
      getPreviewH3Session().save(ann);
    }
  }


  protected void transferDrugInfo(PubChemSubstance substance, Drug drugPgkb) throws PgkbException {

    for (CrossReference xref : makeCrossReferences(substance)) {
      getPreviewH3Session().save(xref);
      drugPgkb.addCrossReference(xref);
    }

    for (String atcCodeString : substance.getAtcCodes()) {
      // ATC codes with no term are skipped silently.
      OntologyTerm atcTerm = OntologyUtils.getAtcTerm(getPreviewH3Session(), atcCodeString, true);
      if (atcTerm != null) {
        getPreviewH3Session().save(atcTerm);
        drugPgkb.addOntologyTerm(atcTerm);
      }
    }

    for (AlternateName altName : makeAlternateNames(substance)) {
      getPreviewH3Session().save(altName);
      drugPgkb.addAlternateName(altName);
    }
  }


  /**
   * Creates an approve operation for every drug and writes the changelist
   *
   * @param file file to write the changelist to
   * @throws org.dramevel.exception.PgkbException if there is a db error
   */
  @Override
  public void makeApproveFile(File file) throws PgkbException {
    // Queues one APPROVE operation per drug, with its accession id as the source identifier and
    // sorted by accession id, then writes the change list to the file.
    Session session = getPreviewH3Session();
    List rez = session.createQuery("select d.accessionId from DbDrug d order by 1")
        .list();
    for (Object result : rez) {
      Operation op = getNewOperation();
      op.setType(OperationType.APPROVE);
      op.setSourceIdentifier((String) result);
    }
    writeXmlChangelist(file);
  }
}
