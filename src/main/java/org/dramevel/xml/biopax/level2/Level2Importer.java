/*
 * Imports BioPAX Level 2 OWL files into the program's pathway store. importFile parses a file with
 * Paxtools and keeps only the human pathways. For each one it finds or creates a matching pathway
 * record in the preview database, flattens the BioPAX graph of steps, interactions, conversions,
 * controls and complexes into a set of leaf physical entities, and matches each entity against
 * existing data. The recursive walkers share the inherited m_pathwayLookups map, which importFile
 * clears before each pathway, so an RDF id that is already marked is not expanded again within one
 * walk. Warnings and match results build up in inherited maps and decide whether the preview work
 * is copied to the live database.
 */
package org.dramevel.xml.biopax.level2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.biopax.paxtools.io.SimpleIOHandler;
import org.biopax.paxtools.model.BioPAXLevel;
import org.biopax.paxtools.model.Model;
import org.biopax.paxtools.model.level2.InteractionParticipant;
import org.biopax.paxtools.model.level2.bioSource;
import org.biopax.paxtools.model.level2.complex;
import org.biopax.paxtools.model.level2.control;
import org.biopax.paxtools.model.level2.conversion;
import org.biopax.paxtools.model.level2.dataSource;
import org.biopax.paxtools.model.level2.interaction;
import org.biopax.paxtools.model.level2.pathway;
import org.biopax.paxtools.model.level2.pathwayComponent;
import org.biopax.paxtools.model.level2.pathwayStep;
import org.biopax.paxtools.model.level2.physicalEntity;
import org.biopax.paxtools.model.level2.physicalEntityParticipant;
import org.biopax.paxtools.model.level2.process;
import org.biopax.paxtools.model.level2.publicationXref;
import org.biopax.paxtools.model.level2.unificationXref;
import org.biopax.paxtools.model.level2.xref;
import org.hibernate.Session;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.submission.Submission;
import org.dramevel.util.LuceneObjectFinder;
import org.dramevel.util.PathwayUtils;
import org.dramevel.xml.biopax.BiopaxImporter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BioPAX Level 2 Importer
 */
public class Level2Importer extends BiopaxImporter {
  private static final Logger sf_logger = LoggerFactory.getLogger(Level2Importer.class);
  /**
   * Caches the flattened entity set of each pathway, keyed by its RDF id. importFile fills it and
   * only resetForImportDirectory clears it. So a pathway whose RDF id reappears in a later file of
   * the same directory run reuses the set built the first time instead of walking its own graph.
   */
  protected Map<String,Set<physicalEntity>> m_pathwayEntitiesMap = Maps.newHashMap();
  
