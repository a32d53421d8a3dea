/*
 * Imports a BioPAX Level 3 OWL file into an existing submission. It parses the file, turns each
 * top-level pathway into a stored pathway, and tags every component it produces with the
 * submission. It then records either a passed or a failed content-validation event. Warning and
 * lookup collections inherited from Level3Importer are shared across every pathway in the file. So
 * the final pass/fail decision covers the whole file, while some per-pathway maps are cleared
 * between pathways. A single failure anywhere aborts the import as a PgkbException that wraps the
 * cause.
 */
package org.dramevel.xml.biopax.level3;

import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.biopax.paxtools.io.SimpleIOHandler;
import org.biopax.paxtools.model.BioPAXLevel;
import org.biopax.paxtools.model.Model;
import org.biopax.paxtools.model.level3.Entity;
import org.biopax.paxtools.model.level3.Provenance;
import org.hibernate.Session;
import org.dramevel.api.pathway.BlackBoxEvent;
import org.dramevel.api.pathway.ComplexEntity;
import org.dramevel.api.pathway.Control;
import org.dramevel.api.pathway.Conversion;
import org.dramevel.api.pathway.Interaction;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.db.pathway.DbBlackBoxEvent;
import org.dramevel.db.pathway.DbComplexEntity;
import org.dramevel.db.pathway.DbControl;
import org.dramevel.db.pathway.DbConversion;
import org.dramevel.db.pathway.DbEntity;
import org.dramevel.db.pathway.DbInteraction;
import org.dramevel.db.pathway.DbPathway;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.db.submission.DbSubmissionEvent;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.user.User;
import org.dramevel.util.PathwayUtils;
import org.dramevel.util.SubmissionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Importer for pathway files tied to a submission. The directory and plain-file entry points
 * always throw, so importDramevelPathway is the only working entry point.
 */
public class Level3ImporterPgkb extends Level3Importer {
  /**
   * The logger is created for Level3Importer.class, so this class's messages appear under the
   * parent importer's logger name.
   */
  private static final Logger sf_logger = LoggerFactory.getLogger(Level3Importer.class);

  @Override
  public void importDirectory(File directory, boolean ignoreWarnings, boolean purgeData, String userId)
      throws PgkbException {
    throw new PgkbException("This class doesn't not import directories, please use importDramevelPathway");
  }

  @Override
  public void importFile(File dataFile, boolean ignoreWarnings, boolean purgeData, String userId, String pathwayName)
      throws PgkbException {
    throw new PgkbException("Plesae use importDramevelPathway method");
  }


