/*
 * Shared groundwork for BioPAX pathway importers: subclasses read each file in importFile, while
 * this class finds or creates the target pathway, matches each physical entity to DrameVel genes,
 * drugs and diseases, and reports the outcome. Matching runs through matchMetaDataWithXref once
 * per cross reference; when it asks for a name fallback, or an entity has no usable xref,
 * matchMetaDataWithoutXref tries pgkb.type comments, a "CH:" ChEBI name, then drug and disease
 * name lookups. Every hit is added to the pathway and, when a subclass has assigned the map,
 * recorded under the entity's RDF id. The gene maps, the unsupported-database map and the warning
 * set are filled while matching and only read by the report methods, so reports belong after
 * matching; importDirectory calls resetForImportDirectory before each file.
 */
package org.dramevel.xml.biopax;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.AlternateName;
import org.dramevel.api.Disease;
import org.dramevel.api.Drug;
import org.dramevel.api.DrugType;
import org.dramevel.api.Gene;
import org.dramevel.api.KnowledgeCategory;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.pathway.ComplexEntity;
import org.dramevel.api.pathway.Entity;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.db.DbDisease;
import org.dramevel.db.DbDrug;
import org.dramevel.db.DbGene;
import org.dramevel.db.pathway.DbComplexEntity;
import org.dramevel.db.pathway.DbEntity;
import org.dramevel.db.pathway.DbPathway;
import org.dramevel.db.user.DbProject;
import org.dramevel.db.user.DbUser;
import org.dramevel.exception.MultipleResultsException;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.submission.SubmissionManager;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.DrugUtils;
import org.dramevel.util.GeneUtils;
import org.dramevel.util.LuceneObjectFinder;
import org.dramevel.util.OntologyUtils;
import org.dramevel.util.PathwayUtils;
import org.dramevel.util.parser.DrugNameParser;
import org.dramevel.xml.biopax.level3.PgkbType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains functionality common to both the DrameVel import and the PID import
 */
public abstract class BiopaxImporter extends BiopaxBase {
  private static final Logger sf_logger = LoggerFactory.getLogger(BiopaxImporter.class);

  /**
   * Database names as they appear in xref db fields; matchMetaDataWithXref compares
   * DRAMEVEL_DB_NAME with exact case and every other name it checks ignoring case, so "uniprot"
   * and "UniProt" take the same branch.
   */
  public static final String CHEMICAL_ABSTRACTS_DB_NAME = "ChemicalAbstracts";
  public static final String ENTREZ_GENE_DB_NAME = "EntrezGene";
  public static final String ENTREZ_DB_NAME = "Entrez";
  public static final String SWISS_PROT_DB_NAME = "UniProt";
  public static final String DRAMEVEL_DB_NAME = "DrameVel";
  public static final String CHEBI_DB_NAME = "ChEBI";
  public static final String GO_DB_NAME = "GO";
  public static final String GO_ID_PREFIX = "GO:";
  public static final String KEGG_DB_NAME = "KEGG";
  public static final String LIGAND_DB_NAME = "LIGAND";
  public static final String CAS_DB_NAME = "CAS";
  public static final String PUBCHEM_DB_NAME = "PubChem";
  public static final String HUMANCYC_DB_NAME = "HumanCyc";
  public static final String UMBBD_DB_NAME = "UMBBD-Compounds";
  public static final String PDB_DB_NAME = "PDB";

  public static final String DATA_SOURCE_PID_BIOCARTA_DATA = "Pathway Interaction Database BioCarta Data";
  public static final String DATA_SOURCE_PID_REACTOME_DATA = "Pathway Interaction Database Reactome Data";
  public static final String DATA_SOURCE_PID_NCI_NATURE_DATA = "Pathway Interaction Database NCI-Nature Curated Data";
  public static final String DATA_SOURCE_HUMANCYC = "HumanCyc";
  public static final String DATA_SOURCE_DRAMEVEL = "DrameVel";

  /**
   * A suffix given to getOrCreateDramevelPathway as pathwayNamePostfix is appended straight to the
   * name, so "Apoptosis" with POST_FIX_HUMANCYC becomes "Apoptosis - (HumanCyc)"; the leading
   * space and dash are part of each constant.
   */
  public static final String POST_FIX_PID_BIOCARATA = " - (BioCarta via Pathway Interaction Database)";
  public static final String POST_FIX_PID_REACTOME = " - (Reactome via Pathway Interaction Database)";
  public static final String POST_FIX_PID_NCI_NATURE = " - (Pathway Interaction Database NCI-Nature Curated)";
  public static final String POST_FIX_HUMANCYC = " - (HumanCyc)";

  /**
   * Selectors for reportGeneMatching: GENE_MATCH_FILE logs the file-wide misses,
   * GENE_MATCH_PATHWAY writes per-pathway hits and misses into the warning set, and any other
   * value reports nothing.
   */
  public static final int GENE_MATCH_FILE = 1;
  public static final int GENE_MATCH_PATHWAY = 2;

  protected Map<String, String> m_pathwayLookups;
  protected Map<String, String> m_geneNoMatchMap;    // key: physical entity description;  value: xref id, for genes not matched in the whole file
  /**
   * Because the key is the gene symbol, when several xrefs of a pathway resolve to the same gene
   * only the description of the last one is kept.
   */
  protected Map<String, String> m_geneMatchOnePathwayMap;    // key: pgkb gene symbol;   value: xref db, xref id and physical entity description
  protected Map<String, String> m_geneNoMatchOnePathwayMap;    //key: physical entity and xref description; value: xref id, for genes not matched in one pathway
  protected Map<String, List<String>> m_unsupportedDbMap;  //key: dbname, value: stack of physical entity names
  /**
   * Built as a hash set, so identical messages collapse into one, even when raised by different
   * pathways, and reportWarnings prints them in no fixed order.
   */
  protected Set<String> m_warningStack;

  /**
   * Left null by the constructor; addToRDFIdToAccessionObjectsMap records nothing until a subclass
   * assigns a map here.
   */
  protected Map<String, Set<AccessionObject>> m_RDFIdToAccessionObjectsMap = null;
  protected Map<String, Set<String>> m_complexToComponentsMap = null;




