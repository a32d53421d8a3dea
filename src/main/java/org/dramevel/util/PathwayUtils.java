/*
 * Reads, prints, logs, saves, approves and tears down pathways and their components through
 * Hibernate sessions. Components are stored as accession identifiers, and each one's object type
 * decides which persistent class is loaded; separatePathwayComponents, approve,
 * deletePathwayComponents and logPathway all branch on that type. savePathways writes new pathways
 * and their components to the preview session, hands new submissions to SubmissionManager, then
 * moves modified pathways to the live session through approve. listEntities builds a tab-separated
 * report from getConversions, resolveEntities and resolveControls. clearPathway strips a pathway's
 * links and deletes its components, and on request detaches it from related pathways and alternate
 * views.
 */
package org.dramevel.util;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.hibernate.Session;
import org.dramevel.api.Dataset;
import org.dramevel.api.Disease;
import org.dramevel.api.Drug;
import org.dramevel.api.Gene;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.Person;
import org.dramevel.api.pathway.BlackBoxEvent;
import org.dramevel.api.pathway.ComplexEntity;
import org.dramevel.api.pathway.Control;
import org.dramevel.api.pathway.Conversion;
import org.dramevel.api.pathway.Entity;
import org.dramevel.api.pathway.Interaction;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.db.ApprovableAccessionObject;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.pathway.DbBlackBoxEvent;
import org.dramevel.db.pathway.DbComplexEntity;
import org.dramevel.db.pathway.DbControl;
import org.dramevel.db.pathway.DbConversion;
import org.dramevel.db.pathway.DbEntity;
import org.dramevel.db.pathway.DbInteraction;
import org.dramevel.db.pathway.DbPathway;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.model.submission.Submission;
import org.dramevel.submission.LifecycleHelper;
import org.dramevel.submission.SubmissionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * classes and methods which are often useful for processing
 * pathways, regardless of the source
 *
 */
public class PathwayUtils {
  /**
   * Shared logger for this class's warnings, debug and info output; logPathway writes to the
   * logger passed in instead.
   */
  private static final Logger sf_logger = LoggerFactory.getLogger(PathwayUtils.class);

  public static final String LIVE = "-live";
  public static final String PREVIEW = "-preview";



  /**
   * Joins each pathway to its cross references and keeps the pathways whose cross reference
   * matches both the resource and the resource id. The query has no distinct, so a pathway
   * carrying two matching cross references is listed twice. Hibernate's raw list is returned
   * unchecked as pathways.
   */
  public static List<Pathway> getPathwaysFromXref(Session session, CrossReferenceResource xrefRes, String id) throws PgkbException {
      return session.createQuery(
              "select pathway from "+ DbPathway.class.getSimpleName()+" pathway "+
              " join pathway.crossReferences xref " +
              " where xref.resource=? and xref.resourceId=?")
      .setParameter(0, xrefRes).setString(1, id)
      .list();
  }

  /**
   * Writes a plain-text report: a header line "accession: name", one row per gene, drug and
   * disease, then a tab-separated table with one line per conversion. Each conversion line gives
   * resolved inputs, resolved outputs, resolved controllers and article evidence, so a line could
   * read "PA1:ABC;PA2:XYZ<TAB>PA3:DEF<TAB><TAB>111;222" for a conversion with no controls.
   */
  @SuppressWarnings("unchecked")
  public static void listEntities(Pathway pathway, PrintWriter writer, Session session)
  throws PgkbException {
      writer.print(pathway.getAccessionId());
      writer.print(": ");
      writer.println(pathway.getName());

      listEntities(pathway.getGenes(), writer);
      listEntities(pathway.getDrugs(), writer);

      listEntities(pathway.getDiseases(), writer);

      writer.println("From\tTo\tControlled by\tEvidence");
      // Evidence is requested, so the array has two slots: index 0 holds the sorted conversions
      // and index 1 the evidence multimap. The two unchecked casts below rely on that layout.
      Object[] comps = PathwayUtils.getConversions(session, pathway, true);
      SortedSet<Conversion> components = (SortedSet<Conversion>)comps[0];
      SetMultimap<Conversion, String> componentEvidence = (SetMultimap<Conversion, String>)comps[1];

      // skipNulls keeps a null literature resource id from failing the join; such an id is simply
      // left out.
      Joiner joiner = Joiner.on(";").skipNulls();

      for (Conversion conversion : components) {
          // Inputs and outputs are resolved first, so a row shows the identifier an entity
          // references wherever it has one, not the entity record itself.
          printAccessionIdentifiers(writer, PathwayUtils.resolveEntities(session, conversion.getInputs()));
          writer.print("\t");
          printAccessionIdentifiers(writer, PathwayUtils.resolveEntities(session, conversion.getOutputs()));
          writer.print("\t");
          printAccessionIdentifiers(writer, PathwayUtils.resolveControls(session, conversion.getControls()));
          writer.print("\t");
          // A conversion with no article evidence ends its line right after the last tab, so every
          // row still has four columns.
          if (componentEvidence.containsKey(conversion)) {
              writer.print(joiner.join(componentEvidence.get(conversion)));
          }
          writer.println();
      }
  }

