/*
 * Reads a BioPAX Level 3 OWL file with Paxtools and turns each human pathway in it into pathway,
 * entity and interaction records in a Hibernate preview session. Those records are saved to the
 * live database only when the file raised no warnings or the caller ignores them. For each
 * pathway, three passes must run in this order: a walk of the BioPAX graph collects physical
 * entities and records which leaves belong to which complex; each entity is matched to gene, drug
 * or other records, which fills the RDF id to record map; then interactions are built from that
 * map. The shared map m_pathwayLookups first serves as a visited set during the walk and later as
 * an RDF id to accession id cache during interaction import, so it is cleared between the two
 * uses. Problems that do not stop the import are pushed onto m_warningStack and reported once the
 * whole file is processed.
 */
package org.dramevel.xml.biopax.level3;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.biopax.paxtools.io.SimpleIOHandler;
import org.biopax.paxtools.model.BioPAXLevel;
import org.biopax.paxtools.model.Model;
import org.biopax.paxtools.model.level3.BioSource;
import org.biopax.paxtools.model.level3.BiochemicalReaction;
import org.biopax.paxtools.model.level3.Catalysis;
import org.biopax.paxtools.model.level3.CellularLocationVocabulary;
import org.biopax.paxtools.model.level3.Complex;
import org.biopax.paxtools.model.level3.ComplexAssembly;
import org.biopax.paxtools.model.level3.Control;
import org.biopax.paxtools.model.level3.Controller;
import org.biopax.paxtools.model.level3.Conversion;
import org.biopax.paxtools.model.level3.ConversionDirectionType;
import org.biopax.paxtools.model.level3.Dna;
import org.biopax.paxtools.model.level3.DnaRegion;
import org.biopax.paxtools.model.level3.Entity;
import org.biopax.paxtools.model.level3.EntityReference;
import org.biopax.paxtools.model.level3.Interaction;
import org.biopax.paxtools.model.level3.Modulation;
import org.biopax.paxtools.model.level3.Pathway;
import org.biopax.paxtools.model.level3.PathwayStep;
import org.biopax.paxtools.model.level3.PhysicalEntity;
import org.biopax.paxtools.model.level3.Protein;
import org.biopax.paxtools.model.level3.Provenance;
import org.biopax.paxtools.model.level3.PublicationXref;
import org.biopax.paxtools.model.level3.Rna;
import org.biopax.paxtools.model.level3.SimplePhysicalEntity;
import org.biopax.paxtools.model.level3.SmallMolecule;
import org.biopax.paxtools.model.level3.TemplateReaction;
import org.biopax.paxtools.model.level3.TemplateReactionRegulation;
import org.biopax.paxtools.model.level3.Transport;
import org.biopax.paxtools.model.level3.UnificationXref;
import org.biopax.paxtools.model.level3.Xref;
import org.hibernate.Session;
import org.dramevel.api.Gene;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.pathway.BasicEntity;
import org.dramevel.api.pathway.BasicInteraction;
import org.dramevel.api.pathway.BlackBoxEvent;
import org.dramevel.api.pathway.ComplexEntity;
import org.dramevel.api.pathway.ConversionDirection;
import org.dramevel.api.pathway.InteractionClassification;
import org.dramevel.db.DbGene;
import org.dramevel.db.pathway.DbBlackBoxEvent;
import org.dramevel.db.pathway.DbControl;
import org.dramevel.db.pathway.DbConversion;
import org.dramevel.db.pathway.DbEntity;
import org.dramevel.db.pathway.DbInteraction;
import org.dramevel.db.pathway.DbPathway;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.lit.LiteratureAware;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.model.submission.Submission;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.LiteratureUtils;
import org.dramevel.util.LuceneObjectFinder;
import org.dramevel.util.OntologyUtils;
import org.dramevel.util.PathwayUtils;
import org.dramevel.xml.biopax.BiopaxImporter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports data in BioPAX Level 3 format.
 *
 */
public class Level3Importer extends BiopaxImporter {
  private static final Logger sf_logger = LoggerFactory.getLogger(Level3Importer.class);
  // key = pathway rdfId
  protected Map<String, Set<Entity>> m_pathwayEntitiesMap = Maps.newHashMap();

  /**
   * Creates the two inherited maps that tie BioPAX RDF ids to matched records and complex RDF ids
   * to their component RDF ids; both live as long as the importer and are emptied only by
   * resetForImportDirectory.
   */
  public Level3Importer() {
    m_RDFIdToAccessionObjectsMap = Maps.newHashMap();
    m_complexToComponentsMap = Maps.newHashMap();
  }

  @Override
  protected void resetForImportDirectory() {
    // Empties every cache and report collection so that a new directory starts fresh;
    // m_pathwayLookups is not touched here because importFile clears it for each pathway.
    m_pathwayEntitiesMap.clear();
    m_geneNoMatchMap.clear();
    m_geneMatchOnePathwayMap.clear();
    m_geneNoMatchOnePathwayMap.clear();
    m_warningStack.clear();
    m_unsupportedDbMap.clear();
    m_RDFIdToAccessionObjectsMap.clear();
    m_complexToComponentsMap.clear();
  }

