/*
 * Runs drug dictionary operations: merging, migrating, deleting, classifying, adding, refreshing
 * SMILES, approving and updating drugs. It works through Hibernate sessions the command supplies:
 * a preview session, a live session and a dictionary session that holds sourced records such as
 * DrugBank, ATC, MeSH and IUPHAR data. execute dispatches on getType(), and only the merge and
 * delete branches write to the live session. The drug being worked on is kept in m_drug, which
 * migrate, makeNewClass, the makeNewDrug methods and update set. getSourceCrossReference and
 * update's helpers read it back, so it must be set before they run.
 */
package org.dramevel.dictionary.drug;

import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolationException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.Drug;
import org.dramevel.api.DrugType;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbDrug;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.dictionary.AbstractDictionaryOperation;
import org.dramevel.dictionary.DictionaryUtils;
import org.dramevel.dictionary.drug.datasource.PubChemSource;
import org.dramevel.dictionary.drug.db.AtcDrug;
import org.dramevel.dictionary.drug.db.DrugBankDrug;
import org.dramevel.dictionary.drug.db.IupharLigand;
import org.dramevel.dictionary.drug.db.MeshDrug;
import org.dramevel.dictionary.drug.db.PubChemCompound;
import org.dramevel.dictionary.drug.db.PubChemSubstance;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.HibernateValidationException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.ChemUtils;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.DrugUtils;
import org.dramevel.util.MergeUtils;
import org.dramevel.util.ObjectAnnotationUtils;
import org.dramevel.util.OntologyUtils;
import org.dramevel.util.XmlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the various operations executable.
 */
public class Operation extends AbstractDictionaryOperation<Command> {

  private static final Logger sf_logger = LoggerFactory.getLogger(Operation.class);
  /**
   * Drug acted on by the current operation; null until a branch sets it, and
   * getSourceCrossReference dereferences it without a null check.
   */
  private Drug m_drug = null;


  /**
   * Default constructor.
   */
  public Operation() {
  }


  /**
   * Executes the operation.
   */
  @Override
  public void execute() throws PgkbException {
    // Every branch below reads its sessions or ids from the command, so nothing can run without
    // one.
    if (getCommand() == null) {
      throw new PgkbException("Operation isn't associated with a Command");
    }
    Session sessionPrev = getCommand().getPreviewH3Session();
    Session sessionLive = getCommand().getLiveH3Session();
    Drug dumpDrug;
    Drug keepDrug;
    switch (getType()) {

      case MERGE:
        // The source identifier names the drug that is folded away, and the single target names
        // the drug that survives.
        if (getTargetIdentifiers().size() != 1) {
          throw new PgkbException("Can merge to one and only one target: " + getTargetIdentifiers());
        }
        // Both drugs are loaded from the preview session, and these same objects are also passed
        // to the live-session merge below.
        dumpDrug = DrugDictUtils.getPgkbDrugFromIdentifier(sessionPrev, getSourceIdentifier());
        keepDrug = DrugDictUtils.getPgkbDrugFromIdentifier(sessionPrev, getTargetIdentifiers().iterator().next());
        MergeUtils.mergeDrug(sessionPrev, keepDrug, dumpDrug);
        // The merge and the name transfer are committed as separate steps, in this order, on the
        // preview session.
        HibernateUtils.commit(sessionPrev);
        MergeUtils.transferDrugNames(sessionPrev, keepDrug, dumpDrug);
        HibernateUtils.commit(sessionPrev);

        MergeUtils.mergeDrug(sessionLive, keepDrug, dumpDrug);
        HibernateUtils.commit(sessionLive);

        getCommand().addModifiedAccId(keepDrug.getAccessionId());
        setDrug(keepDrug);

        // The dropped drug is removed from both databases only after both sessions have committed
        // the merge into keepDrug.
        DictionaryUtils.deleteComplete(dumpDrug, sessionPrev, sessionLive);
        break;

      case MIGRATE:
        migrate();
        HibernateUtils.commit(sessionPrev);
        break;

      case DELETE:
        // Exactly one target is accepted; any other count, including zero, throws.
        if (getTargetIdentifiers().size() == 1) {
          dumpDrug = DrugDictUtils.getPgkbDrugFromIdentifier(sessionPrev, getTargetIdentifiers().iterator().next());
          // deleteDrug only removes annotations that point at the drug; the drug itself is removed
          // by deleteComplete after both sessions have committed.
          deleteDrug(dumpDrug, sessionPrev);
          HibernateUtils.commit(sessionPrev);

          deleteDrug(dumpDrug, sessionLive);
          HibernateUtils.commit(sessionLive);
          DictionaryUtils.deleteComplete(dumpDrug, sessionPrev, sessionLive);
        } else {
          throw new PgkbException("Too many targets for delete: " + getTargetIdentifiers());
        }
        break;

      case NEWCLASS:
        makeNewClass();
        HibernateUtils.commit(sessionPrev);
        break;

      case ADD:
        makeNewDrug();
        HibernateUtils.commit(sessionPrev);
        break;

      case UPDATESMILES:
        if (getTargetIdentifiers().size() == 1) {
          // The target identifier is used directly as the DbDrug key. With any target count other
          // than one, this branch does nothing.
          Drug drug = (Drug)sessionPrev.load(DbDrug.class, getTargetIdentifiers().iterator().next());
          String smiles = ChemUtils.generateSmilesFromName(drug.getName(), new File(getCommand().getImageDirectory()));
          // When no SMILES can be generated, no annotation is saved, but the drug is still
          // reported as modified.
          if (smiles != null) {
            DataAnnotation smilesAnn = DrugUtils.newDataAnnotation(sessionPrev, smiles, DataAnnotationType.SMILES_ISO,
                DataSource.OPENEYE, drug);
            smilesAnn.setUserId(getCommand().getUserId());
            sessionPrev.save(smilesAnn);
            // The annotation is committed before structure images are generated from it, and the
            // session is committed again afterwards.
            HibernateUtils.commit(sessionPrev);
            ChemUtils.generateStructureImages(smilesAnn, new File(getCommand().getImageDirectory()));
            HibernateUtils.commit(sessionPrev);
          }
          getCommand().addModifiedAccId(drug.getAccessionId());
        }
        break;

      case APPROVE:
        // Approval only queues the source identifier on the command; nothing is written here.
        getCommand().addAccObjToApprove(getSourceIdentifier());
        break;

      case UPDATE:
        update();
        HibernateUtils.commit(sessionPrev);
        HibernateUtils.commit(getCommand().getPreviewH3Session());
        break;

      default:
        // Unhandled types are logged and skipped rather than raising an error.
        sf_logger.warn("Operation not implemented for: " + getType());
    }
  }

