/*
 * Builds, checks and runs batches of disease dictionary operations against the preview database. A
 * command is filled either by makeChangeList, which compares unknown-source diseases and eligible
 * SNOMED concepts with the preview data and writes MIGRATE, DELETE and ADD operations to an XML
 * change list, or by reading such a list back. validate then drops or rejects conflicting
 * operations before execute runs them and approves objects. importMeshTerms separately copies MeSH
 * headings from the dictionary session into preview ontology terms and then relinks their parents.
 * main chains these steps and closes the command in a finally block.
 */
package org.dramevel.dictionary.disease;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.store.Directory;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.dictionary.AbstractDictionaryCommand;
import org.dramevel.dictionary.OperationType;
import org.dramevel.dictionary.disease.db.ComponentStatus;
import org.dramevel.dictionary.disease.db.DescriptionType;
import org.dramevel.dictionary.disease.db.MeSH;
import org.dramevel.dictionary.disease.db.SnoMedConcept;
import org.dramevel.dictionary.disease.db.SnoMedDescription;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.search.DictionaryIndexer;
import org.dramevel.util.OntologyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a command to modify the Disease Dictionary.
 *
 */
public class DiseaseCommand extends AbstractDictionaryCommand<DiseaseOperation>
{
  private static final Logger sf_logger = LoggerFactory.getLogger(DiseaseCommand.class);

  /**
   * Runs the disease dictionary from the command line, on the database the cfg.xml files name:
   * <ul>
   *   <li>{@code importMesh}: imports the DICTIONARY MeSH headings as PREVIEW MeSH terms
   *   ({@link #importMeshTerms()})</li>
   *   <li>{@code makeChangeList <file>}: writes the change list of {@link #makeChangeList(File)}</li>
   *   <li>{@code execute <file> [failFast]}: reads a change list, validates it, runs it,
   *   approves the objects its APPROVE operations name and prints the accession ids it changed</li>
   * </ul>
   */
  public static void main(String[] args) throws Exception {
    // importMesh needs only the action word. Any other action also needs a file argument, so a
    // lone makeChangeList or execute prints the usage text and returns.
    if (args.length < 1 || (!args[0].equals("importMesh") && args.length < 2)) {
      System.out.println("Usage: DiseaseCommand importMesh | makeChangeList <changelist.xml> | " +
          "execute <changelist.xml> [failFast]");
      return;
    }
    DiseaseCommand command = new DiseaseCommand();
    try {
      if (args[0].equals("importMesh")) {
        command.importMeshTerms();
      } else if (args[0].equals("makeChangeList")) {
        command.makeChangeList(new File(args[1]));
      } else if (args[0].equals("execute")) {
        // Fail-fast is on only when a third argument is exactly failFast; any other third word
        // leaves it off.
        command.setFailFast(args.length > 2 && args[2].equals("failFast"));
        command.readXmlChangelist(new File(args[1]));
        command.validate();
        command.execute();
        for (String accId : command.getModifiedAccIds()) {
          System.out.println(accId);
        }
      } else {
        throw new IllegalArgumentException("Unknown action " + args[0]);
      }
    } finally {
      command.close();
    }
  }


  /**
   * Default Constructor.
   */
  public DiseaseCommand() throws PgkbException
  {
    super();
  }