  /**
   * Writes identifiers separated by ";" in the form "accession:symbol", falling back to the name
   * when the symbol is null; two identifiers give "A1:X;A2:Y". No line break is written, and an
   * empty set writes nothing, which leaves the cell empty.
   */
  private static void printAccessionIdentifiers(PrintWriter writer, Set<AccessionIdentifier> idents) {
      // The flag puts a separator before every identifier except the first.
      boolean started = false;
      for (AccessionIdentifier accId : idents) {
          if (started) {
              writer.print(";");
          } else {
              started = true;
          }
          writer.print(accId.getAccessionId());
          writer.print(":");
          if (accId.getSymbol() != null) {
              writer.print(accId.getSymbol());
          }
          else {
            writer.print(accId.getName());
          }
      }
  }

  /**
   * Writes one line per identifier: type display name, accession, and symbol (or name when the
   * symbol is null), separated by tabs. An empty set writes nothing, and rows follow the set's
   * iteration order.
   */
  private static void listEntities(Set<? extends AccessionIdentifier> entities, PrintWriter writer)
  throws PgkbException {
      for (AccessionIdentifier accId : entities) {
          writer.print(accId.getObjectType().getDisplayName());
          writer.print("\t");
          writer.print(accId.getAccessionId());
          writer.print("\t");
          if (accId.getSymbol() != null) {
              writer.print(accId.getSymbol());
          }
          else {
            writer.print(accId.getName());
          }
          writer.println();
      }
  }

  /**
   * Copies a preview pathway and its components to the live database. Every component's type is
   * checked and loaded before any approval starts, so an unknown type throws with nothing
   * approved. Nested pathway components are skipped here. The whole set goes to ApprovalContext,
   * then each object approves itself against it. After that, new objects are saved and live is
   * committed, and dependent basic objects are approved only after that commit.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static void approve(Session liveSession, Session previewSession, Pathway previewPathway)
  throws PgkbException {
      // collect the pathway and its components for approval
      Set<AccessionObject> objectsToApprove = Sets.newHashSet();
      // The pathway itself is approved alongside its components.
      objectsToApprove.add(previewPathway);
      SortedSet<AccessionIdentifier> components = previewPathway.getPathwayComponents();
      for (AccessionIdentifier comp : components) {
          if (comp.getObjectType() == ObjectType.ENTITY) {
              // Each branch loads the component by accession id from the preview session as its
              // own persistent class; the branches differ only in that class.
              Entity ent = (Entity)previewSession.load(DbEntity.class, comp.getAccessionId());
              objectsToApprove.add(ent);
          }
          else if (comp.getObjectType() == ObjectType.COMPLEX_ENTITY) {
              ComplexEntity complexEnt = (ComplexEntity)previewSession.load(DbComplexEntity.class, comp.getAccessionId());
              objectsToApprove.add(complexEnt);
          }
          else if (comp.getObjectType() == ObjectType.INTERACTION) {
              Interaction interaction = (Interaction)previewSession.load(DbInteraction.class, comp.getAccessionId());
              objectsToApprove.add(interaction);
          }
          else if (comp.getObjectType() == ObjectType.CONTROL) {
              Control control = (Control)previewSession.load(DbControl.class, comp.getAccessionId());
              objectsToApprove.add(control);
          }
          else if (comp.getObjectType() == ObjectType.CONVERSION) {
              Conversion conversion = (Conversion)previewSession.load(DbConversion.class, comp.getAccessionId());
              objectsToApprove.add(conversion);
          }
          else if (comp.getObjectType() == ObjectType.BLACK_BOX_EVENT) {
              BlackBoxEvent bbe = (BlackBoxEvent)previewSession.load(DbBlackBoxEvent.class, comp.getAccessionId());
              objectsToApprove.add(bbe);
          }
          else if (comp.getObjectType() == ObjectType.PATHWAY) {
              // nothing
          }
          else {
              throw new PgkbException("Unrecognized object type of pathway component "+comp.getObjectType().getDisplayName());
          }
      }

      ApprovalContext context = new ApprovalContext(liveSession, previewSession, objectsToApprove);

      // Objects are visited in hash-set order, which is not fixed; every object is already in the
      // context before the first approve call.
      for (AccessionObject obj : objectsToApprove) {
          // The cast requires every collected object, the pathway included, to be approvable; an
          // object that is not approvable throws ClassCastException.
          ApprovableAccessionObject approvable = (ApprovableAccessionObject)obj;
          approvable.approve(context);
      }

      context.saveNewObjects();

      HibernateUtils.commit(liveSession);

      LifecycleHelper.approveDependentBasicObjects(objectsToApprove);
  }



  /**=====[ UTILITY METHODS ]=====*/