  /**
   * Updates a DrameVel drug based on the drug source specified.
   */
  protected void update() throws PgkbException {

    Session dictSession = getCommand().getDictionarySession();


    // Only the first target is used; an empty target set makes the iterator throw
    // NoSuchElementException.
    String accessionId = getTargetIdentifiers().iterator().next();
    // The drug must be stored before getSourceCrossReference, which reads it through getDrug.
    setDrug(DrugDictUtils.getPgkbDrugFromIdentifier(getCommand().getPreviewH3Session(), accessionId));

    // A refresh happens only when the drug has exactly one DrugBank cross reference. A drug with
    // several is rejected, and any other drug is just reported as modified.
    CrossReference dataSourceXref = getSourceCrossReference();
    // TODO: generalize for other resources
    if (dataSourceXref != null && dataSourceXref.getResource() == CrossReferenceResource.DRUGBANK) {
      // look up drug in ddb
      DrugBankDrug drugBankDrug = (DrugBankDrug)dictSession.get(DrugBankDrug.class, dataSourceXref.getResourceId());
      // A missing DrugBank record aborts the update before any annotation is changed.
      if (drugBankDrug == null) {
        throw new PgkbException("Sourced DrugBank drug for " + accessionId + " not found in dictionary: " + dataSourceXref.getResourceId());
      }

      // update scalars
      updateDataAnnotations(getDrug(), drugBankDrug);
      // The refresh runs in a fixed order (data annotations, interactions, targets, ontology
      // terms, cross references), with a preview commit after each step.
      HibernateUtils.commit(getCommand().getPreviewH3Session());

      updateDrugInteractions(getDrug(), drugBankDrug);
      HibernateUtils.commit(getCommand().getPreviewH3Session());
  
      // update drug targets
      updateDrugTargets(getDrug(), drugBankDrug);
      HibernateUtils.commit(getCommand().getPreviewH3Session());

      // update mesh terms
      updateOntologyTerms(getDrug(), drugBankDrug);
      HibernateUtils.commit(getCommand().getPreviewH3Session());

      // add cross references
      updateCrossReferences(getDrug(), drugBankDrug);
      HibernateUtils.commit(getCommand().getPreviewH3Session());
    }
    // The drug is reported as modified even when it had no DrugBank source and nothing was
    // refreshed.
    getCommand().addModifiedAccId(getDrug().getAccessionId());
  }