  @Override
  protected void resetForImportDirectory() {
    // Clears the entity cache and every report map so nothing from an earlier directory leaks into
    // the next. m_pathwayLookups is not cleared here because importFile clears it before each
    // walk.
    m_pathwayEntitiesMap.clear();
    m_geneNoMatchMap.clear();
    m_geneMatchOnePathwayMap.clear();
    m_geneNoMatchOnePathwayMap.clear();
    m_warningStack.clear();
    m_unsupportedDbMap.clear();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void importFile(File dataFile, boolean ignoreWarnings, boolean purgeData,  String userId, String pathwayName) throws PgkbException {
    // Reads one BioPAX Level 2 OWL file, converts its human pathways into DrameVel pathways
    // against the preview database, reports what it found, and commits to live only if there are
    // no warnings or ignoreWarnings is set.
    if (dataFile.isDirectory()) {
      // Only a directory is rejected up front. A missing plain file fails when the stream is
      // opened below and goes through the IOException branch.
      throw new PgkbException("Not a file: " + dataFile);
    }
    // deletePathways runs only on the committing pass, when both flags are true, so a first review
    // run that ends with warnings leaves stored pathways alone.
    if (ignoreWarnings && purgeData) {
      deletePathways(dataFile.getName());
    }
    
    // Both sessions start as null so the finally block can close whichever were opened; the live
    // session is opened only when the import commits.
    Session previewSession = null;
    Session liveSession = null;
    try {
            // open session
      previewSession = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

      FileInputStream in = new FileInputStream(dataFile);
      SimpleIOHandler jenaIoHandlerL2 = new SimpleIOHandler(BioPAXLevel.L2);
      Model level2;
      try {
        // The whole file is parsed into an in-memory model before any pathway is processed, and
        // the stream is closed in the finally block even if parsing throws.
        level2 = jenaIoHandlerL2.convertFromOWL(in);
      } finally {
        in.close();
      }
      // getObjects yields every pathway object in the model, including ones that are also
      // components of other pathways, so each is processed here on its own.
      Set<pathway> pws = level2.getObjects(pathway.class);
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Number of pathways to process: " + pws.size());
      }
      List<Submission> newSubmissions = Lists.newArrayList();
      List<Pathway> newPathways = Lists.newArrayList();
      List<Pathway> existingPathways = Lists.newArrayList();
      
      // counter is incremented only at the bottom of the loop body. Pathways that leave through
      // continue, because of the name filter or the two hard-coded names, do not advance it, so it
      // numbers only the pathways that reach the organism check.
      int counter = 0;
      int humanPathwayCounter = 0;
      int nonhumsanPathwayCounter = 0;
      for (pathway pw : pws) {
        if (counter < pws.size()) {
          // for debugging one pathway
          if (pathwayName != null) {
            // When pathwayName is set, every pathway whose name differs, ignoring case, is
            // skipped, which limits a run to that one pathway.
            if (!pw.getNAME().equalsIgnoreCase(pathwayName)) {
              if (sf_logger.isDebugEnabled()) {
                sf_logger.debug("-- skipped " + pw.getNAME());
              }
              continue;
            }
          }
          // skip "Fc-epsilon receptor I signaling in mast cells" for now, need to remove after the webserver issue is fixed
          if (pw.getNAME().equals("Fc-epsilon receptor I signaling in mast cells")) {
            sf_logger.warn("-- skipping (remove logic once PID fixes webserver) " + pw.getNAME());
            continue;
          //skip ceramide signaling pathway - only for NCI-Nature_Curated.owl
          } else if (dataFile.getName().equalsIgnoreCase("NCI-Nature_Curated.owl") && pw.getNAME().equals("ceramide signaling pathway")) {
            sf_logger.warn("-- skipping (remove logic once PID fixes data) " + pw.getNAME());
            continue;
          }

          bioSource bs = pw.getORGANISM();
          boolean isHumanPathway = false;
          // For this one file name every pathway counts as human and its organism is not read.
          // Other files decide from the taxon xref of the pathway's organism through the inherited
          // isHumanPathway. A pathway with no organism adds a warning and is counted as non-human.
          if (dataFile.getName().equalsIgnoreCase("humancyc-biopax2.owl")) {
            isHumanPathway = true;
          } else {
            if (bs!=null) {
              unificationXref organismXref = bs.getTAXON_XREF();
              String orgnismXrefDb = organismXref.getDB();
              String orgnismXrefDbVersion = organismXref.getDB_VERSION();
              String orgnismXrefId = organismXref.getID();
              isHumanPathway = isHumanPathway(orgnismXrefDb, orgnismXrefDbVersion, orgnismXrefId);
            } else {
              m_warningStack.add("Pathway BioSource is null");
            }
          }
          if (isHumanPathway) {
            // Adding this header to m_warningStack means any file with at least one human pathway
            // ends with a non-empty warning stack, so committing such a file needs ignoreWarnings
            // true.
            m_warningStack.add(" ------------------ pathway " + pw.getNAME());
            if (sf_logger.isDebugEnabled()) {
                sf_logger.debug("++ processing human pathway " + pw.getNAME());
            }
            humanPathwayCounter++;

            // A null result, which happens when no recognized data source is found, does not stop
            // the entity matching below; each entity is then handed a null pathway.
            Pathway dramevelPathway = getDramevelPathway(pw, previewSession, newPathways, newSubmissions, existingPathways, userId); // can be null
            
            if (sf_logger.isDebugEnabled()) {
              sf_logger.debug(" Pathway " + counter + " : " + pw.getNAME() + " " + pw.getRDFId());
            }
            Set<physicalEntity> pes;
            String key = pw.getRDFId();
            // A cached set skips the walk entirely. A fresh walk first clears m_pathwayLookups,
            // because ids marked while walking the previous pathway would otherwise come back as
            // empty sets. For example, if protein P belongs to pathways A and B, then without the
            // clear B's walk would find P already marked and leave it out.
            if (m_pathwayEntitiesMap.containsKey(key)) {
                pes = m_pathwayEntitiesMap.get(key);
            } else {
                m_pathwayLookups.clear();
                pes = getPathwayPhysicalEntities(pw);
                m_pathwayEntitiesMap.put(pw.getRDFId(), pes);
            }

            if (sf_logger.isDebugEnabled()) {
              sf_logger.debug(" physicalEntity size " + pes.size());
            }
            for (physicalEntity pe : pes) {
              // Plain interaction participants are added as returned, without the null check that
              // getPhysicalEntities makes, so each entry is checked here before conversion.
              if (pe!=null) {
                if (sf_logger.isDebugEnabled()) {
                  sf_logger.debug(" physicalEntity " + pe.getNAME() + " " + pe.getRDFId());
                }
                convertPhysicalEntityToDramevelPathway(pe, dramevelPathway, previewSession);
              } else {
                m_warningStack.add(" importToDramevel(..): Physical Entity is null!");
              }
            }
            
            if (sf_logger.isDebugEnabled()) {
              PathwayUtils.logPathway(dramevelPathway, sf_logger);
            }
            
            // The per-pathway report runs before the one-pathway match maps are cleared, so each
            // report covers only this pathway; the whole-file maps are not cleared here.
            reportGeneMatching(GENE_MATCH_PATHWAY); // report for each pathway for debugging review 

            // Clear one pathway reporting  
            m_geneMatchOnePathwayMap.clear();
            m_geneNoMatchOnePathwayMap.clear();

          }  else {
            nonhumsanPathwayCounter++;
          }
        }
        counter++;
      }  ///// for

      // reporting
      boolean hasWarnings = false;
      // Any unmatched gene, unsupported database or warning entry sets hasWarnings. For example,
      // one "Pathway BioSource is null" entry is enough, and then nothing reaches live unless the
      // call is repeated with ignoreWarnings true.
      if (m_geneNoMatchMap.size() > 0 || m_unsupportedDbMap.size() > 0 || m_warningStack.size() > 0) {
        hasWarnings = true;
        sf_logger.warn("BioPAX level2 Pathway import process returned warnings.  Please review the warnings.  If OK to ignore and commit, please call the function again and pass true for ignoreWarnings.");
      }

      // The reports run whether or not the import commits, so a blocked run still shows what needs
      // review.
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

      if (!hasWarnings || ignoreWarnings) {
        // commit data to Live
        liveSession = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
        // savePathways gets both sessions and the three lists filled during the loop; the preview
        // session stays open until the finally block.
        PathwayUtils.savePathways(liveSession, previewSession, newPathways, newSubmissions, existingPathways);
      }

    } catch (IOException ex) {
      // An IOException from opening, reading or closing the input stream is rethrown as
      // PgkbException with the file in the message.
      throw new PgkbException("Cannot find file " + dataFile, ex);
    } finally {
      // The live session is closed before the preview one; liveSession is still null here when the
      // import did not commit.
      HibernateUtils.close(liveSession);
      HibernateUtils.close(previewSession);
    }
  }