  /**
   * This is a method to check for invalid operations before running other code
   */
  public void validate() throws PgkbException
  {
    sf_logger.debug("Validating command");
    // The operations are scanned in list order. accIdsToDelete holds the targets of DELETE
    // operations seen so far, and extIdsToAdd holds the system:source keys of ADD and MIGRATE
    // operations seen so far.
    List<String> accIdsToDelete = Lists.newArrayList();
    List<String> extIdsToAdd = Lists.newArrayList();
    boolean error = false;
    Set<String> duplicateCodes = Sets.newHashSet();
    List<String> deletedIds = Lists.newArrayList();
    List<DiseaseOperation> badOperations = Lists.newArrayList();


    for (DiseaseOperation operation : getOperations())
    {
      if (operation.getTargetIdentifiers() != null)
      {
        for (String targetId : operation.getTargetIdentifiers())
        {
          // Only deletes earlier in the list count. With DELETE X1 then UPDATE X1, the update is
          // marked bad; with UPDATE X1 then DELETE X1, nothing is marked. An operation with
          // several deleted targets is listed once per such target.
          if (accIdsToDelete.contains(targetId))
          {
            deletedIds.add(targetId);
            badOperations.add(operation);
          }
        }
      }


      // A DELETE's own targets are registered only after the check above, so a DELETE is flagged
      // only when an earlier DELETE already named the same id.
      if (operation.getType() == OperationType.DELETE)
      {
        accIdsToDelete.addAll(operation.getTargetIdentifiers());
      }

      else if ((operation.getType() == OperationType.ADD)||(operation.getType() == OperationType.MIGRATE))
      {
        // The key joins system and source id, so the same source id under two systems passes. ADD
        // and MIGRATE share one key space, so an ADD followed by a MIGRATE of the same key is a
        // duplicate.
        String extId = operation.getSystem() + ":" + operation.getSourceIdentifier();
        if (extIdsToAdd.contains(extId))
         {
          duplicateCodes.add(extId);  
          error = true;
         }
        else
        {
          extIdsToAdd.add(extId);
        }

      }
    }

    // Removal waits until the scan is finished. Bad operations are dropped whether or not
    // fail-fast is on.
    for (DiseaseOperation operation : badOperations)
    {
      removeOperation(operation);
    }

    if (error)
    {
       StringBuilder sb = new StringBuilder();
       for (String extId : duplicateCodes)
       {
         sb.append("\n").append(extId);
       }
       // Duplicate outside ids fail validation in either mode, after the bad operations have
       // already been removed.
       throw new PgkbException("Outside identifiers already added: " + sb);

    }
    if (deletedIds.size() > 0)
    {
      StringBuilder sb = new StringBuilder();
      for (String accId : deletedIds)
      {
        sb.append("\n").append(accId);
      }
      // With fail-fast off, the deleted-then-modified operations stay removed and only a warning
      // is logged, so execute runs the rest.
      if (isFailFast())
      {
        throw new PgkbException("IDs deleted then modified: "+ sb.toString());        
      }
      else
      {
        sf_logger.warn("Codes already deleted: " + sb.toString());
      }
    }
  }


  /**
   * This is a method to execute all operations contained in this command
   */
  public void execute() throws PgkbException
  {
    sf_logger.debug("Executing comand");
    for (DiseaseOperation operation : getOperations())
    {
       // Without fail-fast, a failing operation is logged and the loop continues with the next
       // one.
       try
       {
         operation.execute();
       }
       catch (PgkbException ex)
       {
         if (isFailFast())
          {
            // Rethrowing leaves the later operations unrun and skips approveObjects.
            throw(ex);            
          }
          else
          {
            sf_logger.warn("Error executing operation", ex);
          }
       }
    }
    approveObjects();
    sf_logger.debug("Finished command");
  }


  /**
   * This is a method to create a new DiseaseOperation object and
   * add it to this command
   *
   * @return DiseaseOperation   a new DiseaseOperation object
   */
  public DiseaseOperation getNewOperation()
  {
    DiseaseOperation operation = new DiseaseOperation();
    addOperation(operation);
    operation.setCommand(this);
    return(operation);
  }


  /**
   * Finds or creates the preview MeSH term for each dictionary heading and updates its text when
   * it differs, and commits after every heading. Existing terms lose their children so that
   * loadMeshHierarchy can rebuild the links.
   */
  public void importMeshTerms() throws PgkbException
  {
    sf_logger.debug("Import Mesh terms");
    Session sessionDict = getDictionarySession();
    List rez = sessionDict.createQuery("from MeSH").list();
    for (Object result : rez) {
      MeSH mesh = (MeSH) result;
      OntologyTerm meshTerm = OntologyUtils.getOntologyTerm(getPreviewH3Session(), OntologyResource.MESH, mesh.getMeshId());
      if (meshTerm == null) {
        sf_logger.debug("Mesh term "+mesh.getMeshId()+": missing");
        OntologyTerm term = HibernateUtils.newInstance(getPreviewH3Session(), DbOntologyTerm.class);
        term.setResource(OntologyResource.MESH);
        term.setOntologyId(mesh.getMeshId());
        term.setTerm(mesh.getHeading());
        getPreviewH3Session().save(term);
      }
      else {
        // Only a null stored term or a difference beyond letter case triggers the update: a stored
        // "asthma" against the heading "Asthma " is left as is.
        if (meshTerm.getTerm() == null || !meshTerm.getTerm().equalsIgnoreCase(mesh.getHeading().trim())) {
          sf_logger.debug("Mesh term "+mesh.getMeshId()+": found names mismatch");
          meshTerm.setTerm(mesh.getHeading().trim());
        }
        // remove children
        meshTerm.removeAllChildren();
      }

      // commit
      HibernateUtils.commit(getPreviewH3Session());
    }

    // load hierarchy
    loadMeshHierarchy();
  }