  /**
   * Migrates a DrameVel drug based on the drug source specified.
   */
  protected void migrate() throws PgkbException {

    Session sessionPgkb = getCommand().getPreviewH3Session();
    Session sessionDdb = getCommand().getDictionarySession();

    // With no targets, only ATC with a non-blank source does anything: it creates a new
    // classification drug from the ATC term. Every other combination returns silently.
    if (getTargetIdentifiers() == null || getTargetIdentifiers().size() == 0) {
      if (getSystem() == DataSource.ATC && !StringUtils.isBlank(getSourceIdentifier())) {
        OntologyTerm atcTerm = OntologyUtils.getAtcTerm(sessionPgkb, getSourceIdentifier());
        if (atcTerm == null) {
          throw new PgkbException("Couldn't find ATC term for: " + getSourceIdentifier());
        }
        Drug drugPgkb = HibernateUtils.newInstance(sessionPgkb, DbDrug.class);
        drugPgkb.setType(DrugType.CLASSIFICATION);
        drugPgkb.setSource(DataSource.ATC);
        // The drug name is the ATC term text passed through XmlUtils.cleanup.
        drugPgkb.setName(XmlUtils.cleanup(atcTerm.getTerm()));
        drugPgkb.addSubmissionRecord(getCommand().getSubmission());
        sessionPgkb.save(drugPgkb);
        drugPgkb.addOntologyTerm(atcTerm);
        // This branch reports the new accession id but does not call setDrug, so m_drug keeps its
        // earlier value.
        getCommand().addModifiedAccId(drugPgkb.getAccessionId());
      }
    } else if (getTargetIdentifiers().size() == 1) {
      // do migrate
      Drug drugPgkb = DrugDictUtils.getPgkbDrugFromIdentifier(sessionPgkb, getTargetIdentifiers().iterator().next());

      // A blank source keeps all existing data and only resets the type and source to a DrameVel
      // drug.
      if (StringUtils.isBlank(getSourceIdentifier())) {
        // With a blank source, all existing data is kept and only the type and source change.
        drugPgkb.setType(DrugType.DRUG);
        drugPgkb.setSource(DataSource.DRAMEVEL);
      } else {
        // The source id is checked before the old sourced data is cleared.
        if (getSystem() == null || getSystem() == DataSource.DRUG_BANK) {
          if (DrugDictUtils.getDrugBankDrug(sessionDdb, getSourceIdentifier()) == null) {
            throw new PgkbException("Sourced DrugBank drug not found in dictionary: " + getSourceIdentifier());
          }
        } else if (getSystem() == DataSource.PUBCHEM_COMPUND || getSystem() == DataSource.PUBCHEM_SUBSTANCE) {
          try {
            // The id is parsed only to validate it; the value is discarded and parsed again in the
            // PubChem branches below.
            Integer.parseInt(getSourceIdentifier());
          } catch (NumberFormatException ex) {
            throw new PgkbException("PubChem ID must be a number, found: " + getSourceIdentifier());
          }
        }
        // The old sourced data is cleared and committed before the new source's data is
        // transferred.
        DrugDictUtils.clearPgkbDrug(drugPgkb);
        HibernateUtils.commit(sessionPgkb);
        drugPgkb.setType(DrugType.DRUG);

        if (getSystem() == null || getSystem() == DataSource.DRUG_BANK) {
          drugPgkb.setSource(DataSource.DRUG_BANK);
          DrugBankDrug drugDdb = DrugDictUtils.getDrugBankDrug(sessionDdb, getSourceIdentifier());
          getCommand().transferDrugInfo(drugDdb, drugPgkb);
          sessionPgkb.save(drugPgkb);
        } else if (getSystem() == DataSource.ATC) {
          drugPgkb.setSource(DataSource.ATC);
          // A 7-character source id is looked up as an ATC drug; any other length is looked up as
          // an ATC ontology term for a classification.
          if (getSourceIdentifier().length() == 7) {
            // drug
            AtcDrug atcDrug = DrugDictUtils.getAtcDrug(sessionDdb, getSourceIdentifier());
            if (atcDrug != null) {
              getCommand().transferDrugInfo(atcDrug, drugPgkb);
            } else {
              sf_logger.warn("ATC Drug not found for " + getSourceIdentifier() + ", migrating PGKB drug: " + drugPgkb.getName());
              // If the ATC drug is not found, the drug is kept as a DrameVel-sourced drug instead
              // of failing.
              drugPgkb.setSource(DataSource.DRAMEVEL);
            }
          } else {
            // classification
            OntologyTerm atcTerm = OntologyUtils.getAtcTerm(sessionPgkb, getSourceIdentifier());
            if (atcTerm != null) {
              // This transfer uses the static DrugDictUtils helper, not the command's
              // transferDrugInfo used by the other sources.
              DrugDictUtils.transferDrugInfo(atcTerm, drugPgkb);
            } else {
              sf_logger.warn("ATC Code not found for " + getSourceIdentifier() + ", migrating classification with no ontology for " +
                  drugPgkb.getName());
              // If no ATC term is found, the drug is still made a classification, but with no
              // ontology term and a DrameVel source.
              drugPgkb.setType(DrugType.CLASSIFICATION);
              drugPgkb.setSource(DataSource.DRAMEVEL);
            }
          }

        } else if (getSystem() == DataSource.PUBCHEM_COMPUND) {
          // A fresh PubChemSource is created for each call; the compound is retrieved by its
          // numeric id.
          PubChemSource source = new PubChemSource();
          // A non-numeric PubChem id has already been rejected as a PgkbException before the
          // old data was cleared.
          PubChemCompound compound = source.retrieveCompound(Integer.parseInt(getSourceIdentifier()));
          getCommand().transferDrugInfo(compound, drugPgkb);
          sessionPgkb.save(drugPgkb);

        } else if (getSystem() == DataSource.PUBCHEM_SUBSTANCE) {
          PubChemSource source = new PubChemSource();
          PubChemSubstance substance = source.retrieveSubstance(Integer.parseInt(getSourceIdentifier()));
          getCommand().transferDrugInfo(substance, drugPgkb);
          sessionPgkb.save(drugPgkb);
        }
      }
      // In the single-target case the migrated drug becomes the operation's current drug.
      setDrug(drugPgkb);
      getCommand().addModifiedAccId(drugPgkb.getAccessionId());

    } else if (getTargetIdentifiers().size() > 1) {
      // Only counts above one reach here; null or empty target sets are handled by the first
      // branch.
      throw new PgkbException("Too many targets for operation: " + getTargetIdentifiers());
    }
  }