  /**
   * import the content of one level three Biopax OWL file.
   * A pathway may have multiple data sources.
   * @param dataFile - level three biopax OWL file to be imported
   * @param ignoreWarnings - flag to indicate if warning messages should be ignored.
   */
  @Override
  public void importFile(File dataFile, boolean ignoreWarnings, boolean purgeData, String userId,
      String pathwayName)
      throws PgkbException {
    // Only a plain file is accepted; a directory is rejected before any session is opened.
    if (dataFile.isDirectory()) {
      throw new PgkbException("Not a file: " + dataFile);
    }

    // Both sessions are declared outside the try so that the finally block can close them whatever
    // happens after they are opened.
    Session previewSession = null;
    Session liveSession = null;
    try {
      previewSession = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
      liveSession = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
      // Paxtools parses the whole OWL file into an in-memory model; the input stream is closed
      // right after parsing, and an IOException here surfaces as a PgkbException.
      SimpleIOHandler jenaIOHandlerL3 = new SimpleIOHandler(BioPAXLevel.L3);
      Model level3;
      try (FileInputStream in = new FileInputStream(dataFile)) {
        level3 = jenaIOHandlerL3.convertFromOWL(in);
      }
      // The three lists are filled by getDramevelPathway and passed to PathwayUtils.savePathways
      // at the end, so nothing from this file reaches the live database until every pathway has
      // been processed.
      Set<Pathway> l3Pws = level3.getObjects(Pathway.class);
      List<Submission> newSubmissions = Lists.newArrayList();
      List<org.dramevel.api.pathway.Pathway> newPathways = Lists.newArrayList();
      List<org.dramevel.api.pathway.Pathway> existingPathways = Lists.newArrayList();
      int counter = 0;
      int humanPathwayCounter = 0;
      int nonhumsanPathwayCounter = 0;
      // import one pathway at a time.
      for (Pathway l3Pw : l3Pws) {
        if (counter < l3Pws.size()) {
          // When a pathway name is given, only pathways whose standard name matches it, ignoring
          // case, are imported; a blank name imports every pathway.
          if (!StringUtils.isBlank(pathwayName)
              && !l3Pw.getStandardName().equalsIgnoreCase(pathwayName)) {
            continue;
          }
          // check organism field
          BioSource bs = l3Pw.getOrganism();
          // The organism's taxon cross reference, picked by getTaxonXref, supplies the db, version
          // and id that isHumanPathway tests; a pathway with no organism or no taxon xref reaches
          // that test with all three values null.
          Xref organismXref = bs == null ? null : getTaxonXref(bs.getXref());
          String organismXrefDb = null;
          String organismXrefDbVersion = null;
          String organismXrefId = null;
          if (organismXref != null) {
            organismXrefDb = organismXref.getDb();
            organismXrefDbVersion = organismXref.getDbVersion();
            organismXrefId = organismXref.getId();
          }
          // import human pathways only
          if (isHumanPathway(organismXrefDb, organismXrefDbVersion, organismXrefId)) {
            // This header line separates each pathway's warnings in the final report.
            m_warningStack.add(" ------------------ pathway " + l3Pw.getStandardName());
            humanPathwayCounter++;
            // getDramevelPathway also records the result as new or existing in the lists that
            // decide how it is saved at the end.
            org.dramevel.api.pathway.Pathway pgkbPathway = getDramevelPathway(l3Pw, previewSession,
                newPathways, newSubmissions, existingPathways, userId);
            // a pathway without an id of its source is skipped; the others go on
            if (pgkbPathway == null) {
              continue;
            }
            // Step 1: get the set of entities w/o duplicates
            String key = l3Pw.getRDFId();
            // Entity sets are cached per pathway RDF id in m_pathwayEntitiesMap, so a pathway met
            // again before the next directory reset reuses its earlier set instead of walking the
            // graph again.
            Set<Entity> pes;
            if (m_pathwayEntitiesMap.containsKey(key)) {
              pes = m_pathwayEntitiesMap.get(key);
            } else {
              // The graph walk uses m_pathwayLookups as its visited set, so the map must start
              // empty; otherwise entities already visited under an earlier pathway would be left
              // out of this one.
              m_pathwayLookups.clear();
              pes = getPathwayEntities(l3Pw);
              m_pathwayEntitiesMap.put(l3Pw.getRDFId(), pes);
            }
            // Matching each entity here fills m_RDFIdToAccessionObjectsMap, and
            // importPathwayInteractions reads that map, so this loop must finish first.
            for (Entity pe : pes) {
              if (pe != null) {
                convertEntityToDramevelPathway(pe, pgkbPathway, previewSession);
              } else {
                m_warningStack.add(" Please contact dev for this error: " +
                    "importToDramevel(..): Physical Entity is null!");
              }
            }
            // report gene matching
            reportGeneMatching(GENE_MATCH_PATHWAY);
            // The per-pathway match maps are emptied after their report, so the next pathway's
            // report shows only its own genes.
            m_geneMatchOnePathwayMap.clear();
            m_geneNoMatchOnePathwayMap.clear();
            sf_logger.info("Done importing meta data");
            // The map is cleared again because interaction import stores RDF id to accession id
            // pairs in it. Leftover visited marks would make importPathwayInteractions skip this
            // pathway, whose RDF id the walk has already marked, and would make importInteraction
            // load records using an RDF id as the accession id.
            m_pathwayLookups.clear();
            importPathwayInteractions(pgkbPathway, l3Pw, previewSession);
            // the components go live with the pathway's submission
            for (AccessionIdentifier comp : pgkbPathway.getPathwayComponents()) {
              // Every component other than a nested pathway gets all of the pathway's submission
              // records, so each entity and interaction carries the same submissions as the
              // pathway that uses it.
              if (comp instanceof AccessionObject && !(comp instanceof org.dramevel.api.pathway.Pathway)) {
                for (Submission submission : pgkbPathway.getSubmissionRecords()) {
                  ((AccessionObject)comp).addSubmissionRecord(submission);
                }
              }
            }
            PathwayUtils.logPathway(pgkbPathway, sf_logger);
          } else {
            nonhumsanPathwayCounter++;
          }
        }
        counter++;
      }
      // Warnings count from all pathways of the file: unmatched genes, unsupported databases, or
      // anything pushed onto m_warningStack.
      boolean hasWarnings = false;
      if (m_geneNoMatchMap.size() > 0
          || m_unsupportedDbMap.size() > 0
          || m_warningStack.size() > 0) {
        hasWarnings = true;
        sf_logger.warn("BioPAX level3 Pathway import process returned warnings.  Please review the warnings.  If OK to ignore and commit, please call the function again and pass true for ignoreWarnings.");
      }
      // The reports are logged whether or not the import is then committed.
      reportUnsupportedDb();
      reportGeneMatching(GENE_MATCH_FILE);
      reportWarnings();
      if (sf_logger.isInfoEnabled()) {
        sf_logger.info(">>>>>>>>>>>File processed: " + dataFile.getAbsolutePath());
        sf_logger.info(" Total number of human pathways " + humanPathwayCounter);
        sf_logger.info(" Total number of non-human pathways " + nonhumsanPathwayCounter);
        sf_logger.info(" Total Number of new pathways " + newPathways.size());
        sf_logger.info(" Total Number of existing pathways " + existingPathways.size());
      }
      // The import is committed when the file raised no warnings or the caller chose to ignore
      // them; otherwise this call saves nothing to the live database.
      if ((!hasWarnings) || ignoreWarnings) {
        System.out.println("Commit!");
        PathwayUtils.savePathways(liveSession, previewSession, newPathways,
            newSubmissions, existingPathways);
      }
    } catch (IOException ex) {
      throw new PgkbException("Cannot find file " + dataFile, ex);
    } finally {
      // Both sessions are closed on success and on failure.
      HibernateUtils.close(previewSession);
      HibernateUtils.close(liveSession);
    }
  }

  protected void importPathwayInteractions(org.dramevel.api.pathway.Pathway pgkbPathway,
      Pathway bpPathway, Session previewSession) throws PgkbException {
    // The pathway's RDF id guards against importing its interactions twice while the lookup map
    // lasts; the value stored here is the RDF id itself, not an accession id.
    String key = bpPathway.getRDFId();
    if (!m_pathwayLookups.containsKey(key)) {
      m_pathwayLookups.put(key, key);
      Set<org.biopax.paxtools.model.level3.Process> pathwayComps = bpPathway.getPathwayComponent();
      sf_logger.info("pathway component size = " + pathwayComps.size());
      // importing one interaction at a time
      for (Object pathwayComp : pathwayComps) {
        // Only interactions are imported here. Physical entities were handled by the entity pass,
        // pathway steps are logged and skipped, and nested pathways enter the model only when an
        // interaction or control refers to them, through importComponentPathway.
        if (pathwayComp instanceof PhysicalEntity) {
          sf_logger.warn(" Shouldn't happen: getPathwayPE: physicalEntity " +
              ((PhysicalEntity) pathwayComp).getRDFId());
          continue;
        } else if (pathwayComp instanceof PathwayStep) {
          sf_logger.warn(" getPathwayPE: pathwayStep " +
              ((PathwayStep) pathwayComp).getRDFId());
          continue;
        } else if (pathwayComp instanceof Pathway) {
          continue;
        } else if (pathwayComp instanceof Interaction) {
          importInteraction(pgkbPathway, (Interaction) pathwayComp, previewSession);
        } else {
          m_warningStack.add("Please contact dev for this error: Unexpected pathwayComponent class " +
              pathwayComp.getClass());
        }
      }
    }
  }

  /**
   * Joins notes with a semicolon rather than a line break. For example, the note "a" plus
   * "pgkb.role==x" gives "a;pgkb.role==x", and a null note gives just the new text.
   */
  private String addNewLineToNote(String originalNote, String newLine) {
    StringBuilder newNote = new StringBuilder();
    if (originalNote != null) {
      newNote.append(originalNote);
      newNote.append(";");
    }
    newNote.append(newLine);
    return newNote.toString();
  }