  /**
   * Works only on preview MeSH terms that have no parent, so a rerun only fills in missing links.
   */
  private void loadMeshHierarchy() throws PgkbException
  {
    sf_logger.debug("Load Mesh hierarchy");

    Session sessionDict = getDictionarySession();
    Session session = getPreviewH3Session();

    // load MeSH terms that have no parents yet
    List rez = session.createQuery("from DbOntologyTerm ot where not exists elements(ot.parents) and ot.resource=?")
            .setParameter(0, OntologyResource.MESH).list();
    int termsProcessed = 0;
    for (Object result : rez) {
      termsProcessed++;
      OntologyTerm term = (OntologyTerm) result;
      
      // Look up MeSH disease in MeSH dictionary
      List results = sessionDict.createQuery("from MeSH m where m.meshId = ?")
              .setParameter(0, term.getOntologyId())
              .list();
      if (results.size() == 1) {
        MeSH mesh = (MeSH) results.iterator().next();

        // look up parent elements in MeSH dictionary ltree
        for (String treeNumber : mesh.getTreeNumbers()) {
          if (treeNumber.contains(".")) {
            // The parent tree number is the child's without its last dot-separated segment, so
            // A01.234.567 gives A01.234. A tree number without a dot gets no parent, and a term
            // with several tree numbers can gain several parents.
            String parentTreeNumber = treeNumber.substring(0, treeNumber.lastIndexOf('.'));
            
            List parentResults = sessionDict.createQuery("select m.meshId from MeSH m join m.treeNumbers t where t = ?")
                    .setParameter(0, parentTreeNumber)
                    .list();
            // A link is made only when exactly one heading holds the parent tree number and
            // exactly one preview term has that heading's id.
            if (parentResults.size() == 1) {
              String parentMeshId = (String) parentResults.iterator().next();

              // look up MesH parent term in OntologyTerm table
              List parentTermRez = session.createQuery("from DbOntologyTerm ot where ot.resource=? and ot.ontologyId=?")
                      .setParameter(0, OntologyResource.MESH)
                      .setString(1, parentMeshId)
                      .list();
              if (parentTermRez.size() == 1) {
                OntologyTerm parentTerm = (OntologyTerm) parentTermRez.iterator().next();
                parentTerm.addChild(term);

                // Committing after each link keeps the links already made if a later step fails.
                HibernateUtils.commit(session);
              } // if parent term found
            }
            else {
              sf_logger.warn("Found >1 MeSH for: "+parentTreeNumber);
            }
          } // if parent exists
        } // for each tree number
      } // if MeSH found
      if (termsProcessed %250 == 0) {
        sf_logger.info("Processed: "+termsProcessed+"/"+rez.size());
      }
    }    
  }

  
  /**
   * Referenced unknown-source diseases are matched to MeSH through the search index, and
   * unreferenced ones get a DELETE. Then each eligible SNOMED concept not yet attached to any
   * disease gets an ADD. Only the operations are written to the file; unmatched and ambiguous
   * names go to standard output as tab-separated lines.
   */
  public void makeChangeList(File changelist) throws PgkbException
  {
    
    Directory directory = DictionaryIndexer.getDictionaryIndex();
    Map<String, String> pgkbDiseases = DiseaseDictUtils.getPgkbUnknownDiseases(getPreviewH3Session());
    Set<String> accIdsWithData = DiseaseDictUtils.getDiseaseIdsWithData(getPreviewH3Session());

    for (String accId : pgkbDiseases.keySet())
    {

      if (accIdsWithData.contains(accId))
      {
        Map<String, String> searchHits = DiseaseDictUtils.getSearchHits(directory, pgkbDiseases.get(accId), DataSource.MESH.getShortName());
        // Exactly one MeSH hit yields a MIGRATE from that MeSH id onto the disease. No hit prints
        // the accession id and name. Several hits print one line per candidate and make no
        // operation.
        if (searchHits.size() == 1)
        {
          String meshName = searchHits.keySet().iterator().next();
          String meshId = searchHits.get(meshName);
          DiseaseOperation op = getNewOperation();
          op.setType(OperationType.MIGRATE);
          op.setSourceIdentifier(meshId);
          op.setSystem(DataSource.MESH);
          op.addTargetIdentifier(accId);
        }
        else if (searchHits.size() == 0)
        {
          System.out.println(accId + "\t" + pgkbDiseases.get(accId));
        }
        else if (searchHits.size() > 1)
        {
          for (String meshName : searchHits.keySet())
          {
            System.out.println(accId + "\t" + pgkbDiseases.get(accId) + "\t" + searchHits.get(meshName) + "\t" + meshName);
          }
        }

      }
      else
      {
        DiseaseOperation op = getNewOperation();
        op.setType(OperationType.DELETE);
        op.addTargetIdentifier(accId);
        op.setCommand(this);
      }
    }

    Session sessionPrev = getPreviewH3Session();
    Set<Long> conceptIds = DiseaseDictUtils.getEligibleSnoMedConcepts(getDictionarySession());
    for (Long conceptId : conceptIds)
    {
      List rez = sessionPrev.createQuery("select d.accessionId from DbDisease d join d.ontologyTerms o where o.resource=? and o.ontologyId=?")
              .setParameter(0, OntologyResource.SNOMEDCT)
              .setString(1, conceptId.toString())
              .list();

      // The ADD carries a source id and a system but no target.
      if (rez.size() == 0)
      {
        DiseaseOperation op = getNewOperation();
        op.setType(OperationType.ADD);
        op.setSourceIdentifier(conceptId.toString());
        op.setSystem(DataSource.SNOMED_CT);
        op.setCommand(this);
      }
    }


    writeXmlChangelist(changelist);
  }