  /**
   * Makes a new classification.
   */
  protected void makeNewClass() throws PgkbException {

    Session sessionPgkb = getCommand().getPreviewH3Session();

    // Any target count other than one, including zero, throws the "Too many targets" error.
    if (getTargetIdentifiers().size() == 1) {
      Drug drugPgkb = DrugDictUtils.getPgkbDrugFromIdentifier(sessionPgkb, getTargetIdentifiers().iterator().next());

      if (StringUtils.isBlank(getSourceIdentifier())) {
        throw new PgkbException("No source specified for new ontology term: " + this);
      }
      // The parent id is the source id cut at its first dot, provided at least one character
      // follows the dot. For example, "A01.B2" gives "A01", "a.b.c" gives "a", and "A01." or "A01"
      // stay unchanged because the pattern needs a character after the dot.
      OntologyTerm parentTerm = OntologyUtils.getOntologyTerm(sessionPgkb,
          OntologyResource.ATC,
          getSourceIdentifier().replaceAll("\\..+", ""));
      if (parentTerm == null) {
        throw new PgkbException("Could not find parent term for " + getSourceIdentifier());
      }

      OntologyTerm newTerm = OntologyUtils.getOntologyTerm(sessionPgkb,
          OntologyResource.ATC,
          getSourceIdentifier());
      if (newTerm == null) {
        // When no term exists for the source id, one is created from the drug's current name,
        // before that name is lowercased below.
        newTerm = HibernateUtils.newInstance(sessionPgkb, DbOntologyTerm.class);
        newTerm.setTerm(drugPgkb.getName());
        newTerm.setOntologyId(getSourceIdentifier());
        newTerm.setResource(OntologyResource.ATC);
        sessionPgkb.save(newTerm);
      }
      // The identity check stops a term becoming its own child when both lookups return the same
      // object, as can happen when the source id has no dot.
      if (parentTerm != newTerm) {
        parentTerm.addChild(newTerm);
      }
      drugPgkb.setType(DrugType.CLASSIFICATION);
      drugPgkb.setSource(DataSource.DRAMEVEL);
      drugPgkb.addOntologyTerm(newTerm);
      // The drug name is lowercased and cleaned only after the new term has taken the original
      // name, so the term keeps the original casing.
      drugPgkb.setName(XmlUtils.cleanup(drugPgkb.getName().toLowerCase()));
      getCommand().addModifiedAccId(drugPgkb.getAccessionId());
      sessionPgkb.save(drugPgkb);
      setDrug(drugPgkb);
    } else {
      throw new PgkbException("Too many targets for operation: " + getTargetIdentifiers());
    }
  }