  /**
   * Create the BioPax Reader
   */
  public BiopaxImporter() {
    m_pathwayLookups = Maps.newHashMap();
    m_geneNoMatchMap = Maps.newHashMap();
    m_geneMatchOnePathwayMap = Maps.newHashMap();
    m_geneNoMatchOnePathwayMap = Maps.newHashMap();
    m_unsupportedDbMap = Maps.newHashMap();
    m_warningStack = Sets.newHashSet();
  }


  /**
   * Hook run by importDirectory immediately before each .owl file it imports, so it fires once per
   * file rather than once per directory.
   */
  protected abstract void resetForImportDirectory();




  /**
   * Import all files in a directory
   *
   * @param directory File The directory containing biopax files to import
   * @throws PgkbException if anything goes wrong
   */
  public void importDirectory(File directory, boolean ignoreWarnings, boolean purgeData, String userId) throws PgkbException {
    //import everything in the directory
    String[] children = directory.list();
    // File.list returns null when the path is not a readable directory, in which case nothing is
    // imported; the order of the returned names is not specified.
    if (children != null) {
      for (String aChildren : children) {
        String fileName = aChildren.toLowerCase();
        // Entries are told apart by lowercased name alone: a name ending in "pid" or "cyc" is
        // walked recursively as a directory, one ending in ".owl" is imported, and anything else
        // is skipped; for example "HumanCyc" is descended into while "readme.txt" is ignored.
        if (fileName.endsWith("pid") || fileName.endsWith("cyc")) {
          System.out.println("going into " + fileName);
          importDirectory(new File(directory, aChildren), ignoreWarnings, purgeData, userId);
        } else if (fileName.endsWith(".owl")) {
          System.out.println("processing " + fileName);
          resetForImportDirectory();
          // Files reached through the directory walk are always imported with a null path
          // argument.
          importFile(new File(directory, aChildren), ignoreWarnings, purgeData, userId, null);
        }
      }
    }
  }


  /**
   * Subclasses parse and import one BioPAX file here; path may be null, as importDirectory passes
   * it that way.
   */
  public abstract void importFile(File file, boolean ignoreWarnings, boolean purgeData, String userId, String path) throws PgkbException;