  /**
   * this method is used for importing a pathway file which has been associated with a submission
   *
   * @param previewSession session for preview pathway
   * @param dataFile       pathway owl file
   * @param submission
   * @param user
   * @param resubmit       indicator if it's a new submission or a resubmission, the difference is it checks
   *                       if the pathway Id in the owl file matches the one associated with the submission
   * @return pathway object
   * @throws PgkbException
   */
  public Pathway importDramevelPathway(Session previewSession, File dataFile, Submission submission, User user,
                                       boolean resubmit) throws PgkbException {

    // The extension check is case-insensitive, so "path.OWL" is accepted. A directory named
    // "x.owl" is rejected because isFile() is false.
    if (!dataFile.isFile() || !dataFile.getName().toLowerCase().endsWith(".owl")) {
      throw new PgkbException("Not an owl file: " + dataFile);
    }

    // Declared outside the try so the finally block can close it; Guava's closeQuietly accepts
    // null when opening the stream itself failed.
    FileInputStream in = null;
    try {
      in = new FileInputStream(dataFile);


      SimpleIOHandler jenaIOHandlerL3 = new SimpleIOHandler(BioPAXLevel.L3);
      Model level3 = jenaIOHandlerL3.convertFromOWL(in);

      Set<org.biopax.paxtools.model.level3.Pathway> l3Pws =
          level3.getObjects(org.biopax.paxtools.model.level3.Pathway.class);
      // Only the last non-skipped pathway in the file is returned; if every pathway is skipped,
      // this stays null and null is returned.
      Pathway pgkbPathway = null;
      for (org.biopax.paxtools.model.level3.Pathway l3Pw : l3Pws) {
        //skip phenotype pathways and component pathways
        if (isPhenotypePathway(l3Pw) || isComponentPathway(l3Pw)) {
          continue;
        }
        // This throws when no data source names DrameVel, which aborts the whole file rather than
        // just this pathway.
        pgkbPathway = getDramevelPathway(l3Pw, previewSession, submission, resubmit);

        // Entity sets are cached by RDF id, so a pathway seen again reuses its set.
        // m_pathwayLookups is reset only when the set is freshly computed.
        String key = l3Pw.getRDFId();
        Set<Entity> pes;
        if (m_pathwayEntitiesMap.containsKey(key)) {
          pes = m_pathwayEntitiesMap.get(key);
        } else {
          m_pathwayLookups.clear();
          pes = getPathwayEntities(l3Pw);

          m_pathwayEntitiesMap.put(l3Pw.getRDFId(), pes);
        }

        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug(" physicalEntity size " + pes.size());
        }

        for (Entity pe : pes) {
          if (pe != null) {

            if (sf_logger.isDebugEnabled()) {
              sf_logger.debug(" physicalEntity " + pe.getName() + " " + pe.getRDFId());
            }
            //add the entity to the pathway
            convertEntityToDramevelPathway(pe, pgkbPathway, previewSession);
          } else {
            // A null entity becomes a warning rather than an error, which later forces the
            // failed-validation branch.
            m_warningStack.add(" importToDramevel(..): Physical Entity is null!");
          }
        }
        if (sf_logger.isDebugEnabled()) {
          PathwayUtils.logPathway(pgkbPathway, sf_logger);
        }

        // Only the per-pathway gene match maps are reset here; m_geneNoMatchMap keeps accumulating
        // across pathways and drives the final decision.
        m_geneMatchOnePathwayMap.clear();
        m_geneNoMatchOnePathwayMap.clear();

        sf_logger.info("Done importing meta data");

        // Lookups are cleared again before interactions, so entity-phase entries don't leak into
        // interaction import.
        m_pathwayLookups.clear();
        importPathwayInteractions(pgkbPathway, l3Pw, previewSession);
        // Each component is loaded through the preview session by its object type and tagged with
        // the submission. Pathway components are left untouched, and any other type aborts the
        // whole file.
        SortedSet<AccessionIdentifier> components = pgkbPathway.getPathwayComponents();
        for (AccessionIdentifier comp : components) {
          if (comp.getObjectType() == ObjectType.ENTITY) {
            org.dramevel.api.pathway.Entity ent = (org.dramevel.api.pathway.Entity)previewSession.load(DbEntity.class,
                comp.getAccessionId());
            ent.addSubmissionRecord(submission);
          } else if (comp.getObjectType() == ObjectType.COMPLEX_ENTITY) {
            ComplexEntity complexEnt = (ComplexEntity)previewSession.load(DbComplexEntity.class, comp.getAccessionId());
            complexEnt.addSubmissionRecord(submission);
          } else if (comp.getObjectType() == ObjectType.INTERACTION) {
            Interaction interaction = (Interaction)previewSession.load(DbInteraction.class, comp.getAccessionId());
            interaction.addSubmissionRecord(submission);
          } else if (comp.getObjectType() == ObjectType.CONTROL) {
            Control control = (Control)previewSession.load(DbControl.class, comp.getAccessionId());
            control.addSubmissionRecord(submission);
          } else if (comp.getObjectType() == ObjectType.CONVERSION) {
            Conversion conversion = (Conversion)previewSession.load(DbConversion.class, comp.getAccessionId());
            conversion.addSubmissionRecord(submission);
          } else if (comp.getObjectType() == ObjectType.BLACK_BOX_EVENT) {
            BlackBoxEvent bbe = (BlackBoxEvent)previewSession.load(DbBlackBoxEvent.class, comp.getAccessionId());
            bbe.addSubmissionRecord(submission);
          } else if (comp.getObjectType() == ObjectType.PATHWAY) {
            // do nothing
          } else {
            throw new PgkbException("Unrecognized object type of pathway component " + comp.getObjectType()
                .getDisplayName());
          }
        }

        if (sf_logger.isDebugEnabled()) {
          PathwayUtils.logPathway(pgkbPathway, sf_logger);
        }
      }

      // Passing needs all three warning collections to be empty, counted over every pathway in the
      // file, not just the last one.
      if (m_geneNoMatchMap.size() <= 0 && m_unsupportedDbMap.size() <= 0 && m_warningStack.size() <= 0) {
        commitSubmissionHistory(submission.getSubmissionId(), SubmissionEventType.PASSED_CONTENT_VALIDATION,
            previewSession, user);
      } else {
        sf_logger.warn("BioPAX level3 Pathway import process returned warnings.  Please "
            + "review the warnings.  If OK to ignore and commit, please call the function again and"
            + " pass true for ignoreWarnings.");


        // Unsupported-database and unmatched-gene details go onto the warning stack before the
        // failure event is written, because that event stores the stack's text.
        for (Map.Entry<String, List<String>> e : m_unsupportedDbMap.entrySet()) {
          for (String id : e.getValue()) {
            m_warningStack.add("Please contact dev for this error: Unsupported Db " + e.getKey() + " for " +
                "Entity [" + id + "]");
          }
        }

        if (m_geneNoMatchMap.size() > 0) {
          m_warningStack.add("Please contact dev for this error: Pathway did NOT match -  " + m_geneNoMatchMap.size() + " " +
              "genes : ");
          for (Map.Entry<String, String> e : m_geneNoMatchMap.entrySet()) {
            m_warningStack.add("      xref \"" + e.getValue() + "\"      -> \"" + e.getKey() + "\"");
          }
        }

        // Null is passed for the session because the failure branch of commitSubmissionHistory
        // opens its own preview session. The caller's session is not committed here.
        commitSubmissionHistory(submission.getSubmissionId(), SubmissionEventType.FAILED_CONTENT_VALIDATION,
            null, user);
      }

      if (sf_logger.isInfoEnabled()) {
        sf_logger.info(">>>>>>>>>>>File processed: " + dataFile.getAbsolutePath());
      }
      return pgkbPathway;
    } catch (Exception ex) {
      // Every exception, including a PgkbException thrown above, is wrapped again with the file
      // name.
      throw new PgkbException("Error processing " + dataFile, ex);
    } finally {
      Closeables.closeQuietly(in);
    }
  }

  /**
   * Writes one history event on the submission. On failure it uses a fresh PREVIEW session and
   * ignores the session argument, which may be null. It stores the warning stack as the event
   * data, then always closes that session. On success it adds the event in the caller's session,
   * the same one holding the imported pathway, and passes that session to HibernateUtils.commit.
   */
  private void commitSubmissionHistory(String submissionId, SubmissionEventType type, Session session, User user)
      throws PgkbException {
    if (type == SubmissionEventType.FAILED_CONTENT_VALIDATION) {
      Session submissionSession = null;
      try {
        //record the failure in a separate preview session
        submissionSession = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
        Submission submission = (Submission)submissionSession.load(DbSubmission.class, submissionId);
        SubmissionEvent event = HibernateUtils.newInstance(submissionSession, DbSubmissionEvent.class);
        event.setSubmitter(user);
        event.setTimestamp(new Date());
        event.setType(type);
        // The warning collection's string form is encoded with the platform default charset by
        // String.getBytes().
        event.setData(m_warningStack.toString().getBytes());
        submission.addHistory(event);
        HibernateUtils.commit(submissionSession);
      } finally {
        HibernateUtils.close(submissionSession);
      }
    } else {
      Submission submission = (Submission)session.load(DbSubmission.class, submissionId);
      SubmissionEvent event = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
      event.setSubmitter(user);
      event.setTimestamp(new Date());
      event.setType(type);
      submission.addHistory(event);
      HibernateUtils.commit(session);
    }
  }

  /**
   * Returns the pathway for the first data source whose trimmed standard name contains "DrameVel",
   * matched case-sensitively. Blank names are skipped. If nothing matches, the other names are
   * warned about and it throws.
   */
  private Pathway getDramevelPathway(org.biopax.paxtools.model.level3.Pathway l3Pw, Session previewSession, Submission submission,
                                     boolean resubmit) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug(" getDramevelPathway: " + l3Pw.getRDFId());
    }
    Set<Provenance> provenances = l3Pw.getDataSource();
    for (Provenance prov : provenances) {

      String provName = StringUtils.stripToNull(prov.getStandardName());
      if (provName == null) {
        continue;
      }

      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("  datasource(provenance: " + provName);
      }

      if (provName.contains("DrameVel")) {
        // The id may be blank, in which case getOrCreateDramevelPathway creates a new pathway
        // instead of loading one.
        String pwId = getPathwayId(l3Pw, CrossReferenceResource.DRAMEVEL);
        return getOrCreateDramevelPathway(previewSession, pwId, l3Pw.getComment(), submission,
            resubmit);
      }
    }
    // No data source matched, so every non-blank name is reported.
    for (Provenance prov : provenances) {
      String provName = StringUtils.stripToNull(prov.getStandardName());
      if (provName != null) {
        m_warningStack.add(" Non-DrameVel data source '" + provName + "' for " + l3Pw.getRDFId());
      }
    }
    m_warningStack.add("Couldn't extract pathway id from " + l3Pw.getRDFId());

    throw new PgkbException("Please contact dev for this error: getDramevelPathway returned null");
  }


  /**
   * A blank id creates and saves a new pathway named from its generated accession id, marked as
   * not external. A non-blank id loads the existing pathway, clears its contents and refreshes its
   * properties. Both branches attach the submission. On resubmission, a blank id is allowed only
   * if nothing is yet associated with the submission, and a non-blank id must equal the associated
   * pathway id.
   */
  private Pathway getOrCreateDramevelPathway(Session previewSession, String pathwayId, Set<String> pathwayComments,
                                             Submission submission, boolean resubmit) throws PgkbException {
    Pathway pgkbPathway;
    if (StringUtils.isBlank(pathwayId)) {
      // a new pathway can't be created on a resubmission that already has associated objects
      if (resubmit && !SubmissionUtils.getAssociatedAccessionObjects(previewSession, submission.getSubmissionId())
          .isEmpty()) {
        throw new PgkbException("It's a resubmission of a pathway that's already saved to DB, there must be a pathway Id!!");
      }
      pgkbPathway = HibernateUtils.newInstance(previewSession, DbPathway.class);
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("creating new pathway " + pgkbPathway.getAccessionId());
      }
      // The generated accession id replaces the blank one so the name and the final log line use
      // it; for an id "PA1", the name becomes "Pathway_PA1".
      pathwayId = pgkbPathway.getAccessionId();

      pgkbPathway.addSubmissionRecord(submission);
      pgkbPathway.setName("Pathway_" + pathwayId);
      pgkbPathway.setExternal(false);
      // The true flag marks the new-pathway case; the existing-pathway branch passes false.
      setPathwayDynamicProperties(pgkbPathway, true, pathwayComments, previewSession);
      previewSession.save(pgkbPathway);
    } else {
      // if it's a resubmission, then we must make sure the pathway id in the file
      // matches that of the one in the submission
      if (resubmit) {
        // Only the first PATHWAY-type association is compared: a mismatch throws, and a match
        // stops the loop. If no association has that type, the check below throws.
        SortedSet<AccessionIdentifier> associatedAccObjs = SubmissionUtils.getAssociatedAccessionObjects
            (previewSession, submission.getSubmissionId());
        boolean pathwayFound = false;
        for (AccessionIdentifier obj : associatedAccObjs) {
          if (obj.getObjectType() != ObjectType.PATHWAY) {
            continue;
          }
          if (!obj.getAccessionId().equals(pathwayId)) {
            throw new PgkbException("It's a resubmission, the pathwayId in the owl file must match the " +
                "pathwayId associated with the submission in file " + pathwayId + " submission " +
                obj.getAccessionId(), false);
          }
          pathwayFound = true;
          break;
        }
        if (!pathwayFound) {
          throw new PgkbException("No pathway object is associated with the submission " +
              submission.getSubmissionId());
        }
      }
      pgkbPathway = (Pathway)previewSession.load(DbPathway.class, pathwayId);
      pgkbPathway.addSubmissionRecord(submission);

      // The loaded pathway is emptied before re-import so components from the earlier submission
      // aren't kept alongside the new ones.
      PathwayUtils.clearPathway(previewSession, pgkbPathway, false);
      setPathwayDynamicProperties(pgkbPathway, false, pathwayComments, previewSession);
    }
    sf_logger.info("Working on pathway {}, submission {}", pathwayId, submission.getSubmissionId());
    return pgkbPathway;

  }

}