  /**
   * Adds a new drug.
   */
  protected void makeNewDrug() throws PgkbException {
    Drug drug;
    try {
      // The source system picks both the dictionary lookup and the makeNewDrug overload; a lookup
      // that returns null is rejected by that overload as "source unspecified".
      if (getSystem() == DataSource.DRUG_BANK) {
        DrugBankDrug drugBankDrug = DrugDictUtils.getDrugBankDrug(getCommand().getDictionarySession(), getSourceIdentifier());
        drug = makeNewDrug(drugBankDrug);

      } else if (getSystem() == DataSource.ATC) {
        // As in migrate, a 7-character ATC id is a drug; any other length is a classification term
        // read from the preview session.
        if (getSourceIdentifier().length() == 7) {
          // leaf-node / drug
          AtcDrug atcDrug = DrugDictUtils.getAtcDrug(getCommand().getDictionarySession(), getSourceIdentifier());
          drug = makeNewDrug(atcDrug);
        } else {
          // classification
          OntologyTerm term = OntologyUtils.getOntologyTerm(getCommand().getPreviewH3Session(),
              OntologyResource.ATC, getSourceIdentifier());
          drug = makeNewDrug(term);
        }

      } else if (getSystem() == DataSource.PUBCHEM_COMPUND) {
        PubChemSource pcSource = new PubChemSource();
        // A non-numeric id throws NumberFormatException here, which the catch below turns into a
        // PgkbException.
        PubChemCompound compound = pcSource.retrieveCompound(Integer.parseInt(getSourceIdentifier()));
        drug = makeNewDrug(compound);

      } else if (getSystem() == DataSource.PUBCHEM_SUBSTANCE) {
        PubChemSource pcSource = new PubChemSource();
        PubChemSubstance substance = pcSource.retrieveSubstance(Integer.parseInt(getSourceIdentifier()));
        drug = makeNewDrug(substance);

      } else {
        throw new PgkbException("Cannot make drug from system: " + getSystem());
      }
      // The overloads have already called setDrug; it is set again here with the same drug.
      getCommand().addModifiedAccId(drug.getAccessionId());
      setDrug(drug);
    } catch (NumberFormatException ex) {
      throw new PgkbException("PubChem ID must be a number, found: " + getSourceIdentifier());
    } catch (ConstraintViolationException ex) {
      // Bean-validation failures raised while creating the drug are rethrown as
      // HibernateValidationException.
      throw new HibernateValidationException(ex);
    }
  }

  /**
   * Rejects a null DrugBank record, then creates a DRUG-type drug named after its generic name
   * with a DrugBank source, copies the record's data into it and makes it the current drug.
   */
  protected Drug makeNewDrug(DrugBankDrug drugDdb) throws PgkbException {
    if (drugDdb == null) {
      throw new PgkbException("source unspecified");
    }
    Drug drugPgkb = getCommand().makeNewDrug(drugDdb.getGenericName(), DrugType.DRUG, DataSource.DRUG_BANK);
    getCommand().transferDrugInfo(drugDdb, drugPgkb);
    setDrug(drugPgkb);
    return drugPgkb;
  }

  /**
   * Rejects a null ATC drug, then creates a DRUG-type drug from its name with an ATC source,
   * copies its data and makes it the current drug.
   */
  protected Drug makeNewDrug(AtcDrug atcDrug) throws PgkbException {
    if (atcDrug == null) {
      throw new PgkbException("source unspecified");
    }
    Drug drugPgkb = getCommand().makeNewDrug(atcDrug.getName(), DrugType.DRUG, DataSource.ATC);
    getCommand().transferDrugInfo(atcDrug, drugPgkb);
    setDrug(drugPgkb);
    return drugPgkb;
  }

  /**
   * Rejects a null term, then creates a CLASSIFICATION drug named from the term text with an ATC
   * source, copies the term's data and makes it the current drug.
   */
  protected Drug makeNewDrug(OntologyTerm term) throws PgkbException {
    if (term == null) {
      throw new PgkbException("source unspecified");
    }
    Drug drugPgkb = getCommand().makeNewDrug(term.getTerm(), DrugType.CLASSIFICATION, DataSource.ATC);
    getCommand().transferDrugInfo(term, drugPgkb);
    setDrug(drugPgkb);
    return drugPgkb;
  }

  /**
   * Rejects a null compound, then creates a DRUG-type drug from the compound name with a PubChem
   * compound source, copies its data and makes it the current drug.
   */
  protected Drug makeNewDrug(PubChemCompound compound) throws PgkbException {
    if (compound == null) {
      throw new PgkbException("source unspecified");
    }
    Drug drugPgkb = getCommand().makeNewDrug(compound.getName(), DrugType.DRUG, DataSource.PUBCHEM_COMPUND);
    getCommand().transferDrugInfo(compound, drugPgkb);
    setDrug(drugPgkb);
    return drugPgkb;
  }