  /**
   * splits pathway components into physical entities and processes
   * @param pathway the pathway to search
   * @param entities a set of physical entities
   * @param processes a set of pathway processes
   */
  public static void separatePathwayComponents(Pathway pathway,
                                         Set<AccessionIdentifier> entities,
                                         Set<AccessionIdentifier> processes) {
    // Entities and complex entities go to entities; black-box events, interactions, conversions,
    // controls and nested pathways go to processes. Results are added to the caller's sets, which
    // are not cleared first.
    SortedSet<AccessionIdentifier> comps = pathway.getPathwayComponents();
    if (comps == null) {
      // a new pathway has no components yet
      return;
    }
    for (AccessionIdentifier comp : comps) {
      if (comp.getObjectType() == ObjectType.ENTITY
           || comp.getObjectType() == ObjectType.COMPLEX_ENTITY) {
        entities.add(comp);
      }
      else if (comp.getObjectType() == ObjectType.BLACK_BOX_EVENT
          || comp.getObjectType() == ObjectType.INTERACTION
          || comp.getObjectType() == ObjectType.CONVERSION
          || comp.getObjectType() == ObjectType.CONTROL
          || comp.getObjectType() == ObjectType.PATHWAY) {
        processes.add(comp);
      }
      else {
        // Only a warning, so callers such as savePathways carry on with this component left out of
        // both sets.
        sf_logger.warn("separatePathwayComponents: unrecognized entity "+comp.getObjectType().getDisplayName());
      }
    }
  }



  /**
   *                      Persistence Utilities
   */