  // helper methods
  protected OntologyTerm getSnomedOntTerm(Long snomedId)
          throws PgkbException
  {
    SnoMedConcept concept = (SnoMedConcept) getDictionarySession().load(SnoMedConcept.class, snomedId);

    return getSnomedOntTerm(concept);
  }


  protected OntologyTerm getSnomedOntTerm(SnoMedConcept concept)
          throws PgkbException
  {
    // A new term is saved in the preview session but not committed here, so a later commit is
    // needed for it to be stored.
    OntologyTerm termSnomed = OntologyUtils.getOntologyTerm(getPreviewH3Session(), OntologyResource.SNOMEDCT, concept.getConceptId().toString());
    if (termSnomed == null)
    {
      termSnomed = HibernateUtils.newInstance(getPreviewH3Session(), DbOntologyTerm.class);
      termSnomed.setResource(OntologyResource.SNOMEDCT);
      termSnomed.setOntologyId(concept.getConceptId().toString());
      // The default text is the concept name without its trailing parenthesised part. Any current
      // preferred description replaces it, and when there are several, the last one iterated wins.
      termSnomed.setTerm(DiseaseDictUtils.fixDiseaseName(concept.getName()));
      for (SnoMedDescription descr : concept.getDescriptions())
      {
        if (descr.getDescriptionType() == DescriptionType.PREFERRED)
        {
          if (descr.getDescriptionStatus() == ComponentStatus.CURRENT)
          {
            termSnomed.setTerm(descr.getTerm());
          }
        }
      }
      getPreviewH3Session().save(termSnomed);
    }
    return termSnomed;
  }


  protected List<OntologyTerm> getUmlsOntTerms(SnoMedConcept concept)
          throws PgkbException
  {
    OntologyTerm termUmls;
    List<OntologyTerm> ontTerms = Lists.newArrayList();

    // Gives one term per UMLS CUI, in the concept's iteration order. Missing terms are created
    // with the CUI itself as their text, and a concept without CUIs gives an empty list.
    for (String umlsCui : concept.getUmlsCuis())
    {
      termUmls = OntologyUtils.getOntologyTerm(getPreviewH3Session(), OntologyResource.UMLS, umlsCui);
      if (termUmls == null)
      {
        termUmls = HibernateUtils.newInstance(getPreviewH3Session(), DbOntologyTerm.class);
        termUmls.setResource(OntologyResource.UMLS);
        termUmls.setOntologyId(umlsCui);
        termUmls.setTerm(umlsCui);
        getPreviewH3Session().save(termUmls);
      }
      ontTerms.add(termUmls);
    }
    return ontTerms;
  }


}