  /**
   * Gets pathway from ID, or creates one if both are not null.
   *
   * @param isExternal         accounts for the various handling of external versus internal pathways.  TYPE Uncategorized has external as false.
   * @return the new or existing pathway, or null if none could be determined
   * @throws PgkbException if anything goes wrong
   */
  protected Pathway getOrCreateDramevelPathway(Session previewSession, CrossReferenceResource xrefRes, String pathwayId, Set<String> pathwayComments, String pathwayName,
      String pathwayNamePostfix, String userId, List<Submission> newSubmissions, List<Pathway> newPathways, List<Pathway> existingPathways, boolean isExternal)
      throws PgkbException {
    
    // Stays null, and is returned as null, when the id is blank, the pathway is not external, or
    // the xref matches several pathways; callers must handle that.
    Pathway dramevelPathway = null;

    // Internal pathways and blank ids both fall through to the else branch, which only logs a
    // warning and performs no lookup or creation.
    if (!StringUtils.isBlank(pathwayId) && isExternal) {
      List<Pathway> dramevelPathways = PathwayUtils.getPathwaysFromXref(previewSession, xrefRes, pathwayId);
      // The number of pathways already carrying this xref decides the case: none creates a
      // pathway, exactly one reuses and refreshes it, and more than one is reported to the warning
      // set and left untouched.
      if (dramevelPathways.size() == 0) {
        // completely new
        Project project = (Project)previewSession.load(DbProject.class, 2L);
        User user = (User)previewSession.load(DbUser.class, userId);
        Submission submission = SubmissionManager.createAutoApprovedSubmission(previewSession, project, user);
        submission.setType(SubmissionType.PATHWAY);
        submission.setTitle(pathwayName); //just give the submission a name
        //save it so we have an ID to work with
        previewSession.save(submission);
        SubmissionManager.prepareSubmission(previewSession, submission, true);
        // New submissions reach the caller through newSubmissions, just as new pathways do through
        // newPathways and refreshed ones through existingPathways, so the caller can act on all
        // three lists after the import.
        newSubmissions.add(submission);
        dramevelPathway = HibernateUtils.newInstance(previewSession, DbPathway.class);
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("creating new pathway {}", dramevelPathway.getAccessionId());
        }
        dramevelPathway.addSubmissionRecord(submission);
        newPathways.add(dramevelPathway);

        dramevelPathway.setName(pathwayName + pathwayNamePostfix);
        dramevelPathway.setExternal(true);
        // The path is the resource base URL followed directly by the raw id, with no separator
        // inserted, so the base URL must already end where the id begins.
        dramevelPathway.setPath(xrefRes.getBaseUrl() + pathwayId);
        dramevelPathway.addCrossReference(CrossReferenceUtils.createXref(previewSession, xrefRes, pathwayId));
      } else if (dramevelPathways.size() == 1) {
        dramevelPathway = dramevelPathways.get(0);
        dramevelPathway.setDateLastUpdated(new Date());
        dramevelPathway.setName(pathwayName + pathwayNamePostfix);
        dramevelPathway.setExternal(true);
        dramevelPathway.setPath(xrefRes.getBaseUrl() + pathwayId);
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug(" updating existing pathway {}", dramevelPathway.getName());
        }
        // Every association is cleared so the current file rebuilds diseases, drugs, genes,
        // components and process links from scratch instead of merging them with what an earlier
        // import left.
        dramevelPathway.removeAllDiseases();
        dramevelPathway.removeAllDrugs();
        dramevelPathway.removeAllGenes();
        dramevelPathway.removeAllPathwayComponents();
        dramevelPathway.removeAllNextProcesses();
        dramevelPathway.removeAllPreviousProcesses();
        existingPathways.add(dramevelPathway);
      } else {
        m_warningStack.add(
            "Please contact dev for this error: Pathway cross reference " + xrefRes.getShortName() + " " + pathwayId + " matches more than one pathway.  " + "Possible data corruption");
      }
    } else {
      sf_logger.warn(" Pathway ID is null and it's an external pathway. Pathwayname = " + pathwayName);
    }

    return dramevelPathway;
  }




  /**
   * Helper method to associate dynamic properties with pathways.
   *
   * @param dramevelPathway Pathway
   * @param isNewPathway boolean
   * @param comments Collection
   * @param previewSession Session
   * @throws PgkbException if anything goes wrong
   */
  protected void setPathwayDynamicProperties(Pathway dramevelPathway, boolean isNewPathway, Set<String> comments, Session previewSession) throws PgkbException {

    // Comments are handled one by one; a classification code missing from ATC throws and stops the
    // loop, leaving terms and categories added from earlier comments on the pathway.
    for (String comment : comments) {
      if (comment.contains("==")) {
        // Splitting works as in getValueFromComments, so only the text up to the next '=' becomes
        // the value. A comment like "key==" with nothing after the separator has no second part,
        // and gets an empty value.
        String[] keyValue = StringUtils.split(comment, "==");
        String key = keyValue[0].trim();
        String value = keyValue.length > 1 ? keyValue[1].trim() : "";
        if (key.equals("pgkb.classification")) {
          // The value is a tab-separated list of entries such as "A01::name\tB02::other";
          // splitting each on ':' takes "A01" and "B02" as ATC codes and ignores the names. An
          // empty value yields no entries and adds nothing.
          String[] classifications = StringUtils.split(value, "\t");
          for (int i = 0; i < classifications.length; i++) {
            String[] codeName = StringUtils.split(classifications[i], "::");
            String code = codeName[0];
            OntologyTerm cat = OntologyUtils.getOntologyTerm(previewSession, OntologyResource.ATC, code);
            if (cat == null) {
              throw new PgkbException("couldn't find valid category ontology term for ATC:" + code);
            }
            dramevelPathway.addOntologyTerm(cat);
          }
        } else if (key.equals("pgkb.coe")) {
          // Same tab-separated "id::name" layout as the classifications; only the part before the
          // colons is handed to KnowledgeCategory.lookupByName.
          String[] coes = StringUtils.split(value, "\t");
          for (int i = 0; i < coes.length; i++) {
            String[] idName = StringUtils.split(coes[i], "::");
            String id = idName[0];
            dramevelPathway.addKnowledgeCategory(KnowledgeCategory.lookupByName(id));
          }
        } else {
          m_warningStack.add("Please contact dev for this error: Unrecognized pathway level dynamic property: " + key);
        }
      } else {
        // Comments without "==" carry no property and are only logged, never reported in the
        // warning set.
        sf_logger.warn("Ignoring comment: " + comment);
      }
    }
  }




  /**
   * Given a collection of comments, gets the value for the key or null
   *
   * @param comments set of comments
   * @param lookupKey key to search for
   * @return value of lookup key or null
   */
  protected String getValueFromComments(Set<String> comments, String lookupKey) {
    // The first comment whose key matches wins, in the set's iteration order. "pgkb.type==gene"
    // yields "gene"; a bare "pgkb.type" matches but yields null, the same as no match; "a==b==c"
    // splits into three parts and is never matched. lookupKey must not be null, since equals is
    // called on it.
    for (String comment : comments) {
      String[] keyValue = StringUtils.split(comment, "==");
      String key = null;
      String value = null;
      if (keyValue.length == 2) {
        key = keyValue[0].trim();
        value = keyValue[1].trim();
      } else if (keyValue.length == 1) {
        key = keyValue[0].trim();
      }

      if (lookupKey.equals(key)) {
        return value;
      }
    }
    return null;
  }




  /**
   * For each pathway as well as the entire pid file, report on gene matching
   *
   * @param type int
   */
  protected void reportGeneMatching(int type) {

    // Per-pathway results go into the warning set rather than the log, so they only appear once
    // reportWarnings runs; file-wide misses are logged at once. Neither branch clears the maps it
    // reads.
    if (type == GENE_MATCH_PATHWAY) {

      m_warningStack.add(" Pathway matched - " + m_geneMatchOnePathwayMap.size() + " genes : ");
      for (Map.Entry<String, String> e : m_geneMatchOnePathwayMap.entrySet()) {
        m_warningStack.add("  Gene \"" + e.getKey() + "\" based on \"" + e.getValue() + "\"");
      }
      m_warningStack.add(" Pathway did NOT match -  " + m_geneNoMatchOnePathwayMap.size() + " genes : ");
      for (Map.Entry<String, String> e : m_geneNoMatchOnePathwayMap.entrySet()) {
        m_warningStack.add("      xref \"" + e.getValue() + "\"      -> \"" + e.getKey() + "\"");
      }

    } else if (type == GENE_MATCH_FILE) {

      sf_logger.warn(m_geneNoMatchMap.size() + " genes did NOT return a match in this file: ");
      if (!m_geneNoMatchMap.isEmpty()) {
        for (Map.Entry<String, String> e : m_geneNoMatchMap.entrySet()) { // key is the PE description, value is what's in the Xref
          sf_logger.warn("      xref \"" + e.getValue() + "\"      -> \"" + e.getKey() + "\"");
        }
      }
    }
  }




  protected void reportUnsupportedDb() {
    // Each unsupported database is logged once, followed by every "name - rdfId" entry
    // matchMetaDataWithXref recorded for it, repeats included, since the lists are not
    // deduplicated.
    for (Map.Entry<String, List<String>> e : m_unsupportedDbMap.entrySet()) {
      sf_logger.warn("Unsupported Db " + e.getKey());
      for (String id : e.getValue()) {
        sf_logger.warn(" Entity: [" + id + "]");
      }
    }
  }




  /**
   * For each pathway as well as the entire pid file, report on all warnings encountered
   */
  protected void reportWarnings() {
    // Output follows hash-set iteration, not the order in which warnings were added.
    for (String warning : m_warningStack) {
      sf_logger.warn(warning);
    }
  }




  /**
   * Matches one xref of a physical entity against DrameVel objects and adds the hits to the
   * pathway. Returns two flags: [0] whether anything matched, and [1] whether the caller should
   * fall back to matching the entity by name. Both stay false for an unsupported database or a
   * blank pgkb.type.
   */
  protected boolean[] matchMetaDataWithXref(String physicalEntityRdfId, Pathway dramevelPathway, String xrefDb, 
      String xrefId, Set<String> xrefComments, String xrefRdfId, String physicalEntityName, Session session) throws PgkbException {

    // Report keys, e.g. entity "pe1" named "TP53" with xref "x1" gives "PhysicalEntity pe1 (TP53)"
    // and "PhysicalEntity pe1 (TP53) &xref x1"; a hit with db "UniProt" and id "P1" stores
    // "UniProt P1 PhysicalEntity pe1 (TP53) &xref x1". The value keeps the id as given, even when
    // a branch below rewrites xrefId before its lookup.
    String geneKeyPE = "PhysicalEntity " + physicalEntityRdfId + " " + "(" + physicalEntityName + ")";
    String geneKeyPEXref = geneKeyPE + " &xref " + xrefRdfId;
    String matchedGeneMapValue = xrefDb + " " + xrefId + " " + geneKeyPEXref;

    boolean[] returnVal = new boolean[2];
    boolean matched = false;
    boolean checkDrugbyName = false;

    // A DrameVel xref carries the accession id itself, so the xref's own pgkb.type comment picks
    // gene or drug and session.get fetches the row by primary key; a blank type skips everything
    // and leaves both flags false.
    if (DRAMEVEL_DB_NAME.equals(xrefDb)) {
      String type = getValueFromComments(xrefComments, "pgkb.type");
      if (!StringUtils.isBlank(type)) {
        if (type.equals(PgkbType.GENE.getName())) {
          Gene gene = (Gene)session.get(DbGene.class, xrefId);
          if (gene != null) {
            dramevelPathway.addGene(gene);
            addToRDFIdToAccessionObjectsMap(physicalEntityRdfId, gene);
            matched = true;
            m_geneMatchOnePathwayMap.put(gene.getSymbol(), matchedGeneMapValue);
          } else { // added for reporting gene not found in Db
            // Only the first miss per entity is kept file-wide, and the first per entity-and-xref
            // pair for the pathway, so later misses for the same key do not overwrite them.
            if (!m_geneNoMatchMap.containsKey(geneKeyPE))
              m_geneNoMatchMap.put(geneKeyPE, xrefId);
            if (!m_geneNoMatchOnePathwayMap.containsKey(geneKeyPEXref))
              m_geneNoMatchOnePathwayMap.put(geneKeyPEXref, xrefId);
            m_warningStack.add("Please contact dev for this error: " + "Didn't find gene match for " + xrefId);
          }
        } else if (type.equals(PgkbType.DRUG.getName())) {
          // Drug ids that are not found are not recorded anywhere, unlike missing genes, and no
          // name fallback is requested for them.
          Drug drug = (Drug)session.get(DbDrug.class, xrefId);
          if (drug != null) {
            dramevelPathway.addDrug(drug);
            addToRDFIdToAccessionObjectsMap(physicalEntityRdfId, drug);
            matched = true;
            sf_logger.info("Matched drug {}", drug.getName());
          }
        } else if (type.equals(PgkbType.DRUG_COLLECTION.getName()) || type.equals(PgkbType.DRUG_COMPLEX.getName())) {
          Drug drug = (Drug)session.get(DbDrug.class, xrefId);
          if (drug != null) {
            dramevelPathway.addDrug(drug);
            addToRDFIdToAccessionObjectsMap(physicalEntityRdfId, drug);
            matched = true;
            sf_logger.info("Matched drug {}", drug.getName());
          }
        } else if (type.equals(PgkbType.DRUG_CLASS.getName())) {
          // Drug classes are added directly rather than through addDrugToPathway, so their member
          // drugs are not expanded on this path.
          Drug drug = (Drug)session.get(DbDrug.class, xrefId);
          if (drug != null) {
            dramevelPathway.addDrug(drug);
            addToRDFIdToAccessionObjectsMap(physicalEntityRdfId, drug);
            matched = true;
            System.out.println("Matched drug class " + drug.getName());
          }
        } else if (type.equals(PgkbType.GENE_COMPLEX.getName()) || type.equals(PgkbType.GENE_COLLECTION.getName())) {
          Gene gene = (Gene)session.get(DbGene.class, xrefId);
          if (gene != null) {
            dramevelPathway.addGene(gene);
            addToRDFIdToAccessionObjectsMap(physicalEntityRdfId, gene);
            matched = true;
            m_geneMatchOnePathwayMap.put(gene.getSymbol(), matchedGeneMapValue);
          } else {// added for reporting gene not found in Db
            if (!m_geneNoMatchMap.containsKey(geneKeyPE))
              m_geneNoMatchMap.put(geneKeyPE, xrefId);
            if (!m_geneNoMatchOnePathwayMap.containsKey(geneKeyPEXref))
              m_geneNoMatchOnePathwayMap.put(geneKeyPEXref, xrefId);
            m_warningStack.add("Please contact dev for this error: " + "Didn't find gene match for " + xrefId);
          }
        } else {
          m_warningStack.add("Skipping pgkbType " + type);
        }
      }
    } else if (SWISS_PROT_DB_NAME.equalsIgnoreCase(xrefDb)) {

      // Isoform-style ids are cut at the first dash, e.g. "P1-2" becomes "P1", and the cut is
      // noted in the warnings before the lookup.
      String origId = xrefId;
      // keep only the part of the id before the first dash
      if (xrefId.contains("-")) {
        String[] split = xrefId.split("-");
        xrefId = split[0];
        m_warningStack.add("    (external pathway only) split swissprot id " + origId + " to " + xrefId);
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("    split swissprot id {} to {}", origId, xrefId);
        }
      }

      // if the id ends in _HUMAN then look up by name, else look up by id
      List<Gene> genes;
      if (xrefId.endsWith("_HUMAN")) {
        genes = GeneUtils.getGenesFromXrefName(session, CrossReferenceResource.UNIPROT, xrefId);
      } else {
        genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.UNIPROT, xrefId);
        // An accession that returns no genes is retried once with the current id from
        // lookupCurrentId, if one exists; ids ending in _HUMAN are looked up by name and get no
        // retry.
        if (genes == null || genes.size() == 0) {
          // check if obsolete id has a newer ID
          String newId = CrossReferenceUtils.lookupCurrentId(session, CrossReferenceResource.UNIPROT, xrefId);
          m_warningStack.add(
              " (external pathway only) " + "xrefid " + xrefId + " did not return any genes, " + "look up new xrefid " + (newId == null ? "null" : newId));
          if (newId != null) {
            xrefId = newId;
            genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.UNIPROT, xrefId);
          }
        }
      }

      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("      returned gene size = " + (genes == null ? "null" : genes.size()));
      }
      // Every returned gene is added, so one UniProt id can link several genes to the same entity;
      // any hit removes the entity from the file-wide miss map, though not from the per-pathway
      // one.
      if (genes != null && genes.size() != 0) {
        for (Gene gene : genes) {
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug(" match gene = {}", gene.getSymbol());
          }
          // With a null pathway nothing is added and matched stays false even though genes were
          // found.
          if (gene != null && dramevelPathway != null) {
            dramevelPathway.addGene(gene);
            addToRDFIdToAccessionObjectsMap(physicalEntityRdfId, gene);
            m_geneMatchOnePathwayMap.put(gene.getSymbol(), matchedGeneMapValue);
            if (m_geneNoMatchMap.containsKey(geneKeyPE)) {
              m_geneNoMatchMap.remove(geneKeyPE);
            }
            matched = true;
          } else // only reached if gene or dramevelPathway is null
          {
            System.out.println(" gene or dramevelPathway is null????");
          }

        }
      } else {
        // Misses are tagged with the id actually looked up, after any dash cut or current-id
        // substitution, e.g. "SWISSPROT:P1".
        String geneValue = "SWISSPROT:" + xrefId;
        if (!m_geneNoMatchMap.containsKey(geneKeyPE)) {
          m_geneNoMatchMap.put(geneKeyPE, geneValue);
        }
        if (!m_geneNoMatchOnePathwayMap.containsKey(geneKeyPEXref)) {
          m_geneNoMatchOnePathwayMap.put(geneKeyPEXref, geneValue);
        }
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("SWISS PROT no match for gene id {}", xrefId);
        }
      }
    } else if (PDB_DB_NAME.equalsIgnoreCase(xrefDb)) {
      // Same hit and miss handling as the UniProt branch, but without any id rewriting; misses are
      // tagged "PDB:" plus the id.
      List<Gene> genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.PDB, xrefId);
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("      returned gene size = {}", genes.size());
      }
      if (genes != null && genes.size() != 0) {
        for (Gene gene : genes) {
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug(" pdb match gene = {}", gene.getSymbol());
          }
          dramevelPathway.addGene(gene);
          addToRDFIdToAccessionObjectsMap(physicalEntityRdfId, gene);
          m_geneMatchOnePathwayMap.put(gene.getSymbol(), matchedGeneMapValue);
          if (m_geneNoMatchMap.containsKey(geneKeyPE)) {
            m_geneNoMatchMap.remove(geneKeyPE);
          }
          matched = true;
        }
      } else {
        String geneValue = "PDB:" + xrefId;
        if (!m_geneNoMatchMap.containsKey(geneKeyPE)) {
          m_geneNoMatchMap.put(geneKeyPE, geneValue);
        }
        if (!m_geneNoMatchOnePathwayMap.containsKey(geneKeyPEXref)) {
          m_geneNoMatchOnePathwayMap.put(geneKeyPEXref, geneValue);
        }
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("PDB no match for gene id {}", xrefId);
        }
      }
    } else
    // ENTREZ
    if (ENTREZ_GENE_DB_NAME.equalsIgnoreCase(xrefDb) || ENTREZ_DB_NAME.equalsIgnoreCase(xrefDb)) {
      if (xrefId.equals("1963")) { // replace old Entrez ID to new Entrez ID
        xrefId = "10209";
      }
      // A one-character ID is taken as its own prefix. Two leading letters mark a
      // RefSeq protein accession; anything else is taken as an Entrez Gene id.
      String prefix = StringUtils.left(xrefId, 2);
      List<Gene> genes;
      // For example "NP_1" starts with two letters and is looked up as REFSEQ_PROTEIN, while "123"
      // or "N1x" is looked up as ENTREZ_GENE.
      if (StringUtils.isAlpha(prefix)) {// it's a protein reference id
        m_warningStack.add("(external pathway only) entrez protein reference " + xrefId);
        genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.REFSEQ_PROTEIN, xrefId);
      } else {
        m_warningStack.add("(external pathway only) entrez gene reference " + xrefId);
        genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.ENTREZ_GENE, xrefId);

      }

      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("      returned gene size = {}", genes.size());
      }
      // Hits and misses are handled as for PDB, with misses tagged "ENTREZ:" plus the id after any
      // replacement above.
      if (genes != null && genes.size() != 0) {
        for (Gene gene : genes) {
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug(" match gene = {}", gene.getSymbol());
          }
          dramevelPathway.addGene(gene);
          addToRDFIdToAccessionObjectsMap(physicalEntityRdfId, gene);
          m_geneMatchOnePathwayMap.put(gene.getSymbol(), matchedGeneMapValue);
          if (m_geneNoMatchMap.containsKey(geneKeyPE)) {
            m_geneNoMatchMap.remove(geneKeyPE);
          }
          matched = true;
        }
      } else {
        String geneValue = "ENTREZ:" + xrefId;
        if (!m_geneNoMatchMap.containsKey(geneKeyPE)) {
          m_geneNoMatchMap.put(geneKeyPE, geneValue);
        }
        if (!m_geneNoMatchOnePathwayMap.containsKey(geneKeyPEXref)) {
          m_geneNoMatchOnePathwayMap.put(geneKeyPEXref, geneValue);
        }
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("ENTREZ no match for gene id {}", xrefId);
        }
      }
    } else if (KEGG_DB_NAME.equalsIgnoreCase(xrefDb)) {

      // Both KEGG tables are searched with the same id and every drug found in either is added
      // through addDrugToPathway, so drug classes are expanded and one entity can gain drugs from
      // both tables.
      m_warningStack.add(" (external pathway only) " + "checking kegg(compound and drug) for physical entity (name, xrefDB, xrefID) " + physicalEntityName + " " + xrefDb
          + " " + xrefId);
      // looking up KEGG_COMPOUND
      List<Drug> kcDrugs = DrugUtils.getDrugsFromXref(session, CrossReferenceResource.KEGG_COMPOUND, xrefId);
      m_warningStack.add((kcDrugs == null ? "0" : kcDrugs.size()) + " KEGG_COMPOUND found in Db");
      if (kcDrugs != null) {
        for (Drug kcDrug : kcDrugs) {
          m_warningStack.add("   matched KEGG_COMPOUND " + xrefId + " to " + kcDrug.getName());
          addDrugToPathway(kcDrug, dramevelPathway, physicalEntityRdfId, session);
          matched = true;
        }
      }
      // looking up KEGG_DRUG
      List<Drug> kdDrugs = DrugUtils.getDrugsFromXref(session, CrossReferenceResource.KEGG_DRUG, xrefId);
      m_warningStack.add((kdDrugs == null ? "0" : kdDrugs.size()) + " KEGG_DRUG found in DB in Db");
      if (kdDrugs != null) {
        for (Drug kdDrug : kdDrugs) {
          m_warningStack.add("   matched  KEGG_DRUG " + xrefId + " to " + kdDrug.getName());
          addDrugToPathway(kdDrug, dramevelPathway, physicalEntityRdfId, session);
          matched = true;
        }
      }
      // The name fallback is requested when neither lookup found a drug.
      if (!matched) {
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug(" kegg xref returned no match, so lookup by drug name {}", physicalEntityName);
        }
        m_warningStack.add(" kegg xref returned no match, so lookup by drug name " + physicalEntityName);
        checkDrugbyName = true;
      }
    } else if (CHEBI_DB_NAME.equalsIgnoreCase(xrefDb)) {

      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Looking up chebi id {} for {}", xrefId, physicalEntityName);
      }
      m_warningStack.add("Looking up chebi id " + xrefId + " for " + physicalEntityName);
      // getDrugFromChebiXref returns null when nothing matches but throws MultipleResultsException
      // when several drugs share the id, which leaves this method without a result.
      Drug drug = getDrugFromChebiXref(session, xrefId);
      if (drug != null) {
        matched = true;
        addDrugToPathway(drug, dramevelPathway, physicalEntityRdfId, session);
        m_warningStack.add("   Matched drug " + drug.getName() + " by chebi id " + xrefId);
      } else {
        m_warningStack.add("      " + physicalEntityName + ": chebi xref returned no drug, so check drug by name");
        checkDrugbyName = true;
      }
    } else if (PUBCHEM_DB_NAME.equalsIgnoreCase(xrefDb) || LIGAND_DB_NAME.equalsIgnoreCase(xrefDb) || CAS_DB_NAME.equalsIgnoreCase(xrefDb)
        || HUMANCYC_DB_NAME.equalsIgnoreCase(xrefDb) || CHEMICAL_ABSTRACTS_DB_NAME.equalsIgnoreCase(xrefDb) || UMBBD_DB_NAME.equalsIgnoreCase(xrefDb)) {

      // These databases are never looked up by id; only the name fallback is requested, with
      // matched left false.
      m_warningStack.add("      " + physicalEntityName + ": has xrefDb " + xrefDb + ", so check drug by name");
      checkDrugbyName = true;
    } else {

      // Unknown databases are grouped by name for reportUnsupportedDb; neither flag is set, so the
      // caller receives no fallback request for them.
      if (!m_unsupportedDbMap.containsKey(xrefDb)) {
        ArrayList<String> list = Lists.newArrayList();
        list.add(physicalEntityName + " - " + physicalEntityRdfId);
        m_unsupportedDbMap.put(xrefDb, list);
      } else {
        // The stored lists are the ArrayLists created in the branch above, which is what lets this
        // cast hold.
        ArrayList<String> list = (ArrayList<String>) m_unsupportedDbMap.get(xrefDb);
        list.add(physicalEntityName + " - " + physicalEntityRdfId);
        m_unsupportedDbMap.put(xrefDb, list);
      }
    }

    returnVal[0] = matched;
    returnVal[1] = checkDrugbyName;
    return returnVal;
  }




  /**
   *
   * @param pgkbPathway pathway to add matched drugs and diseases to
   * @param physicalEntityName pathway element name
   * @param physicalEntityRDFId RDF id of the pathway element
   * @param physicalEntityComments collection of comments
   * @param session session
   * @param objFinder obj finder
   * @return boolean
   * @throws PgkbException if anything goes wrong
   */
  protected boolean matchMetaDataWithoutXref(Pathway pgkbPathway, String physicalEntityName, String physicalEntityRDFId, Set<String> physicalEntityComments, Session session,
      LuceneObjectFinder objFinder) throws PgkbException {
    // Steps run in a fixed order and each runs only while nothing has matched yet: pgkb.type
    // entity creation, a "CH:" ChEBI name, drug name lookup, then disease name lookup.
    sf_logger.info("  check if entity is drug or disease because entity has no xref or metaboite or ion.");
    boolean matched = false;
    String type = getValueFromComments(physicalEntityComments, "pgkb.type");

    // metabolites, ions and biological intermediates become plain entities; gene and drug complexes become complex entities
    if (!StringUtils.isBlank(type)) {
      // These types create a fresh, saved entity named after the physical entity and record it
      // under the RDF id; it is not added to the pathway here, and each call creates a new one.
      if (type.equals(PgkbType.METABOLITE.getName()) || type.equals(PgkbType.ION.getName()) || type.equals(PgkbType.BIOLOGICAL_INTERMEDIATE.getName())) {
        Entity pathwayElement = HibernateUtils.newInstance(session, DbEntity.class);
        pathwayElement.setName(physicalEntityName);
        addToRDFIdToAccessionObjectsMap(physicalEntityRDFId, pathwayElement);
        sf_logger.info("Matched {}", physicalEntityName);
        matched = true;
        session.save(pathwayElement);
      } else if (type.equals(PgkbType.GENE_COMPLEX.getName()) || type.equals(PgkbType.DRUG_COMPLEX.getName())) {
        ComplexEntity pathwayComplex;
        pathwayComplex = HibernateUtils.newInstance(session, DbComplexEntity.class);
        pathwayComplex.setName(physicalEntityName);
        addToRDFIdToAccessionObjectsMap(physicalEntityRDFId, pathwayComplex);
        sf_logger.info("Created complex");
        matched = true;
        session.save(pathwayComplex);
      }
    }
    //check other types
    if (!matched && physicalEntityName.startsWith("CH:")) {
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("      {}: No xref, but starts with \"Ch:\", so check Chebi", physicalEntityName);
      }
      String[] dbIdPair = StringUtils.split(physicalEntityName, ":");
      if (dbIdPair != null && dbIdPair.length == 2) {
        String id = dbIdPair[1];
        Drug drug = getDrugFromChebiXref(session, id);
        if (drug != null) {
          matched = true;
          addDrugToPathway(drug, pgkbPathway, physicalEntityRDFId, session);
        }
      } else {
        m_warningStack.add(" ill formatted Chebi String " + physicalEntityName);
      }
    }

    if (!matched) {
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("      {}: No xref, so check drugs", physicalEntityName);
      }
      // check if it's a drug
      matched = checkForDrugs(session, physicalEntityName, physicalEntityRDFId, objFinder, pgkbPathway);
    }

    if (!matched) {
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("      {}: No xref, No match for drugs, so check diseases", physicalEntityName);
      }
      // Disease matching is the last resort and needs the disease name to equal the entity name,
      // ignoring case.
      matched = checkForDiseases(session, physicalEntityName, physicalEntityRDFId, objFinder, pgkbPathway);
    }

    return matched;
  }




  private Drug getDrugFromChebiXref(Session session, String chebiId) throws PgkbException {
    // A ChEBI cross reference record must exist before drugs are searched, so an id unknown to the
    // xref table is reported as such rather than as a drug miss.
    CrossReference chebiXref = CrossReferenceUtils.getCrossReferenceFromDb(session, CrossReferenceResource.CHEBI, chebiId);
    if (chebiXref == null) {
      m_warningStack.add("    no cross reference for chebi id " + chebiId);
    } else {
      List<Drug> drugs = DrugUtils.getDrugsFromXref(session, CrossReferenceResource.CHEBI, chebiId);
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("      returned drug size = {}", drugs.size());
      }
      if (drugs != null && drugs.size() != 0) {
        // Several drugs sharing one ChEBI id are listed in the warnings and then raised as
        // MultipleResultsException; neither caller in this class catches it, so it propagates out
        // of matching.
        if (drugs.size() > 1) {
          m_warningStack.add(" chebi id " + chebiId + " returned more than 1 drugs in Db:");
          for (Drug d : drugs) {
            m_warningStack.add("     drug name: " + d.getName());
          }
          throw new MultipleResultsException();
        } else {
          m_warningStack.add("   matched chebi id " + chebiId + " to drug " + drugs.get(0).getName());
          return drugs.get(0);
        }

      } else {
        m_warningStack.add(" chebi id " + chebiId + " returned no drugs in Db");
      }
    }
    return null;
  }




  protected boolean checkForDrugs(Session session, String physicalEntityName, String physicalEntityRDFId, LuceneObjectFinder objFinder, Pathway dramevelPathway)
      throws PgkbException {
    boolean matchedDrugs = false;
    // The name is normalized first, and the fixed rewrites below compare against the normalized
    // form ignoring case; e.g. a normalized "Estrogen" is searched as "estrogens".
    DrugNameParser drugNameParser = new DrugNameParser(session);
    String drugName = drugNameParser.normalize(physicalEntityName);
    if (drugName.equalsIgnoreCase("glucocorticoid")) {
      drugName = "glucocorticoids";
    }
    if (drugName.equalsIgnoreCase("corticosteroid")) {
      drugName = "corticosteroids";
    }
    if (drugName.equalsIgnoreCase("Glucocorticoid Dexamethasone")) {
      drugName = "Dexamethasone";
    }
    if (drugName.equalsIgnoreCase("estrogen")) {
      drugName = "estrogens";
    }

    sf_logger.info("  physicalEntityName = {}", physicalEntityName);
    sf_logger.info("  processedDrugName = {}", drugName);
    Drug drug;
    try {
      // getDrug yields a single candidate or throws MultipleResultsException; a candidate counts
      // only if its name or an alternate name equals drugName ignoring case, otherwise it is
      // dropped without any warning.
      drug = objFinder.getDrug(drugName, true, session);
      if (drug != null) {
        if (drug.getName().equalsIgnoreCase(drugName) || checkAlternateNamesIgnoreCase(drug.getAlternateNames(), drugName)) {
          matchedDrugs = true;
          sf_logger.info("       \"{}\" exactly matched one drug or drug class with either alternate name or name \"{}\"", drugName, drug.getName());
          addDrugToPathway(drug, dramevelPathway, physicalEntityRDFId, session);
        }
      } else {
        m_warningStack.add("         \"" + drugName + "\" has no drug match");
      }

    } catch (MultipleResultsException e) {
      matchedDrugs = false;
      SortedSet<LuceneAccessionIdentifier> drugIds = objFinder.getDrugs(drugName, true);
      sf_logger.warn(" !multiple drug matches (not added to pathway) for physicalEntity = {} match size = {}", drugName, drugIds.size());
      for (AccessionIdentifier drugId : drugIds) {
        drug = (Drug)session.get(DbDrug.class, drugId.getAccessionId());
        if (drug != null) {
          sf_logger.info("    returned drug = {} for accesion id {}", drug, drugId.getAccessionId());
        } else {
          m_warningStack.add(
              "    PhysicalEntityName: " + drugName + "-  AccessionId: " + drugId.getAccessionId() + ", AccessionIdName: " + drugId.getName()
                  + " does not return a drug from DB");
        }
      }
    }
    return matchedDrugs;
  }




  /**
   * Linear case-insensitive scan over the alternate names; an empty set gives false.
   */
  private boolean checkAlternateNamesIgnoreCase(SortedSet<AlternateName> alternateNames, String name) {
    for (AlternateName altName : alternateNames) {
      if (altName.getName().equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }




  /**
   * Does nothing while the map is null. One RDF id can collect several objects, e.g. every gene
   * returned for a UniProt id, or a drug class together with its members; the set holds each
   * object once by equals.
   */
  protected void addToRDFIdToAccessionObjectsMap(String RDFId, AccessionObject obj) {
    if (m_RDFIdToAccessionObjectsMap != null) {
      Set<AccessionObject> objs = m_RDFIdToAccessionObjectsMap.get(RDFId);
      if (objs == null) {
        objs = Sets.newHashSet();
        m_RDFIdToAccessionObjectsMap.put(RDFId, objs);
      }
      objs.add(obj);
    }
  }




  /**
   * The drug itself is always added and recorded; only a drug of type CLASSIFICATION is expanded
   * further.
   */
  private void addDrugToPathway(Drug drug, Pathway dramevelPathway, String physicalEntityRDFId, Session session) throws PgkbException {
    dramevelPathway.addDrug(drug);
    addToRDFIdToAccessionObjectsMap(physicalEntityRDFId, drug);
    m_warningStack.add("         added  " + drug.getName() + ", drug type: " + drug.getType());
    if (drug.getType() == DrugType.CLASSIFICATION) {
      SortedSet<OntologyTerm> drugClassTerms = drug.getOntologyTerms();
      for (OntologyTerm classTerm : drugClassTerms) {
        // Only ATC terms are considered. A leaf-level class adds every drug under it to both the
        // pathway and the RDF map, while a class with subclasses is added alone.
        if (classTerm.getResource().equals(OntologyResource.ATC)) {
          if (DrugUtils.isLeafLevelDrugClass(session, classTerm)) {
            SortedSet<AccessionIdentifier> drugsInClass = OntologyUtils.getChildren(session, classTerm, ObjectType.DRUG);
            if (drugsInClass.size() == 0) {
              m_warningStack.add("           This drug class has no member drugs.");
            }
            for (AccessionIdentifier ai : drugsInClass) {
              m_warningStack.add("           Leaf leavel class, adding member drug to pathway, drug name= " + ai.getName());
              // Session.load expects the member to exist and may return a proxy that is only read
              // from the database when first used.
              Drug drugInClass = (Drug)session.load(DbDrug.class, ai.getAccessionId());
              dramevelPathway.addDrug(drugInClass); // add the instances of the class
              addToRDFIdToAccessionObjectsMap(physicalEntityRDFId, drugInClass);
            }
          } else {
            m_warningStack.add("       - Drug class has subclasses, therefore only the class is added to pathway");
          }

        }
      }
    }
  }




  /**
   * Unlike checkForDrugs, the raw entity name is used with no normalization or rewrites, and a
   * single hit must equal it ignoring case to be added.
   */
  public boolean checkForDiseases(Session session, String physicalEntityName, String physicalEntityRDFId, LuceneObjectFinder objFinder, Pathway dramevelPathway)
      throws PgkbException {

    boolean matchedDisease = false;

    try {
      Disease dis = objFinder.getDisease(physicalEntityName, true, session);
      if (dis != null) {
        if (dis.getName().equalsIgnoreCase(physicalEntityName)) {
          matchedDisease = true;
          dramevelPathway.addDisease(dis);
          addToRDFIdToAccessionObjectsMap(physicalEntityRDFId, dis);
          m_warningStack.add("       \"" + physicalEntityName + "\" exactly matched one disease: " + dis.getName());
        } else {
          m_warningStack.add("         \"" + physicalEntityName + "\" matched one disease but the returned disease: " + dis.getName());
        }
      } else {
        m_warningStack.add("         \"" + physicalEntityName + "\" has no disease match ");
      }
    } catch (MultipleResultsException e) {
      matchedDisease = false;
      SortedSet<LuceneAccessionIdentifier> disIds = objFinder.getDiseases(physicalEntityName, true);
      m_warningStack.add(
          "     Multiple disease matches for physicalEntity: " + "\"" + physicalEntityName + "\"" + " " + "- won't be added, curator review please.");
      for (AccessionIdentifier disId : disIds) {
        Disease dis = (Disease)session.get(DbDisease.class, disId.getAccessionId());
        if (dis != null) {
          m_warningStack.add("      disease: \"" + dis.getName() + "\"" + " for accesion id: " + disId.getAccessionId());
        } else {
          m_warningStack.add(
              "    PhysicalEntityName: " + "\"" + physicalEntityName + "\"" + ", accessionId: " + disId.getAccessionId() + ", accessionName: " + disId.getName()
                  + " does not return a disease from DB");
        }
      }
    }

    return matchedDisease;
  }




  /**
   * Given a xref, determine if it is a pathway from human or not.
   *
   * @param db String
   * @param dbVersion String
   * @param id String
   * @return boolean
   */
  protected boolean isHumanPathway(String db, String dbVersion, String id) {
    // True only when db, dbVersion and id are all non-blank, db equals the inherited NCBI taxon
    // database name and id equals the inherited human taxon id, both ignoring case; dbVersion must
    // be present but is never compared.
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("   xref " + db + "  " + dbVersion + " " + id);
    }

    if (!StringUtils.isBlank(db) && !StringUtils.isBlank(dbVersion) && !StringUtils.isBlank(id)) {
      return NCBI_TAXON_DB_NAME.equalsIgnoreCase(db) && HUMAN_TAXON_ID.equalsIgnoreCase(id);
    } else {
      return false;
    }

  }




  /**
   * @param rdfId String
   * @return String
   */
  protected String getPIDPathwayId(String rdfId) {
    // Skips the lengths of the first three tokens plus one separator each, e.g. "a_bb_c_42"
    // discards 2+3+2+3 = 7 characters and returns "42". StringTokenizer drops empty tokens, so the
    // count assumes single underscores, and the third token must be followed by an underscore, or
    // the discarded length exceeds the string and substring throws.
    int discardLen = 0;
    // the pathway id is whatever follows the first three underscore-separated tokens
    StringTokenizer st = new StringTokenizer(rdfId, "_");
    int i = 0;
    while (st.hasMoreTokens()) {
      String nextToken = st.nextToken();
      if (i < 3) {
        discardLen += (nextToken.length() + 1);
      }
      i++;
    }
    String pathwayId = rdfId.substring(discardLen);
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("External Pathway id extracted from biopax = {}", pathwayId);
    }
    return pathwayId;
  }




  /**
   * Unlike getValueFromComments, returns the first matching comment's second part untrimmed and
   * ignores any further parts, so "a==b==c" gives "b" for key "a"; a matching comment with no
   * value part makes the index lookup throw.
   */
  private String getFromComments(Set<String> comments, String key) {
    for (String comment : comments) {
      String[] keyValue = StringUtils.split(comment, "==");
      if (keyValue[0].trim().equals(key)) {
        return keyValue[1];
      }
    }
    return null;
  }




  protected void deletePathways(String fileName) throws PgkbException {
    throw new UnsupportedOperationException("Not implemented yet");
  }



}