  /**
   * Rejects a null substance, then creates a DRUG-type drug from the substance name with a PubChem
   * substance source, copies its data and makes it the current drug.
   */
  protected Drug makeNewDrug(PubChemSubstance substance) throws PgkbException {
    if (substance == null) {
      throw new PgkbException("source unspecified");
    }
    Drug drugPgkb = getCommand().makeNewDrug(substance.getName(), DrugType.DRUG, DataSource.PUBCHEM_SUBSTANCE);
    getCommand().transferDrugInfo(substance, drugPgkb);
    setDrug(drugPgkb);
    return drugPgkb;
  }

  /**
   * Cleanly removes a drug from the H3 database.
   * 
   * @param dumpDrug drug to delete
   * @param session the database
   */
  protected void deleteDrug(Drug dumpDrug, Session session) throws PgkbException {
    // delete dependent data
    int result = session.createQuery("delete from DbDataAnnotation ann where ? in elements(ann.targets)")
        .setParameter(0, dumpDrug)
        .executeUpdate();
    // Data annotations are matched by the drug entity being in their targets collection, whereas
    // link annotations below are matched by accession id.
    sf_logger.info("Deleted " + result + " data annotations");

    // Links are removed in two bulk deletes, one where the drug is object1 and one where it is
    // object2. A link from the drug to itself is removed by the first delete and so is counted
    // once.
    int result1 = session.createQuery("delete from DbLinkAnnotation ann where ann.object1.accessionId = ?")
        .setParameter(0, dumpDrug.getAccessionId())
        .executeUpdate();

    int result2 = session.createQuery("delete from DbLinkAnnotation ann where ann.object2.accessionId = ?")
        .setParameter(0, dumpDrug.getAccessionId())
        .executeUpdate();
    // The logged total is the sum of both link deletes; the drug row itself is left for the caller
    // to remove.
    result = result1 + result2;

    sf_logger.info("Deleted " + result + " link annotations");
  }

  protected Drug getDrug() {
    return m_drug;
  }

  protected void setDrug(Drug drug) {
    m_drug = drug;
  }

  /**
   * Gets the single cross reference to the resource the current drug was sourced from.
   *
   * @return the source cross reference, or null if there is none
   * @throws PgkbException if there are any issues
   */
  protected CrossReference getSourceCrossReference() throws PgkbException {
    // The drug's source decides which cross-reference resource is searched; getDrug must already
    // be set.
    DataSource drugSource = getDrug().getSource();
    Set<CrossReference> xrefs = CrossReferenceUtils.getFromResource(getDrug(), drugSource.getCrossReferenceResource());
    // Null is returned for DrameVel-sourced drugs and whenever there are no matching cross
    // references.
    if (drugSource != DataSource.DRAMEVEL && xrefs != null && xrefs.size() >= 1) {
      // Zero matches return null, one match is returned, and two or more throw; for example, two
      // DrugBank xrefs on a DrugBank-sourced drug raise the error.
      if (xrefs.size() == 1) {
        return xrefs.iterator().next();
      }
      throw new PgkbException("More than one source cross reference found for " + getDrug().getAccessionId() + ": " + xrefs);
    }
    return null;
  }


  /**
   * Looks up existing drug target annotations and collects the ids of invalidated ones.
   *
   * @param pgkbDrug     DrameVel drug
   * @param drugBankDrug link to a drug of another source
   * @throws PgkbException if there are any issues
   */
  protected void updateDrugTargets(Drug pgkbDrug, DrugBankDrug drugBankDrug) throws PgkbException {
    Session prevH3Session = getCommand().getPreviewH3Session();

    // The drug is loaded as an AccessionIdentifier so it can serve as object1 in the
    // link-annotation lookup.
    AccessionIdentifier object1 = (AccessionIdentifier)prevH3Session.load(DbAccessionIdentifier.class,
        pgkbDrug.getAccessionId());

    // figure out existing annotations
    Set<LinkAnnotation> existingLinks = ObjectAnnotationUtils.lookupLinkAnnotations(prevH3Session, object1, LinkAnnotationType
        .DRUG_TARGET);
    // The collected ids are the object2 accession ids of existing DRUG_TARGET links marked
    // invalid.
    Set<String> invalidIds = Sets.newHashSet();
    for (LinkAnnotation existingLink : existingLinks) {
      if (!existingLink.isValid()) {
        invalidIds.add(existingLink.getObject2().getAccessionId());
      }
    }
  }