  /**
   * <p>
   * Updates the datastore with the new pathways drawn.
   * </p>
   * <p> 1) it adds the new components that are part of a pathways.</p>
   * <p> 2) it adds the pathway.</p>
   * <p> 3) it processes the submissions for the new pathways.</p>
   * <p> 4) it approves the pre-existing pathways that were modified.</p>
   * @param liveSession a hibernate session for live database
   * @param previewSession a hibernate session for preview database
   * @param newPathways a list of new pathways to be stored in the database
   * @param newSubmissions a list of submissions to be processed
   * @param existingPathways a list of pathways which have been modified
   * @throws PgkbException exception
   */
  public static void  savePathways(Session liveSession, Session previewSession,
                                   List<Pathway> newPathways,
                                   List<Submission> newSubmissions,
                                   List<Pathway> existingPathways) throws PgkbException {

    // A null list skips this stage. For each new pathway, components are split, entities are saved
    // before processes, and the pathway is saved last, after every component it lists; preview is
    // committed after each pathway.
    if (newPathways != null) {
        for (Pathway newPathway : newPathways) {
            if (sf_logger.isDebugEnabled())
                sf_logger.debug("New pathway " + newPathway.getAccessionId() + " : " +
                                newPathway.getName());
            // save the pathway's components
            SortedSet<AccessionIdentifier> entities = Sets.newTreeSet();
            SortedSet<AccessionIdentifier> procs = Sets.newTreeSet();
            // Sorted sets fix the save order within each group.
            PathwayUtils.separatePathwayComponents(newPathway, entities, procs);

            for (AccessionIdentifier comp : entities) {
                previewSession.save(comp);
            }
            for (AccessionIdentifier comp : procs) {
                previewSession.save(comp);
            }
            previewSession.save(newPathway);
            HibernateUtils.commit(previewSession);
        }
    }

    // This commit comes before submission processing, whether or not any new pathways were saved.
    HibernateUtils.commit(previewSession);


    // process submissions for new pathways
    if(newSubmissions != null) {
        for (Submission submission : newSubmissions) {
            // evict the submission and reload it from the preview session
            previewSession.evict(submission);
            // The submission is reloaded from the preview session after eviction, and its id is
            // what the manager receives.
            submission = (Submission)previewSession.load(DbSubmission.class, submission.getSubmissionId());
            // A fresh manager is built for each submission, and process works from the id alone.
            SubmissionManager manager= new SubmissionManager();
            manager.process(submission.getSubmissionId());
        }
    }

    // update pre-existing pathways
    if(existingPathways != null) {
        // Existing pathways are approved one by one with their new components (each approval
        // commits live). Live is committed again before preview, after all of them.
        for (Pathway existingPathway : existingPathways) {
            if (sf_logger.isDebugEnabled()) {
              sf_logger.debug("Updating " + existingPathway.getAccessionId() + " : " +
                            existingPathway.getName());
            }
            // Each call loads the pathway's components from preview and commits live itself, so an
            // exception for one pathway stops the loop with the earlier pathways already committed
            // to live.
            approve(liveSession, previewSession, existingPathway);
        }
        HibernateUtils.commit(liveSession);
        HibernateUtils.commit(previewSession);
    }
  }