  /**
   * Matches one entity to DrameVel data and adds it to the pathway. The first xref that matches
   * ends the search. A failure is logged and swallowed, so one bad entity does not stop the rest
   * of the pathway.
   */
  private void convertPhysicalEntityToDramevelPathway(physicalEntity pe, Pathway dramevelPathway, Session session) {
    // A new finder is created and opened for each entity and closed in the finally block, so no
    // finder is shared between entities.
    LuceneObjectFinder objFinder = new LuceneObjectFinder();
    try {
      objFinder.open();
      boolean matched;
      
      Set<xref> xrefs = pe.getXREF();
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("xref size = " + xrefs.size());
      }
      // An entity with no xrefs is matched by its name, RDF id and comment. An entity whose xrefs
      // are all publication xrefs passes through the loop without any match attempt, including by
      // name.
      if (xrefs.size() != 0) {
        for (xref xr : xrefs) {
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("  xref db and id " + xr.getDB() + " " + xr.getID());
          }
          // skip publicationXref for this case, it's not really the pathway's xref,
          // but somehow this owl file store the paper's xref under the pathway entries.
          if (!(xr instanceof publicationXref)) {
            // Two flags come back: index 0 says the xref matched, and index 1 says a drug lookup
            // by entity name should be tried. When neither ends the search the loop moves on to
            // the next xref, so one entity name can be looked up as a drug once per such xref.
            boolean[] returnVal = matchMetaDataWithXref(pe.getRDFId(), dramevelPathway, xr.getDB(), xr.getID(), xr.getCOMMENT(),
                    xr.getRDFId(), pe.getNAME(), session);
            matched = returnVal[0];
            boolean checkDrugByName = returnVal[1];
            if (matched) {
                return;
            }
            if (checkDrugByName) {
                matched = checkForDrugs(session, pe.getNAME(), pe.getRDFId(), objFinder, dramevelPathway);
                if (matched) {
                    return;
                }
            }
          }
        }
      } else {
        matchMetaDataWithoutXref(
                dramevelPathway, pe.getNAME(), pe.getRDFId(), pe.getCOMMENT(), session, objFinder);
      }
    } catch (Exception ex) {
      // Catching Exception means any failure, including one while opening the finder, costs only
      // this entity.
      sf_logger.error("Error converting physical entity", ex);
    } finally {
      objFinder.close();
    }
  }
  
  
  
  //it gets extracted dramevel pathway if it exists, otherwise creates new one and reports
  //
  private Pathway getDramevelPathway(pathway l2Pw, Session previewSession, List<Pathway> newPathways,
          List<Submission> newSubmissions, List<Pathway> existingPathways, String userId) throws PgkbException {
    
    // Picks the DrameVel resource from the first data source name it recognizes, then breaks out
    // of both loops. Names it does not recognize before that add warnings. With no recognized name
    // the result is null.
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug(" getpharmgkbpathway: " + l2Pw.getRDFId());
    }    
    CrossReferenceResource xrefRes = null;
    Set<dataSource> dsSet = l2Pw.getDATA_SOURCE();
    String pathwayNamePostfix = "";
    // More than one data source is only a warning; the loops below still settle on the first
    // recognized name in the sets' iteration order.
    if (dsSet.size() > 1) {
      m_warningStack.add("There are more than one data source for pathway " + l2Pw.getRDFId());
    }
    Boolean foundOne = false;
    for (dataSource ds : dsSet) {
      Set<String> dsNames = ds.getNAME();
      if (dsNames.size() > 1) {
        m_warningStack.add("There are more than one name for dataSource " + ds.getRDFId());
      }
      for (String dsName : dsNames) {
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("  datasource: " + ds.getNAME());
        }
        // Names are tested by substring in this fixed order, so a name containing two of the
        // phrases takes the earlier branch. Each name read before the first recognized one adds a
        // warning, and names after it are never read because of the breaks.
        if (dsName != null && dsName.contains("Pathway Interaction Database BioCarta Data")) {
          xrefRes = CrossReferenceResource.PID_BIOCARTA_IMPORTED_PATHWAY;
          pathwayNamePostfix = " - (BioCarta via Pathway Interaction Database)";
          foundOne = true;
        } else if (dsName != null && dsName.contains("Pathway Interaction Database Reactome Data")) {
          xrefRes = CrossReferenceResource.PID_REACTOME_IMPORTED_PATHWAY;
          pathwayNamePostfix = " - (Reactome via Pathway Interaction Database)";
          foundOne = true;
        } else if (dsName != null && dsName.contains("Pathway Interaction Database NCI-Nature Curated Data")) {
          xrefRes = CrossReferenceResource.PID_NIC_NATURE_CURATED_PATHWAY;
          pathwayNamePostfix = " - (Pathway Interaction Database NCI-Nature Curated)";
          foundOne = true;
        } else if (dsName != null && dsName.contains("HumanCyc")) {
          xrefRes = CrossReferenceResource.HUMANCYC_PATHWAY;
          pathwayNamePostfix = " - (HumanCyc)";
          foundOne = true;
        } else {
          // todo: better handling
          m_warningStack.add(" Unsupported pathway data source " + dsName);
        }
        if (foundOne) {
          break;
        }
      }
      if (foundOne) {
        break;
      }
    }
    
    // create new DrameVel pathway
    Pathway dramevelPathway = null;
    if (xrefRes != null) {
      // getPathwayId can return null for the HUMANCYC_PATHWAY resource when no matching
      // unification xref exists, and that null is passed on to getOrCreateDramevelPathway
      // unchanged.
      String pwId = getPathwayId(l2Pw, xrefRes);
      dramevelPathway = getOrCreateDramevelPathway(previewSession, xrefRes, pwId, l2Pw.getCOMMENT(), l2Pw.getNAME(), pathwayNamePostfix, userId, newSubmissions, newPathways, existingPathways, true);
    } else {
      m_warningStack.add("Couldn't extract pathway id from " + l2Pw.getRDFId());
    }
    if (dramevelPathway==null)
      System.out.println("dramevel Pathway is null");
    return dramevelPathway;
  }

  
  //gets all physical entities for each pathway
  private Set<physicalEntity> getPathwayPhysicalEntities(pathway pwy) {
    Set<physicalEntity> pathwayPhysicalEntities = Sets.newHashSet();

    String key = pwy.getRDFId();
    // The pathway's own id is marked before its components are read, so a repeat call for the same
    // pathway returns an empty set until m_pathwayLookups is cleared again.
    if (!m_pathwayLookups.containsKey(key)) {
      m_pathwayLookups.put(key, key);
      Set<pathwayComponent> pathwayComps = pwy.getPATHWAY_COMPONENTS();

      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("pathway component size = " + pathwayComps.size());
      }
      
      // Each component kind goes to its own walker and the results are unioned. Nested pathways
      // add nothing, so entities found only in a sub-pathway are not added to the parent, and any
      // other class adds a warning.
      for (Object pathwayComp : pathwayComps) {
        if (pathwayComp instanceof physicalEntity) {
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug(" getPathwayPE: physicalEntity " + ((physicalEntity) pathwayComp).getRDFId());
          } 
          pathwayPhysicalEntities.addAll(getPhysicalEntities((physicalEntity) pathwayComp));
        } else if (pathwayComp instanceof pathwayStep) {
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug(" getPathwayPE: pathwayStep " + ((pathwayStep) pathwayComp).getRDFId());
          } 
          pathwayPhysicalEntities.addAll(getPathwayStepPhysicalEntities((pathwayStep) pathwayComp));
        }  else if (pathwayComp instanceof pathway) {
           // nested pathways are skipped
        } else if (pathwayComp instanceof interaction) {
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug(" getPathwayPE: physicalEntity " + ((interaction) pathwayComp).getRDFId());
          }           
          pathwayPhysicalEntities.addAll(getInteractionPhysicalEntities((interaction) pathwayComp)); 
        } else {
          m_warningStack.add("Unexpected pathwayComponent class "+ pathwayComp.getClass());
        }
      }
    } else if (sf_logger.isDebugEnabled()) {
        sf_logger.debug(" Already visited " + key);
    }
    return pathwayPhysicalEntities;
  }

  
  //Gets phyical entities from other physical entities (i.e. if it's complex, gets all of its members)
  private Set<physicalEntity> getPhysicalEntities(physicalEntity pe) {
    Set<physicalEntity> physicalEntities = Sets.newHashSet();
    if (pe != null) {
      String key = pe.getRDFId();
      if (!m_pathwayLookups.containsKey(key)) {
        // A complex contributes only its leaf members, never itself. Each component participant's
        // entity is flattened recursively, so a complex holding proteins A and B plus another
        // complex holding C yields {A, B, C}. The complex's id is marked only after its members
        // are expanded.
        if (pe instanceof complex) {
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("processing comoplex " + key);
          }
          Set<physicalEntityParticipant> complexComps = ((complex) pe).getCOMPONENTS();
          for (physicalEntityParticipant complexComp : complexComps) {
            physicalEntity complexCompPe = complexComp.getPHYSICAL_ENTITY();
            physicalEntities.addAll(getPhysicalEntities(complexCompPe));
          }
        } else {
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug(" getPE: physicalEntity " + pe.getRDFId());
          }
          physicalEntities.add(pe);
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("adding physical entity " + key);
          }
        }
        m_pathwayLookups.put(key, key);
      } else if (sf_logger.isDebugEnabled()) {
        sf_logger.debug(" Already visited " + key);
      }
    } else {
      // A null entity adds a warning and contributes an empty set.
      m_warningStack.add("getPhysicalEntities(..): Physical Entity is null.");
    }
    return physicalEntities;
  }

  
  //Gets physical entities from interaction
  private Set<physicalEntity> getInteractionPhysicalEntities(interaction inter) {
    Set<physicalEntity> interactionPhysicalEntities = Sets.newHashSet();
    String key = inter.getRDFId();
    if (!m_pathwayLookups.containsKey(key)) {
      // The conversion and control walkers check and mark this same RDF id, which is still
      // unmarked when they are entered because this method marks it only afterwards. Any other
      // interaction adds the entities of its physicalEntityParticipant participants directly, so a
      // complex among them is kept whole rather than flattened, and other participant kinds are
      // ignored.
      if (inter instanceof conversion) {
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug(" getInterPE: conversion " + inter.getRDFId());
        } 
        interactionPhysicalEntities.addAll(getConversionPhysicalEntities((conversion) inter));
      } else if (inter instanceof control ) {
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug(" getInterPE: control " + inter.getRDFId());
        } 
        interactionPhysicalEntities.addAll(getControlPhysicalEntities((control) inter));
      } else {
        Set<InteractionParticipant> ips = inter.getPARTICIPANTS();
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug(" getInterPE: interaction " + inter.getRDFId());
          sf_logger.debug(inter.getNAME() + " has " + ips.size() +  " number of participants ");
        } 
        for (InteractionParticipant ip : ips) {
          if (ip instanceof physicalEntityParticipant) {
            interactionPhysicalEntities.add(((physicalEntityParticipant) ip).getPHYSICAL_ENTITY());
          }
        }
      }
      
      m_pathwayLookups.put(key, key);
    } else if (sf_logger.isDebugEnabled()) {
        sf_logger.debug(" Already visited " + key);
    }
    return interactionPhysicalEntities;
  }


  private Set<physicalEntity> getConversionPhysicalEntities(conversion convsn) {
    Set<physicalEntity> conversionPhysicalEntities = Sets.newHashSet();
    String key = convsn.getRDFId();
    if (!m_pathwayLookups.containsKey(key)) {
      Set<physicalEntityParticipant> leftParticipants = convsn.getLEFT();
      Set<physicalEntityParticipant> rightParticipants = convsn.getRIGHT();
      // Left participants are flattened before right ones. An entity on both sides appears once,
      // because the second visit finds it already marked.
      for (physicalEntityParticipant left : leftParticipants) {
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug(" getConvPE: left " + left.getRDFId());
        } 
        conversionPhysicalEntities.addAll(getPhysicalEntities(left.getPHYSICAL_ENTITY()));
      }
      for (physicalEntityParticipant right : rightParticipants) {
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug(" getConvPE: right " + right.getRDFId());
        } 
        conversionPhysicalEntities.addAll(getPhysicalEntities(right.getPHYSICAL_ENTITY()));
      }
      m_pathwayLookups.put(key, key);
    } else if (sf_logger.isDebugEnabled()) {
        sf_logger.debug(" Already visited " + key);
    }
    return conversionPhysicalEntities;
  }


  //Gets physical entities from control
  private Set<physicalEntity> getControlPhysicalEntities(control contrl) {
    Set<physicalEntity> controlPhysicalEntities = Sets.newHashSet();
    String key = contrl.getRDFId();
    if (!m_pathwayLookups.containsKey(key)) {
      // Controllers' entities are flattened first, then everything reached through the controlled
      // processes. A controlled interaction may itself be a conversion or another control, which
      // getInteractionPhysicalEntities routes back to the matching walker.
      Set<physicalEntityParticipant> controllerParticipants = contrl.getCONTROLLER();
      for (physicalEntityParticipant controller : controllerParticipants) {
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug(" getControlPE: controller " + controller.getRDFId());
        }
        controlPhysicalEntities.addAll(getPhysicalEntities(controller.getPHYSICAL_ENTITY()));
      }

      Set<process> controlledProcesses = contrl.getCONTROLLED();
      for (process controlled : controlledProcesses) {
        if (controlled instanceof interaction) {
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug(" getcontrolPE: controlled " + controlled.getRDFId());
          } 
          controlPhysicalEntities.addAll(getInteractionPhysicalEntities((interaction) controlled));
        } else {
          // A controlled process that is not an interaction contributes nothing and only adds a
          // warning.
          m_warningStack.add("Unexpected control process " + controlled.getClass());
        }
      }
      m_pathwayLookups.put(key, key);
    } else if (sf_logger.isDebugEnabled()) {
        sf_logger.debug(" Already visited " + key);
    }
    return controlPhysicalEntities;
  }


  private Set<physicalEntity> getPathwayStepPhysicalEntities(pathwayStep pwstp) {
    Set<physicalEntity> pathwayStepPhysicalEntities = Sets.newHashSet();
    String key = pwstp.getRDFId();
    if (!m_pathwayLookups.containsKey(key)) {
      Set<process> stepInteractions = pwstp.getSTEP_INTERACTIONS();
      // Only conversions and controls are walked inside a step. A step process of any other class,
      // including a plain interaction that getPathwayPhysicalEntities would expand, only adds a
      // warning.
      for (process stepInteraction : stepInteractions) {
        if (stepInteraction instanceof conversion) {
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug(" getStepPE: conversion " + stepInteraction.getRDFId());
          } 
          pathwayStepPhysicalEntities.addAll(getConversionPhysicalEntities((conversion) stepInteraction));
        } else if (stepInteraction instanceof control) {
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug(" getStepPE: control " + stepInteraction.getRDFId());
          } 
          pathwayStepPhysicalEntities.addAll(getControlPhysicalEntities((control) stepInteraction));
        } else {
          m_warningStack.add("Unexpected step interaction process class " + stepInteraction.getClass());
        }
      }
      m_pathwayLookups.put(key, key);
    } else if (sf_logger.isDebugEnabled()) {
        sf_logger.debug(" Already visited " + key);
    }
    return pathwayStepPhysicalEntities;
  }

   
  
  protected String getPathwayId(pathway pw, CrossReferenceResource xrefRes) {
    // Chooses the external id for the resource picked in getDramevelPathway. The three
    // imported-database resources derive it from the pathway's RDF id through the inherited
    // getPIDPathwayId.
    if (xrefRes.equals(CrossReferenceResource.PID_BIOCARTA_IMPORTED_PATHWAY)
            || xrefRes.equals(CrossReferenceResource.PID_NIC_NATURE_CURATED_PATHWAY)
            || xrefRes.equals(CrossReferenceResource.PID_REACTOME_IMPORTED_PATHWAY)) {
       return getPIDPathwayId(pw.getRDFId());
    } else if (xrefRes.equals(CrossReferenceResource.HUMANCYC_PATHWAY)) {
      // the first HumanCyc unification xref gives the pathway id
      Set<xref> xrefs = pw.getXREF();
      for (xref x : xrefs) {
        // HUMANCYC_PATHWAY takes the id of the first unification xref, in set iteration order,
        // whose database equals the resource's short name ignoring case.
        if (x instanceof unificationXref && x.getDB().equalsIgnoreCase(CrossReferenceResource.HUMANCYC_PATHWAY.getShortName())) {
          {
            return x.getID();
          }
        }
      }
    }
    // Any other resource, or a pathway without such an xref, gives null.
    return null;
  }  
  

}