  /** deal with interactions */
  protected void updateDrugInteractions(Drug pgkbDrug, DrugBankDrug drugBankDrug) throws PgkbException {

    Session prevH3Session = getCommand().getPreviewH3Session();

    AccessionIdentifier object1 = (AccessionIdentifier)prevH3Session.load(DbAccessionIdentifier.class,
        pgkbDrug.getAccessionId());

    // figure out existing annotations
    Set<LinkAnnotation> existingLinks = ObjectAnnotationUtils.lookupLinkAnnotations(prevH3Session, object1, LinkAnnotationType
        .DRUG_DRUG_INTERACTION);
    // Partners of invalidated interaction links are remembered so that regenerated links to them
    // are not restored.
    Set<String> invalidIds = Sets.newHashSet();
    for (LinkAnnotation existingLink : existingLinks) {
      if (!existingLink.isValid()) {
        invalidIds.add(existingLink.getObject2().getAccessionId());
      }
    }

    // generate new links
    List<LinkAnnotation> generatedLinks = getCommand().makeLinkAnnsFromInteractions(drugBankDrug);

      // skip links to invalidated targets, replace valid existing ones
      for (LinkAnnotation newLink : generatedLinks) {
        // A generated link is skipped when its partner has an invalid existing link; all other
        // generated links are saved.
        if (!invalidIds.contains(newLink.getObject2().getAccessionId())) {
          // The partner is reloaded from the preview session, and the drug's own identifier
          // replaces object1, so the saved link refers to entities of this session.
          AccessionIdentifier object2 = (AccessionIdentifier)prevH3Session.load(DbAccessionIdentifier.class,
              newLink.getObject2().getAccessionId());
          newLink.setObject1(object1);
          newLink.setObject2(object2);
          newLink.setUserId(getCommand().getUserId());
          
            // Every valid existing link equal to the new one is deleted before the new one is
            // saved, while invalid equal links are kept. For example, a valid A–B link is replaced
            // by the regenerated A–B link, and existing links with no generated match stay
            // untouched.
            for (LinkAnnotation existing : existingLinks) {
            if (ObjectAnnotationUtils.equals(newLink, existing) && existing.isValid()) {
              prevH3Session.delete(existing);
            }
          }

            prevH3Session.save(newLink);
        }
      }

  }




  /**
   * Updates ontology terms on a drug.
   *
   * @param pgkbDrug   DrameVel drug
   * @param drugBankDrug drug records from other sources
   * @throws PgkbException if there are any issues
   */
  protected void updateOntologyTerms(Drug pgkbDrug, DrugBankDrug drugBankDrug) throws PgkbException {
    // TODO: add other terms (ATC?)
    Set<OntologyTerm> terms = Sets.newHashSet();

    // MeSH terms are gathered from both the DrugBank record's PubChem compound id and its
    // substance id; the set removes duplicates before each term is added to the drug.
    terms.addAll(addMeshTermsFromPubChemId("select md from PubChemCompoundMesh as m, MeshDrug as md where m.meshTerm=md.name and " +
        "m.compoundId=?",drugBankDrug.getPubchemCompoundId()));
    terms.addAll(addMeshTermsFromPubChemId("select md from PubChemSubstanceMesh as m, MeshDrug as md where m.meshTerm=md.name " +
        "and m.substanceId=?",drugBankDrug.getPubchemSubstanceId()));

      for (OntologyTerm term : terms) {
          pgkbDrug.addOntologyTerm(term);
      }
  }

  /**
   * Gets the MeSH ontology terms for a PubChem item, creating any that don't exist yet.
   *
   * @param query        HQL query returning the MeSH drugs for the PubChem id
   * @param pubchemId    id of pubchem item
   * @return             set of mesh terms
   * @throws PgkbException      if there are any issues
   */
  private Set<OntologyTerm> addMeshTermsFromPubChemId(String query, String pubchemId) throws PgkbException {
    Session pgkbSession = getCommand().getPreviewH3Session();
    Session dictSession = getCommand().getDictionarySession();
    Set<OntologyTerm> terms = Sets.newHashSet();

    // A null PubChem id yields an empty set without querying.
    if (pubchemId!=null) {
      // The query runs in the dictionary session with its single positional parameter bound as a
      // string.
      List results = dictSession.createQuery(query).setString(0,pubchemId).list();
      // for each mesh object returned, use...
      for (Object result : results) {
        MeshDrug mesh = (MeshDrug)result;
        // Each MeSH drug is matched to a preview-session ontology term by its MeSH id.
        OntologyTerm term = OntologyUtils.getOntologyTerm(pgkbSession, OntologyResource.MESH, mesh.getMeshId());

          if (term != null) {
            terms.add(term);
          } else {
            // A missing term is created from the MeSH id and name and saved in the preview
            // session, so later lookups can find it.
            OntologyTerm newTerm = HibernateUtils.newInstance(pgkbSession, DbOntologyTerm.class);
            newTerm.setResource(OntologyResource.MESH);
            newTerm.setOntologyId(mesh.getMeshId());
            newTerm.setTerm(mesh.getName());
            pgkbSession.save(newTerm);

            terms.add(newTerm);
          }
        }

      }
    return terms;
  }