  /**
   * Dumps a pathway's fields and collections to the given logger, and only when info is enabled
   * for it. Null collections report size "0" and null elements a placeholder text, except authors,
   * whose null list reports "null".
   */
  public static void logPathway(Pathway pathway, Logger logger) throws PgkbException {
  if (logger.isInfoEnabled()) {

    logger.info("pathway name : "+pathway.getName());
    logger.info("pathway exernal? : "+pathway.isExternal());
    logger.info("pathway dateCreated : "+pathway.getDateCreated());
    logger.info("pathway dateLastUpdated : "+pathway.getDateLastUpdated());

    SortedSet<Gene> genes = pathway.getGenes();
    logger.info("genes size "+((genes == null)? "0" : genes.size()));
    if (genes != null) {
      for (Gene g : genes) {
        logger.info("  gene: "+((g == null)? "gene null" :  g.getSymbol()));
      }
    }

    SortedSet<Drug> drugs = pathway.getDrugs();
    logger.info("drugs size "+((drugs == null)? "0" : drugs.size()));
    if (drugs != null) {
      for (Drug d : drugs) {
        logger.info("  drug: "+((d == null)? "drug null" :  d.getName()+" "+d.getType()));
      }
    }

    SortedSet<Disease> dis = pathway.getDiseases();
    logger.info("disease size "+((dis == null)? "0" : dis.size()));
    if (dis != null) {
      for (Disease di : dis) {
        logger.info("  disease: "+((di == null)? "disease null" :  di.getName()));
      }
    }

    SortedSet<AccessionIdentifier> rgenes = pathway.getRelatedGenes();
    logger.info("related genes size "+((rgenes == null)? "0" : rgenes.size()));
    if (rgenes != null) {
      for (AccessionIdentifier rg: rgenes) {
        logger.info(" related gene: "+((rg == null)? "related gene null" :  rg.getSymbol()));
      }
    }

    SortedSet<AccessionIdentifier> rdrugs = pathway.getRelatedDrugs();
    logger.info("related drugs size "+((rdrugs == null)? "0" : rdrugs.size()));
    if (rdrugs != null) {
      for (AccessionIdentifier rd: rdrugs) {
        logger.info(" related drug: "+((rd == null)? "related drug null" :  rd.getName()));
      }
    }

    SortedSet<AccessionIdentifier> rdis = pathway.getRelatedDiseases();
    logger.info("Related disease size "+((rdis == null)? "0" : rdis.size()));
    if (rdis != null) {
      for (AccessionIdentifier rdi : rdis) {
        logger.info("  related disease: "+((rdi == null)? "related disease null" :  rdi.getName()));
      }
    }

    SortedSet<Dataset> rpds = pathway.getRelatedPhenotypeDatasets();
    logger.info("related phenotype datasets size "+((rpds == null) ? "0" : rpds.size()));
    if (rpds != null) {
      for (Dataset rpd: rpds) {
        logger.info(" related phenotype dataset: "+((rpd == null)? "related pheno dataset null" :  rpd.getName()));
      }
    }

    SortedSet<AccessionIdentifier> rpwys = pathway.getRelatedPathways();
    logger.info("related pathways size "+((rpwys == null) ? "0" : rpwys.size()));
    if (rpwys != null) {
      for (AccessionIdentifier rpwy: rpwys) {
        logger.info(" related pwys: "+((rpwy == null)? "related pwy null" :  rpwy.getName()));
      }
    }

    SortedSet<AccessionIdentifier> avs = pathway.getAlternateViews();
    logger.info("alternate views size "+((avs == null)? "0" : avs.size()));
    if (avs != null) {
      for (AccessionIdentifier av: avs) {
        logger.info(" alternate views: "+((av == null)? "alt view null" :  av.getName()));
      }
    }

    SortedSet<CrossReference> crs = pathway.getCrossReferences();
    logger.info("xrefs size "+((crs == null)? "0" : crs.size()));
    if (crs != null) {
      for (CrossReference cr : crs) {
        logger.info("  CrossReference: "+cr.getResource().getShortName()+" "+cr.getResourceId());
      }
    }


    // Ontology terms go to debug, so they appear only when both info and debug are enabled.
    SortedSet<OntologyTerm> terms = pathway.getOntologyTerms();
    logger.debug("terms size "+((terms == null)? "0" : terms.size()));
    if (terms != null) {
      for (OntologyTerm term : terms) {
        logger.debug("  term: ontologyId = "+term.getOntologyId()+", term = "+term.getTerm());
      }
    }


    SortedSet<AccessionIdentifier> components = pathway.getPathwayComponents();

    // Counts the components visited, starting at 0, so the first component logs "comp counter # =
    // 0".
    int compCounter = 0;
    logger.info("components size "+((components == null)? "0" : components.size()));
    if (components != null) {
      for (AccessionIdentifier c: components) {
        logger.info("  comp counter # = "+compCounter);
        ObjectType cClass = c.getObjectType();

        if (ObjectType.ENTITY == cClass) {
            // Name and accession are joined with no separator: name "Foo" with id "PA1" logs
            // "FooPA1".
            logger.info("Entity (name, id): "+c.getName()+c.getAccessionId());
        }
        else if (ObjectType.COMPLEX_ENTITY == cClass) {
            logger.info("Complex Entity (name, id): "+c.getName()+c.getAccessionId());
        }
        else if (ObjectType.CONTROL == cClass) {
            logger.info("Control (name, id): "+c.getName()+c.getAccessionId());
        }
        else if (ObjectType.CONVERSION == cClass) {
            logger.info("Conversion (name, id): "+c.getName()+c.getAccessionId());
        }
        else if (ObjectType.BLACK_BOX_EVENT == cClass) {
            logger.info("blackbox (name, id): "+c.getName()+c.getAccessionId());
        }
        else if (ObjectType.INTERACTION == cClass) {
            logger.info("interaction (name, id): "+c.getName()+c.getAccessionId());
        }
        else if (ObjectType.PATHWAY == cClass) {
            logger.info("pathway (name, id): "+c.getName()+c.getAccessionId());

        }
        // A component of any other type still advances the counter but logs only the counter line.
        compCounter++;
      }
    }

    List<Person> authors = pathway.getAuthors();
    logger.info("authors size = "+((authors == null)? "null" : authors.size()));
    if (authors != null) {
      for (Person auth : authors) {
        logger.info("  author: name = "+auth.getName()+", email = "+auth.getEmail());
      }
    }
  }
  }