  private void addLiterature(Session session, LiteratureAware litAware, Entity biopaxEntity)
      throws PgkbException {
    // The id of every PublicationXref is looked up as an article; a failed lookup becomes a
    // warning, so the remaining xrefs are still tried.
    for (Xref xref : biopaxEntity.getXref()) {
      if (xref instanceof PublicationXref) {
        try {
          litAware.addLiterature(LiteratureUtils
              .lookupOrCreateLiterature(session, LiteratureType.ARTICLE, xref.getId()));
        } catch (PgkbException ex) {
          sf_logger.warn("Error looking up PMID:" + xref.getId(), ex);
          m_warningStack.add("Can't find PMID:" + xref.getId() + " - " + ex.getMessage());
        }
      }
    }
  }

  /**
   * Tells whether any comment has the given key. StringUtils.split treats "==" as a set of
   * separator characters, so any run of '=' splits the comment: "pgkb.role==x" and "pgkb.role=x"
   * both give the key "pgkb.role". A comment that splits into three or more parts has no key and
   * never matches.
   */
  private boolean commentsContains(Entity biopaxEntity, String commentKey) {
    Set<String> comments = biopaxEntity.getComment();
    for (String comment : comments) {
      String[] keyValue = StringUtils.split(comment, "==");
      String key = null;
      if (keyValue.length == 2) {
        key = keyValue[0].trim();
      } else if (keyValue.length == 1) {
        key = keyValue[0].trim();
      }
      if (commentKey.equals(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A standard name that starts with "Black Box", in any case, marks a pathway that
   * importComponentPathway turns into a black box event; a null name never matches.
   */
  protected boolean isPhenotypePathway(Pathway l3Pwy) {
    return StringUtils.startsWithIgnoreCase(l3Pwy.getStandardName(), "Black Box");
  }

  /**
   * A "Component Pathway" prefix marks a reference to a pathway already stored, which
   * importComponentPathway finds through its "DrameVel" xref.
   */
  protected boolean isComponentPathway(Pathway l3Pwy) {
    return StringUtils.startsWithIgnoreCase(l3Pwy.getStandardName(), "Component Pathway");
  }

  /**
   * Copies cell type, states, role notes, cellular location and literature from a BioPAX entity's
   * comments and fields onto a stored entity. Comments have the key==value form and are split the
   * same way as in commentsContains; unknown keys are ignored.
   */
  private void transferEntityProperties(Entity biopaxEntity, BasicEntity pgkbEntity, Session session)
      throws PgkbException {

    Set<String> comments = biopaxEntity.getComment();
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
      if ("pgkb.cell".equals(key)) {
        // A value of "NA", in any case, means no cell type. A comment with no value gets a null
        // value, which passes this test and ends in the warning that asks for a value.
        if (!"NA".equalsIgnoreCase(value)) {
          // "liver cell" is replaced by "hepatocyte" before the CL lookup.
          if ("liver cell".equalsIgnoreCase(value)) {
            value = "hepatocyte";
          }
          OntologyTerm cellTypeTerm = StringUtils.isBlank(value) ? null : OntologyUtils
              .getOntologyTermFromTerm(session, OntologyResource.CL, value);
          if (cellTypeTerm != null) {
            pgkbEntity.setCellType(cellTypeTerm);
          } else {
            if (StringUtils.isBlank(value)) {
              m_warningStack.add("You should enter a value for Cell property for element [" +
                  biopaxEntity.getStandardName() + " - " + biopaxEntity.getRDFId() + "]");
            } else {
              m_warningStack.add("Can't find ontology term in CL for " + value +
                  " for element [" +
                  biopaxEntity.getStandardName() + " - " + biopaxEntity.getRDFId() + "]");
            }
          }
        }
      } else if ("pgkb.state".equals(key)) {
        // States accumulate through addState, so several pgkb.state comments give several states.
        // A blank or unknown value only adds a warning, and a blank value is reported as not
        // found.
        if (!"NA".equalsIgnoreCase(value)) {
          OntologyTerm stateTerm = StringUtils.isBlank(value) ? null : OntologyUtils
              .getOntologyTermFromTerm(session, OntologyResource.PATHVISIO_STATE, value);
          if (stateTerm != null) {
            pgkbEntity.addState(stateTerm);
          } else {
            m_warningStack.add("Can't find ontology term in PathVisio State Microdictionary for " +
                "State property " + value +
                " for element [" + biopaxEntity.getStandardName() + " - " +
                biopaxEntity.getRDFId() + "]");
          }
        }
      } else if ("pgkb.role".equals(key)) {
        // The whole role comment, key included, is appended to the note.
        pgkbEntity.setNote(addNewLineToNote(pgkbEntity.getNote(), comment));
      }
    }
    CellularLocationVocabulary cellLoc;
    // Only simple physical entities and complexes carry a cellular location; any other entity type
    // warns and returns at once, so its literature is not added by this method.
    if (biopaxEntity instanceof SimplePhysicalEntity) {
      cellLoc = ((SimplePhysicalEntity) biopaxEntity).getCellularLocation();
    } else if (biopaxEntity instanceof Complex) {
      cellLoc = ((Complex) biopaxEntity).getCellularLocation();
    } else {
      m_warningStack.add("Unrecognized entity type " + biopaxEntity.getClass().getSimpleName());
      return;
    }
    if (cellLoc == null) {
      m_warningStack.add("Element [" + biopaxEntity.getStandardName() + " - " +
          biopaxEntity.getRDFId() + "] has unknown cellular location.");
    } else {
      Set<String> terms = cellLoc.getTerm();
      // Exactly one location term is required; zero or several terms give a warning and no
      // location. A term that is missing from GO is skipped without a warning.
      if (terms.size() != 1) {
        m_warningStack.add("There are " + terms.size() + " terms for cellular location!");
      } else {
        for (String term : terms) {
          OntologyTerm cellLocTerm =
              OntologyUtils.getOntologyTermFromTerm(session, OntologyResource.GO, term);
          if (cellLocTerm != null) {
            pgkbEntity.setCellularLocation(cellLocTerm);
          }
        }
      }
    }
    addLiterature(session, pgkbEntity, biopaxEntity);
  }

  /**
   * Add properties by transferring info from comments and cross references.
   *
   * @param biopaxInteraction  - biopax Interaction (super class of Conversion and Control).
   * @param pgkbInteraction - pgkb BasicInteraction (super class of Conversion and Control)
   */
  private void transferInteractionProperties(Interaction biopaxInteraction,
      BasicInteraction pgkbInteraction, Session session) throws PgkbException {
    // Only the line strength and interaction type comments are kept, appended whole to the note.
    // keyValue[0] is read without a length check, so each comment is expected to be non-empty.
    Set<String> comments = biopaxInteraction.getComment();
    for (String comment : comments) {
      String[] keyValue = StringUtils.split(comment, "==");
      String key = keyValue[0].trim();
      if ("pgkb.lineStrength".equals(key) || "pgkb.biopaxInteractionType".equals(key)) {
        pgkbInteraction.setNote(addNewLineToNote(pgkbInteraction.getNote(), comment));
      }
    }
    addLiterature(session, pgkbInteraction, biopaxInteraction);
    Set<Xref> xrefs = biopaxInteraction.getXref();
    for (Xref xref : xrefs) {
      // Only unification xrefs become cross references, and only those whose db is "reactome" in
      // any case; other unification dbs give a warning. Other xref types are ignored here, apart
      // from the publication xrefs that addLiterature handles.
      if (xref instanceof UnificationXref) {
        if (xref.getDb().equalsIgnoreCase("reactome")) {
          pgkbInteraction.addCrossReference(CrossReferenceUtils.
              createXref(session, CrossReferenceResource.REACTIOME_REACTION, xref.getId()));
        } else {
          m_warningStack.add("Contact dev for this error: reaction cross reference db not suppported (please add) " +
              xref.getDb());
        }
      }
    }
  }

  /**
   * Given a set of specific Biopax entities, order and return a set of corresponding pgkb entities
   *
   * @param biopaxEntities - set of biopax entities (e.g. proteins, complex)
   * @return ordered set of pgkb entities or components in Pathway/interactions
   * @throws PgkbException
   */
  private SortedSet<AccessionIdentifier> translateAccessionObjects(
      org.dramevel.api.pathway.Pathway pgkbPathway,
      Collection<? extends Entity> biopaxEntities, Session previewSession)
      throws PgkbException {

    // The sorted set orders the result by the natural order of AccessionIdentifier and drops
    // objects that compare equal, so a record reached through two BioPAX entities appears once.
    SortedSet<AccessionIdentifier> baseEntities = Sets.newTreeSet();
    for (Entity biopaxEntity : biopaxEntities) {
      // One RDF id can map to several records, for example a gene group matched to several genes,
      // and each record becomes its own participant.
      Set<AccessionObject> accObjs = m_RDFIdToAccessionObjectsMap.get(biopaxEntity.getRDFId());
      if (accObjs != null) {
        for (AccessionObject obj : accObjs) {
          AccessionIdentifier ai =
              translateAccessionObject(pgkbPathway, biopaxEntity, obj, previewSession);
          if (ai != null) {
            baseEntities.add(ai);
          }
        }
      } else if (biopaxEntity instanceof Pathway) {
        // An unmatched BioPAX pathway is resolved as a black box event or as a stored component
        // pathway; any other pathway yields null and is left out.
        AccessionIdentifier componentPathway =
            importComponentPathway(pgkbPathway, (Pathway) biopaxEntity, previewSession);
        if (componentPathway != null) {
          baseEntities.add(componentPathway);
        }
      } else {
        // Any other unmatched entity is dropped with a warning; this happens when the entity pass
        // found no record for it.
        m_warningStack.add("Please contact dev for this error: No item returned for RDFId " +
            biopaxEntity.getRDFId());
      }
    }
    return baseEntities;
  }

  /**
   * Turns one matched record into the participant stored in an interaction, in one of three ways.
   * A complex record is used as it is, with a new wrapper entity for each record matched to each
   * component RDF id collected during the graph walk. A record that is already a pathway entity is
   * reused and renamed. Any other record, such as a gene, is wrapped in a new entity that
   * references it. In every case the result is also added to the pathway's components.
   */
  private BasicEntity translateAccessionObject(org.dramevel.api.pathway.Pathway pgkbPathway,
      Entity biopaxEntity, AccessionObject obj, Session previewSession)
      throws PgkbException {
    if (obj instanceof ComplexEntity) {
      pgkbPathway.addPathwayComponent(obj);
      Set<String> componentsRDFIds = m_complexToComponentsMap.get(biopaxEntity.getRDFId());
      if (componentsRDFIds != null) {
        for (String id : componentsRDFIds) {
          // A component that was never matched has no records and is skipped without a warning.
          Set<AccessionObject> compnentObjs = m_RDFIdToAccessionObjectsMap.get(id);
          if (compnentObjs == null) {
            continue;
          }
          for (AccessionObject componentObject : compnentObjs) {
            // Component wrappers take their cell type, states, location and literature from the
            // complex's own BioPAX entity, because transferEntityProperties is given biopaxEntity
            // and not the component.
            org.dramevel.api.pathway.Entity componentEntity =
                HibernateUtils.newInstance(previewSession, DbEntity.class);
            componentEntity.setName("Complex component of " + obj.getName());
            pgkbPathway.addPathwayComponent(componentEntity);
            componentEntity.setReference(componentObject);
            transferEntityProperties(biopaxEntity, componentEntity, previewSession);
            ((ComplexEntity) obj).addComponentEntity(componentEntity);
          }
        }
      }
      transferEntityProperties(biopaxEntity, (ComplexEntity) obj, previewSession);
      addLiterature(previewSession, (LiteratureAware) obj, biopaxEntity);
      return (ComplexEntity) obj;
    } else if (obj instanceof org.dramevel.api.pathway.Entity) {
      transferEntityProperties(biopaxEntity, (org.dramevel.api.pathway.Entity) obj, previewSession);
      // The BioPAX standard name replaces the stored name only when it is not blank.
      if (!StringUtils.isBlank(biopaxEntity.getStandardName())) {
        obj.setName(biopaxEntity.getStandardName());
      }
      pgkbPathway.addPathwayComponent(obj);
      return (org.dramevel.api.pathway.Entity) obj;
    } else {
      // A new wrapper is created on every call, so a record used by two different interactions
      // gets two wrappers. The wrapper is saved before its properties are copied onto it.
      org.dramevel.api.pathway.Entity pgkbEntity =
          HibernateUtils.newInstance(previewSession, DbEntity.class);
      if (!StringUtils.isBlank(biopaxEntity.getStandardName())) {
        pgkbEntity.setName(biopaxEntity.getStandardName());
      }
      pgkbPathway.addPathwayComponent(pgkbEntity);
      pgkbEntity.setReference(obj);
      previewSession.save(pgkbEntity);
      transferEntityProperties(biopaxEntity, pgkbEntity, previewSession);
      addLiterature(previewSession, pgkbEntity, biopaxEntity);
      return pgkbEntity;
    }
  }

  /**
   * Resolves a BioPAX pathway that is used as a participant or as a control target. A black box
   * pathway becomes one black box event per RDF id while the lookup map lasts, and a component
   * pathway loads the stored pathway named by its "DrameVel" xref. Any other pathway, or a
   * component pathway without that xref, returns null.
   */
  private AccessionIdentifier importComponentPathway(org.dramevel.api.pathway.Pathway pgkbPathway,
      Pathway componentPathway, Session previewSession)
      throws PgkbException {
    if (isPhenotypePathway(componentPathway)) {
      String phenoKey = componentPathway.getRDFId();
      if (!m_pathwayLookups.containsKey(phenoKey)) {
        BlackBoxEvent pgkbPhenotypeBlackBoxEvent =
            HibernateUtils.newInstance(previewSession, DbBlackBoxEvent.class);
        pgkbPathway.addPathwayComponent(pgkbPhenotypeBlackBoxEvent);
        pgkbPhenotypeBlackBoxEvent.setName(componentPathway.getStandardName());
        previewSession.save(pgkbPhenotypeBlackBoxEvent);
        // The accession id is stored under the RDF id, so later references load this event instead
        // of creating another one.
        m_pathwayLookups.put(phenoKey, pgkbPhenotypeBlackBoxEvent.getAccessionId());
        addLiterature(previewSession, pgkbPhenotypeBlackBoxEvent, componentPathway);
        return pgkbPhenotypeBlackBoxEvent;
      } else {
        return (BlackBoxEvent) previewSession
            .load(DbBlackBoxEvent.class, m_pathwayLookups.get(phenoKey));
      }
    } else if (isComponentPathway(componentPathway)) {
      Set<Xref> xrefs = componentPathway.getXref();
      String pathwayId = null;
      for (Xref xref : xrefs) {
        // The db name must equal "DrameVel" exactly. If several such xrefs exist, the last one
        // wins.
        if ("DrameVel".equals(xref.getDb())) {
          pathwayId = xref.getId();
        }
      }
      if (pathwayId != null) {
        org.dramevel.api.pathway.Pathway pgkbComponentPathway =
            (org.dramevel.api.pathway.Pathway) previewSession
                .load(DbPathway.class, pathwayId);
        // The loaded pathway joins this pathway's components; importFile skips pathway components
        // when it copies submission records, so this pathway keeps its own.
        pgkbPathway.addPathwayComponent(pgkbComponentPathway);
        addLiterature(previewSession, pgkbComponentPathway, componentPathway);
        return pgkbComponentPathway;
      } else {
        m_warningStack.add("Could not retrive id for " + componentPathway.getStandardName());
      }
    }
    return null;
  }

  /**
   * Imports an interaction once per RDF id while the lookup map lasts. Conversions and controls
   * are handed to their own importers, and any other interaction type is built here. The name
   * comes from the pgkb.reactionName comment, or from the standard name when that comment is
   * blank.
   */
  private BasicInteraction importInteraction(org.dramevel.api.pathway.Pathway pgkbPathway,
      Interaction interaction, Session previewSession) throws PgkbException {
    String key = interaction.getRDFId();
    String reactionName = getValueFromComments(interaction.getComment(), "pgkb.reactionName");
    if (StringUtils.isBlank(reactionName)) {
      reactionName = interaction.getStandardName();
    }
    if (!m_pathwayLookups.containsKey(key)) {
      if (interaction instanceof Conversion) {
        sf_logger.info(" importInteraction: conversion " + interaction.getRDFId());
        return importConversion(pgkbPathway, (Conversion) interaction, previewSession);
      } else if (interaction instanceof Control) {
        sf_logger.info(" importInteraction: control " + interaction.getRDFId());
        return importControl(pgkbPathway, (Control) interaction, previewSession);
      } else {
        sf_logger.info("Interaction: " + interaction.getRDFId() + " " + interaction.getStandardName());
        // A generic interaction takes its participants from the BioPAX participant set; only
        // template reactions get a classification here.
        org.dramevel.api.pathway.Interaction pgkbInteraction =
            HibernateUtils.newInstance(previewSession, DbInteraction.class);
        pgkbPathway.addPathwayComponent(pgkbInteraction);
        pgkbInteraction.setParticipants(
            translateAccessionObjects(pgkbPathway, interaction.getParticipant(), previewSession));
        if (interaction instanceof TemplateReaction) {
          sf_logger.info("importInteraction: TemplateReaction");
          pgkbInteraction.setInteractionClassification(InteractionClassification.TEMPLATE_REACTION);
        } else {
          sf_logger.info(" importInteraction: interaction " + interaction.getRDFId());
        }
        pgkbInteraction.setName(reactionName);
        // The interaction is saved before its properties are copied and before its accession id is
        // stored under the RDF id.
        previewSession.save(pgkbInteraction);
        transferInteractionProperties(interaction, pgkbInteraction, previewSession);
        m_pathwayLookups.put(key, pgkbInteraction.getAccessionId());
        return pgkbInteraction;
      }
    } else {
      // A repeated RDF id loads the earlier record by the accession id stored in m_pathwayLookups,
      // which is why that map must hold accession ids and not visited marks during this pass.
      return (BasicInteraction) previewSession.
          load(DbInteraction.class, m_pathwayLookups.get(key));
    }
  }

  /**
   * Builds a conversion once per RDF id: the classification comes from the BioPAX subtype, then
   * the direction is set, left participants become inputs and right participants become outputs.
   * The lookup entry is written before saving, and a repeated RDF id loads the stored conversion.
   */
  private org.dramevel.api.pathway.Conversion importConversion(
      org.dramevel.api.pathway.Pathway pgkbPathway,
      Conversion conversion,
      Session previewSession)
      throws PgkbException {
    String key = conversion.getRDFId();
    String reactionName = getValueFromComments(conversion.getComment(), "pgkb.reactionName");
    if (StringUtils.isBlank(reactionName)) {
      reactionName = conversion.getStandardName();
    }
    org.dramevel.api.pathway.Conversion pgkbConversion;
    if (!m_pathwayLookups.containsKey(key)) {
      pgkbConversion =
          HibernateUtils.newInstance(previewSession, DbConversion.class);
      pgkbPathway.addPathwayComponent(pgkbConversion);
      if (conversion instanceof BiochemicalReaction) {
        sf_logger.info("BiochemicalReaction: " + key + " " + reactionName);
        pgkbConversion.setInteractionClassification(InteractionClassification.BIOCHEMICAL_REACTION);
      } else if (conversion instanceof Transport) {
        sf_logger.info("Transport: " + key + " " + reactionName);
        pgkbConversion.setInteractionClassification(InteractionClassification.TRANSPORT);
      } else if (conversion instanceof ComplexAssembly) {
        sf_logger.info("ComplexAssembly: " + key + " " + reactionName);
        pgkbConversion.setInteractionClassification(InteractionClassification.COMPLEX_ASSEMBLY);
      } else {
        sf_logger.info("Conversion: " + key + " " + reactionName);
        pgkbConversion.setInteractionClassification(InteractionClassification.CONVERSION);
      }
      pgkbConversion.setName(reactionName);
      // Direction defaults to ANY. A null BioPAX direction keeps that default, the three known
      // values map across, and any other value warns and also keeps ANY.
      pgkbConversion.setDirection(ConversionDirection.ANY);
      if (conversion.getConversionDirection() != null) {
        ConversionDirectionType dir = conversion.getConversionDirection();
        if (dir == ConversionDirectionType.LEFT_TO_RIGHT) {
          pgkbConversion.setDirection(ConversionDirection.LEFT_TO_RIGHT);
        } else if (dir == ConversionDirectionType.RIGHT_TO_LEFT) {
          pgkbConversion.setDirection(ConversionDirection.RIGHT_TO_LEFT);
        } else if (dir == ConversionDirectionType.REVERSIBLE) {
          pgkbConversion.setDirection(ConversionDirection.REVERSIBLE);
        } else {
          m_warningStack.add("Contact dev for this error: Unrecognized conversion direction " +
              dir.name());
        }
      }
      // Inputs and outputs are translated through m_RDFIdToAccessionObjectsMap, so entities that
      // the entity pass could not match are missing from them.
      pgkbConversion
          .setInputs(translateAccessionObjects(pgkbPathway, conversion.getLeft(), previewSession));
      pgkbConversion
          .setOutputs(translateAccessionObjects(pgkbPathway, conversion.getRight(), previewSession));
      m_pathwayLookups.put(key, pgkbConversion.getAccessionId());
      previewSession.save(pgkbConversion);
      transferInteractionProperties(conversion, pgkbConversion, previewSession);
    } else {
      pgkbConversion = (org.dramevel.api.pathway.Conversion)
          previewSession.load(DbConversion.class, m_pathwayLookups.get(key));
    }
    return pgkbConversion;
  }

  /**
   * Builds a control once per RDF id: the classification comes from the BioPAX subtype, the
   * controllers are translated into records, and each controlled process becomes a target.
   * Controlled interactions go through importInteraction, so a target that was already built is
   * reused rather than built again.
   */
  private org.dramevel.api.pathway.Control importControl(
      org.dramevel.api.pathway.Pathway pgkbPathway,
      Control control,
      Session previewSession)
      throws PgkbException {
    String key = control.getRDFId();
    String reactionName = getValueFromComments(control.getComment(), "pgkb.reactionName");
    if (StringUtils.isBlank(reactionName)) {
      reactionName = control.getStandardName();
    }
    org.dramevel.api.pathway.Control pgkbControl;
    if (!m_pathwayLookups.containsKey(key)) {
      pgkbControl = HibernateUtils.newInstance(previewSession, DbControl.class);
      pgkbPathway.addPathwayComponent(pgkbControl);
      // A control that is none of the three named subtypes gets the plain CONTROL classification.
      if (control instanceof TemplateReactionRegulation) {
        sf_logger.info("TemplateReactionRegulation: " + key + " " + reactionName);
        pgkbControl
            .setInteractionClassification(InteractionClassification.TEMPLATE_REACTION_REGULATION);
      } else if (control instanceof Modulation) {
        sf_logger.info("Modulation: " + key + " " + reactionName);
        pgkbControl.setInteractionClassification(InteractionClassification.MODULATION);
      } else if (control instanceof Catalysis) {
        sf_logger.info("Catalysis: " + key + " " + reactionName);
        pgkbControl.setInteractionClassification(InteractionClassification.CATALYSIS);
      } else {
        sf_logger.info("Control: " + key + " " + reactionName);
        pgkbControl.setInteractionClassification(InteractionClassification.CONTROL);
      }
      pgkbControl.setControllers(
          translateAccessionObjects(pgkbPathway, control.getController(), previewSession));
      pgkbControl.setName(reactionName);
      // The control is saved before its targets are imported, but its lookup entry is written only
      // afterwards, so this RDF id is not yet cached while its targets are imported.
      previewSession.save(pgkbControl);
      Set<org.biopax.paxtools.model.level3.Process> controlledProcesses = control.getControlled();
      for (org.biopax.paxtools.model.level3.Process controlled : controlledProcesses) {
        if (controlled instanceof Interaction) {
          pgkbControl.addTarget(
              importInteraction(pgkbPathway, (Interaction) controlled, previewSession));
        } else if (controlled instanceof Pathway) {
          AccessionIdentifier target =
              importComponentPathway(pgkbPathway, (Pathway) controlled, previewSession);
          // A controlled pathway that resolves to nothing is left out of the targets.
          if (target != null) {
            pgkbControl.addTarget(target);
          }
        } else {
          m_warningStack.add("Please contact dev for this error: " +
              "importControl: Unexpected control process " +
              controlled.getClass() + "[" + controlled.getDisplayName() + ":" +
              controlled.getRDFId() + "]");
        }
      }
      transferInteractionProperties(control, pgkbControl, previewSession);
      m_pathwayLookups.put(key, pgkbControl.getAccessionId());
    } else {
      pgkbControl = (org.dramevel.api.pathway.Control)
          previewSession.load(DbControl.class, m_pathwayLookups.get(key));
    }
    return pgkbControl;
  }

  /**
   * Matches one BioPAX entity to stored records by its cross references, or by name and comments
   * when it has no usable xrefs. A new LuceneObjectFinder is opened for each entity and closed in
   * the finally block, and any exception is rethrown as a PgkbException that names the entity.
   */
  protected void convertEntityToDramevelPathway(Entity pe,
      org.dramevel.api.pathway.Pathway pgkbPathway,
      Session session)
      throws PgkbException {

    LuceneObjectFinder objFinder = new LuceneObjectFinder();
    objFinder.open();
    try {
      // The xrefs are gathered into a new set, so the entity reference's xrefs can be added
      // without changing the BioPAX model. The HashSet also drops duplicates, and its iteration
      // order decides which xref is tried first.
      Set<Xref> xrefs = Sets.newHashSet(pe.getXref());
      // check the xref on PE's entityref
      EntityReference er = null;
      // Only these five types are asked for an entity reference; complexes and other entities use
      // only their own xrefs.
      if (pe instanceof Protein) {
        er = ((Protein) pe).getEntityReference();
      } else if (pe instanceof SmallMolecule) {
        er = ((SmallMolecule) pe).getEntityReference();
      } else if (pe instanceof Dna) {
        er = ((Dna) pe).getEntityReference();
      } else if (pe instanceof Rna) {
        er = ((Rna) pe).getEntityReference();
      } else if (pe instanceof DnaRegion) {
        er = ((DnaRegion) pe).getEntityReference();
      }
      if (er != null) {
        for (Xref entityXref : er.getXref()) {
          xrefs.add(entityXref);
        }
      }
      if (xrefs.size() != 0) {
        int publicationXrefCount = 0;
        for (Xref xr : xrefs) {
          if (xr instanceof PublicationXref) {
            // publication xrefs are only counted here
            publicationXrefCount++;
          } else {
            // matchMetaDataWithXref returns two flags: whether the xref matched a record, and
            // whether the entity should also be tried as a drug by its name.
            boolean[] returnVal =
                matchMetaDataWithXref(pe.getRDFId(), pgkbPathway, xr.getDb(), xr.getId(),
                    xr.getComment(),
                    xr.getRDFId(), pe.getStandardName(), session);
            boolean matched = returnVal[0];
            boolean checkDrugByName = returnVal[1];
            // The first successful match ends the search, so an entity gets records from one xref
            // at most.
            if (matched) {
              break;
            }
            if (checkDrugByName) {
              matched =
                  checkForDrugs(session, pe.getStandardName(), pe.getRDFId(), objFinder, pgkbPathway);
              if (matched) {
                break;
              }
            }
          }
        }
        // Name-based matching runs only when every xref is a publication xref, which also means
        // that no match ended the loop early. An entity whose other xrefs all failed to match gets
        // no name-based fallback.
        if ((publicationXrefCount == xrefs.size())
            && (!(pe instanceof org.dramevel.api.pathway.Pathway))) {
          matchMetaDataWithoutXref(pgkbPathway, pe.getStandardName(), pe.getRDFId(),
              pe.getComment(), session, objFinder);
        }
      } else {
        // With no xrefs at all, a pgkb.type comment equal to the gene group type name sends the
        // entity to handleGeneGroup; anything else is matched by name and comments.
        String type = getValueFromComments(pe.getComment(), "pgkb.type");
        if (!StringUtils.isBlank(type) && type.equals(PgkbType.GENE_GROUP.getName())) {
          handleGeneGroup(pe, pgkbPathway, session);
        } else if (!(pe instanceof org.dramevel.api.pathway.Pathway)) {
          matchMetaDataWithoutXref(pgkbPathway, pe.getStandardName(), pe.getRDFId(),
              pe.getComment(), session, objFinder);
        }
      }
    } catch (Exception ex) {
      throw new PgkbException("Error converting entity to DrameVel pathway - error on " +
          pe.getDisplayName(), ex);
    } finally {
      objFinder.close();
    }
  }

  /**
   * Maps a gene group entity to the member genes listed in its pgkb.memberGenes comment, or to one
   * new entity named after the group when that comment is blank. Each gene found is added to the
   * pathway's genes and to the RDF id map, so the group's RDF id ends up with one record per gene
   * found.
   */
  private void handleGeneGroup(Entity pe,
      org.dramevel.api.pathway.Pathway pgkbPathway,
      Session session) throws PgkbException {
    String commentValue = getValueFromComments(pe.getComment(), "pgkb.memberGenes");
    String physicalEntityRdfId = pe.getRDFId();
    String physicalEntityName = pe.getStandardName();
    String geneKeyPE = new StringBuilder().append("PhysicalEntity ")
        .append(physicalEntityRdfId).append(" ").append("(")
        .append(physicalEntityName).append(")").toString();
    if (StringUtils.isBlank(commentValue)) {
      org.dramevel.api.pathway.Entity pathwayElement =
          HibernateUtils.newInstance(session, DbEntity.class);
      pathwayElement.setName(physicalEntityName);
      addToRDFIdToAccessionObjectsMap(physicalEntityRdfId, pathwayElement);
      session.save(pathwayElement);
    } else {
      // Members are tab-separated "id::symbol" pairs, and only the id is used: for "g1::A\tg2::B"
      // the ids are g1 and g2. StringUtils.split treats "::" as separator characters, so any run
      // of colons splits, and an entry with no colon is used whole as the id.
      String[] genes = StringUtils.split(commentValue, "\t");
      for (String g : genes) {
        String[] idSymbol = StringUtils.split(g, "::");
        String id = idSymbol[0];
        String geneKeyPEXref = geneKeyPE + " &xref " + id;
        String MatchedGeneMapValue = "DrameVel " + id + " " + geneKeyPEXref;
        Gene gene = (Gene) session.get(DbGene.class, id);
        if (gene != null) {
          pgkbPathway.addGene(gene);
          addToRDFIdToAccessionObjectsMap(physicalEntityRdfId, gene);
          // The match map is keyed by gene symbol, so a later match with the same symbol replaces
          // the earlier value.
          m_geneMatchOnePathwayMap.put(gene.getSymbol(), MatchedGeneMapValue);
        } else {
          // The file-wide map keeps only the first missing id of each group, while the per-pathway
          // map is keyed by group and id and so keeps each one.
          if (!m_geneNoMatchMap.containsKey(geneKeyPE)) {
            m_geneNoMatchMap.put(geneKeyPE, id);
          }
          if (!m_geneNoMatchOnePathwayMap.containsKey(geneKeyPEXref)) {
            m_geneNoMatchOnePathwayMap.put(geneKeyPEXref, id);
          }
          m_warningStack.add("Didn't find gene match for " + id);
        }
      }
    }
  }

  /**
   * Returns an existing pathway or creates a new one, based on the data source of the pathway.
   *
   * @param l3Pw     BioPax Level3 Pathway object
   * @return an existing pathway or a new pathway, or null if the data source isn't supported
   */
  private org.dramevel.api.pathway.Pathway getDramevelPathway(Pathway l3Pw,
      Session previewSession, List<org.dramevel.api.pathway.Pathway> newPathways,
      List<Submission> newSubmissions, List<org.dramevel.api.pathway.Pathway> existingPathways,
      String userId) throws PgkbException {
    // Picks the cross reference resource from the pathway's data sources, then finds or creates
    // the stored pathway for it. isExternal starts true and becomes false only for a "DrameVel"
    // source; the postfix is passed with the name to getOrCreateDramevelPathway.
    CrossReferenceResource xrefRes = null;
    Set<Provenance> provenances = l3Pw.getDataSource();
    String pathwayNamePostfix = "";
    boolean isExternal = true;
    // check data source
    if (provenances.size() > 1) {
      // Several data sources only give a warning; the first recognised one, in the set's iteration
      // order, decides the resource.
      m_warningStack.add("There are more than one data source for pathway " + l3Pw.getRDFId());
    }
    Boolean foundOne = false;
    // Sources with blank names are skipped, and an unrecognized name warns before the next source
    // is tried. The checks run in this order, so a name containing both a Pathway Interaction
    // Database phrase and "DrameVel" takes the former resource.
    for (Provenance prov : provenances) {
      String provName = StringUtils.stripToNull(prov.getStandardName());
      if (provName == null) {
        continue;
      }
      if (provName.contains("Pathway Interaction Database BioCarta Data")) {
        xrefRes = CrossReferenceResource.PID_BIOCARTA_IMPORTED_PATHWAY;
        pathwayNamePostfix = " - (BioCarta via Pathway Interaction Database)";
        foundOne = true;
        isExternal = true;
      } else if (provName.contains("Pathway Interaction Database Reactome Data")) {
        xrefRes = CrossReferenceResource.PID_REACTOME_IMPORTED_PATHWAY;
        pathwayNamePostfix = " - (Reactome via Pathway Interaction Database)";
        foundOne = true;
        isExternal = true;
      } else if (provName.contains("Pathway Interaction Database NCI-Nature Curated Data")) {
        xrefRes = CrossReferenceResource.PID_NIC_NATURE_CURATED_PATHWAY;
        pathwayNamePostfix = " - (Pathway Interaction Database NCI-Nature Curated)";
        foundOne = true;
        isExternal = true;
      } else if (provName.contains("HumanCyc")) {
        xrefRes = CrossReferenceResource.HUMANCYC_PATHWAY;
        pathwayNamePostfix = " - (HumanCyc)";
        foundOne = true;
        isExternal = true;
      } else if (provName.contains("DrameVel")) {
        xrefRes = CrossReferenceResource.DRAMEVEL;
        pathwayNamePostfix = "";
        foundOne = true;
        // Only a DrameVel source marks the pathway as not external, and it gets no name postfix.
        isExternal = false;
      } else {
        m_warningStack.add(" Unsupported pathway data source " + provName);
      }
      // The loop stops at the first recognised source, so later sources are neither checked nor
      // warned about.
      if (foundOne) {
        break;
      }
    }
    org.dramevel.api.pathway.Pathway pgkbPathway = null;
    // With no recognised source the pathway gets a warning and null is returned, and importFile
    // moves on to the next pathway.
    if (xrefRes != null) {
      // getPathwayId may return null, for example for a "DrameVel" RDF id that does not split into
      // three parts; that null is passed on as it is.
      String pwId = getPathwayId(l3Pw, xrefRes);
      pgkbPathway = getOrCreateDramevelPathway(previewSession,
          xrefRes,
          pwId,
          l3Pw.getComment(),
          l3Pw.getStandardName(),
          pathwayNamePostfix,
          userId,
          newSubmissions,
          newPathways,
          existingPathways,
          isExternal);
    } else {
      m_warningStack.add("Couldn't extract pathway id from " + l3Pw.getRDFId());
    }
    return pgkbPathway;
  }

  /**
   * Recursively gather all physical entities from a Pathway.
   *
   * @param l3Pwy
   */
  protected Set<Entity> getPathwayEntities(Pathway l3Pwy) {
    // Walks the pathway's components once per RDF id while the visited set lasts, collecting
    // physical entities from direct components, pathway steps and interactions. Nested pathways
    // are not walked here.
    Set<Entity> pathwayEntities = Sets.newHashSet();
    String key = l3Pwy.getRDFId();
    if (!m_pathwayLookups.containsKey(key)) {
      m_pathwayLookups.put(key, key);
      Set<org.biopax.paxtools.model.level3.Process> pathwayComps = l3Pwy.getPathwayComponent();
      for (Object pathwayComp : pathwayComps) {
        if (pathwayComp instanceof PhysicalEntity) {
          // Direct physical entities have no enclosing complex, so null is passed.
          pathwayEntities.addAll(getPhysicalEntities((Entity) pathwayComp, null));
        } else if (pathwayComp instanceof PathwayStep) {
          pathwayEntities.addAll(getPathwayStepEntities((PathwayStep) pathwayComp));
        } else if (pathwayComp instanceof Pathway) {
          continue;
        } else if (pathwayComp instanceof Interaction) {
          pathwayEntities.addAll(getInteractionEntities((Interaction) pathwayComp));
        } else {
          m_warningStack.add("Unexpected pathwayComponent class " + pathwayComp.getClass());
        }
      }
    }
    return pathwayEntities;
  }

  /**
   * Recursively collects the physical entity itself and the components of a complex. Saves visited
   * ids to lookup map.
   *
   * @param pe           Physical Entity
   * @param complexRDFId RDF id of the enclosing complex, or null
   */
  private Set<Entity> getPhysicalEntities(Entity pe, @Nullable String complexRDFId) {
    // Returns the entity itself and, for a complex, every entity reached through its components,
    // skipping any RDF id already visited. Leaves met inside a complex are recorded under that
    // complex's RDF id in m_complexToComponentsMap, which translateAccessionObject later uses to
    // build component wrappers.
    Set<Entity> entities = Sets.newHashSet();
    if (pe != null) {
      String key = pe.getRDFId();
      if (!m_pathwayLookups.containsKey(key)) {
        // A nested complex is walked with its own RDF id, so its leaves are recorded under it and
        // not under the outer complex, and the nested complex itself is not recorded as a
        // component.
        if (pe instanceof Complex) {
          entities.add(pe);
          Set<PhysicalEntity> complexComps = ((Complex) pe).getComponent();
          for (PhysicalEntity complexComp : complexComps) {
            entities.addAll(getPhysicalEntities(complexComp, pe.getRDFId()));
          }
        } else {
          entities.add(pe);
          // An entity first reached outside a complex is already visited when the complex is
          // walked, so it is not recorded as that complex's component. For example, if a protein
          // is a conversion input before its complex is seen, the complex gets no entry for it.
          if (complexRDFId != null) {
            Set<String> componentsRDFIds = m_complexToComponentsMap.get(complexRDFId);
            if (componentsRDFIds == null) {
              componentsRDFIds = Sets.newHashSet();
              m_complexToComponentsMap.put(complexRDFId, componentsRDFIds);
            }
            componentsRDFIds.add(pe.getRDFId());
          }
        }
        // The entity is marked visited only after its components have been walked.
        m_pathwayLookups.put(key, key);
      }
    } else {
      m_warningStack.add("getPhysicalEntities: Physical Entity is null.");
    }
    return entities;
  }

  /**
   * Recursively gather all physical entities from an interaction.
   *
   * @param inter - biopax interaction (can be a conversion or control)
   */
  private Set<Entity> getInteractionEntities(Interaction inter) {
    // Conversions and controls are expanded by their own walkers. Any other interaction adds its
    // participants as given, without expanding complexes and without marking them visited.
    Set<Entity> interactionEntities = Sets.newHashSet();
    String key = inter.getRDFId();
    if (!m_pathwayLookups.containsKey(key)) {
      if (inter instanceof Conversion) {
        interactionEntities.addAll(getConversionEntities((Conversion) inter));
      } else if (inter instanceof Control) {
        interactionEntities.addAll(getControlEntities((Control) inter));
      } else {
        Set<Entity> ips = inter.getParticipant();
        for (Entity ip : ips) {
          interactionEntities.add(ip);
        }
      }
      // The delegated walkers also mark this RDF id; the second put has no further effect because
      // the value is the key itself.
      m_pathwayLookups.put(key, key);
    }
    return interactionEntities;
  }

  /**
   * Collects every entity on both sides of a conversion, expanding complexes through
   * getPhysicalEntities.
   */
  private Set<Entity> getConversionEntities(Conversion convsn) {
    Set<Entity> conversionEntities = Sets.newHashSet();
    String key = convsn.getRDFId();
    if (!m_pathwayLookups.containsKey(key)) {
      Set<PhysicalEntity> lefts = convsn.getLeft();
      for (PhysicalEntity left : lefts) {
        conversionEntities.addAll(getPhysicalEntities(left, null));
      }
      Set<PhysicalEntity> rights = convsn.getRight();
      for (PhysicalEntity right : rights) {
        conversionEntities.addAll(getPhysicalEntities(right, null));
      }
      m_pathwayLookups.put(key, key);
    }
    return conversionEntities;
  }

  private Set<Entity> getControlEntities(Control contrl) {
    Set<Entity> controlEntities = Sets.newHashSet();
    String key = contrl.getRDFId();
    if (!m_pathwayLookups.containsKey(key)) {
      // Controllers are walked as physical entities even when a controller is a pathway; in that
      // case the pathway itself is added to the set.
      Set<Controller> controllerEntities = contrl.getController();
      for (Controller controller : controllerEntities) {
        controlEntities.addAll(getPhysicalEntities(controller, null));
      }
      Set<org.biopax.paxtools.model.level3.Process> controlledProcesses = contrl.getControlled();
      for (org.biopax.paxtools.model.level3.Process controlled : controlledProcesses) {
        // Controlled interactions are walked recursively, so the entities of a controlled
        // conversion are gathered even when that conversion is not a direct pathway component;
        // controlled pathways are skipped.
        if (controlled instanceof Interaction) {
          controlEntities.addAll(getInteractionEntities((Interaction) controlled));
        } else if (controlled instanceof Pathway) {
          continue;
        } else {
          m_warningStack.add("Contact dev for this error: getControlEntities: Unexpected control process " +
              controlled.getClass());
        }
      }
      m_pathwayLookups.put(key, key);
    }
    return controlEntities;
  }

  private Set<Entity> getPathwayStepEntities(PathwayStep pwstp) {
    Set<Entity> pathwayStepEntities = Sets.newHashSet();
    String key = pwstp.getRDFId();
    if (!m_pathwayLookups.containsKey(key)) {
      // Only conversions and controls are expanded from a step; any other process, including
      // template reactions and nested pathways, only gives a warning.
      Set<org.biopax.paxtools.model.level3.Process> stepInteractions = pwstp.getStepProcess();
      for (org.biopax.paxtools.model.level3.Process stepInteraction : stepInteractions) {
        if (stepInteraction instanceof Conversion) {
          pathwayStepEntities.addAll(getConversionEntities((Conversion) stepInteraction));
        } else if (stepInteraction instanceof Control) {
          pathwayStepEntities.addAll(getControlEntities((Control) stepInteraction));
        } else {
          m_warningStack.add("Unexpected step interaction process class " + stepInteraction.getClass());
        }
      }
      m_pathwayLookups.put(key, key);
    }
    return pathwayStepEntities;
  }

  /**
   * For the three Pathway Interaction Database resources the id comes from the pathway's RDF id,
   * for DrameVel from its "PA" RDF id, and for HumanCyc it is the id of the first HumanCyc
   * unification xref. Returns null for any other resource.
   */
  protected String getPathwayId(Pathway l3Pw, CrossReferenceResource xrefRes) {
    String rdfId = l3Pw.getRDFId();
    String pathwayId = null;
    if (xrefRes.equals(CrossReferenceResource.PID_BIOCARTA_IMPORTED_PATHWAY)
        || xrefRes.equals(CrossReferenceResource.PID_NIC_NATURE_CURATED_PATHWAY)
        || xrefRes.equals(CrossReferenceResource.PID_REACTOME_IMPORTED_PATHWAY)
        ) {
      pathwayId = getPIDPathwayId(rdfId);
    } else if (xrefRes.equals(CrossReferenceResource.DRAMEVEL)) {
      // For an RDF id of the form a.b.c the id is c. StringUtils.split merges adjacent dots, so
      // a.b..c still gives c, while a.b gives null.
      String[] parts = StringUtils.split(rdfId, ".");
      // parts[0] = PA
      // parts[1] = 8 zeros
      // parts[2] = integer id
      if (parts.length == 3) {
        pathwayId = parts[2];
      }
    } else if (xrefRes.equals(CrossReferenceResource.HUMANCYC_PATHWAY)) {
      for (Xref xref : l3Pw.getXref()) {
        // The xref db is compared with the resource's short name, ignoring case, and the first
        // match in the xref set's iteration order is returned.
        if (xref instanceof UnificationXref && xrefRes.getShortName().equalsIgnoreCase(xref.getDb())) {
          return xref.getId();
        }
      }
    }
    return pathwayId;
  }
}