  /**
   * Adds IUPHAR ligand cross references listed for the DrameVel drug in the dictionary.
   *
   * @param pgkbDrug    DrameVel drug
   * @param drugBankDrug link to a drug of another source
   * @throws PgkbException if there are any issues
   */
  protected void updateCrossReferences(Drug pgkbDrug, DrugBankDrug drugBankDrug) throws
      PgkbException {
    // Both arguments must be non-null, although only the drug's accession id is used to find
    // ligands.
    if (pgkbDrug == null || drugBankDrug == null) {
      throw new PgkbException("Missing parameter");
    }

    Session dictSession = getCommand().getDictionarySession();

    // find cross-references to add if any
    List results = dictSession.createQuery("from IupharLigand il where il.pgkbAccessionId=?").setString(0,
        pgkbDrug.getAccessionId()).list();
    if (results.size() >= 1) {
      for (Object result : results) {
        IupharLigand ligand = (IupharLigand)result;
        // Each IUPHAR ligand whose DrameVel accession id matches this drug yields a new cross
        // reference created in the preview session.
        CrossReference xref = CrossReferenceUtils.createXref(getCommand().getPreviewH3Session(),
            CrossReferenceResource.IUPHAR_LIGAND, ligand.getIupharLigandId());
        pgkbDrug.addCrossReference(xref);
      }
    }
  }

  /**
   * Replaces the DrugBank-sourced data annotations of a drug with newly generated ones,
   * skipping those whose text has been invalidated.
   * 
   * @param pgkbDrug      DrameVel drug
   * @param drugBankDrug link to a drug of another source
   * @throws PgkbException if there are any issues
   */
  protected void updateDataAnnotations(Drug pgkbDrug, DrugBankDrug drugBankDrug) throws PgkbException {

    // New annotations are built from the DrugBank record before any existing ones are touched.
    Set<DataAnnotation> newDataAnns = DrugDictUtils.makeDataAnnotations(getCommand().getPreviewH3Session(), drugBankDrug);

    // This query is prepared once and rebound for each new annotation's type below.
    Query existingAnnQuery = getCommand().getPreviewH3Session().createQuery("select da from DbDataAnnotation da join da.sources s join " +
        "da.targets t where t.accessionId=? and da.type=? and s=?");

    // The texts of invalid DrugBank-sourced annotations on this drug become a block list for
    // regenerated annotations.
    List invalidRez = getCommand().getPreviewH3Session().createQuery("select da.text from DbDataAnnotation da join da.sources s join " +
            "da.targets t where da.valid=false and t.accessionId=? and s=? and da.valid=?")
            .setParameter(0, pgkbDrug.getAccessionId())
            .setParameter(1, DataSource.DRUG_BANK)
            .setParameter(2, false)
            .list();

    Set<String> invalidStrings = Sets.newHashSet();
    for (Object result : invalidRez) {
      String invalidString = (String)result;
      invalidStrings.add(invalidString);
    }

    // A new annotation whose text matches an invalid one is dropped, and the existing annotations
    // stay. Otherwise every existing DrugBank annotation of the same type is deleted, invalid ones
    // included, before the new one is saved. For example, when an invalid annotation of type T has
    // text "x", a new "x" of type T is blocked, while a new "y" of type T replaces all type-T
    // DrugBank annotations, including the invalid "x".
    for (DataAnnotation newDataAnn : newDataAnns) {
      // remove any new annotations that correspond to annotations from earlier invalidated sources
      if (!invalidStrings.contains(newDataAnn.getText())) {
        for (Object existingAnn : existingAnnQuery.setParameter(0, pgkbDrug.getAccessionId())
                .setParameter(1, newDataAnn.getType())
                .setParameter(2, DataSource.DRUG_BANK)
                .list()) {
          getCommand().getPreviewH3Session().delete(existingAnn);
        }

        newDataAnn.addTarget(pgkbDrug);
        newDataAnn.setUserId(getCommand().getUserId());
        getCommand().getPreviewH3Session().save(newDataAnn);
      } else {
        // The guard skips building the message when debug logging is off.
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("Blocked update of invalid annotation " + pgkbDrug.getAccessionId() + " " + newDataAnn.getType() + " from " +
              newDataAnn.getSources());
        }
      }
    }
  }
}