  /**
   * converts a name to an id by replacing runs of non-word characters with
   * underscores and dropping a trailing underscore
   */
  public static String nameToId(String name){
    // Each run of characters outside [A-Za-z0-9_] becomes one underscore, then a single trailing
    // underscore is dropped. So "Hello, World!" becomes "Hello_World_" and then "Hello_World",
    // while " a" keeps its leading underscore as "_a". Non-ASCII letters also count as non-word
    // characters here, and a null name gives null.
    if (name != null) {
      String id = name.replaceAll("\\W+","_");
      // Because runs collapse, at most one trailing underscore can remain, so one substring
      // suffices.
      if (id.endsWith("_")){return id.substring(0, id.length()-1);}
      return id;
    }
    return null;
  }


  /**
   * clears the pathways and deletes components
   * @param session hibernate session which connects to where you want the pathway deleted from
   * @param pathway pathway to be cleared
   * @param doWebCleanup boolean - whether to also remove the pathway from its related pathways
   * and alternate views.
   * a pathways to be deleted has its components deleted, genes, diseases deleted.
   * @throws PgkbException exception
   */
  public static void clearPathway(Session session, Pathway pathway, boolean doWebCleanup) throws PgkbException {

    // Resets the pathway to an empty, non-external state stamped with the current time. Related
    // pathways and alternate views stay on it so that postPathwayCleanup can still walk them.
    pathway.setDateLastUpdated(new Date());
    pathway.setExternal(false);

    // clear - genes, diseases, etc.
    pathway.removeAllDiseases();
    pathway.removeAllDrugs();
    pathway.removeAllGenes();

    // delete components
    SortedSet<AccessionIdentifier> components = pathway.getPathwayComponents();
    // Components are read and deleted before the pathway's own component list is emptied. A nested
    // pathway component makes this call throw, leaving genes, drugs and diseases already removed.
    deletePathwayComponents(session, components);
    pathway.removeAllPathwayComponents();

    pathway.removeAllNextProcesses();
    pathway.removeAllPreviousProcesses();
    pathway.removeAllRelatedDiseases();
    pathway.removeAllRelatedDrugs();
    pathway.removeAllRelatedGenes();

    // Nothing in this method commits the session.
    postPathwayCleanup(session, pathway, doWebCleanup);
  }


  /**
   * Fetches each component by accession id as its type's implementing class and deletes it from
   * the session. Only entities, complex entities, interactions, controls, conversions and
   * black-box events are accepted. A nested pathway or any other type throws, after components
   * earlier in sort order have already been deleted in the session. A null set does nothing.
   */
  public static void deletePathwayComponents(Session session, SortedSet<AccessionIdentifier> components)
  throws PgkbException {
      if (components != null) {
          for (AccessionIdentifier comp : components) {
              switch (comp.getObjectType()) {
                  case ENTITY:
                  case COMPLEX_ENTITY:
                  case INTERACTION:
                  case CONTROL:
                  case CONVERSION:
                      case BLACK_BOX_EVENT:
                          Object obj = session.get(comp.getObjectType().getImplementingClass(), comp.getAccessionId());
                          session.delete(obj);
                      break;
                  default:
                      throw new PgkbException("Unrecognized object type of pathway component "+comp.getObjectType().getDisplayName());
              }
          }
      }
  }


  /**
   * The first log line is written whatever the flag's value. With the flag set, each related
   * pathway and alternate view is loaded and this pathway is removed from its list, so the link
   * disappears on the other side; this pathway's own sets are not changed.
   */
  private static void postPathwayCleanup(Session session, Pathway pathway, boolean doWebCleanup) throws PgkbException {
    if (sf_logger.isInfoEnabled()) {sf_logger.info("cleaning up relationreports");}

    if (doWebCleanup) {
      if (sf_logger.isInfoEnabled()) {sf_logger.info("cleaning up related pathway associations");}
      for (AccessionIdentifier rp : pathway.getRelatedPathways()) {
        Pathway relatedPathway = (Pathway)session.load(DbPathway.class, rp.getAccessionId());
        relatedPathway.removeRelatedPathway(pathway);
      }

      if (sf_logger.isInfoEnabled()) {sf_logger.info("cleaning up alternateviews associations");}
      for (AccessionIdentifier av : pathway.getAlternateViews()) {
        Pathway alternateView = (Pathway) session.load(DbPathway.class, av.getAccessionId());
        alternateView.removeAlternateView(pathway);
      }
    }
  }


