/*
 * Static helpers for drug records held in Hibernate sessions: approving a preview drug into the
 * live store, deleting from both stores, finding drugs by cross reference, building and reading
 * metabolism links, and deriving names for combination drugs. A metabolism link is a DbConversion
 * from drug to metabolite plus a DbControl whose controllers are the enzymes and whose target is
 * that conversion, both tagged with one ontology term. Approval uses a live and a preview session
 * together and commits the live one itself; makeMetabolization and generateComboNames call save
 * but leave committing to the caller. The combo helpers chain: findComboChildAltNames feeds
 * moveComboNames, and generateNamePermutations feeds generateComboNames.
 */
package org.dramevel.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.DataSource;
import org.dramevel.api.Drug;
import org.dramevel.api.DrugType;
import org.dramevel.api.Gene;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.api.pathway.Control;
import org.dramevel.api.pathway.Conversion;
import org.dramevel.db.ApprovableAccessionObject;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbAlternateName;
import org.dramevel.db.DbDrug;
import org.dramevel.db.annotation.DbDataAnnotation;
import org.dramevel.db.annotation.DbLinkAnnotation;
import org.dramevel.db.pathway.DbControl;
import org.dramevel.db.pathway.DbConversion;
import org.dramevel.exception.MultipleResultsException;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.webapp.HtmlUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrugUtils {
  private static final Logger sf_logger = LoggerFactory.getLogger(DrugUtils.class);
  /**
   * Ontology ids of the general, phase 1 and phase 2 metabolism terms, chosen by the phase
   * argument of makeMetabolization.
   */
  private static final String sf_metab = "METAB";
  private static final String sf_metab1 = "METAB1";
  private static final String sf_metab2 = "METAB2";

  /**
   * Approves a drug.
   */
  public static void approve(Session liveSession, Session previewSession, Drug previewDrug) throws PgkbException {
    // The preview drug is handed to the context in a set and approved through a cast to
    // ApprovableAccessionObject, so a drug not of that type throws ClassCastException.
    Set<AccessionObject> objectsToApprove = Sets.newHashSet();
    objectsToApprove.add(previewDrug);
    ApprovalContext context = new ApprovalContext(liveSession, previewSession, objectsToApprove);
    for (AccessionObject obj : objectsToApprove) {
      ((ApprovableAccessionObject) obj).approve(context);
    }
    // Runs after the drug's own approval and before the annotation approvals below, which reuse
    // the same context.
    context.saveNewObjects();

    // at this point there should be a live drug so we can approve the rest of its referencing annotations
    List results = previewSession
        .createQuery("select da from DbDataAnnotation da join da.targets t where t.accessionId=?")
        .setString(0, previewDrug.getAccessionId())
        .list();
    for (Object result : results) {
      DbDataAnnotation ann = (DbDataAnnotation) result;
      // PGx summaries are not approved along with the drug
      if (ann.getType() != DataAnnotationType.PGX_SUMMARY) {
        ann.approve(context);
      }
    }

    // Only link annotations whose object1 is this drug are approved; links naming the drug in
    // another position are left as they are.
    results = previewSession.createQuery("from DbLinkAnnotation da where da.object1.accessionId=?")
        .setString(0, previewDrug.getAccessionId())
        .list();
    for (Object result : results) {
      DbLinkAnnotation ann = (DbLinkAnnotation) result;
      ann.approve(context);
    }
    // Only the live session is committed; the preview session is only read here.
    HibernateUtils.commit(liveSession);
  }

  /**
   * Deletes a drug.
   */
  public static void delete(Session liveSession, Session previewSession, String id) throws PgkbException {
    // Live is cleared before preview, so if the live deletion throws, the preview copy is left in
    // place.
    AccessionObjectUtils.deleteCommonAccessionObjectFromLive(liveSession, ObjectType.DRUG, id);
    AccessionObjectUtils.deleteCommonAccessionObjectFromPreview(previewSession, ObjectType.DRUG, id);
  }

  /**
   * Currently returns the given SMILES unchanged.
   */
  public static String canonicalize(String smiles) throws PgkbException {
    return smiles;
  }

  /**
   * Returns true if no classifications are below this level (includes direct Drug children).
   */
  public static boolean isLeafLevelDrugClass(Session session, OntologyTerm term) throws PgkbException {
    // A term with no drug children counts as a leaf; the first child of type CLASSIFICATION
    // returns false at once.
    SortedSet<AccessionIdentifier> children = OntologyUtils.getChildren(session, term, ObjectType.DRUG);
    for (AccessionIdentifier ai : children) {
      Drug drug = (Drug) session.load(DbDrug.class, ai.getAccessionId());
      if (drug.getType().equals(DrugType.CLASSIFICATION)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns a list of Drug objects that have a cross reference to the given Resource (with the correct resource ID).
   * Will be empty if none found.
   */
  public static List<Drug> getDrugsFromXref(Session session, CrossReferenceResource xrefRes, String id) throws PgkbException {
    // The resource is bound as an object parameter and the id as a string; the raw result list is
    // returned with an unchecked cast.
    return session.createQuery("select drug from DbDrug drug join drug.crossReferences xref where xref.resource=? and xref.resourceId=?")
        .setParameter(0, xrefRes)
        .setString(1, id)
        .list();
  }

  /**
   * Returns the single Drug object that has a cross reference to the given Resource (with the correct resource ID).
   * Will be null if none found.
   */
  @Nullable
  public static Drug getDrugFromXref(Session session, CrossReferenceResource xrefRes, String id) throws PgkbException {
    List<Drug> drugs = getDrugsFromXref(session, xrefRes, id);
    // Zero matches give null, one gives that drug, and two or more throw MultipleResultsException
    // naming the resource's short name and the id.
    if (drugs.size() == 1) {
      return drugs.iterator().next();
    } else if (drugs.size() > 1) {
      throw new MultipleResultsException("More than one " + xrefRes.getShortName() + " drug found for id " + id);
    }
    return null;
  }

  /**
   * Adds a DbConversion to connect drug and metabolite.  Adds a DbControl from the given enzymes to the DbConversion.
   */
  public static Control makeMetabolization(Session session, Drug drug, Drug metabolite, Set<Gene> enzymeSet, int phase)
      throws PgkbException {
    // Any null argument or an empty enzyme set returns null before any term lookup or save, so
    // callers must handle a null result.
    if (drug == null || metabolite == null || enzymeSet == null || enzymeSet.isEmpty()) {
      return null;
    }

    OntologyTerm term;

    // Phase 1 picks METAB1, phase 2 picks METAB2, and any other value such as 0 or 3 picks the
    // general METAB; the lookup throws before anything is created if the term is missing or
    // duplicated.
    if (phase == 1) {
      term = lookupPgkbMetab1(session);
    } else if (phase == 2) {
      term = lookupPgkbMetab2(session);
    } else {
      term = lookupPgkbMetab(session);
    }

    DbConversion conversion = HibernateUtils.newInstance(session, DbConversion.class);
    conversion.addInput(drug);
    conversion.addOutput(metabolite);
    conversion.setInteractionType(term);

    // The conversion is saved before the control that targets it is built; the control carries the
    // same interaction term.
    session.save(conversion);

    DbControl control = HibernateUtils.newInstance(session, DbControl.class);
    for (Gene enzyme : enzymeSet) {
      control.addController(enzyme);
    }

    control.setInteractionType(term);
    control.addTarget(conversion);

    session.save(control);

    return control;
  }

  /**
   * Adds a DbConversion to connect drug and metabolite.  Adds a DbControl from the given enzyme to the
   * DbConversion.
   */
  public static Control makeMetabolization(Session session, Drug drug, Drug metabolite, Gene enzyme, int phase)
      throws PgkbException {
    // Wraps the single enzyme in a set and delegates, so both overloads share the same guard and
    // phase rules.
    Set<Gene> dummyGeneSet = Sets.newHashSet();
    dummyGeneSet.add(enzyme);
    return makeMetabolization(session, drug, metabolite, dummyGeneSet, phase);
  }

  /**
   * Get a set of pathways (specifically DbControl) in which this drug is a parent (or child).
   */
  public static Set<Control> getMetabolizations(Session session, Drug drug, boolean drugIsMetabolite)
      throws PgkbException {
    Set<Control> metabolizations = Sets.newHashSet();
    // With drugIsMetabolite false the drug is matched among conversion inputs, giving the controls
    // of its own metabolism; with true it is matched among outputs, giving the controls that
    // produce it.
    String attributeName = "inputs";
    if (drugIsMetabolite) {
      attributeName = "outputs";
    }
    // Joins each control's targets to a conversion by accession id, then filters that conversion's
    // inputs or outputs to the drug; the result set collapses repeated controls.
    List results = session.createQuery("select c from DbControl c join c.targets t, "
        + "DbConversion b join b." + attributeName + " io where t.accessionId = b.accessionId and io.accessionId=?")
        .setString(0, drug.getAccessionId())
        .list();
    for (Object result : results) {
      Control control = (Control) result;
      metabolizations.add(control);
    }
    return metabolizations;
  }

  /**
   * Matches on the DRAMEVEL resource and the given ontology id; zero or several matches both throw
   * PgkbException, so a returned term is always the single match.
   */
  private static OntologyTerm lookupPgkbTerm(Session session, String ontId) throws PgkbException {
    List rez = session.createQuery("from DbOntologyTerm ot where ot.resource=? and ot.ontologyId=?")
        .setParameter(0, OntologyResource.DRAMEVEL)
        .setParameter(1, ontId)
        .list();
    if (rez.size() != 1) {
      throw new PgkbException("Couldn't find PGKB term for: " + ontId);
    }
    return (OntologyTerm) rez.iterator().next();
  }

  /**
   * Looks up the DrameVel ontology term METAB.
   *
   * @param session Hibernate session
   * @return DbOntologyTerm for METAB
   * @throws PgkbException on error
   */
  public static OntologyTerm lookupPgkbMetab(Session session) throws PgkbException {
    return lookupPgkbTerm(session, sf_metab);
  }

  /**
   * Looks up the DrameVel ontology term METAB1.
   *
   * @param session Hibernate session
   * @return DbOntologyTerm for METAB1
   * @throws PgkbException on error
   */
  public static OntologyTerm lookupPgkbMetab1(Session session) throws PgkbException {
    return lookupPgkbTerm(session, sf_metab1);
  }

  /**
   * Looks up the DrameVel ontology term METAB2.
   *
   * @param session Hibernate session
   * @return DbOntologyTerm for METAB2
   * @throws PgkbException on error
   */
  public static OntologyTerm lookupPgkbMetab2(Session session) throws PgkbException {
    return lookupPgkbTerm(session, sf_metab2);
  }

  /**
   * Returns a comma delimited string of metabolites affected by given pathway component.
   */
  public static String getMetaboliteText(Session session, Control control) throws PgkbException {
    // A set, so a metabolite output by two targeted conversions is listed once; names come out in
    // hash order, not a stable order.
    Set<AccessionIdentifier> drugs = Sets.newHashSet();
    for (AccessionIdentifier accId : control.getTargets()) {
      Conversion conversion = (DbConversion) session.load(DbConversion.class, accId.getAccessionId());
      drugs.addAll(conversion.getOutputs());
    }
    StringBuilder sb = new StringBuilder();
    // A separator goes before every name but the first: outputs A and B give "A, B", and no
    // targets give an empty string.
    boolean pastFirst = false;
    for (AccessionIdentifier accId : drugs) {
      if (pastFirst) {
        sb.append(", ");
      } else {
        pastFirst = true;
      }
      sb.append(accId.getName());
    }
    return sb.toString();
  }

  /**
   * Returns the part's alternate names that contain the combo's name, ignoring case. If the combo
   * is not COMBO, has null components or does not list the part, a warning is logged and an empty
   * set is returned.
   */
  public static Set<AlternateName> findComboChildAltNames(Drug drugCombo, Drug drugPart) {
    Set<AlternateName> foundNames = Sets.newHashSet();
    if (drugCombo.getType() != DrugType.COMBO
        || drugCombo.getComponents() == null
        || !drugCombo.getComponents().contains(drugPart)) {
      sf_logger.warn(drugPart + " and " + drugCombo + " not part of a combination");
      return foundNames;
    }
    for (AlternateName altName : drugPart.getAlternateNames()) {
      String altNameString = altName.getName().toLowerCase();
      // Lowercased on each pass of the loop; a null combo name throws NullPointerException.
      String comboName = drugCombo.getName().toLowerCase();
      if (altNameString.contains(comboName)) {
        foundNames.add(altName);
      }
    }
    return foundNames;
  }

  /**
   * Null or non-combo input does nothing. Names to move are first gathered into a new set by
   * findComboChildAltNames, so removing them from the part does not alter the collection being
   * iterated.
   */
  public static void moveComboNames(Drug combo) {
    if (combo != null && combo.getType() == DrugType.COMBO) {
      for (Drug part : combo.getComponents()) {
        for (AlternateName altName : findComboChildAltNames(combo, part)) {
          combo.addAlternateName(altName);
          part.removeAlternateName(altName);
        }
      }
    }
  }

  /**
   * Each index ordering from PermutationGenerator yields three strings from the lowercased part
   * names; for parts a and b, ordering [0, 1] gives "a - b", "a / b" and "a and b". Null or
   * non-combo input gives an empty list.
   */
  public static List<String> generateNamePermutations(Drug combo) {
    List<String> names = Lists.newArrayList();
    if (combo != null && combo.getType() == DrugType.COMBO) {
      List<String> partNames = Lists.newArrayList();
      for (Drug part : combo.getComponents()) {
        partNames.add(part.getName().toLowerCase());
      }
      PermutationGenerator pg = new PermutationGenerator(partNames.size());
      while (pg.hasMore()) {
        List<String> permutation = Lists.newArrayList();
        for (int i : pg.getNext()) {
          permutation.add(partNames.get(i));
        }
        names.add(StringUtils.join(permutation, " - "));
        names.add(StringUtils.join(permutation, " / "));
        names.add(StringUtils.join(permutation, " and "));
      }
    }
    return names;
  }

  /**
   * Each string from generateNamePermutations becomes one saved alternate name; a null or
   * non-combo drug yields an empty set and saves nothing.
   */
  public static Set<AlternateName> generateComboNames(Session session, Drug combo) throws PgkbException {
    Set<AlternateName> altNames = Sets.newHashSet();
    List<String> names = generateNamePermutations(combo);
    for (String name : names) {
      // Each generated name is saved as a HIDDEN DrameVel name. It is not attached to the combo
      // here.
      AlternateName altName = HibernateUtils.newInstance(session, DbAlternateName.class);
      altName.setType(AlternateNameType.HIDDEN);
      altName.setSource(DataSource.DRAMEVEL);
      altName.setName(name);
      session.save(altName);
      altNames.add(altName);
    }
    return altNames;
  }

  /**
   * Every annotation is scanned and the last valid SMILES_CANON or SMILES_ISO one wins, with no
   * preference between the two types. Null input or no match returns null.
   */
  public static DataAnnotation getSmilesAnnotation(Collection<DataAnnotation> anns) {
    DataAnnotation smiles = null;
    if (anns != null) {
      for (DataAnnotation ann : anns) {
        if (ann.isValid() && (ann.getType() == DataAnnotationType.SMILES_CANON || ann.getType() == DataAnnotationType.SMILES_ISO)) {
          smiles = ann;
        }
      }
    }
    return smiles;
  }

  /**
   * Builds an annotation with one source and one target; updateTextHtml runs after setText so the
   * HTML reflects the text. No save is called here.
   */
  public static DataAnnotation newDataAnnotation(Session session, String text, DataAnnotationType type,
      DataSource source, AccessionIdentifier accId) throws PgkbException {
    DataAnnotation ann = HibernateUtils.newInstance(session, DbDataAnnotation.class);
    ann.setType(type);
    ann.setText(text);
    ann.addSource(source);
    ann.addTarget(accId);
    HtmlUtil.updateTextHtml(ann);
    return ann;
  }

  /**
   * Null session or resource, or an id that is empty or whitespace only, returns an empty set.
   * Unlike getDrugFromXref, several matches never throw; ids are selected and each drug fetched
   * with get, and the set drops repeated rows.
   */
  public static Set<Drug> lookupDrug(Session session, CrossReferenceResource resource, String id) {
    Set<Drug> drugs = Sets.newHashSet();
    if (session == null || resource == null || org.apache.commons.lang3.StringUtils.isBlank(id)) {
      return drugs;
    }
    List rez = session
        .createQuery("select d.accessionId from DbDrug d join d.crossReferences cr where cr.resource=? and cr.resourceId=?")
        .setParameter(0, resource)
        .setParameter(1, id)
        .list();
    for (Object result : rez) {
      drugs.add((Drug) session.get(DbDrug.class, (String)result));
    }
    return drugs;
  }
}