  /**
   * Collects a pathway's conversions, sorted, and optionally the article evidence for each one.
   * The array's length shows the mode: one slot (conversions) without evidence, two (conversions,
   * evidence multimap) with it.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static Object[] getConversions(Session session, Pathway pathway, boolean getEvidence)
  throws PgkbException {
      SortedSet<Conversion> m_components = Sets.newTreeSet();
      SetMultimap<Conversion, String> m_evidence = null;

      Object[] rez;

      if (getEvidence) {
          rez = new Object[2];
          m_evidence = HashMultimap.create();
          rez[1] = m_evidence;
      }
      else {
          rez = new Object[1];
      }
      rez[0] = m_components;
      // Both containers are created before this check, so a pathway with a null component set
      // still yields an array whose slots callers can cast.
      if (pathway.getPathwayComponents() == null) {
          return rez;
      }

      for (AccessionIdentifier comp : pathway.getPathwayComponents()) {
          if (comp.getObjectType() == ObjectType.CONVERSION) {
              Conversion conversion = (Conversion)session.load(DbConversion.class, comp.getAccessionId());
              m_components.add(conversion);

              // touch inputs and outputs so they are loaded
              conversion.getInputs();
              conversion.getOutputs();

              if (getEvidence) {
                  // Evidence is the resource id of each ARTICLE-type literature item, first from
                  // the conversion and then from each of its controls. The multimap keeps a set
                  // per conversion, so article 111 on the conversion plus 111 and 222 on a control
                  // gives {111, 222}.
                  for (Literature lit : conversion.getLiterature()) {
                      if (lit.getType() == LiteratureType.ARTICLE) {
                          m_evidence.put(conversion, lit.getResourceId());
                      }
                  }
                  SortedSet<AccessionIdentifier> controls = conversion.getControls();

                  // A conversion without controls contributes only its own articles.
                  if (controls != null && !controls.isEmpty()) {
                      for (AccessionIdentifier c : controls) {
                          Control control = (Control)session.load(DbControl.class, c.getAccessionId());

                          for (Literature lit : control.getLiterature()) {
                              if (lit.getType() == LiteratureType.ARTICLE) {
                                  m_evidence.put(conversion, lit.getResourceId());
                              }
                          }
                      }
                  }
              }
          }
      }
      return rez;
  }



  /**
   * Maps each entity to the identifier it references, or keeps the entity when it has no
   * reference; complex entities pass through unchanged and every other type is dropped. The sorted
   * set merges duplicates, so two entities referencing the same identifier yield one entry.
   */
  public static SortedSet<AccessionIdentifier> resolveEntities(Session session, Set<AccessionIdentifier> entities)
  throws PgkbException {
      SortedSet<AccessionIdentifier> resolvedEntities = Sets.newTreeSet();
      for (AccessionIdentifier ai : entities) {
          if (ai.getObjectType() == ObjectType.ENTITY) {
              Entity entity = (Entity)session.load(DbEntity.class, ai.getAccessionId());
              AccessionIdentifier reference = entity.getReference();
              if (reference != null) {
                  resolvedEntities.add(reference);
              }
              else {
                  resolvedEntities.add(ai);
              }
          }
          else if (ai.getObjectType() == ObjectType.COMPLEX_ENTITY) {
              resolvedEntities.add(ai);
          }
      }
      return resolvedEntities;
  }


  /**
   * Joins the resolved controllers of all controls into one set, loading each control by accession
   * id; a null set returns an empty one. Controllers pass through resolveEntities, so only
   * entities and complex entities survive.
   */
  @SuppressWarnings("rawtypes")
  public static SortedSet<AccessionIdentifier> resolveControls(Session session, Set<AccessionIdentifier> controls)
  throws PgkbException {
      SortedSet<AccessionIdentifier> resolvedControls = Sets.newTreeSet();
      if (controls != null) {
          for (AccessionIdentifier ai : controls) {
              Control control = (Control)session.load(DbControl.class, ai.getAccessionId());
              resolvedControls.addAll(PathwayUtils.resolveEntities(session, control.getControllers()));
          }
      }
      return resolvedControls;
  }
}
